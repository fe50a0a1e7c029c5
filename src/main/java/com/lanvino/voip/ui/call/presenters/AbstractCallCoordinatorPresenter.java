/*
 * Extends the call presenter with call-screen coordination. It turns coordinated events,
 * collaboration callbacks and camera permission outcomes into presenter events and view property
 * refreshes, and it builds the summary shown when a call ends. The calls API listener lives from
 * onCreate to onDestroy. The coordinated event listener and the collaboration observer are
 * attached only between onSubscribe and onUnsubscribe, so their callbacks reach the view only
 * while it is subscribed. Services are looked up from the shared graph singleton on each access,
 * and screenshare zoom is a single flag that the collaboration observer clears and callers toggle.
 */
package com.lanvino.voip.ui.call.presenters;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.callhead.CallHeadController;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.voip.R;

/**
 * Abstract presenter for the call activity; subclasses inherit the listener wiring and the
 * call-end notifications, and it acts as the coordinated event listener while subscribed.
 */
public abstract class AbstractCallCoordinatorPresenter extends AbstractCallPresenter implements CoordinatedEventListener {
    private static final String TAG = AbstractCallCoordinatorPresenter.class.getSimpleName();

    /**
     * Whether screenshare zoom is on; starts false, is flipped by setScreenshareZoomActive, and is
     * forced back to false whenever a screenshare starts, after which the zoom switch view is
     * refreshed.
     */
    private boolean mScreenShareZoomActive = false;

    /**
     * Presenter events specific to this layer; general messages use the base class's NOTIFICATION
     * event instead.
     */
    public enum Events implements IPresenterEventTypeEnum {
        PIN_REQUIRED_DIALOG,
        COLLAB_SUBSCRIBE_FAILED,
        COLLAB_CALL_ERROR
    }

    /**
     * Forwards collaboration failures to the view as presenter events carrying text, and resets
     * zoom when a screenshare starts so that a new share never begins zoomed.
     */
    private ICollaborationObserver mCollabObserver = new CollabObserverAdapter() {
        @Override
        public void OnCollabSubscribeFail(@NonNull String message) {
            firePresenterEvent(Events.COLLAB_SUBSCRIBE_FAILED, message);
        }

        @Override
        public void onCollabCallError(@NonNull BriaError error) {
            // Only the error's description reaches the view, not the error object itself.
            firePresenterEvent(Events.COLLAB_CALL_ERROR, error.getDescription());
        }

        @Override
        public void onScreenshareStarted(@NonNull String callId) {
            mScreenShareZoomActive = false;
            requestViewPropertiesUpdate(R.id.video_screen_screenshare_zoom_switch_image);
        }
    };

    /**
     * Each getter resolves its service from the shared graph singleton on every call, so nothing
     * here holds a service reference between calls.
     */
    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private CallHeadController getCallHeads() {
        return BriaGraph.INSTANCE.getCallHeads();
    }

    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }

    private VideoController getVideoController() {
        return BriaGraph.INSTANCE.getVideoController();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here and removed only in onDestroy, so recording start requests are handled
        // for the presenter's whole lifetime, not just while a view is subscribed.
        getCallsApi().addListener(mCallsApiListener);
    }

    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();

        // Both registrations are undone in onUnsubscribe, and the two methods must stay paired.
        BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(this);
        getCollaborationController().getObservable().attachWeakObserver(mCollabObserver);

        // make sure call activity has the proper contact photo
        final CallInfo call = getMostImportantCall();
        // With no call there is no photo to load, and the current photo is left as it is.
        if(call != null) {
            updatePhoto(call);
        }
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();

        BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(this);
        getCollaborationController().getObservable().detachObserver(mCollabObserver);
    }

    @Override
    public void onDestroy() {
        // Undoes the calls API registration made in onCreate before the base class tears down.
        getCallsApi().removeListener(mCallsApiListener);

        super.onDestroy();
    }

    @Override
    public void onCoordinatedEvent(CoordinatedEventType coordinatedEventType, @Nullable Bundle bundle) {
        Log.d(TAG,"Received event " + coordinatedEventType + ". Data: " + bundle);

        // Other event types are ignored. For SHOW_TOAST_EVENT the text comes from the
        // SHOW_TOAST_KEY entry and defaults to an empty string; a null bundle sends nothing.
        switch (coordinatedEventType) {
        case COLLAB_PIN_REQUIRED:
            firePresenterEvent(Events.PIN_REQUIRED_DIALOG);
            break;
        case SHOW_TOAST_EVENT:
            if (bundle != null) {
                firePresenterEvent(AbstractCallPresenter.Events.NOTIFICATION, bundle.getString("SHOW_TOAST_KEY", ""));
            }
            break;
        }
    }

    @Override
    @MainThread
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android delivers empty result arrays when a permission request is interrupted, and
        // nothing is forwarded in that case.
        if(grantResults.length == 0)
            return;

        // pass camera permission results to video controller (104 = camera request code)
        if (requestCode == 104) {
            // After the video controller records the outcome, the four camera-related views are
            // re-evaluated and one batch update is fired, so the UI shows the granted or denied
            // state together.
            getVideoController().cameraPermissionResult(requestCode, permissions, grantResults);

            updateViewProperties(R.id.call_screen_send_video_toggle);
            updateViewProperties(R.id.video_screen_local_container);
            updateViewProperties(R.id.video_screen_tap_to_send_video);
            updateViewProperties(R.id.local_video_surface);
            fireAllViewPropertiesUpdated();
        }
    }

    @Override
    public void explanationDialogCancelled(final int requestCode) {
        super.explanationDialogCancelled(requestCode);

        if (requestCode == 104) {
            // Cancelling the explanation dialog is treated as a camera denial: a one-entry
            // CAMERA/DENIED result is built so the controller and views take the same path as a
            // real denial.
            final String[] permissions = new String[]{ Manifest.permission.CAMERA };
            final int[] results = new int[]{ PackageManager.PERMISSION_DENIED };

            getVideoController().cameraPermissionResult(requestCode, permissions, results);

            updateViewProperties(R.id.call_screen_send_video_toggle);
            updateViewProperties(R.id.video_screen_local_container);
            updateViewProperties(R.id.video_screen_tap_to_send_video);
            updateViewProperties(R.id.local_video_surface);
            fireAllViewPropertiesUpdated();
        }
    }

    /**
     * Silences the ringtone only when the active call is still in the INCOMING state. Returns true
     * when it did so and false for no call or any other state, so callers can tell whether the
     * action was used.
     */
    public boolean silenceRingtone() {
        final CallInfo call = getActiveCall();
        if(call != null && call.getState() == CallInfo.ECallState.INCOMING) {
            getCallsApi().silenceRingtone();
            return true;
        }
        return false;
    }

    /**
     * True only on the Mc40n0 device model; every other model returns false.
     */
    public boolean shouldUseIncomingWakeLock() {
        Device device = Utils.getDevice(getContext());
        return (device.getModel() == Device.EModel.Mc40n0) ? true : false;
    }

    /**
     * An unlock is requested exactly when an incoming call exists.
     */
    public boolean shouldUnlockScreen() {
        return getIncomingCall() != null;
    }

    public void setCallHeadsVisible(boolean bVisible) {
        if (bVisible) {
            getCallHeads().showCallHeads();
        } else {
            getCallHeads().hideCallHeads();
        }
    }

    /**
     * Prefers the incoming call's avatar when one exists and otherwise uses the active call; the
     * base getCallAvatar builds the drawable from whichever call is picked.
     */
    @NonNull
    public Drawable getLatestCallAvatar(@NonNull Activity activity) {
        if(getIncomingCall() != null) {
            return getIncomingCallAvatar(activity);
        } else {
            return getActiveCallAvatar(activity);
        }
    }

    @NonNull
    public Drawable getIncomingCallAvatar(@NonNull Activity activity) {
        return super.getCallAvatar(activity, getIncomingCall());
    }
    
    @NonNull
    public Drawable getActiveCallAvatar(@NonNull Activity activity) {
        return super.getCallAvatar(activity, getActiveCall());
    }
    
    @Override
    public void onCallEnded(@NonNull CallInfo call, boolean last) {
        // The end-of-call notification is built before the base class handles the end.
        handleCallEnd(call);
        super.onCallEnded(call, last);    
    }
    
    /**
     * Builds a multi-line end-of-call summary from the SIP status and call details and fires at
     * most one NOTIFICATION. fromUI hides generic SIP error text unless branded errors are on,
     * suppressedLog stops any notification, and connectionLost replaces the SIP error line.
     * Direction 1 takes the incoming and missed-call strings.
     */
    private void handleCallEnd(CallInfo call) {
        boolean fromUI = false,
                suppressedLog = false,
                connectionLost = false;
        int statusCode = call.getStatusCode();
        String statusMsg = call.getStatusText();
        String notification = "";
        String title = getString(R.string.tPhoneTabCallEnded);

        // Each branch picks a title from the status. The title later decides whether anything is
        // shown, because the call-ended and call-cancelled titles produce no notification.
        if (statusCode == EStandardSipStatus.SC_GONE.getCode()) { // 410
            fromUI = true;
            title = getString(R.string.tPhoneTabTransferComplete);
        } else if (statusCode == EStandardSipStatus.SC_BUSY_HERE.getCode() && call.getDirection() == 1) { // 486
            if (call.isCanceled()) {
                fromUI = true;
                suppressedLog = call.isSuppressedLog();
                title = getString(R.string.tPhoneTabCallCancelled);
            }
        } else if (statusCode == EStandardSipStatus.SC_REQUEST_TERMINATED.getCode()) { // 487
            fromUI = true;
            if (call.getDirection() == 1) {
                suppressedLog = call.isSuppressedLog();
                title = getString(R.string.tPhoneTabMissedCall);
            } else {
                title = getString(R.string.tPhoneTabCallCancelled);

                // With this feature flag on, a direction-0 487 goes back to the call-ended title,
                // so no notification is shown for it.
                if (getSettings().getBool(ESetting.FeatureGenband)) {
                    title = getString(R.string.tPhoneTabCallEnded);
                }
            }
        } else if (statusCode == EStandardSipStatus.SC_BUSY_EVERYWHERE.getCode()) { //600
            // For 600, direction 0 gets the failed title; direction 1 keeps call-ended unless
            // isDispositionVM is set, so only that direction-1 case produces a title that can be
            // shown.
            if (call.getDirection() == 1) {
                fromUI = true;
                if (call.isDispositionVM()) {
                    title = getString(R.string.tPhoneTabIncoming) + " " + getString(R.string.tPhoneTabCallDisposition);
                }
            } else if (call.getDirection() == 0) {
                title = getString(R.string.tPhoneTabCallFailed);
            }
        } else if (statusCode == EStandardSipStatus.SC_DECLINE.getCode()) { //603
            // A 603 always gets a failed title; for direction 1 the incoming string is prefixed
            // and the end is marked fromUI.
            String incoming = "";
            if (call.getDirection() == 1) {
                fromUI = true;
                incoming = getString(R.string.tPhoneTabIncoming) + " ";
            }
            title = incoming + getString(R.string.tPhoneTabCallFailed);
        } else if (statusCode != EStandardSipStatus.SC_OK.getCode()) { //200
            boolean redirected = call.getDirection() == 1 && call.isRedirected();
            if (statusCode == EStandardSipStatus.SC_MOVED_TEMPORARILY.getCode() && redirected) { //302
                return;
            }

            // Status 0 keeps the call-ended title, and the grab-call check needs a status of at
            // least SC_BAD_REQUEST, so nothing is fired for it.
            if(statusCode != 0) {
                title = getString(R.string.tPhoneTabCallFailed);
            }
            
            // With no status text and a network failure reported by the phone controller, the line
            // becomes the code plus a connection-lost reason, and the SIP error text below is
            // skipped.
            if (TextUtils.isEmpty(statusMsg) && getPhoneCtrl().isNetworkConnectivityFailure()) {
                connectionLost = true;
                String reason = getString(R.string.sbDataConnectionLost);
                notification = statusCode + " - " + reason + "\n";
            }
        }

        boolean brandedSipErrors = getSettings().getBool(ESetting.FeatureBrandedSipErrors);
        // SIP error text is added for any non-200 end that was not a lost connection, provided the
        // end was not marked fromUI or branded errors are enabled.
        if( !connectionLost && statusCode != EStandardSipStatus.SC_OK.getCode() && (!fromUI || brandedSipErrors) ) {
            String userMsg = BriaSipError.getUserMsg(getContext(), brandedSipErrors, statusCode, statusMsg);            
            
            // Text from BriaSipError that starts with the tSipErr_ prefix is dropped only when the
            // feature flag is on; otherwise it is kept.
            if( !userMsg.startsWith("tSipErr_") || !getSettings().getBool(ESetting.FeatureGenband))
                notification += userMsg + "\n";
        }

        // The display name goes on its own line. The remote user follows on the same line after
        // two spaces, or on a new line when there is no display name.
        String remoteDisplayName = ""; 
        if (call.getRemoteDisplayName().isEmpty() == false) {
            remoteDisplayName = call.getRemoteDisplayName();
            notification += "\n" + remoteDisplayName;
        }
        
        if(call.getRemoteUser().isEmpty() == false) {
            final String remoteUser = call.getRemoteUser();
            // Brand checks choose how the remote user is shown. In the default case it is
            // formatted as a phone number, and it is left out entirely when it is the configured
            // call grabber.
            if(Utils.Brands.isBrand(getContext(), "Metaswitch")) {
                if(Validator.isNumeric(remoteUser)) {
                    String formatedNumebr = Validator.getMetaswitchFormattedNumber(remoteUser);
                    notification += (remoteDisplayName.isEmpty()) ? "\n" : "  "; 
                    notification += formatedNumebr;
                } else {
                    notification += (remoteDisplayName.isEmpty()) ? "\n" : "  ";
                    notification += remoteUser;
                }

            } else if (Utils.Brands.isBrand(getContext(), "Phytter")) {
                notification += (remoteDisplayName.isEmpty()) ? "\n" : "  ";
                notification += remoteUser;
            }else if (!isCallGrabber(remoteUser)) {
                final String formattedNumber = BriaGraph.INSTANCE.getPhoneNumberUtils().getFormattedNumber(remoteUser, true);
                notification += (remoteDisplayName.isEmpty()) ? "\n" : "  ";
                notification += formattedNumber;
            } 
        }
        
        String strCallTime =  call.getCallTimeStr();
        // Duration is appended only for statuses strictly between SC_PROGRESS and
        // SC_MULTIPLE_CHOICES. For example, 200 qualifies, but a 200 end keeps the call-ended
        // title and so is not shown.
        if ((statusCode > EStandardSipStatus.SC_PROGRESS.getCode()) && (statusCode < EStandardSipStatus.SC_MULTIPLE_CHOICES.getCode())) {  
            notification += getString(R.string.tPhoneTabDuration) + " " + strCallTime;
        }
        
        // The account name line is added only when the call's account still resolves.
        Account account = getAccounts().getAccount(call.getAccountId());
        if (account != null) {
            notification += "\n" + getString(R.string.tAccount) + ": " + account.getStr(EAccountSetting.AccountName);
        }
        
        // Everything below is skipped when the log is suppressed, which only the cancelled-486 and
        // direction-1 487 branches can set.
        if (!suppressedLog) {
	        boolean grabCallSuccess = false;
	
	        boolean grabCallEnabled;
	        String grabCallUri = "";
	        // With the flag on, grab-call settings come from the call's account, and only if that
	        // account is registered; otherwise they come from the global settings.
	        boolean isGenband = getSettings().getBool(ESetting.FeatureGenband);
	
	        if (isGenband) {
	        	grabCallEnabled = false;
	        	if (account != null && account.getState() == ERegistrationState.Registered){
		            grabCallEnabled = account.getBool(EAccountSetting.GenbandAccGrabCallEnabled);
		            grabCallUri = account.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
	        	}
	        } else {
	            grabCallEnabled = getSettings().getBool(ESetting.GrabCallEnabled);
	            grabCallUri = getSettings().getStr(ESetting.GrabCallSipUri);
	        }
	
	        if (grabCallEnabled) {
	            boolean grabCallFailureOverride = getSettings().getBool(ESetting.GrabCallFailedToastMessageOverride);
	            // Only failures at or above SC_BAD_REQUEST are matched: the trimmed display name
	            // or the formatted remote number must equal the grab URI, ignoring case.
	            if (grabCallFailureOverride && (statusCode >= EStandardSipStatus.SC_BAD_REQUEST.getCode())) {
	                String formattedNumber = BriaGraph.INSTANCE.getPhoneNumberUtils().getFormattedNumber(call.getRemoteUser(), true);
	                if ((!remoteDisplayName.isEmpty() && remoteDisplayName.trim().equalsIgnoreCase(grabCallUri)) ||
	                        (!formattedNumber.isEmpty() && formattedNumber.equalsIgnoreCase(grabCallUri))) {
	                    grabCallSuccess = true;
	                }
	            }
	        }
	        
	        // A match replaces the whole summary with the switch-call-failed message.
	        if (grabCallSuccess) {
	            String msg = getString(R.string.tPhoneTabSwitchCallFailed);
	            firePresenterEvent(AbstractCallPresenter.Events.NOTIFICATION, msg);
	        } else if (!title.equals(getString(R.string.tPhoneTabCallEnded)) && 
	        		!title.equals(getString(R.string.tPhoneTabCallCancelled))) {

	            // With the flag on and status text equal to the call-grabber-failed string, that
	            // text is shown alone; otherwise the title is put in front of the built summary.
	            if (isGenband && statusMsg != null && statusMsg.equalsIgnoreCase(getString(R.string.tCallGrabberFailed))) {
	                firePresenterEvent(AbstractCallPresenter.Events.NOTIFICATION, statusMsg);            	
	            } else {
	                notification = title + "\n" + notification;
	                firePresenterEvent(AbstractCallPresenter.Events.NOTIFICATION, notification);
	            }
	        }
        }
    }
    
    /**
     * True only when the flag is on, the primary account is registered with the call grabber
     * enabled, and both values are non-empty and match exactly, case included.
     */
    private boolean isCallGrabber(String remoteUser) {
        if (getSettings().getBool(ESetting.FeatureGenband)) {
            Account primaryAccount = getAccounts().getPrimaryAccount();
            if (primaryAccount != null && primaryAccount.getState() == ERegistrationState.Registered) {
                if (primaryAccount.getBool(EAccountSetting.GenbandAccEnableCallGrabber)) {
                    String grabberUri = primaryAccount.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
                    if (!TextUtils.isEmpty(remoteUser) && !TextUtils.isEmpty(grabberUri)) {
                        return grabberUri.equals(remoteUser);
                    }
                }
            }
        }
        return false;
    }

    public void removeCollabOverlay() {
        // Forces the collaboration status back to IN_CALL and then refreshes the overlay
        // properties from that status.
        mCollabCallStatus = CollabCallStatus.IN_CALL;
        updateCollabStatusOverlayProperties();
    }

    public boolean hasIncomingCall() {
        return getIncomingCall() != null;
    }

    public boolean hasCalls() {
        return getCallsApi().getCalls().size() > 0 ? true : false;

    }

    /**
     * Flips the zoom flag on each call rather than setting it.
     */
    public void setScreenshareZoomActive() {
    	mScreenShareZoomActive = !mScreenShareZoomActive;
	}

	@Override
	public boolean getScreenshareZoomActive() {
		return mScreenShareZoomActive;
	}


    /**
     * Only the recording request is acted on; every other callback does nothing.
     */
    private ICallsApiListener mCallsApiListener = new ICallsApiListener() {

        @Override
        public void onNewCall(@NonNull CallInfo call, boolean onlyCall) {
        }

        @Override
        public void onCallEnded(@NonNull CallInfo call, boolean lastCall) {
        }

        @Override
        public void onCallUpdated(@NonNull CallInfo call) {
        }

        @Override
        public void onInputChanged(boolean muted) {
        }

        @Override
        public void onOutputChanged(@NonNull EPhoneAudioOutput current) {
        }

        @Override
        public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
        }

        @Override
        public void onActiveCallChanged(@NonNull CallInfo activeCall) {
        }

        @Override
        public void onCallRecordingStatusChanged() {
        }

        @Override
        public void onCaptureDevicesListUpdated() {
        }

        @Override
        public void onCallRecordingStartRequested() {
            debug("Call recording start requested!");
            // Starts recording through the base class, with no check of call state here.
            startRecording();
        }
    };
}

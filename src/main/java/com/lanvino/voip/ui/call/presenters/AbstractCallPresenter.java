/*
 * Builds the state of every call-screen view and announces which views changed, for active,
 * incoming, outgoing and collaboration-conference calls. State is kept as a map of per-view
 * properties keyed by view id, and each view has a rule in one large switch in
 * updateViewProperties. Calls-API callbacks, the collaboration observer, the buddy observer and
 * the IM, call-quality and call-log streams all follow the same path: they recompute the affected
 * ids, then fire VIEW_PROPERTIES_UPDATED with the ids whose properties changed. Per-call contact
 * and photo caches, the collaboration status and the VCCS mute info are shared by these rules. The
 * required order is: onCreate registers everything, initializeViewProperties seeds the map,
 * onSubscribe and onUnsubscribe start and stop the one-second timer, and onDestroy tears
 * everything down.
 */
package com.lanvino.voip.ui.call.presenters;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.calllog.CallReminders;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.MuteRoulette;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.v2.ChatModule;
import com.lanvino.common.controller.phone.CallQuality;
import com.lanvino.common.controller.phone.CallQualityObservable;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.rendator.sdk.pb.VccsConference;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class AbstractCallPresenter extends AbstractPresenter {
    /**
     * Debounce window in milliseconds for IM data changes. For example, ten change notifications
     * within 500 ms produce a single refresh of the unread-count views.
     */
    public static final int MESSAGING_DEBOUNCE = 500;
    private static final String TAG = "AbstractCallPresenter";
    /**
     * Read by the visibility rules of hangup, control panel, mute containers and video toggles.
     * When this is true and a visible screenshare runs in a collab call, those controls are hidden
     * so the zoomed share has the screen.
     */
    protected boolean mScreenShareZoomActive = false;
    @Nullable
    private Disposable mCallLogChangedDisposable;
    /**
     * The runnable that reposts itself every mRepeatInterval ms. stopIntervalTimer sets it to
     * null.
     */
    private Runnable mRepeater;
    private ICallsApi mCallsApi;
    private Disposable mOnImCounterChangedDisposable;
    private Disposable mCallQualityDisposable;
    /**
     * Holds only the entries passed to initializeViewProperties. Ids missing from it are served as
     * artificial, throwaway objects that updateViewProperties ignores. A concurrent map is used
     * because Rx traversals iterate its entry set.
     */
    private Map<Integer, ViewProperties> mViewPropertiesMap = new ConcurrentHashMap<>();

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the presenter, so
     * the timer runs on that thread; construction is expected on the main thread.
     */
    private Handler mLocalTimerLoop = new Handler();
    /**
     * Timer period in milliseconds: the call timer text is refreshed once per second.
     */
    private int mRepeatInterval = 1000;
    /**
     * -1 until an active call has been seen in onCreate or in onActiveCallChanged.
     */
    private int mLastActiveCallId = -1;
    private boolean mLastIsVideo;
    private boolean mLastWasCollab;

    @Size(2)
    private int[] mPhotoSize;
    /**
     * Photo loads currently in flight, keyed by call id. Each call has at most one, because
     * updatePhoto cancels any earlier load first.
     */
    private SparseArrayCompat<Disposable> mPhotoOperations;
    /**
     * Loaded contact bitmaps per call id. A null entry means no photo should be shown, because the
     * call ended or contact images are switched off.
     */
    private SparseArrayCompat<Bitmap> mPhotos;
    /**
     * Contact lookups in flight, keyed by call id, replaced on each updateContact.
     */
    private SparseArrayCompat<Disposable> mContactOperations;
    /**
     * Contacts matched per call id. They are read through getCallContact, which also checks the
     * caller-ID matching setting.
     */
    private SparseArrayCompat<Contact> mContacts;

    /**
     * Turns the local mute, network mute and lock flags into icons and into the states to send.
     * Built once in onCreate.
     */
    private MuteRoulette mMuteRoulette;
    /**
     * Last result from the mute roulette. It stays null until a monitored conference with details
     * exists, and while null the VCCS mute icon and overlay are left untouched.
     */
    private MuteRoulette.MuteInfo mVccsMuteInfo;
    /**
     * Pair of participants added and removed since the indicators were last reset, for example (3,
     * 1). Both start at zero.
     */
    private Pair<Integer, Integer> mVccsParticipantsCountDelta = Pair.create(0, 0);
    /**
     * Pending invite-URL request. It is replaced on each copyVccsLink so that only the latest
     * request reports a result.
     */
    private Disposable mInviteDisposable;

    /**
     * These accessors fetch each collaborator from the application's shared graph on every call
     * instead of caching it in a field.
     */
    private IChatApi getChatApi() {
        return BriaGraph.INSTANCE.getChatApi();
    }

    private IImData getImData() {
        return BriaGraph.INSTANCE.getImData();
    }

    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }

    private VideoController getVideoController() {
        return BriaGraph.INSTANCE.getVideoController();
    }

    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    private CallReminders getCallReminders() {
        return BriaGraph.INSTANCE.getCallReminders();
    }

    /**
     * Sets up all state before any view is subscribed. Caches and the mute roulette are created
     * first, then the observers and the calls listener are attached, then the current active call
     * is recorded, and finally the Rx streams are subscribed. The streams can call
     * updateViewProperties, which depends on the objects created earlier.
     */
    @SuppressLint("RxSubscribeOnError")
    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();

        // Photo target size. For example, a 1080x2340 screen with bars of 63 and 126 px gives
        // 1080x2151.
        Point screenSize = AndroidUtils.Screen.getScreenSize(getContext());
        int verticalPadding = AndroidUtils.getStatusBarHeight(getContext()) + AndroidUtils.getNavigationBarHeight(getContext());
        mPhotoSize = new int[]{screenSize.x, screenSize.y - verticalPadding};
        mContacts = new SparseArrayCompat<>();
        mPhotos = new SparseArrayCompat<>();
        mPhotoOperations = new SparseArrayCompat<>();
        mContactOperations = new SparseArrayCompat<>();

        // The tint and selected colours both decode the same brand setting. The text colour comes
        // from the call-text setting.
        int textColor = Coloring.decodeColor(getSettings().getStr(ESetting.ColorCallText));
        int tintColor = Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
        int selectedColor = Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
        mMuteRoulette = MuteRoulette.builder(getContext())
                .setCutoutNone(R.drawable.vccs_mute_cutout_none)
                .setCutoutRedBlue(R.drawable.vccs_mute_cutout_red_blue)
                .setCutoutAll(R.drawable.vccs_mute_cutout_all)
                .setCutoutLocked(R.drawable.vccs_mute_cutout_locked)
                .setCutoutRed(R.drawable.vccs_mute_cutout_red)
                .setCutoutBlue(R.drawable.vccs_mute_cutout_blue)
                .setOverlayLocked(R.drawable.vccs_mute_overlay_locked)
                .setOverlayRedBlue(R.drawable.vccs_mute_overlay_red_blue)
                .setOverlayAll(R.drawable.vccs_mute_overlay_all)
                .setOverlayRed(R.drawable.vccs_mute_overlay_red)
                .setOverlayBlue(R.drawable.vccs_mute_overlay_blue)
                .setColors(textColor, tintColor, selectedColor)
                .create();

        // The observables hold these listeners weakly. They stay reachable because they are final
        // fields of this presenter, and onDestroy detaches them.
        getCollaborationController().getObservable().attachWeakObserver(mCollabListener);
        BriaGraph.INSTANCE.getBuddies().getObservable().attachWeakObserver(mBuddyListener);

        // From here on getCallsApi works. The listener forwards every call event to the
        // overridable on* methods below.
        mCallsApi = getPhoneCtrl().getCallsApi();
        mCallsApi.addListener(mCallsApiListener);

        // Records the current call so getLastActiveCallId and getLastIsVideo have values before
        // the first active-call-changed callback arrives.
        CallInfo callInfo = getActiveCall();
        if (callInfo != null) {
            mLastActiveCallId = callInfo.getCallId();
            mLastIsVideo = callInfo.isVideo();
            mLastWasCollab = getCollaborationController().isConferenceCall(mLastActiveCallId);
        }

        // Merges the IM data and chat-repository change streams, does the work on the IO
        // scheduler, collapses bursts with the debounce, and then refreshes the unread badge and
        // arrow indicator on the main thread.
        mOnImCounterChangedDisposable = getImData().getObservableOnDataChanged()
                .mergeWith(getImData().getChatRepo().getDataChangedObservable())
                .subscribeOn(Schedulers.io())
                .debounce(MESSAGING_DEBOUNCE, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    updateViewProperties(R.id.call_activity_minibar_new_im_count);
                    updateViewProperties(R.id.call_screen_arrow_up_indicator);
                    fireOnViewPropertiesUpdated(new Integer[]{R.id.call_activity_minibar_new_im_count,
                            R.id.call_screen_arrow_up_indicator
                    });
                }, e -> Log.e(TAG, "An error has occurred while getting the im data", e));

        // The collaboration observer was only just attached, so a conference chat that already
        // exists never fired onCollabChatStarted here. The handler is called directly so the chat
        // views reflect it.
        if (isCollabChatAvailable()) {
            mCollabListener.onCollabChatStarted();
        }

        // Each new call-quality value refreshes the quality icon and text. Stream errors go to
        // CrashInDebug instead of the log.
        mCallQualityDisposable = CallQualityObservable.getObservable()
                .subscribe(this::onCallQualityChanged,
                        e -> CrashInDebug.with(TAG, e));
        // Every emission of the full call-log list refreshes the arrow-up indicator on the main
        // thread.
        mCallLogChangedDisposable = BriaGraph.INSTANCE.getCallLogApi()
                .getAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(calllogModels -> updateViewPropertiesAndNotify(R.id.call_screen_arrow_up_indicator),
                        e -> Log.e(TAG, "CallLogApi error"));
    }

    /**
     * Runs when a view subscribes. It starts the timer, which ticks immediately, refreshes the
     * VCCS mute icons, and moves the collab status to CONNECTING while a collab connection is
     * being set up without a conference call yet. It then pushes every view property and either
     * loads the contact of the most important call or ends the work when no call exists.
     */
    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();

        startIntervalTimer();
        notifyVccsMuteStateChanged(true);
        if (isCollabConnectionAvailable() && !isCollabCall() && isCollabStatusConnecting()) {
            mCollabCallStatus = CollabCallStatus.CONNECTING;
        }
        updateAllViewProperties(true);

        // With no call at all, finalizeWork fires NO_CALLS, unless a collab connection is still
        // initializing.
        CallInfo call = getMostImportantCall();
        if (call != null) {
            updateContact(call);
        } else {
            finalizeWork();
        }
    }

    @Override
    @MainThread
    protected void onUnsubscribe() {
        super.onUnsubscribe();

        stopIntervalTimer();
    }

    @Override
    @MainThread
    public void onDestroy() {
        super.onDestroy();

        getCollaborationController().getObservable().detachObserver(mCollabListener);
        BriaGraph.INSTANCE.getBuddies().getObservable().detachObserver(mBuddyListener);
        dispose(mOnImCounterChangedDisposable);
        dispose(mCallQualityDisposable);
        dispose(mCallLogChangedDisposable);
        mCallsApi.removeListener(mCallsApiListener);
        // Pending loads are cancelled before the caches are cleared, so a late callback cannot
        // refill mPhotos or mContacts after destruction.
        cancelAllPhotoUpdates();
        cancelAllContactUpdates();
        mPhotos.clear();
        mContacts.clear();
    }

    @NonNull
    protected ICallsApi getCallsApi() {
        return mCallsApi;
    }

    @Nullable
    protected CallInfo getMostImportantCall() {
        return getCallsApi().getMostImportantCall();
    }

    @Nullable
    protected CallInfo getActiveCall() {
        return getCallsApi().getActiveCall();
    }

    @Nullable
    protected CallInfo getIncomingCall() {
        return getCallsApi().getIncomingCall();
    }

    @Nullable
    protected CallInfo getOutgoingCall() {
        return getCallsApi().getOutgoingCall();
    }

    /**
     * Updated in onCreate and in onActiveCallChanged. It keeps the last active call id after that
     * call has ended.
     */
    protected int getLastActiveCallId() {
        return mLastActiveCallId;
    }

    /**
     * Holds the video flag of the last active call. onCallUpdated also rewrites it with a stricter
     * rule: active, not held, not a conference, video enabled, and a video call.
     */
    protected boolean getLastIsVideo() {
        return mLastIsVideo;
    }

    /**
     * True only for an existing video call that is currently receiving video. Each of the three
     * reads asks the calls API again.
     */
    public boolean isActiveRemoteVideo() {
        return getActiveCall() != null && getActiveCall().isVideo() && getActiveCall().isReceivingVideo();
    }

    /**
     * Reads the feature flag only. isPipPermissionGranted checks the system permission separately.
     */
    public boolean isPipFeatureEnabled() {
        return getSettings().getBool(ESetting.FeaturePictureInPictureMode);
    }

    public boolean isPipPermissionGranted() {
        // PiP permission was added only in Android O (API 26), no need to check it if older version is installed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        // If the AppOps or PackageManager service is unavailable, the answer is no permission
        // instead of an exception.
        AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
            return false;
        }

        PackageManager packageManager = getContext().getPackageManager();
        if (packageManager == null) {
            return false;
        }

        String pkgName = getContext().getApplicationContext().getPackageName();
        int uid;
        try {
            // The package uid is needed because AppOps checks the operation per uid and package
            // pair.
            uid = packageManager.getPackageUid(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            //should never happen
            CrashInDebug.with(TAG, e);
            return false;
        }

        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, pkgName);
        // Only MODE_ALLOWED counts as granted. MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all
        // return false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The presenter may be destroyed only when the calls API reports no calls of any state.
     */
    public boolean canDestroyPresenter() {
        return getCallsApi().getCalls().isEmpty();
    }

    public boolean getScreenshareZoomActive() {
        return mScreenShareZoomActive;
    }

    public void setScreenshareZoomActive(boolean screenshareZoomActive) {
        mScreenShareZoomActive = screenshareZoomActive;
    }

    @NonNull
    public ViewProperties getViewProperties(@IdRes int viewId) {
        ViewProperties viewProperties = mViewPropertiesMap.get(viewId);

        if (viewProperties == null) {
            viewProperties = new ViewProperties(viewId);
            viewProperties.setArtificial(true);
        }

        return viewProperties;
    }

    /**
     * Seeds the map only while it is empty, so a second call with another list changes nothing
     * except triggering a refresh. Within one list, the first entry for a duplicate id wins. The
     * final refresh fires no event, because the caller already holds these objects.
     */
    public void initializeViewProperties(List<ViewProperties> viewPropertiesList) {
        if (mViewPropertiesMap.isEmpty()) {
            for (ViewProperties viewProperties : viewPropertiesList) {
                if (mViewPropertiesMap.get(viewProperties.getViewId()) == null) {
                    mViewPropertiesMap.put(viewProperties.getViewId(), viewProperties);
                }
            }
        }

        updateAllViewProperties(false);
    }

    /**
     * A null varargs array is ignored. Each id is recomputed and then one VIEW_PROPERTIES_UPDATED
     * event is sent listing the ids that changed and are registered. That event goes out even when
     * the list is empty.
     */
    public void requestViewPropertiesUpdate(@IdRes int... viewIds) {
        if (viewIds == null) {
            return;
        }

        List<Integer> ids = new LinkedList<>();
        for (int viewId : viewIds) {
            updateViewProperties(viewId);
            ids.add(viewId);
        }
        fireOnViewPropertiesUpdated(ids.toArray(new Integer[viewIds.length]));
    }

    /**
     * Recomputes every registered id one after another on the caller's thread, because
     * blockingForEach waits for the whole pass. With fire set, a single event then lists every
     * property flagged as updated.
     */
    protected void updateAllViewProperties(boolean fire) {
        //Call the updaters one by one
        Observable.fromIterable(mViewPropertiesMap.entrySet())
                .map(Map.Entry::getKey)
                .blockingForEach(this::updateViewProperties);
        if (fire) {
            fireAllViewPropertiesUpdated();
        }
    }

    /**
     * Recompute one id and announce it only if it changed; fireOnViewPropertiesUpdated(int) does
     * that filtering.
     */
    protected final void updateViewPropertiesAndNotify(@IdRes int viewId) {
        updateViewProperties(viewId);
        fireOnViewPropertiesUpdated(viewId);
    }

    /**
     * Central rule table: for each registered view id it derives visibility, enabled, checked,
     * text or image from the active call, settings and collaboration state. The active call is
     * read once at the start, but several branches query the calls API again. Ids without a case
     * fall to default and are left unchanged.
     */
    protected void updateViewProperties(@IdRes int viewId) {
        ViewProperties viewProperties = getViewProperties(viewId);
        CallInfo callInfo = getActiveCall();

        // Leaving early keeps unregistered ids from evaluating rules whose results nobody could
        // read.
        if (viewProperties.isArtificial()) {
            // Properties created on demand are not backed by a view, so there is nothing to update
            return;
        }

        boolean isActive;
        String text;
        int color;

        switch (viewId) {
            // The tap-to-send-video hint is always hidden.
            case R.id.video_screen_tap_to_send_video:
                viewProperties.setVisibility(View.GONE);
                break;
            // Shown only for an existing, non-incoming call with encrypted audio. The tint then
            // shows whether the call's account uses TLS SIP transport, and a missing account
            // counts as not TLS.
            case R.id.call_screen_encrypted_img:
                isActive = false;
                if (callInfo != null && callInfo.getState() != CallInfo.ECallState.INCOMING && callInfo.isAudioEncrypted()) {
                    isActive = true;
                }
                Drawable drawable = viewProperties.getImageInstance();
                if (isActive) {
                    Resources resources = getContext().getResources();
                    // The account is looked up twice. A null first lookup short-circuits, so
                    // getEnum is never called on a missing account.
                    boolean isSipTransportTls = getAccounts().getAccount(callInfo.getAccountId()) != null
                            && getAccounts().getAccount(callInfo.getAccountId()).getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS;
                    color = isSipTransportTls ? resources.getColor(R.color.encrypted_img) : resources.getColor(R.color.encrypted_img_no_tls);
                    if (drawable != null) {
                        DrawableCompat.setTint(drawable, color);
                    }
                }
                viewProperties.setVisibility(isActive ? View.VISIBLE : View.GONE);
                break;
            // Both VCCS mute containers are enabled for outgoing or active calls when the
            // microphone may change. They are visible only in collab calls. Example: collab call,
            // screenshare active and visible, zoom on, so GONE.
            case R.id.button_mute_vccs_container:
            case R.id.button_video_mute_vccs_container:
                viewProperties.setEnabled((callInfo != null && (callInfo.getState() == CallInfo.ECallState.OUTGOING || callInfo.getState() == CallInfo.ECallState.ACTIVE))
                        && isMicChangeAllowed());
                int visibility = (!isCollabCall()
                        || (isCollabCall() && getCollaborationController().isScreenshareActive()
                        && isMediaPreviewVisible(MediaPreview.SCREENSHARE)
                        && getScreenshareZoomActive()))
                        ? View.GONE : View.VISIBLE;
                viewProperties.setVisibility(visibility);
                break;
            // The VCCS mute icons come from the last roulette result. Before any result exists,
            // the current image is kept.
            case R.id.button_mute_vccs_icon:
            case R.id.button_video_mute_vccs_icon:
                if (mVccsMuteInfo != null) {
                    viewProperties.setImageInstance(mVccsMuteInfo.muteIcon);
                }
                break;
            case R.id.button_mute_vccs_overlay:
            case R.id.button_video_mute_vccs_overlay:
                if (mVccsMuteInfo != null) {
                    viewProperties.setImageInstance(mVccsMuteInfo.overlayIcon);
                }
                break;
            // The minibar recording marker is checked in a collab call when any participant
            // records, or when network recording runs and the user is not moderator, because &&
            // binds tighter than ||. The outer icon uses only the network, non-moderator part.
            // Visibility follows the checked state.
            case R.id.activity_vccs_minibar_part_recording:
            case R.id.activity_vccs_minibar_part_recording_icon_outer:
                boolean checked = isCollabCall() && (ParticipantManager.isAnyRecording() || isNetworkRecording() && !isCurrentUserModerator());
                if (viewId == R.id.activity_vccs_minibar_part_recording_icon_outer) {
                    checked = isCollabCall() && (isNetworkRecording() && !isCurrentUserModerator());
                }
                viewProperties.setChecked(checked);
                viewProperties.setVisibility(viewProperties.isChecked() ? View.VISIBLE : View.GONE);
                break;
            // The account name appears only for incoming or outgoing calls, when more than one
            // account exists and the name is not empty. Example: two accounts and an outgoing call
            // on an account named Work shows Work.
            case R.id.call_screen_account_bar:
                Account account = callInfo != null ? getAccounts().getAccount(callInfo.getAccountId()) : null;
                text = account != null ? account.getStr(EAccountSetting.AccountName) : "";
                isActive = callInfo != null && (callInfo.getState() == CallInfo.ECallState.INCOMING
                        || callInfo.getState() == CallInfo.ECallState.OUTGOING);
                boolean hasAccounts = getAccounts().getAccounts().size() > 1;
                boolean hasText = !TextUtils.isEmpty(text);
                if (hasAccounts && hasText && isActive) {
                    viewProperties.setVisibility(View.VISIBLE);
                    viewProperties.setText(text);
                } else {
                    viewProperties.setVisibility(View.GONE);
                }
                break;
            // Both badges share this code. isActive here means the added badge. Counts of 10 or
            // more collapse to two characters: 12 added shows 9+, 3 removed shows -3. Every
            // positive count also fires UI_NOTIFICATION_REQUIRED, on each refresh, not only when
            // the count changes.
            case R.id.activity_vccs_minibar_part_added:
            case R.id.activity_vccs_minibar_part_removed:
                isActive = viewId == R.id.activity_vccs_minibar_part_added;
                int count = isActive ? mVccsParticipantsCountDelta.first : mVccsParticipantsCountDelta.second;
                if (count <= 0) {
                    viewProperties.setText("");
                    viewProperties.setVisibility(View.GONE);
                } else {
                    String indicator = isActive ? "+" : "-";
                    viewProperties.setText(count >= 10 ? "9" + indicator : indicator + String.valueOf(count));
                    viewProperties.setVisibility(View.VISIBLE);
                    firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED);
                }
                break;
            // The quality layout is shown for an unheld active call when the indicator feature is
            // on. The icon and text keep their previous values while it is hidden.
            case R.id.call_screen_call_quality_layout:
                viewProperties.setVisibility(shouldShowCallQuality() ? View.VISIBLE : View.GONE);
                break;
            case R.id.call_screen_call_quality_icon:
                if (shouldShowCallQuality()) {
                    viewProperties.setImageResource(getCallQualityIcon());
                }
                break;
            case R.id.call_screen_call_quality_text:
                if (shouldShowCallQuality()) {
                    viewProperties.setText(getCallQualityText());
                    viewProperties.setTextColor(getCallQualityTextColor());
                }
                break;
            // State text from getCallStateDisplay. The label hides with no active call.
            case R.id.call_screen_call_state:
                viewProperties.setText(getCallStateDisplay());
                viewProperties.setVisibility(callInfo != null ? View.VISIBLE : View.GONE);
                break;
            // The contact button needs a matched contact that is not voicemail, and no conference.
            case R.id.call_screen_contact_button:
                boolean isConference = getCallsApi().isConference();
                Contact callContact = getCallContact(callInfo);

                isActive = callInfo != null && callContact != null
                        && callContact.getType() != Contact.Type.VOICE_MAIL
                        && !isConference;

                viewProperties.setVisibility(isActive ? View.VISIBLE : View.GONE);
                break;
            // A server conference shows the generic conference label. A local conference joins the
            // display names of the first two calls into one string.
            case R.id.call_screen_conf_participants:
                viewProperties.setVisibility(callInfo != null && getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                if (callInfo != null && callInfo.isServerConference()) {
                    viewProperties.setText(getString(R.string.tConference));
                } else if (callInfo != null && getCallsApi().isConference()) {
                    List<CallInfo> calls = getCallsApi().getCalls();
                    viewProperties.setText(getString(R.string.tOneAndTwo, calls.get(0).getRemoteDisplayName(), calls.get(1).getRemoteDisplayName()));
                }
                break;
            // A blank name hides the view and clears it. Otherwise the trimmed name is shown.
            case R.id.call_screen_display_name:
                String displayName = getCallDisplayName(callInfo);
                if (displayName != null && !displayName.trim().isEmpty()) {
                    viewProperties.setText(displayName.trim());
                    viewProperties.setVisibility(View.VISIBLE);
                } else {
                    viewProperties.setText("");
                    viewProperties.setVisibility(View.GONE);
                }
                break;
            // The unread badge shows in collab calls only. 10 or more unread show as 9+, and every
            // positive count fires UI_NOTIFICATION_REQUIRED.
            case R.id.call_activity_minibar_new_im_count:
                int unreadImCount = getImData().getNumberOfUnreadCollabMessages();
                if (isCollabCall() && unreadImCount > 0) {
                    String displayCount = unreadImCount < 10 ? String.valueOf(unreadImCount) : "9+";
                    viewProperties.setText(displayCount);
                    viewProperties.setVisibility(View.VISIBLE);
                    firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED);
                } else {
                    viewProperties.setText("");
                    viewProperties.setVisibility(View.GONE);
                }
                break;
            // Add-call is visible with at most one active call, no conference, and neither of two
            // feature settings hiding it. It is enabled only when exactly one call is active and
            // it is the active call. Example: one held plus one active shows and enables it; two
            // active hides it.
            case R.id.add_call_button:
                int numActiveCalls = 0;
                for (CallInfo call : getCallsApi().getCalls()) {
                    if (call.getState() == CallInfo.ECallState.ACTIVE) {
                        numActiveCalls++;
                    }
                }
                boolean isCallActive = callInfo != null && callInfo.getState() == CallInfo.ECallState.ACTIVE;
                boolean addCallAllowed = !getSettings().getBool(ESetting.FeatureHideAddCallButton);
                if (!getSettings().getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(numActiveCalls <= 1 && addCallAllowed && !getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                } else {
                    viewProperties.setVisibility(View.GONE);
                }
                viewProperties.setEnabled(numActiveCalls == 1 && isCallActive);
                break;
            case R.id.dtmf_button:
                // callInfo is known to be non-null below, because isActive is false whenever it is
                // null and the && short-circuits. INVISIBLE in collab calls keeps the button's
                // layout space.
                isActive = callInfo != null && (callInfo.getState() == CallInfo.ECallState.ACTIVE || callInfo.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE);
                viewProperties.setEnabled(isActive && !callInfo.isRemoteHold() && !isCollabCall());
                viewProperties.setVisibility(isCollabCall() ? View.INVISIBLE : View.VISIBLE);
                break;
            // The padlock shows only when a specific feature setting is on, and it is enabled only
            // during an active call.
            case R.id.padlock_button:
                isActive = callInfo != null && callInfo.getState() == CallInfo.ECallState.ACTIVE;

                if (getSettings().getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.VISIBLE);
                } else {
                    viewProperties.setVisibility(View.GONE);
                }
                viewProperties.setEnabled(isActive);
                break;
            // Checked means the local preview is on during a video call. It is hidden when video
            // is off, when options are unusable, or when a zoomed collab screenshare is showing.
            case R.id.call_screen_local_video_toggle:
                viewProperties.setEnabled(callInfo != null && callInfo.isVideo());
                viewProperties.setChecked(callInfo != null && callInfo.isVideo() && isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL));
                boolean visible = isVideoEnabled() && canUseVideoOptions();
                visible = visible && (!isCollabCall() || !getCollaborationController().isScreenshareActive() || !isMediaPreviewVisible(MediaPreview.SCREENSHARE) || !getScreenshareZoomActive());
                viewProperties.setVisibility(visible ? View.VISIBLE : View.GONE);
                break;
            // Output selection is enabled only when more than one output exists and a call is
            // outgoing or active. The icon comes from getAudioOutputIcon.
            case R.id.output_button:
                boolean hasMultipleOutputs = countOutputDevices() > 1;
                boolean hasActiveCall = callInfo != null && (callInfo.getState() == CallInfo.ECallState.OUTGOING || callInfo.getState() == CallInfo.ECallState.ACTIVE);
                viewProperties.setEnabled(hasMultipleOutputs && hasActiveCall);
                viewProperties.setImageInstance(getAudioOutputIcon());
                break;
            case R.id.button_mute:
                //fall thru to next case
            case R.id.button_video_mute:
                // Checked follows isMicMuted, so a missing microphone permission shows as muted.
                // Both regular mute buttons are hidden in collab calls, where the VCCS mute
                // controls are used.
                viewProperties.setEnabled((callInfo != null && (callInfo.getState() == CallInfo.ECallState.OUTGOING
                        || callInfo.getState() == CallInfo.ECallState.ACTIVE)) && isMicChangeAllowed());
                viewProperties.setChecked(isMicMuted());
                viewProperties.setVisibility(!isCollabCall() ? View.VISIBLE : View.GONE);
                break;
            case R.id.button_hold:
                viewProperties.setChecked(callInfo != null && callInfo.isLocalHold());
                // Hold stays disabled while a native phone call is in progress.
                viewProperties.setEnabled(callInfo != null && callInfo.getState() == CallInfo.ECallState.ACTIVE
                        && !getPhoneCtrl().isNativeCallInProgress());
                break;
            case R.id.call_screen_swap:
                // Counts calls in the ACTIVE state; swap is offered for two or more that are not
                // merged.
                viewProperties.setVisibility((Observable.fromIterable(getCallsApi().getCalls())
                        .filter(i -> i.getState() == CallInfo.ECallState.ACTIVE)
                        .count()
                        .blockingGet() > 1 && !getCallsApi().isConference()) ? View.VISIBLE : View.GONE);
                break;
            case R.id.call_screen_camera_front_back:
                // The camera switch is hidden only when a collab screenshare is visible and
                // zoomed. It is enabled when video options are usable for a video call on a device
                // that supports swapping capture devices.
                boolean isCollabScreenShareZoomed = isCollabCall() && getCollaborationController().isScreenshareActive() && isMediaPreviewVisible(MediaPreview.SCREENSHARE);
                viewProperties.setVisibility(isVideoEnabled() && (!isCollabScreenShareZoomed || !getScreenshareZoomActive()) ? View.VISIBLE : View.GONE);
                viewProperties.setEnabled(canUseVideoOptions() && getActiveCall() != null && getActiveCall().isVideo() && getVideoController().isSwapCapturingDeviceSupported());
                break;
            case R.id.call_screen_send_video_toggle:
                // The current enabled flag is fed back into shouldEnableVideoToggle, so one branch
                // of that rule can keep the toggle enabled but never turn it on by itself.
                viewProperties.setEnabled(canUseVideoOptions() && shouldEnableVideoToggle(viewProperties.isEnabled()));
                boolean isCollabScreenShareZoomed2 = isCollabCall() && getCollaborationController().isScreenshareActive() && isMediaPreviewVisible(MediaPreview.SCREENSHARE);
                viewProperties.setVisibility(isVideoEnabled() && (!isCollabScreenShareZoomed2 || !getScreenshareZoomActive()) ? View.VISIBLE : View.GONE);
                viewProperties.setChecked(callInfo != null && callInfo.isVideo() && callInfo.isSendingVideo());
                break;
            // Refreshed every second by onIntervalTimer.
            case R.id.call_screen_timer:
                viewProperties.setText(getCallTime());
                break;
            case R.id.remote_video_surface:
                //hide remote video in collab call if vccs remote preview is hidden
                boolean showRemoteVideo = !isCollabCall() || isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE);
                // Remote video shows only when the call is receiving video and video options are
                // usable. In collab calls the remote preview setting must also be on.
                viewProperties.setVisibility(showRemoteVideo && (callInfo != null && callInfo.isReceivingVideo())
                        && canUseVideoOptions() ? View.VISIBLE : View.GONE);
                break;
            case R.id.call_control_panel_layout:
                // Tablets hide the panel only for incoming calls. Phones hide it for incoming
                // non-VCCS calls and while a collab connection has no call. Otherwise it shows
                // only in IN_CALL status without a zoomed screenshare.
                if (AndroidUtils.Screen.isTablet(getContext())) {
                    viewProperties.setVisibility(callInfo == null || callInfo.getState() != CallInfo.ECallState.INCOMING ? View.VISIBLE : View.GONE);
                } else {
                    boolean hideOnScreenShareZoom = isCollabCall() && getCollaborationController().isScreenshareActive() && isMediaPreviewVisible(MediaPreview.SCREENSHARE) && getScreenshareZoomActive();
                    if (callInfo != null && !callInfo.isVccsCall()) {
                        viewProperties.setVisibility(callInfo.getState() != CallInfo.ECallState.INCOMING ? View.VISIBLE : View.GONE);
                    } else if (isCollabConnectionAvailable() && callInfo == null) {
                        viewProperties.setVisibility(View.GONE);
                    } else {
                        viewProperties.setVisibility(mCollabCallStatus == CollabCallStatus.IN_CALL && !hideOnScreenShareZoom ? View.VISIBLE : View.GONE);
                    }
                }
                break;
            // The local surface needs the preview setting on, a video call, and usable video
            // options.
            case R.id.local_video_surface:
                viewProperties.setVisibility(isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL)
                        && (callInfo != null && callInfo.isVideo())
                        && canUseVideoOptions() ? View.VISIBLE : View.GONE);
                break;
            // The menu is enabled only during an active call.
            case R.id.menu_button:
                viewProperties.setEnabled(callInfo != null && callInfo.getState() == CallInfo.ECallState.ACTIVE);
                break;
            case R.id.call_screen_top_bar_layout:
                // On phones the top bar hides while a collab connection exists without a call.
                // Tablets keep whatever visibility they had.
                if (!AndroidUtils.Screen.isTablet(getContext())) {
                    viewProperties.setVisibility(isCollabConnectionAvailable() && callInfo == null ? View.GONE : View.VISIBLE);
                }
                break;
            // Merge appears with two or more active calls that are not yet a conference, unless
            // the feature setting checked first hides it.
            case R.id.merge_call_button:
                if (getSettings().getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE);
                } else {
                    int numActiveCallsMerge = 0;
                    for (CallInfo call : getCallsApi().getCalls()) {
                        if (call.getState() == CallInfo.ECallState.ACTIVE) {
                            numActiveCallsMerge++;
                        }
                    }

                    viewProperties.setVisibility(numActiveCallsMerge > 1 && !getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                }
                break;
            // Split appears only while calls are merged, unless the same feature setting hides it.
            case R.id.split_call_button:
                if (getSettings().getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE);
                } else {
                    viewProperties.setVisibility(callInfo != null && getCallsApi().isConference() ? View.VISIBLE : View.GONE);
                }
                break;
            // Remote and screenshare toggles exist only in collab calls. Their checked state
            // mirrors the stored preview settings.
            case R.id.call_screen_remote_video_toggle:
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE));
                viewProperties.setVisibility(isCollabCall() && canUseVideoOptions() && isVideoActive() ? View.VISIBLE : View.GONE);
                break;
            case R.id.call_screen_screenshare_toggle:
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.SCREENSHARE));
                viewProperties.setVisibility(isCollabCall() && getCollaborationController().isScreenshareActive() ? View.VISIBLE : View.GONE);
                break;
            // One bar shows while a video call is not sending video. The other shows while an
            // active video call is not receiving any.
            case R.id.call_screen_not_sending_video_bar:
                viewProperties.setVisibility(callInfo != null && callInfo.isVideo() && !callInfo.isSendingVideo() ?
                        View.VISIBLE : View.GONE);
                break;
            case R.id.call_screen_waiting_video_bar:
                viewProperties.setVisibility(callInfo != null
                        && callInfo.getState() == CallInfo.ECallState.ACTIVE
                        && callInfo.isVideo() && !callInfo.isReceivingVideo() ? View.VISIBLE : View.GONE);
                break;
            // Shown only for an incoming call when the feature setting is on and the first account
            // has both push-to-cell and MWI subscription enabled. With no accounts both flags are
            // false, so get(0) is never reached.
            case R.id.call_screen_voice_push_container: {
                boolean isGenband = getSettings().getBool(ESetting.FeatureGenband);
                boolean hasAnyAccount = !getAccounts().getAccounts().isEmpty();
                boolean pushToCell = hasAnyAccount
                        && getAccounts().getAccounts().get(0).getBool(EAccountSetting.GenbandAccEnablePushToCell);
                boolean mwiSubscribed = hasAnyAccount
                        && getAccounts().getAccounts().get(0).getBool(EAccountSetting.MwiSubscription);
                boolean isIncoming = callInfo != null && callInfo.getState() == CallInfo.ECallState.INCOMING;
                viewProperties.setVisibility(isGenband && pushToCell && mwiSubscribed && isIncoming ? View.VISIBLE : View.GONE);
                break;
            }
            case R.id.call_screen_remote_video_container:
                // The remote container needs an active video call that is receiving video, with
                // video options usable.
                viewProperties.setVisibility(canUseVideoOptions() && callInfo != null
                        && callInfo.getState() == CallInfo.ECallState.ACTIVE && callInfo.isVideo()
                        && callInfo.isReceivingVideo() ? View.VISIBLE : View.GONE);
                break;
            case R.id.collab_overlay_container:
                // A regular non-VCCS call never shows the collab overlay.
                if (callInfo != null && !callInfo.isVccsCall()) {
                    viewProperties.setVisibility(View.GONE);
                    break;
                }

                isActive = isCollabConnectionAvailable() || getCollaborationController().hasConferenceCall();
                // The && groups before the ||: the overlay shows when collab is connected or a
                // conference call exists and status is not IN_CALL, or in any of these four
                // statuses. Example: KICKED with no connection is still shown.
                boolean overrideVisibility = mCollabCallStatus == CollabCallStatus.CLOSED
                        || mCollabCallStatus == CollabCallStatus.KICKED
                        || mCollabCallStatus == CollabCallStatus.LOCKED
                        || mCollabCallStatus == CollabCallStatus.CONNECTION_FAILED;

                viewProperties.setVisibility(isActive
                        && mCollabCallStatus != CollabCallStatus.IN_CALL
                        || overrideVisibility ? View.VISIBLE : View.GONE);

                break;
            case R.id.collab_overlay_status_icon:
                // Icon, title and subtitle all come from the current collab status constant.
                viewProperties.setImageInstance(mCollabCallStatus.getIcon(getContext()));
                break;
            case R.id.collab_overlay_status_title:
                viewProperties.setText(mCollabCallStatus.getTitle(getContext()));
                break;
            case R.id.collab_overlay_status_subtitle:
                viewProperties.setText(mCollabCallStatus.getSubtitle(getContext()));
                break;
            case R.id.video_screen_local_container: {
                // The local container is hidden for non-video calls. For video calls it needs the
                // preview setting and usable video options.
                boolean show = isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL);
                if (callInfo != null && callInfo.isVideo()) {
                    viewProperties.setVisibility(canUseVideoOptions() && show ? View.VISIBLE : View.GONE);
                } else {
                    viewProperties.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.video_screen_screenshare_container:
            case R.id.video_screen_screenshare: {
                // Both screenshare views need a visible preview and an active share in a collab
                // call. Only the surface view receives the share URL.
                boolean show = isMediaPreviewVisible(MediaPreview.SCREENSHARE);
                boolean active = getCollaborationController().isScreenshareActive();
                viewProperties.setVisibility(show && (active && isCollabCall()) ? View.VISIBLE : View.GONE);
                if (viewId == R.id.video_screen_screenshare) {
                    viewProperties.setURL(getCollaborationController().getScreenshareUrl());
                }
                break;
            }
            case R.id.video_screen_hangup:
            case R.id.call_screen_hangup: {
                // Hangup hides for incoming calls, which use answer and decline controls, and
                // behind a zoomed collab screenshare. It is enabled for any existing call that has
                // not ended.
                boolean screenshareVisible = getCollaborationController().isScreenshareActive() && isMediaPreviewVisible(MediaPreview.SCREENSHARE);
                boolean hideOnScreenShareZoom = isCollabCall() && screenshareVisible;
                viewProperties.setVisibility((callInfo != null && callInfo.getState() == CallInfo.ECallState.INCOMING)
                        || (hideOnScreenShareZoom && getScreenshareZoomActive()) ? View.GONE : View.VISIBLE);
                viewProperties.setEnabled(callInfo != null && callInfo.getState() != CallInfo.ECallState.ENDED);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Disposes and forgets the load for one call, so a late result for that call is never stored.
     */
    protected void cancelPhotoUpdates(int callId) {
        dispose(mPhotoOperations.get(callId));
        mPhotoOperations.remove(callId);
    }

    /**
     * Disposes every pending photo load, then empties the map.
     */
    protected void cancelAllPhotoUpdates() {
        for (int i = 0; i < mPhotoOperations.size(); i++) {
            dispose(mPhotoOperations.valueAt(i));
            mPhotoOperations.put(mPhotoOperations.keyAt(i), null);
        }
        mPhotoOperations.clear();
    }

    /**
     * Loads the matched contact's photo off the main thread. Without a contact it still fires
     * CONTACT_PHOTO_LOADED so listeners do not wait. An empty Maybe calls neither callback, so no
     * event is fired in that case.
     */
    protected void updatePhoto(@NonNull CallInfo info) {
        cancelPhotoUpdates(info.getCallId());

        Contact contact = getCallContact(info);
        if (contact == null) {
            firePresenterEvent(Events.CONTACT_PHOTO_LOADED);
            return;
        }

        Disposable disposable = contact.getPhotoAsMaybe(getContext()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(photo -> {
                    // A null bitmap is stored if the call has ended or contact images are
                    // disabled, so getCallAvatar falls back to the default drawable.
                    if (info.getState() != CallInfo.ECallState.ENDED
                            && getSettings().getBool(ESetting.ContactImage)) {
                        mPhotos.put(info.getCallId(), photo);
                    } else {
                        mPhotos.put(info.getCallId(), null);
                    }
                    firePresenterEvent(Events.CONTACT_PHOTO_LOADED);
                    updateAllViewProperties(true);
                }, e -> Log.e(TAG, "An error has occurred while fetching the contact bitmap", e));
        // Stored after subscribe returns. The IO scheduler and main-thread delivery make sure the
        // callback runs later than this put.
        mPhotoOperations.put(info.getCallId(), disposable);
    }

    protected void cancelContactUpdates(int callId) {
        dispose(mContactOperations.get(callId));
        mContactOperations.remove(callId);
    }

    /**
     * Disposes each pending contact lookup and empties the map.
     */
    protected void cancelAllContactUpdates() {
        for (int i = 0; i < mContactOperations.size(); i++) {
            dispose(mContactOperations.valueAt(i));
            mPhotoOperations.put(mContactOperations.keyAt(i), null);
        }
        mContactOperations.clear();
    }

    /**
     * Looks up the contact by the call's search data and, unless the direction is 1, by remote
     * display name, off the main thread. It stores the result, refreshes the name-related views,
     * and then starts the photo load, so a photo load always follows a finished contact lookup.
     */
    protected void updateContact(@NonNull CallInfo info) {
        cancelContactUpdates(info.getCallId());

        Disposable disposable = BriaGraph.INSTANCE.getContactsApi().getContact()
                .byNumber(info.getSearchData())
                .andDisplayName(info.getDirection() == 1 ? "" : info.getRemoteDisplayName())
                .withAllData()
                .asMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contact -> {
                    // A call that ended during the lookup stores null, so no stale contact is
                    // shown.
                    if (info.getState() == CallInfo.ECallState.ENDED) {
                        mContacts.put(info.getCallId(), null);
                    } else {
                        mContacts.put(info.getCallId(), contact);
                    }

                    // Several of these ids have no rule in the base switch. For those ids the call
                    // changes nothing here, and fireAllViewPropertiesUpdated reports only entries
                    // that are flagged as updated.
                    updateViewProperties(R.id.call_screen_answer_view);
                    updateViewProperties(R.id.call_screen_incoming_display_name);
                    updateViewProperties(R.id.call_screen_incoming_popup_message);
                    updateViewProperties(R.id.call_activity_drawer);
                    updateViewProperties(R.id.call_activity_minibar);
                    updateViewProperties(R.id.call_activity_minibar_im_container);
                    updateViewProperties(R.id.call_screen_display_name);
                    updateViewProperties(R.id.call_screen_contact_button);
                    fireAllViewPropertiesUpdated();

                    updatePhoto(info);
                }, e -> Log.e(TAG, "An error has occurred while fetching the contact", e));
        mContactOperations.put(info.getCallId(), disposable);
    }

    @NonNull
    protected Drawable getCallAvatar(@NonNull Context context, @Nullable CallInfo info) {
        if (info != null && !getCallsApi().isConference()) {
            Bitmap bitmap = mPhotos.get(info.getCallId());
            if (bitmap != null) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        }
        if (AndroidUtils.Screen.isTablet(context)) {
            return AndroidUtils.getDrawable(context, R.drawable.default_avatar);
        } else {
            return AndroidUtils.getDrawable(context, R.drawable.company_avatar);
        }
    }

    @Nullable
    protected Contact getCallContact(@Nullable CallInfo callInfo) {
        boolean loadContact = BriaGraph.INSTANCE.getSettings().getBool(ESetting.CallerIdContactsMatching);
        return callInfo != null && loadContact ? mContacts.get(callInfo.getCallId()) : null;
    }

    @Nullable
    protected String getCallDisplayName(@Nullable CallInfo callInfo) {
        SimpleVccsConference conf = getCollaborationController().getMonitoredConference();
        boolean isCollab = isCollabCall();

        if (isCollab && conf != null) {
            VccsConference.ConferenceDetails details = conf.getDetails();
            if (details != null) {
                return details.getTitle();
            }
            return callInfo != null ? callInfo.getRemoteDisplayString() : "";
        } else if (isCollabConnectionAvailable()) {
            return "";
        } else if (callInfo != null && (!getCallsApi().isConference() || callInfo.getState() == CallInfo.ECallState.INCOMING)) {
            Contact contact = getCallContact(callInfo);
            String contactButtonText = contact != null ? contact.getDisplayName() : null;
            if (contactButtonText == null || contactButtonText.trim().isEmpty()) {
                return callInfo.getRemoteDisplayString();
            } else {
                return contactButtonText;
            }
        } else if (callInfo != null && callInfo.isServerConference()) {
            return getString(R.string.tConference);
        } else {
            return callInfo != null && callInfo.getState() != CallInfo.ECallState.ENDED ? "" : getString(R.string.tCallEndedH1);
        }
    }

    @Nullable
    protected Bundle getCallContactBundle(@Nullable CallInfo callInfo) {
        // Describes the matched contact for opening its details: buddy contacts carry the buddy
        // key, friend contacts the friend key, and all others the contact id. It returns null for
        // conferences or when no contact matched.
        if (callInfo == null || getCallsApi().isConference()) {
            return null;
        }
        Contact contact = getCallContact(callInfo);
        if (contact == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        switch (contact.getType()) {
            case BUDDY:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
                bundle.putString("CONTACT_SUB_TYPE", "XMPP");
                bundle.putString("KEY_BUDDY_ID", contact.getBuddyKey());
                break;
            case LOCAL_AND_BUDDY:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
                bundle.putString("CONTACT_ID", contact.getId());
                bundle.putString("CONTACT_SUB_TYPE", "SIP");
                bundle.putString("KEY_BUDDY_ID", contact.getBuddyKey());
                break;
            case GENBAND_FRIEND:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS);
                bundle.putString("FRIEND_KEY", contact.getFriendKey());
                break;
            default:
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS);
                bundle.putString("CONTACT_ID", contact.getId());
                break;
        }
        return bundle;
    }

    @Nullable
    private Bundle getInCallChatBundle(@Nullable CallInfo callInfo) {
        Bundle bundle = new Bundle();
        if (callInfo == null || getCallsApi().isConference()) {
            return null;
        }
        Contact contact = getCallContact(callInfo);
        if (contact == null) {
            return null;
        }

        switch (contact.getType()) {
            case BUDDY:
                bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.getTypeId());
                ArrayList<String> participants = new ArrayList<>();
                Buddy buddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(contact.getBuddyKey());
                if (buddy != null) {
                    participants.add(BuddyKeyUtils.getNewBuddyKey(buddy));
                    bundle.putStringArrayList("BUDDY_IDS", participants);
                } else {
                    return null;
                }
                break;
            case LOCAL_AND_BUDDY:
                bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.getTypeId());
                participants = new ArrayList<>();
                buddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(contact.getBuddyKey());
                if (buddy != null) {
                    participants.add(BuddyKeyUtils.getNewBuddyKey(buddy));
                    bundle.putStringArrayList("BUDDY_IDS", participants);
                } else {
                    return null;
                }
                break;
            default:
                return null;
        }

        return bundle;
    }

    protected boolean isCallContactBuddy(@Nullable CallInfo info) {
        // A direct lookup by number and name, independent of the contact cache and of the matching
        // setting.
        return info != null
                && BriaGraph.INSTANCE.getBuddyFinderByNumberOrName().getBuddyByCallInfo(info.getSearchData(), info.getRemoteDisplayName()) != null;
    }

    @Nullable
    public Bundle getCallContactBundle() {
        return getCallContactBundle(getActiveCall());
    }

    @Nullable
    public Bundle getInCallChatBundle() {
        // In collab calls the conference chat info replaces the one-to-one chat bundle, and it is
        // null until that chat exists.
        if (isCollabCall()) {
            CollabXmppChatInfo collabInfo = getCollaborationController().getConferenceChatInfo();

            return collabInfo != null ? collabInfo.toBundle() : null;
        }
        return getInCallChatBundle(getActiveCall());
    }

    @CallSuper
    public void onActiveCallChanged(@NonNull CallInfo callInfo) {
        debug("Active call changed: " + callInfo);

        mLastActiveCallId = callInfo.getCallId();
        mLastIsVideo = callInfo.isVideo();
        mLastWasCollab = getCollaborationController().isConferenceCall(mLastActiveCallId);

        updateAllViewProperties(true);
        updateContact(callInfo);
        getVideoController().destroyRemoteVideoSurface();
        fireOnViewPropertiesUpdated(R.id.remote_video_surface);
    }

    @CallSuper
    public void onCallUpdated(@NonNull CallInfo callInfo) {
        debug("Call updated: " + callInfo);

        CallInfo.ECallState state = callInfo.getState();
        // Video counts only when the call is active, neither side holds it, it is not a
        // conference, video is enabled, and the call is video. Example: an active video call put
        // on local hold sets this to false.
        mLastIsVideo = state == CallInfo.ECallState.ACTIVE
                && !callInfo.isLocalHold()
                && !callInfo.isRemoteHold()
                && !callInfo.isConference()
                && getCallsApi().isVideoEnabled()
                && callInfo.isVideo();

        // In an audio-only collab call with a screenshare running, tablets maximize the
        // screenshare preview and shrink the remote video. Phones just turn the screenshare
        // preview on if it is off.
        if (isCollabCall() && !callInfo.isVideo() && getCollaborationController().isScreenshareActive()) {
            if (AndroidUtils.Screen.isTablet(getContext())) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(false);
                getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(true);
                getSettings().set(ESetting.ScreenSharePreviewVisible, true);
            } else if (!isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                toggleMediaPreviewVisibility(MediaPreview.SCREENSHARE);
            }
        }

        // The mute info is recomputed without its own event because the full refresh right after
        // announces everything.
        notifyVccsMuteStateChanged(false);
        updateAllViewProperties(true);
        updateContact(callInfo);

        // DTMF input is requested for an active voicemail call, or for a call that matches a
        // quick-start item with DTMF, unless the call is on local hold.
        if (shouldShowDtmf(callInfo)
                && !callInfo.isLocalHold()) {
            firePresenterEvent(Events.REQUEST_DTMF);
        }

        if (isVideoRejected(callInfo)) {
            firePresenterEvent(Events.NOTIFICATION, getString(R.string.tVideoNotAvailable));
        }

        // Fired on every update while the call is ACTIVE, not only on the change into ACTIVE.
        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            firePresenterEvent(Events.CALL_ACCEPTED);
        }

        if (callInfo.isRemoteHold()) {
            firePresenterEvent(Events.REMOTE_HELD);
        }
    }

    @CallSuper
    public void onNewCall(@NonNull CallInfo callInfo, boolean first) {
        updateContact(callInfo);
        if (shouldShowCollabCallStatus()) {
            mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST;
        }
        updateAllViewProperties(true);

        if (callInfo.getState() == CallInfo.ECallState.INCOMING) {
            debug("Incoming call (" + (first ? "" : "not ") + "first): " + callInfo);
        } else if (callInfo.getState() == CallInfo.ECallState.OUTGOING) {
            debug("Outgoing call (" + (first ? "" : "not ") + "first): " + callInfo);
            // A later outgoing call placed while an incoming call is still ringing fires
            // OVERLAPPING_OUTGOING_CALL.
            if (!first && getIncomingCall() != null) {
                firePresenterEvent(Events.OVERLAPPING_OUTGOING_CALL);
            }
        }
    }

    /**
     * True only when collab is available, a monitored conference exists with a conference call,
     * the conference is not live, it is moderated, and the user is not its host.
     */
    private boolean shouldShowCollabCallStatus() {
        if (!getCollaborationController().isCollabAvailable()) {
            return false;
        }

        SimpleVccsConference conf = getCollaborationController().getMonitoredConference();
        return conf != null
                && getCollaborationController().hasConferenceCall()
                && !getCollaborationController().isConferenceLive()
                && conf.getIsModerated()
                && !conf.isHost();
    }

    @CallSuper
    public void onCallEnded(@NonNull CallInfo callInfo, boolean last) {
        debug("Call ended (" + (last ? "" : "not ") + "last): " + callInfo);

        cancelContactUpdates(callInfo.getCallId());
        cancelPhotoUpdates(callInfo.getCallId());
        if (getCollaborationController().isConferenceCall(callInfo.getCallId())) {
            markParticipantChangesSeen();
        }
        if (shouldShowCollabCallStatus()
                && mCollabCallStatus != CollabCallStatus.WAIT_FOR_HOST
                && mCollabCallStatus != CollabCallStatus.KICKED) {
            mCollabCallStatus = CollabCallStatus.CLOSED;
        }

        updateAllViewProperties(true);

        if (last) {
            finalizeWork();
        } else {
            firePresenterEvent(Events.CALL_ENDED);
        }
    }

    public void onInputChanged(boolean microphoneIsMuted) {
        // Only debug builds log the change. Both mute views and the VCCS mute icons are refreshed
        // every time.
        if (ClientConfig.get().isDebugMode()) {
            debug("Media info changed: microphoneIsMuted " + microphoneIsMuted);
        }
        updateMuteViewProperties();
        notifyVccsMuteStateChanged(true);
    }

    public void onOutputChanged(@NonNull EPhoneAudioOutput output) {
        if (ClientConfig.get().isDebugMode()) {
            debug("Output is " + output);
        }
        // An output change can alter the icon and also whether the microphone may change, because
        // Bluetooth output checks the Bluetooth mic state.
        updateViewPropertiesAndNotify(R.id.output_button);
        updateMuteViewProperties();
        notifyVccsMuteStateChanged(true);
    }

    @CallSuper
    private void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
        debug("Device orientation changed (" + orientation.name() + ")");
        // Passes the orientation in degrees from getDegrees(false) as the event payload.
        firePresenterEvent(Events.DEVICE_ORIENTATION_CHANGED, orientation.getDegrees(false));
    }

    @CallSuper
    protected void onCaptureDevicesListUpdated() {
        debug("Capture devices list updated");
        // A new set of cameras can change the camera-switch rule, so every view is recomputed.
        updateAllViewProperties(true);
    }

    /**
     * Called from the call-quality stream set up in onCreate.
     */
    private void onCallQualityChanged(CallQuality callQuality) {
        debug("Call quality changed (" + callQuality + ")");

        updateViewProperties(R.id.call_screen_call_quality_icon);
        updateViewProperties(R.id.call_screen_call_quality_text);
        fireAllViewPropertiesUpdated();
    }

    @CallSuper
    public void onCallRecordingStatusChanged() {
        // Refreshes the recording views first, then logs.
        updateRecordingViewProperties();
        debug("Call recording status changed!");
    }

    public int countOutputDevices() {
        // Counts raw phone outputs. getSupportedOutputDevices can be smaller when several of them
        // map to the same EAudioOutput.
        return getCallsApi().getAvailableOutputDevices().length;
    }

    public EAudioOutput getActiveOutputDevice() {
        return EAudioOutput.findByMediaInfo(getCallsApi().getOutputDevice());
    }

    public EnumSet<EAudioOutput> getSupportedOutputDevices() {
        EPhoneAudioOutput[] phoneAudioOutputsList = getCallsApi().getAvailableOutputDevices();
        // An EnumSet drops duplicates, so two phone outputs mapping to the same EAudioOutput count
        // once.
        EnumSet<EAudioOutput> supportedOutputs = EnumSet.noneOf(EAudioOutput.class);
        for (EPhoneAudioOutput output : phoneAudioOutputsList) {
            supportedOutputs.add(EAudioOutput.findByMediaInfo(output));
        }
        return supportedOutputs;
    }

    @Nullable
    private Drawable getAudioOutputIcon() {
        Set<EAudioOutput> outputsList = getSupportedOutputDevices();
        EAudioOutput activeOutput = getActiveOutputDevice();
        boolean hasSpeaker = outputsList.contains(EAudioOutput.SPEAKER);

        if (outputsList.size() == 0) {
            return null;
        } else if (outputsList.size() == 1) {
            EAudioOutput onlyOutput = outputsList.iterator().next();
            return onlyOutput.loadPlainIcon(getContext(), ESetting.ColorCallText, BriaGraph.INSTANCE.getColoring(), getSettings());
        } else if (outputsList.size() == 2 && hasSpeaker) {
            ESetting color = ESetting.ColorCallText;
            if (activeOutput == EAudioOutput.SPEAKER) {
                color = ESetting.ColorSelection;
            }
            // Without an earpiece in the pair, the active output's own icon is used. For example,
            // Bluetooth plus speaker with Bluetooth active shows the Bluetooth icon.
            EAudioOutput other = activeOutput;
            if (outputsList.contains(EAudioOutput.EARPIECE)) {
                other = EAudioOutput.SPEAKER;
            }
            return other.loadPlainIcon(getContext(), color, BriaGraph.INSTANCE.getColoring(), getSettings());
        } else {
            return activeOutput.loadSpinnerIcon(getContext(), ESetting.ColorCallText, BriaGraph.INSTANCE.getColoring(), getSettings());
        }
    }

    protected void finalizeWork() {
        // While a collab connection exists without a conference call yet, the screen stays up and
        // the timer keeps running. Otherwise the timer stops and NO_CALLS is fired.
        if (isCollabConnectionAvailable() && !getCollaborationController().hasConferenceCall()) {
            Log.i(TAG, "finalizeWork: Collab initializing... skipping.");
        } else {
            stopIntervalTimer();
            firePresenterEvent(Events.NO_CALLS);
        }
    }

    /**
     * Chooses the state label. A conference is on hold if either of its first two calls is locally
     * held, is held by the other party if both are remotely held, and is otherwise a conference. A
     * single call uses the video label or its state. A missing state throws in debug builds and
     * reads as ended otherwise.
     */
    private String getCallStateDisplay() {
        if (getActiveCall() == null) {
            return getString(R.string.tEmptyString);
        }

        if (getCallsApi().isConference()) {
            List<CallInfo> calls = getCallsApi().getCalls();
            if (!calls.get(0).isLocalHold() && !calls.get(1).isLocalHold()) {
                if (calls.get(0).isRemoteHold() && calls.get(1).isRemoteHold()) {
                    return getString(R.string.tOnHoldbyOtherParty);
                } else {
                    return getString(R.string.tConference);
                }
            } else {
                return getString(R.string.tOnHold);
            }
        } else //noinspection NestedSwitchStatement
            if (getActiveCall().isVideo()) {
                return getString(R.string.tVideoNumber);
            } else {
                if (getActiveCall().getState() == null) {
                    if (ClientConfig.get().isDebugMode()) {
                        throw new RuntimeException("No call state for call " + getActiveCall().getRemoteDisplayName());
                    }
                    return getString(R.string.tPhoneTabCallEnded);
                }
                switch (getActiveCall().getState()) {
                    case ENDED:
                        return getString(R.string.tPhoneTabCallEnded);
                    case INCOMING:
                        return getString(R.string.tIncomingCallFrom);
                    case OUTGOING:
                        return getString(R.string.tOutgoingCallGenband);
                    case ACTIVE:
                        if (getActiveCall().isLocalHold()) {
                            return getString(R.string.tOnHold);
                        } else if (getActiveCall().isRemoteHold()) {
                            return getString(R.string.tOnHoldbyOtherParty);
                        } else {
                            return getString(R.string.tInCall);
                        }
                    default:
                        return getString(R.string.tEmptyString);
                }
            }
    }

    /**
     * For a conference, the call with the larger start value supplies the time. Example: starts
     * 100 and 250 pick the second call. A single call shows time only while ACTIVE and an empty
     * string otherwise.
     */
    private String getCallTime() {
        CallInfo activeCall = getActiveCall();
        if (activeCall == null) {
            return "";
        }

        String timeStr = "";
        if (getCallsApi().isConference()) {
            List<CallInfo> calls = getCallsApi().getCalls();
            CallInfo laterCall = (calls.get(0).getCallTimeStart() > calls.get(1).getCallTimeStart()) ? calls.get(0) : calls.get(1);
            timeStr = laterCall.getCallTimeStr();
        } else if (getActiveCall().getState() == CallInfo.ECallState.ACTIVE) {
            timeStr = getActiveCall().getCallTimeStr();
        }
        return timeStr;
    }

    private boolean shouldShowDtmf(@NonNull CallInfo callInfo) {
        return isActiveVoicemailCall(callInfo)
                || AbstractCallPresenterHelper.INSTANCE.isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo);
    }

    protected boolean isActiveVoicemailCall(@NonNull CallInfo callInfo) {
        boolean isVmCall = false;
        if (getAccounts().getPrimaryAccount() != null) {
            // String.valueOf turns a missing voicemail number into the text null, so the
            // comparison below never throws.
            String vmNumber = String.valueOf(getAccounts().getPrimaryAccount().getStr(EAccountSetting.VMNumber));

            // A voicemail call is an ACTIVE call whose remote user equals the primary account's
            // voicemail number.
            isVmCall = callInfo.getState() == CallInfo.ECallState.ACTIVE && vmNumber.equals(callInfo.getRemoteUser());
        }

        return isVmCall;
    }

    protected boolean isChatEnabled() {
        // Chat needs both the IMPS feature and IM presence enabled.
        boolean imps = getSettings().getBool(ESetting.FeatureImps);
        boolean presenceIm = getSettings().getBool(ESetting.ImPresence);
        return imps && presenceIm;
    }

    protected boolean hasActiveChatAccounts() {
        return !getAccounts().getAccounts(AccountsFilter.ACTIVE_IM).isEmpty();
    }

    protected boolean hasChatAccounts() {
        return !getImAccounts().isEmpty();
    }

    public List<Account> getImAccounts() {
        // Counts an account as IM-capable if it has IM presence enabled or is an XMPP account.
        return getAccounts().getAccounts(a -> a.getBool(EAccountSetting.IsIMPresence)
                || a.getType() == EAccountType.Xmpp);
    }

    /**
     * Shared gate for video controls: an active, unheld, non-conference call, video enabled in the
     * calls API, and video not rejected by the far end.
     */
    protected boolean canUseVideoOptions() {
        CallInfo activeCall = getActiveCall();
        return (activeCall != null
                && activeCall.getState() == CallInfo.ECallState.ACTIVE
                && !activeCall.isLocalHold()
                && !activeCall.isRemoteHold()
                && !activeCall.isConference()
                && getCallsApi().isVideoEnabled()
                && !isVideoRejected(activeCall));
    }

    protected boolean isVideoEnabled() {
        // Both the user setting and the feature flag must be on.
        return getSettings().getBool(ESetting.VideoEnabled)
                && getSettings().getBool(ESetting.FeatureVideo);
    }

    public boolean isCollabCall() {
        // True only when collab is available and the current active call is the conference call.
        if (!getCollaborationController().isCollabAvailable()) {
            return false;
        }

        CallInfo call = getActiveCall();
        return call != null
                && getCollaborationController().isConferenceCall(call.getCallId());
    }

    public boolean isCollabChatAvailable() {
        return isCollabCall()
                && getCollaborationController().getConferenceChatInfo() != null;
    }

    public boolean isSelfInConference() {
        VccsConference.ParticipantStatus self = ParticipantManager.getSelf();
        // Needs a collab call and a self participant whose call status is 0.
        return isCollabCall() && self != null && self.getCallStatus() == 0;
    }

    public boolean isPinRequired() {
        return getCollaborationController().getMonitoredConference() != null
                && getCollaborationController().getMonitoredConference().getPinRequired();
    }

    public boolean isActiveCall() {
        return getActiveCall() != null;
    }

    /**
     * Outside collab calls the toggle is always allowed. In a collab call it is allowed with no
     * details, for the host, for unhosted or live conferences, or when the conference allows
     * overrun minutes and the toggle is already enabled. Example: not host, hosted, not live,
     * overrun 5 and currently disabled gives false.
     */
    public boolean shouldEnableVideoToggle(boolean isVideoToggleEnabled) {
        SimpleVccsConference conf = getCollaborationController().getMonitoredConference();
        VccsConference.ConferenceDetails details = null;
        if (conf != null) {
            details = conf.getDetails();
        }

        boolean isVideoToggleEnabledWhenConfRunning = details == null
                || conf.isHost()
                || !details.getHosted()
                || getCollaborationController().isConferenceLive()
                || details.getNoModeratorOverrunMinutes() > 0 && isVideoToggleEnabled;

        return !isCollabCall() || isVideoToggleEnabledWhenConfRunning;
    }

    public boolean isMediaPreviewVisible(@NonNull MediaPreview media) {
        // The preview flags live in settings, so they persist between calls and screens.
        switch (media) {
            case VIDEO_LOCAL:
                return getSettings().getBool(ESetting.VideoLocalPreviewVisible);
            case VIDEO_REMOTE:
                return getSettings().getBool(ESetting.VideoRemotePreviewVisible);
            case SCREENSHARE:
                return getSettings().getBool(ESetting.ScreenSharePreviewVisible);
            default:
                throw new IllegalArgumentException("Unknown media type: " + media.name());
        }
    }

    /**
     * Flips the stored flag, then recomputes and announces the preview's toggle, surface and
     * container, together with the media and zoom switch views.
     */
    public void toggleMediaPreviewVisibility(@NonNull MediaPreview media) {
        boolean visible = getSettings().getBool(media.setting);
        getSettings().set(media.setting, !visible);

        updateViewProperties(media.toggleButtonId);
        updateViewProperties(media.mediaPreviewId);
        updateViewProperties(media.previewContainerId);
        updateViewProperties(R.id.video_screen_vccs_media_switch);
        updateViewProperties(R.id.video_screen_vccs_media_switch_image);
        updateViewProperties(R.id.video_screen_screenshare_zoom_switch);
        updateViewProperties(R.id.video_screen_screenshare_zoom_switch_image);

        fireOnViewPropertiesUpdated(new Integer[]{media.toggleButtonId,
                media.mediaPreviewId,
                media.previewContainerId,
                R.id.video_screen_vccs_media_switch,
                R.id.video_screen_vccs_media_switch_image,
                R.id.video_screen_screenshare_zoom_switch,
                R.id.video_screen_screenshare_zoom_switch_image
        });
    }

    /**
     * The helpers below recompute a fixed group of ids and fire one event for the group.
     */
    private void updateMuteViewProperties() {
        updateViewProperties(R.id.button_mute);
        updateViewProperties(R.id.button_video_mute);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.button_mute, R.id.button_video_mute});
    }

    private void updateVccsMuteViewProperties() {
        updateViewProperties(R.id.button_mute_vccs_container);
        updateViewProperties(R.id.button_mute_vccs_icon);
        updateViewProperties(R.id.button_mute_vccs_overlay);
        updateViewProperties(R.id.button_video_mute_vccs_container);
        updateViewProperties(R.id.button_video_mute_vccs_icon);
        updateViewProperties(R.id.button_video_mute_vccs_overlay);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.button_mute_vccs_container,
                R.id.button_mute_vccs_icon,
                R.id.button_mute_vccs_overlay,
                R.id.button_video_mute_vccs_container,
                R.id.button_video_mute_vccs_icon,
                R.id.button_video_mute_vccs_overlay});
    }

    private void updateScreenshareViewProperties() {
        updateViewProperties(R.id.video_screen_screenshare_container);
        updateViewProperties(R.id.video_screen_screenshare);
        updateViewProperties(R.id.call_screen_screenshare_toggle);
        updateViewProperties(R.id.video_screen_vccs_media_switch);
        updateViewProperties(R.id.video_screen_vccs_media_switch_image);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.video_screen_screenshare_container,
                R.id.video_screen_screenshare,
                R.id.call_screen_screenshare_toggle,
                R.id.video_screen_vccs_media_switch,
                R.id.video_screen_vccs_media_switch_image});
    }

    private void updateVideoViewProperties() {
        updateViewProperties(MediaPreview.VIDEO_LOCAL.toggleButtonId);
        updateViewProperties(MediaPreview.VIDEO_LOCAL.previewContainerId);
        updateViewProperties(MediaPreview.VIDEO_LOCAL.mediaPreviewId);
        updateViewProperties(MediaPreview.VIDEO_REMOTE.toggleButtonId);
        updateViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId);
        updateViewProperties(MediaPreview.VIDEO_REMOTE.mediaPreviewId);
        fireOnViewPropertiesUpdated(new Integer[]{MediaPreview.VIDEO_LOCAL.toggleButtonId,
                MediaPreview.VIDEO_LOCAL.previewContainerId,
                MediaPreview.VIDEO_LOCAL.mediaPreviewId,
                MediaPreview.VIDEO_REMOTE.toggleButtonId,
                MediaPreview.VIDEO_REMOTE.previewContainerId,
                MediaPreview.VIDEO_REMOTE.mediaPreviewId});
    }

    private void updateVccsVisibilityToggles() {
        updateViewProperties(R.id.call_activity_minibar_toggles_container);
        updateViewProperties(R.id.call_screen_local_video_toggle);
        updateViewProperties(R.id.call_screen_remote_video_toggle);
        updateViewProperties(R.id.call_screen_screenshare_toggle);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.call_activity_minibar_toggles_container,
                R.id.call_screen_local_video_toggle,
                R.id.call_screen_remote_video_toggle,
                R.id.call_screen_screenshare_toggle});
    }

    /**
     * Recomputes the mute icons only when collab is available and the monitored conference has
     * details. Otherwise the previous mute info and icons remain.
     */
    private void notifyVccsMuteStateChanged(boolean updateView) {
        SimpleVccsConference conf = getCollaborationController().getMonitoredConference();
        if (getCollaborationController().isCollabAvailable()
                && conf != null
                && conf.getDetails() != null) {
            boolean localMute = isMicMuted();
            boolean networkMute = getCollaborationController().isNetworkMuted();
            boolean locked = conf.getDetails().getMuteLocked();
            mVccsMuteInfo = mMuteRoulette.onMuteStateChanged(localMute, networkMute, locked);

            if (updateView) {
                updateVccsMuteViewProperties();
            }
        }
    }

    /**
     * Replaces the counts, it does not add to them. Callers that accumulate compute the sums
     * themselves.
     */
    private void setVccsParticipantIndicators(int addedCount, int removedCount) {
        mVccsParticipantsCountDelta = Pair.create(addedCount, removedCount);
        updateViewProperties(R.id.activity_vccs_minibar_part_added);
        updateViewProperties(R.id.activity_vccs_minibar_part_removed);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.activity_vccs_minibar_part_added,
                R.id.activity_vccs_minibar_part_removed});
    }

    private void updateRecordingViewProperties() {
        updateViewProperties(R.id.call_screen_recording_icon);
        updateViewProperties(R.id.call_screen_recording_icon_outer);
        updateViewProperties(R.id.call_screen_recording_icon_layout);
        updateViewProperties(R.id.button_call_record_vccs_container);
        updateViewProperties(R.id.button_call_record_vccs_inner);
        updateViewProperties(R.id.button_call_record_vccs_outer);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.call_screen_recording_icon,
                R.id.call_screen_recording_icon_outer,
                R.id.call_screen_recording_icon_layout,
                R.id.button_call_record_vccs_container,
                R.id.button_call_record_vccs_inner});
    }

    /**
     * Refreshes every collab toolbar entry after self-join, or after the user's own participant
     * record changes.
     */
    private void updateCollabToolbarProperties() {
        updateViewProperties(R.id.collab_toolbar_chat);
        updateViewProperties(R.id.collab_toolbar_participants);
        updateViewProperties(R.id.collab_toolbar_chime_disable);
        updateViewProperties(R.id.collab_toolbar_chime_enable);
        updateViewProperties(R.id.collab_toolbar_lock_conference);
        updateViewProperties(R.id.collab_toolbar_unlock_conference);
        updateViewProperties(R.id.collab_toolbar_video_settings);
        updateViewProperties(R.id.collab_toolbar_hold);
        updateViewProperties(R.id.collab_toolbar_unhold);
        updateViewProperties(R.id.collab_toolbar_add_video);
        updateViewProperties(R.id.collab_toolbar_remove_video);
        updateViewProperties(R.id.collab_toolbar_recording_on);
        updateViewProperties(R.id.collab_toolbar_recording_off);
        updateViewProperties(R.id.collab_toolbar_network_recording_on);
        updateViewProperties(R.id.collab_toolbar_network_recording_off);
        updateViewProperties(R.id.collab_toolbar_copy_vccs_link);
        updateViewProperties(R.id.collab_toolbar_assign_video_floor_to_me);
        updateViewProperties(R.id.collab_toolbar_remove_video_floor);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.collab_toolbar_chat,
                R.id.collab_toolbar_participants,
                R.id.collab_toolbar_chime_disable,
                R.id.collab_toolbar_chime_enable,
                R.id.collab_toolbar_lock_conference,
                R.id.collab_toolbar_unlock_conference,
                R.id.collab_toolbar_video_settings,
                R.id.collab_toolbar_hold,
                R.id.collab_toolbar_unhold,
                R.id.collab_toolbar_add_video,
                R.id.collab_toolbar_remove_video,
                R.id.collab_toolbar_recording_on,
                R.id.collab_toolbar_recording_off,
                R.id.collab_toolbar_network_recording_on,
                R.id.collab_toolbar_network_recording_off,
                R.id.collab_toolbar_copy_vccs_link,
                R.id.collab_toolbar_assign_video_floor_to_me,
                R.id.collab_toolbar_remove_video_floor
        });
    }

    /**
     * Called after every change of mCollabCallStatus, so the overlay's icon, texts and visibility
     * follow the new status.
     */
    protected void updateCollabStatusOverlayProperties() {
        updateViewProperties(R.id.collab_overlay_container);
        updateViewProperties(R.id.collab_overlay_status_icon);
        updateViewProperties(R.id.collab_overlay_status_title);
        updateViewProperties(R.id.collab_overlay_status_subtitle);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.collab_overlay_container,
                R.id.collab_overlay_status_icon,
                R.id.collab_overlay_status_title,
                R.id.collab_overlay_status_subtitle
        });
    }

    /**
     * Recomputes every control that hides while a collab screenshare is zoomed. It is public so
     * the screen can call it after setScreenshareZoomActive.
     */
    public void updateCollabScreenShareZoomProperties() {
        updateViewProperties(R.id.call_control_panel_layout);
        updateViewProperties(R.id.video_screen_hangup);
        updateViewProperties(R.id.call_screen_hangup);
        updateViewProperties(R.id.button_mute_vccs_container);
        updateViewProperties(R.id.button_video_mute_vccs_container);
        updateViewProperties(R.id.call_screen_camera_front_back);
        updateViewProperties(R.id.call_screen_send_video_toggle);
        updateViewProperties(R.id.call_screen_local_video_toggle);
        fireOnViewPropertiesUpdated(new Integer[]{R.id.call_control_panel_layout,
                R.id.video_screen_hangup,
                R.id.call_screen_hangup,
                R.id.button_mute_vccs_container,
                R.id.button_video_mute_vccs_container,
                R.id.call_screen_camera_front_back,
                R.id.call_screen_send_video_toggle,
                R.id.call_screen_local_video_toggle
        });
    }

    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted; nothing changes.
        if (grantResults.length == 0) {
            return;
        }

        // startRecording asks with 108. Recording starts only if every permission in the request
        // was granted; otherwise CALL_RECORD_PERMISSION_MISSING is fired.
        if (requestCode == 108 || requestCode == 109) {
            boolean isAllGranted = true;
            for (int chResult : grantResults) {
                if (chResult != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            if (!isAllGranted) {
                firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING);
                return;
            }

            getCallsApi().startRecording();
            if (getCollaborationController().isCollabAvailable()) {
                getCollaborationController().setRecordingCall(true);
            }
            updateRecordingViewProperties();
        } else if (requestCode == 113) {
            getPhoneCtrl().microphonePermissionResult(requestCode, permissions, grantResults);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCallsApi().setMicMuteState(false);
            } else {
                getCallsApi().setMicMuteState(true);
            }
            updateMuteViewProperties();
            notifyVccsMuteStateChanged(true);
        }
    }

    @Override
    public void explanationDialogCancelled(int requestCode) {
        super.explanationDialogCancelled(requestCode);

        switch (requestCode) {
            case 108:
            case 109:
                firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING);
                break;
            case 113:
                getCallsApi().setMicMuteState(true);
                updateMuteViewProperties();
                notifyVccsMuteStateChanged(true);
                break;
        }
    }

    /**
     * Does nothing without an active call. Without the microphone permission it only requests it
     * with code 113, and the unmute happens later in onRequestPermissionsResult.
     */
    public void toggleMute() {
        if (getActiveCall() == null) {
            return;
        }
        if (PermissionHandler.checkPermission(getContext(), "android.permission.RECORD_AUDIO")) {
            if (isMicMuted()) {
                getCallsApi().setMicMuteState(false);
            } else {
                getCallsApi().setMicMuteState(true);
            }
        } else {
            requestOnePermission("android.permission.RECORD_AUDIO",
                    113,
                    getString(R.string.tPermissionMicrophone));
        }
    }

    /**
     * Resumes a locally held call and holds any other. Both act on the calls API's notion of the
     * current call.
     */
    public void toggleHold() {
        if (getActiveCall() == null) {
            return;
        }

        if (getActiveCall().isLocalHold()) {
            getCallsApi().resume();
        } else {
            getCallsApi().hold();
        }
    }

    /**
     * Sends hold or resume without checking the current hold state.
     */
    public void setHold(boolean hold) {
        if (getActiveCall() == null) {
            return;
        }

        if (hold) {
            getCallsApi().hold();
        } else {
            getCallsApi().resume();
        }
    }

    public boolean isLocalHold() {
        return getActiveCall() != null && getActiveCall().isLocalHold();
    }

    public void setOutputDevice(EPhoneAudioOutput newOutputDeviceType) {
        getCallsApi().setOutputDevice(newOutputDeviceType, true);
    }

    public void toggleSpeaker() {
        getCallsApi().toggleSpeaker();
    }

    public void swapCalls() {
        getCallsApi().swap();
    }

    public void mergeCalls() {
        getCallsApi().merge();
    }

    public void splitCalls() {
        getCallsApi().split();
    }

    public void answer() {
        getCallsApi().answer();
    }

    public boolean hangupActiveCall() {
        // Computed before the hangup, so it reports whether exactly one call existed. It is true
        // even when no active call was found to hang up.
        boolean lastCallEnded = getCallsApi().getCalls().size() == 1;
        CallInfo active = getCallsApi().getActiveCall();
        if (active != null) {
            getCallsApi().hangup(active.getCallId());
        }
        return lastCallEnded;
    }

    public boolean hangup() {
        // Same rule as hangupActiveCall, but ends the most important call, so it can also end a
        // ringing or dialing call.
        boolean lastCallEnded = getCallsApi().getCalls().size() == 1;
        CallInfo mostImportantCall = getCallsApi().getMostImportantCall();
        if (mostImportantCall != null) {
            getCallsApi().hangup(mostImportantCall.getCallId());
        }
        return lastCallEnded;
    }

    public void swapCamera() {
        getCallsApi().swapCamera();
    }

    public boolean isVideoActive() {
        CallInfo callInfo = getActiveCall();
        return callInfo != null && callInfo.isVideo();
    }

    public boolean isScreenShareActive() {
        return getCollaborationController().isScreenshareActive();
    }

    /**
     * In a video call it starts or stops camera capture. In an audio call it asks to upgrade to
     * video. With no active call it does nothing.
     */
    public void toggleSendVideo() {
        CallInfo call = getActiveCall();
        if (call != null) {
            if (isVideoActive()) {
                if (call.isSendingVideo()) {
                    getCallsApi().stopCapture();
                } else {
                    getCallsApi().startCapture();
                }
            } else {
                startVideo();
            }
        }
    }

    public void sendCustomPresetDtmf() {
        // Sends the provisioned preset tone string as it is stored.
        String customDtmfTone = getSettings().getStr(ESetting.ProvisioningPresetDtmf);
        sendDtmf(customDtmfTone);
    }

    public void sendDtmf(@NonNull String tone) {
        getCallsApi().sendDtmf(tone);
    }

    public boolean isRecordingPossible() {
        // In a collab call, local recording needs the user in the conference with status 0, both
        // recording settings on, and no drop box. With a drop box, network recording is used
        // instead. Other calls need recording enabled and a call that is not a server conference.
        if (isCollabCall()) {
            VccsConference.ParticipantStatus self = ParticipantManager.getSelf();
            boolean inConference = self != null && self.getCallStatus() == 0;
            boolean collabRecordingAvailable = getSettings().getBool(ESetting.FeatureCallRecording)
                    && getSettings().getBool(ESetting.CollaborationRecordingEnabled);
            return inConference && collabRecordingAvailable && !isNetworkRecordingPossible();
        } else {
            CallInfo active = getCallsApi().getActiveCall();
            return getPhoneCtrl().callRecordingEnabled() && active != null && !active.isServerConference();
        }
    }

    public boolean isNetworkRecordingPossible() {
        SimpleVccsConference conf = getCollaborationController().getMonitoredConference();
        return conf != null && conf.hasDropBox();
    }

    public boolean isNetworkRecording() {
        SimpleVccsConference conf = getCollaborationController().getMonitoredConference();
        return conf != null && conf.isNetworkRecording();
    }

    public boolean canStartRecording() {
        return getCallsApi().canStartRecording();
    }

    public boolean canStopRecording() {
        return getCallsApi().canStopRecording();
    }

    /**
     * Asks for audio and storage permissions with code 108 if any is missing, and the grant
     * handler then starts recording. With permissions, it records a regular call directly, and a
     * VCCS call only when the conference has no drop box.
     */
    public void startRecording() {
        HashSet<String> requestPerms = new HashSet<>();
        requestPerms.add("android.permission.RECORD_AUDIO");
        requestPerms.add("android.permission.WRITE_EXTERNAL_STORAGE");
        if (!PermissionHandler.checkMultiplePermissions(getContext(), requestPerms).isEmpty()) {
            requestMultiplePermissions(requestPerms, 108, getString(R.string.tPermissionRecordAudio));
        } else {
            CallInfo activeCall = getActiveCall();

            if (activeCall == null) {
                updateRecordingViewProperties();
                return;
            }

            if (!activeCall.isVccsCall()) {
                getCallsApi().startRecording();
            } else {
                if (getCollaborationController().isCollabAvailable()
                        && getCollaborationController().getMonitoredConference() != null
                        && !getCollaborationController().getMonitoredConference().hasDropBox()) {
                    Log.d(TAG, "collab starting local recording");
                    getCallsApi().startRecording();
                    getCollaborationController().setRecordingCall(true);
                }
            }
            updateRecordingViewProperties();
        }
    }

    public void setNetworkRecording(boolean record) {
        getCollaborationController().setNetworkRecording(record);
    }

    public void stopRecording() {
        // Clears the collab recording flag first when collab is available, then stops the call
        // recording and refreshes the recording views.
        if (getCollaborationController().isCollabAvailable()) {
            getCollaborationController().setRecordingCall(false);
        }
        getCallsApi().stopRecording();
        updateRecordingViewProperties();
    }

    public boolean shouldShowDeclineReminder() {
        return getSettings().getBool(ESetting.CallReminderEnabled);
    }

    /**
     * Needs an active call but names the incoming call's sender. It falls back from display name
     * to remote user to the unknown-status string. The delay setting is in seconds, so 300 becomes
     * 300000 ms.
     */
    public void scheduleCallReminder() {
        if (getActiveCall() == null) {
            return;
        }

        TimeZone tz = Calendar.getInstance().getTimeZone();
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setTimeZone(tz);

        final String currentDateTime = df.format(new Date());

        String sender = getCallDisplayName(getIncomingCall());
        if (TextUtils.isEmpty(sender) && getIncomingCall() != null) {
            sender = getIncomingCall().getRemoteUser();
        }
        if (TextUtils.isEmpty(sender)) {
            sender = getContext().getString(R.string.pr_status_unknown);
        }
        final String message = getString(R.string.tCallReminderDisplayTextShort, sender);
        final int delay = getSettings().getInt(ESetting.CallReminderDelay) * 1000;

        getCallReminders().scheduleCallReminder(sender, currentDateTime, message, delay);
    }

    /**
     * Reads the same keys getInCallChatBundle writes, plus INPUT_TEXT. Without a buddy id list
     * nothing is sent.
     */
    public void sendDeclineMessage(Bundle bundle) {
        Iterable<String> buddyIds = bundle.getStringArrayList("BUDDY_IDS");
        if (buddyIds == null) {
            return;
        }
        ParticipantsSet participants = new ParticipantsSet();
        for (String buddyId : buddyIds) {
            participants.add(new Participant(buddyId));
        }

        String text = bundle.getString("INPUT_TEXT");

        int conversationType = bundle.getInt("CONVERSATION_TYPE");
        ChatType chatType = ChatModule.Companion.typeFromInt(conversationType);
        getChatApi().sendMessage(participants, text, chatType, "");
    }

    public boolean canShowStats() {

        EGuiElement eGuiElement = EGuiElement.CallStatisticsSystemMenu;
        EGuiVisibility eGuiVisibility = ClientConfig.get().getGuiVisibility(eGuiElement);
        // Statistics are offered only when the GUI element is explicitly Enabled.
        return eGuiVisibility != null && eGuiVisibility == EGuiVisibility.Enabled;
    }

    public boolean isTransferDisabled() {
        // Transfer is unavailable without an active call, during a conference or in a collab call.
        return getActiveCall() == null || getCallsApi().isConference() || isCollabCall();
    }

    public boolean canTransferBlind() {
        EGuiElement eTransferGuiElement = EGuiElement.CallControlTransfer;
        boolean eTransferGuiElementEnabled = ClientConfig.get().getGuiVisibility(eTransferGuiElement) == EGuiVisibility.Enabled;
        // Blind transfer needs the transfer GUI element enabled and exactly one call.
        return eTransferGuiElementEnabled && getCallsApi().getCalls().size() == 1;
    }

    public boolean canTransferAttended() {
        EGuiElement eTransferGuiElement = EGuiElement.CallControlTransfer;
        boolean eTransferGuiElementEnabled = ClientConfig.get().getGuiVisibility(eTransferGuiElement) == EGuiVisibility.Enabled;
        // Attended transfer needs exactly two calls on one account.
        return getCallsApi().getCalls().size() == 2 && eTransferGuiElementEnabled && getCallsApi().isUsingOneAccount();
    }

    public boolean canPark() {
        return getPhoneCtrl().isCallParkEnabled();
    }

    /**
     * Works only with exactly one active call. The about-to-park flag is set before dialing or
     * transferring. The park extension is formatted per the number settings and must validate as a
     * user name or phone number.
     */
    public void parkCall() {
        if (getActiveCall() == null || getCallsApi().getCalls().size() != 1) {
            return;
        }

        getPhoneCtrl().setAboutToCallPark(true);
        String parkNumber = getSettings().getStr(ESetting.CallParkExtension);
        boolean phoneFormat = getSettings().getBool(ESetting.FeaturePhoneNumberFormatting);
        boolean stripDash = getSettings().getBool(ESetting.StripDash);
        int parkMode = getSettings().getInt(ESetting.CallParkMode);

        String dstAddr = PhoneNumberUtils.getCompletelyGoodPhoneNumber(parkNumber, phoneFormat, stripDash);

        if (Validator.isValidUserName(dstAddr) || Validator.isValidPhoneNumber(dstAddr)) {
            String callParkMessage = getString(R.string.tCallParkingAt) + " " + getSettings().getStr(ESetting.CallParkLocation);

            firePresenterEvent(Events.SHOW_TOAST, callParkMessage);

            if (parkMode == 0) {  // call park extension uses the blind transfer
                if (getActiveCall().isTransferPossible()) {
                    getCallsApi().transferTo(dstAddr);
                } else {
                    // A failed blind transfer clears the flag again so the next call is not
                    // treated as a park.
                    getPhoneCtrl().setAboutToCallPark(false);
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPhoneTabTransferNotPossible));
                }
            } else if (parkMode == 1 || parkMode == 2) {  // call park branch sets up a call while the current call is active
                getCallsApi().call(dstAddr, getActiveCall().getAccountId());
            }
        }
    }

    public void attendedTransfer() {
        getCallsApi().attendedTransfer();
    }

    public boolean canStartVideo() {
        return getCallsApi().canStartVideo();
    }

    public boolean canStopVideo() {
        return getCallsApi().canStopVideo();
    }

    public void startVideo() {
        getCallsApi().startVideo();
    }

    public void stopVideo() {
        getCallsApi().stopVideo();
    }

    private boolean isMicChangeAllowed() {
        // The microphone may always change unless audio goes to Bluetooth. On Bluetooth it needs
        // an active call whose Bluetooth mic is not muted.
        return getActiveOutputDevice() != EAudioOutput.BLUETOOTH || (getActiveCall() != null && !getCallsApi().isBTMicMuted());
    }

    protected boolean isMicMuted() {
        // A missing RECORD_AUDIO permission counts as muted, even if the phone controller reports
        // unmuted.
        boolean hasPermission = PermissionHandler.checkPermission(getContext(), "android.permission.RECORD_AUDIO");
        return getPhoneCtrl().isMicrophoneMuted() || !hasPermission;
    }

    protected boolean isVideoRejected(@Nullable CallInfo callInfo) {
        // Rejected only when the call fell back to audio after a video request was refused.
        return callInfo != null && !callInfo.isVideo() && callInfo.isVideoRejected();
    }

    public void setupDeviceOrientation() {
        getVideoController().setupDeviceOrientation();
    }

    public SurfaceView getLocalVideoSurface() {
        return getCallsApi().getLocalVideoSurface();
    }

    public SurfaceView getRemoteVideoSurface() {
        return getCallsApi().getRemoteVideoSurface();
    }

    public boolean isCollabConnectionAvailable() {
        return getCollaborationController().hasVccsConnection();
    }

    public boolean isCollabStatusConnecting() {
        return getCollaborationController().isCollabStatusConnecting();
    }

    public boolean isCurrentUserModerator() {
        return ParticipantManager.isCurrentUserModerator();
    }

    public boolean hasAssignedVideoFloor() {
        return getCollaborationController().hasAssignedVideoFloor();
    }

    public boolean getChimeStatus() {
        return getCollaborationController().isChimeActive();
    }

    public boolean isConferenceLocked() {
        return getCollaborationController().isConferenceLocked();
    }

    public boolean isCollabConnectionFailed() {
        // True only after OnCollabConnectionFailed set this status, until another callback
        // replaces it.
        return mCollabCallStatus == CollabCallStatus.CONNECTION_FAILED;
    }

    public void setChime(boolean enabled) {
        getCollaborationController().setChime(enabled);
    }

    public void setLockConference(boolean lock) {
        getCollaborationController().setLockConference(lock);
    }

    public void copyVccsLink() {
        // The previous request is disposed so only the latest invite fires JOIN_LINK_READY.
        if (mInviteDisposable != null) {
            mInviteDisposable.dispose();
        }
        mInviteDisposable = getCollaborationController().rx().getInviteUrl().subscribe(invite -> {
            firePresenterEvent(Events.JOIN_LINK_READY, invite.getTextInvite());
        }, e -> {
            android.util.Log.e(TAG, "copyVccsLink: ", e);
        });
    }

    public void assignVideoFloorToMe(boolean assign) {
        SimpleVccsConference conference = getCollaborationController().getMonitoredConference();
        VccsConference.ConferenceDetails details = null;
        if (conference != null) {
            details = conference.getDetails();
        }
        // -1 asks to clear the floor. It is also sent when assigning without conference details.
        int participant = details != null ? details.getSocketParticipantNumber() : -1;

        getCollaborationController().setVideoFloor(assign ? participant : -1);
    }

    public void dispositionSendToVoicemail() {
        if (getCallsApi().getIncomingCall() != null) {
            int callId = getCallsApi().getIncomingCall().getCallId();
            getPhoneCtrl().dispositionSendToVoicemail(callId);
        } else {
            Log.i(TAG, "Don't have active incoming call ");
        }
    }

    public void dispositionPushToMobile() {
        if (getCallsApi().getIncomingCall() != null) {
            int callId = getCallsApi().getIncomingCall().getCallId();
            getPhoneCtrl().dispositionPushToMobile(callId);
        } else {
            Log.i(TAG, "Don't have active incoming call ");
        }
    }

    /**
     * The roulette decides the next mute combination from the current local, network and lock
     * states. The icons update first, then only the local and network changes it marks are sent.
     * Without conference details nothing happens.
     */
    public void changeVccsMuteState() {
        SimpleVccsConference conf = getCollaborationController().getMonitoredConference();
        if (conf != null && conf.getDetails() != null) {
            boolean localMute = isMicMuted();
            boolean networkMute = getCollaborationController().isNetworkMuted();
            boolean locked = conf.getDetails().getMuteLocked();
            mVccsMuteInfo = mMuteRoulette.onMuteClicked(localMute, networkMute, locked);
            updateVccsMuteViewProperties();
            if (mVccsMuteInfo.shouldSendLocal) {
                getPhoneCtrl().setMicrophoneMute(mVccsMuteInfo.localMuteState);
            }
            if (mVccsMuteInfo.shouldSendNetwork) {
                getCollaborationController().networkMute(mVccsMuteInfo.networkMuteState);
            }
        }
    }

    public void markParticipantChangesSeen() {
        // Resets both participant badges to zero and hides them.
        setVccsParticipantIndicators(0, 0);
    }

    public boolean shouldReplaceMoreOptionsWithTransfer() {
        return getSettings().getBool(ESetting.ReplaceMoreOptionsWithTransferCallScreen);
    }

    private boolean shouldShowCallQuality() {
        // Quality is shown only for an active, unheld call with the indicator feature on.
        CallInfo callInfo = getActiveCall();
        if (callInfo == null) {
            return false;
        }

        boolean isEnabled = getSettings().getBool(ESetting.FeatureCallQualityIndicator);
        boolean isHeld = callInfo.isLocalHold() || callInfo.isRemoteHold();

        return callInfo.getState() == CallInfo.ECallState.ACTIVE && !isHeld && isEnabled;
    }

    private String getCallQualityText() {
        // Label, colour and icon all map the current quality value through the same asset lookup.
        CallQuality callQuality = CallQualityObservable.getCurrentValue();
        return getString(CallQualityUiAssets.findAssets(callQuality).getLabel());
    }

    @ColorInt
    private int getCallQualityTextColor() {
        CallQuality callQuality = CallQualityObservable.getCurrentValue();
        int colorId = CallQualityUiAssets.findAssets(callQuality).getColor();
        return ContextCompat.getColor(getContext(), colorId);
    }

    @DrawableRes
    private int getCallQualityIcon() {
        CallQuality callQuality = CallQualityObservable.getCurrentValue();
        return CallQualityUiAssets.findAssets(callQuality).getDrawable();
    }

    /**
     * Runs one tick at once, then reposts itself every mRepeatInterval ms on the main handler
     * until stopIntervalTimer removes it.
     */
    private void startIntervalTimer() {
        Log.d(TAG, "Starting repeated timer");

        mRepeater = () -> {
            onIntervalTimer();
            if (mLocalTimerLoop != null) {
                mLocalTimerLoop.postDelayed(mRepeater, mRepeatInterval);
            }
        };
        mRepeater.run();
    }

    protected void stopIntervalTimer() {
        // A null token removes every pending callback and message on this handler, including the
        // reposted runnable.
        mLocalTimerLoop.removeCallbacksAndMessages(null);
        mRepeater = null;
    }

    @CallSuper
    protected void onIntervalTimer() {
        updateViewPropertiesAndNotify(R.id.call_screen_timer);
        firePresenterEvent(Events.ON_TIMER);
    }

    /**
     * Collects the ids of all registered properties flagged as updated, and fires only when at
     * least one exists.
     */
    protected void fireAllViewPropertiesUpdated() {
        List<Integer> viewPropertiesUpdatedList = Observable.fromIterable(mViewPropertiesMap.entrySet())
                .map(Map.Entry::getValue)
                .filter(ViewProperties::isUpdated)
                .map(ViewProperties::getViewId)
                .toList()
                .blockingGet();

        if (!viewPropertiesUpdatedList.isEmpty()) {
            //Update changed view properties on presenter subscribers
            firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, viewPropertiesUpdatedList);
        }
    }

    /**
     * Only real, changed ids are reported, but the event is fired even when that list is empty.
     */
    private void fireOnViewPropertiesUpdated(@NonNull @IdRes Integer[] viewIds) {
        List<Integer> ids = Observable.fromIterable(Arrays.asList(viewIds))
                .map(this::getViewProperties)
                .filter(viewProperties -> viewProperties.isUpdated() && !viewProperties.isArtificial())
                .map(ViewProperties::getViewId)
                .toList()
                .blockingGet();

        //Update changed view properties on presenter subscribers
        firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, ids);
    }

    /**
     * The single-id version fires only when that property changed and is registered.
     */
    protected void fireOnViewPropertiesUpdated(@IdRes int viewId) {
        ViewProperties viewProperties = getViewProperties(viewId);
        if (viewProperties.isUpdated() && !viewProperties.isArtificial()) {
            //Update changed view properties on presenter subscribers
            List<Integer> ids = new LinkedList<>();
            ids.add(viewId);
            firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, ids);
        }
    }

    /**
     * Collab conference states, each carrying the overlay icon, title and subtitle resources. The
     * presenter starts in IN_CALL, which keeps the overlay hidden unless another condition shows
     * it.
     */
    public enum CollabCallStatus {
        WAIT_FOR_HOST(R.drawable.ic_conference_waiting, R.string.tCollab_WaitingForHost, R.string.tCollab_ConferenceWillBegin),
        CONNECTING(R.drawable.ic_conference_waiting, R.string.tCollab_PleaseWaitAsHost, R.string.tCollab_PleaseWait),
        IN_CALL(R.drawable.vccs_presenterfilled, R.string.tCollab_ConferenceInProgress, R.string.tCollab_NoActiveConference),
        CLOSED(R.drawable.ic_conference_closed, R.string.tCollab_ConferenceClosed, R.string.tCollab_ConferenceFinished),
        NETWORK_ISSUE(R.drawable.ic_conference_warning, R.string.tCollab_ConferenceDisconnected, R.string.tCollab_NetworkIssue),
        KICKED(R.drawable.ic_conference_closed, R.string.tCollab_DisconnectedByHost, R.string.tCollab_HostRemovedYouFromTheConference),
        LOCKED(R.drawable.ic_conference_warning, R.string.tCollab_ConferenceLocked, R.string.tCollab_ConferenceIsClosedForAdditionalParticipants),
        PIN_REQUIRED(R.drawable.ic_conference_warning, R.string.tCollab_PinPasscodeRequired, R.string.tCollab_PleaseEnterPinPasscodeToJoinTheConference),
        CONNECTION_FAILED(R.drawable.ic_conference_warning, R.string.tCollab_Error_ConnectionFailed, R.string.tCollab_Error_CouldNotConnectToTheConference);

        private final int mIconId;
        private final int mTitleId;
        private final int mSubtitleId;

        CollabCallStatus(@DrawableRes int iconId, @StringRes int titleId, @StringRes int subtitleId) {
            mIconId = iconId;
            mTitleId = titleId;
            mSubtitleId = subtitleId;
        }

        @NonNull
        public Drawable getIcon(@NonNull Context context) {
            Drawable d = ContextCompat.getDrawable(context, mIconId);
            // Falls back to Resources.getDrawable if ContextCompat returns null.
            return d != null ? d : context.getResources().getDrawable(mIconId);
        }

        @NonNull
        public String getTitle(@NonNull Context context) {
            return context.getString(mTitleId);
        }

        @NonNull
        public String getSubtitle(@NonNull Context context) {
            return context.getString(mSubtitleId);
        }
    }

    /**
     * Ties each preview's stored visibility setting to its toggle button, preview surface and
     * container ids, for use by toggleMediaPreviewVisibility and isMediaPreviewVisible.
     */
    public enum MediaPreview {
        VIDEO_LOCAL(ESetting.VideoLocalPreviewVisible, R.id.call_screen_local_video_toggle, R.id.local_video_surface, R.id.video_screen_local_container),
        VIDEO_REMOTE(ESetting.VideoRemotePreviewVisible, R.id.call_screen_remote_video_toggle, R.id.remote_video_surface, R.id.call_screen_remote_video_container),
        SCREENSHARE(ESetting.ScreenSharePreviewVisible, R.id.call_screen_screenshare_toggle, R.id.video_screen_screenshare, R.id.video_screen_screenshare_container);

        @NonNull
        public ESetting setting;
        @IdRes
        public int toggleButtonId;
        @IdRes
        public int mediaPreviewId;
        @IdRes
        public int previewContainerId;

        MediaPreview(@NonNull ESetting setting,
                     @IdRes int toggleButtonId,
                     @IdRes int mediaPreviewId,
                     @IdRes int previewContainerId) {
            this.setting = setting;
            this.toggleButtonId = toggleButtonId;
            this.mediaPreviewId = mediaPreviewId;
            this.previewContainerId = previewContainerId;
        }

        public String getKey() {
            // Example: SCREENSHARE gives KEY_MEDIA_PREVIEW_SCREENSHARE. The constant names are
            // already upper case.
            return "KEY_MEDIA_PREVIEW_" + name().toUpperCase();
        }
    }

    /**
     * Event types sent to subscribers. VIEW_PROPERTIES_UPDATED carries a list of view ids, and
     * NOTIFICATION, SHOW_TOAST and JOIN_LINK_READY carry text.
     */
    public enum Events implements IPresenterEventTypeEnum {
        VIEW_PROPERTIES_UPDATED,
        DEVICE_ORIENTATION_CHANGED,
        NOTIFICATION,
        CALL_RECORD_PERMISSION_MISSING,
        REQUEST_DTMF,
        OVERLAPPING_OUTGOING_CALL,
        CALL_ENDED, CALL_ACCEPTED, ON_TIMER, CONTACT_PHOTO_LOADED, COLLAB_CHAT_LOADED, NO_CALLS, REMOTE_HELD, UI_NOTIFICATION_REQUIRED, JOIN_LINK_READY, SHOW_TOAST,
    }

    /**
     * Created during construction, so it exists before onCreate attaches it. Each callback
     * recomputes the views affected by one collaboration change.
     */
    private final ICollaborationObserver mCollabListener = new CollabObserverAdapter() {
        @Override
        public void onCollabError(@StringRes int messageRes) {
            firePresenterEvent(Events.NOTIFICATION, getString(messageRes));
        }

        @Override
        public void onVccsConnectionChanged(boolean connected) {
            updateViewProperties(R.id.collab_overlay_container);
            updateViewProperties(R.id.collab_overlay_status_icon);
            updateViewProperties(R.id.collab_overlay_status_title);
            updateViewProperties(R.id.collab_overlay_status_subtitle);
            fireOnViewPropertiesUpdated(new Integer[]{R.id.collab_overlay_container,
                    R.id.collab_overlay_status_icon,
                    R.id.collab_overlay_status_title,
                    R.id.collab_overlay_status_subtitle
            });
        }

        @Override
        public void onConferenceChanged(@NonNull SimpleVccsConference conference) {
            // Without conference details, the display name and toolbars cannot be derived, so the
            // update is skipped.
            if (conference.getDetails() == null) {
                return;
            }
            updateViewProperties(R.id.call_screen_display_name);
            updateViewProperties(R.id.call_screen_incoming_display_name);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer);
            updateViewProperties(R.id.video_screen_toolbar);
            updateViewProperties(R.id.video_screen_vccs_toolbar_container);
            updateViewProperties(R.id.collab_toolbar_chat);
            updateViewProperties(R.id.collab_toolbar_participants);
            fireOnViewPropertiesUpdated(new Integer[]{R.id.call_screen_display_name,
                    R.id.call_screen_incoming_display_name,
                    R.id.activity_vccs_minibar_part_recording,
                    R.id.activity_vccs_minibar_part_recording_icon_outer,
                    R.id.video_screen_toolbar,
                    R.id.video_screen_vccs_toolbar_container,
                    R.id.collab_toolbar_chat,
                    R.id.collab_toolbar_participants
            });
            notifyVccsMuteStateChanged(true);
            updateVccsVisibilityToggles();
        }

        @Override
        public void onParticipantListChanged(@NonNull List<VccsConference.ParticipantStatus> addParticipants,
                                             @NonNull List<VccsConference.ParticipantStatus> removeParticipants,
                                             @NonNull List<VccsConference.ParticipantStatus> updateParticipants) {
            notifyVccsMuteStateChanged(true);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer);
            updateViewProperties(R.id.call_screen_send_video_toggle);
            updateViewProperties(R.id.video_screen_toolbar);
            updateViewProperties(R.id.video_screen_vccs_toolbar_container);
            updateViewProperties(R.id.collab_toolbar_participants);
            fireOnViewPropertiesUpdated(new Integer[]{R.id.activity_vccs_minibar_part_recording,
                    R.id.activity_vccs_minibar_part_recording_icon_outer,
                    R.id.call_screen_send_video_toggle,
                    R.id.video_screen_toolbar,
                    R.id.video_screen_vccs_toolbar_container,
                    R.id.collab_toolbar_participants
            });

            VccsConference.ParticipantStatus self = ParticipantManager.getSelf();
            // True whenever any of the three lists is non-empty.
            boolean recordingChanged = !addParticipants.isEmpty() || !removeParticipants.isEmpty() || !updateParticipants.isEmpty();
            boolean selfRecordingChanged = false;

            if (self != null) {
                // The user's own record is removed from each list. The result for the update list
                // decides whether the user's own recording or toolbar state changed.
                ParticipantManager.removeParticipant(self, addParticipants);
                ParticipantManager.removeParticipant(self, removeParticipants);
                selfRecordingChanged = ParticipantManager.removeParticipant(self, updateParticipants);
            }

            if (recordingChanged && selfRecordingChanged) {
                updateRecordingViewProperties();
                updateCollabToolbarProperties();
            }

            // Badges accumulate until marked seen. Example: badges at (2, 1) plus 3 added and 0
            // removed become (5, 1). Pair holds boxed Integers, hence the null checks.
            if (!addParticipants.isEmpty() || !removeParticipants.isEmpty() || selfRecordingChanged) {
                int startingAddedParticipants = mVccsParticipantsCountDelta.first ==  null ? 0 : mVccsParticipantsCountDelta.first;
                int startingRemovedParticipants = mVccsParticipantsCountDelta.second ==  null ? 0 : mVccsParticipantsCountDelta.second;
                int newAddedCount = startingAddedParticipants + addParticipants.size();
                int newRemovedCount = startingRemovedParticipants + removeParticipants.size();

                setVccsParticipantIndicators(newAddedCount, newRemovedCount);
            }
        }

        @Override
        public void onNewParticipantList(@NonNull List<VccsConference.ParticipantStatus> allParticipants) {
            notifyVccsMuteStateChanged(true);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording);
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer);
            updateViewProperties(R.id.call_screen_send_video_toggle);
            fireOnViewPropertiesUpdated(new Integer[]{R.id.activity_vccs_minibar_part_recording,
                    R.id.activity_vccs_minibar_part_recording_icon_outer,
                    R.id.call_screen_send_video_toggle,
            });

            // A full new list may include the user; removing it reports whether the recording and
            // toolbar views need a refresh.
            VccsConference.ParticipantStatus self = ParticipantManager.getSelf();
            boolean toolbarChanged = !allParticipants.isEmpty();
            boolean selfRecordingChanged = false;

            if (self != null) {
                selfRecordingChanged = ParticipantManager.removeParticipant(self, allParticipants);
            }

            if (toolbarChanged && selfRecordingChanged) {
                updateRecordingViewProperties();
                updateCollabToolbarProperties();
            }

            // A fresh list resets the badges: every listed participant counts as added and none as
            // removed.
            setVccsParticipantIndicators(allParticipants.size(), 0);
        }

        @Override
        public void onSelfJoinedConference() {
            super.onSelfJoinedConference();
            updateViewPropertiesAndNotify(R.id.call_activity_minibar);
            updateCollabToolbarProperties();
            updateRecordingViewProperties();
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar);
            // Setting IN_CALL before the overlay refresh hides the overlay and lets the control
            // panel show.
            mCollabCallStatus = CollabCallStatus.IN_CALL;
            updateCollabStatusOverlayProperties();
            updateViewPropertiesAndNotify(R.id.call_control_panel_layout);
        }

        @Override
        public void onSelfKicked() {
            super.onSelfKicked();
            updateViewPropertiesAndNotify(R.id.call_activity_minibar);
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar);
            // KICKED keeps the overlay visible, and onCollabKillActivity then leaves the screen
            // open.
            mCollabCallStatus = CollabCallStatus.KICKED;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void OnCollabConnectionFailed() {
            super.OnCollabConnectionFailed();
            mCollabCallStatus = CollabCallStatus.CONNECTION_FAILED;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onSelfNetworkMuteChanged() {
            notifyVccsMuteStateChanged(true);
        }

        @Override
        public void onScreenshareStarted(@NonNull String url) {
            // A new share turns its preview on, leaves zoom, and becomes the maximized preview. A
            // visible remote video is shrunk and refreshed.
            getSettings().set(ESetting.ScreenSharePreviewVisible, true);
            setScreenshareZoomActive(false);
            getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(true);
            updateScreenshareViewProperties();

            if (isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(false);
                updateVideoViewProperties();
            }
        }

        @Override
        public void onScreenshareStopped() {
            // When the share ends, the remote video takes over the space: it is maximized if
            // visible, otherwise its preview is switched on. The zoom-dependent controls and
            // overlay are then recomputed.
            getSettings().set(ESetting.ScreenSharePreviewVisible, false);

            if (isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(true);
                updateVideoViewProperties();
            } else {
                toggleMediaPreviewVisibility(MediaPreview.VIDEO_REMOTE);
            }
            updateCollabScreenShareZoomProperties();
            updateScreenshareViewProperties();
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onScreenshareUpdate() {
            updateScreenshareViewProperties();
        }

        @Override
        public void onCollabChatStarted() {
            // Refreshes mute, chat and toolbar views and fires COLLAB_CHAT_LOADED. onCreate calls
            // it directly when a chat already exists.
            super.onCollabChatStarted();
            updateMuteViewProperties();
            updateVccsMuteViewProperties();
            updateViewProperties(R.id.call_activity_drawer);
            updateViewProperties(R.id.call_activity_minibar);
            updateViewProperties(R.id.call_activity_minibar_im_container);
            updateViewProperties(R.id.call_activity_minibar_new_im_count);
            updateViewProperties(R.id.video_screen_toolbar);
            updateViewProperties(R.id.video_screen_vccs_toolbar_container);
            updateViewProperties(R.id.collab_toolbar_chat);
            fireOnViewPropertiesUpdated(new Integer[]{R.id.call_activity_drawer,
                    R.id.call_activity_minibar,
                    R.id.call_activity_minibar_im_container,
                    R.id.call_activity_minibar_new_im_count,
                    R.id.video_screen_toolbar,
                    R.id.video_screen_vccs_toolbar_container,
                    R.id.collab_toolbar_chat
            });
            firePresenterEvent(Events.COLLAB_CHAT_LOADED);
        }

        @Override
        public void onNetworkRecordingChanged(boolean isRecording) {
            updateRecordingViewProperties();
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_off);
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_on);
        }

        @Override
        public void onConferenceIsLocked() {
            mCollabCallStatus = CollabCallStatus.LOCKED;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onPinRequired() {
            // PIN_REQUIRED keeps the overlay up until a successful PIN subscription sets
            // CONNECTING.
            mCollabCallStatus = CollabCallStatus.PIN_REQUIRED;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onPinSubscriptionSuccess(@NonNull String id) {
            mCollabCallStatus = CollabCallStatus.CONNECTING;
            updateCollabStatusOverlayProperties();
        }

        @Override
        public void onCollabKillActivity() {
            // In KICKED or CLOSED the screen stays open so the overlay can explain what happened.
            // Otherwise a local broadcast asks the call activity to close.
            if (mCollabCallStatus != CollabCallStatus.KICKED && mCollabCallStatus != CollabCallStatus.CLOSED) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_KILL_CALL_ACTIVITY"));
            }
        }
    };

    /**
     * Initial collab status; the listener callbacks and call events above change it.
     */
    protected CollabCallStatus mCollabCallStatus = CollabCallStatus.IN_CALL;

    /**
     * The base presenter never asks to hang up the active call.
     */
    public boolean shouldHangupActiveCall() {
        return false;
    }

    /**
     * Registered in onCreate and removed in onDestroy. Each callback forwards to the matching
     * overridable method on this presenter.
     */
    private final ICallsApiListener mCallsApiListener = new ICallsApiListener() {
        @Override
        public void onActiveCallChanged(@NonNull CallInfo callInfo) {
            AbstractCallPresenter.this.onActiveCallChanged(callInfo);
        }

        @Override
        public void onCallUpdated(@NonNull CallInfo callInfo) {
            AbstractCallPresenter.this.onCallUpdated(callInfo);
        }

        @Override
        public void onNewCall(@NonNull CallInfo callInfo, boolean first) {
            AbstractCallPresenter.this.onNewCall(callInfo, first);
        }

        @Override
        public void onCallEnded(@NonNull CallInfo callInfo, boolean last) {
            AbstractCallPresenter.this.onCallEnded(callInfo, last);
        }

        @Override
        public void onInputChanged(boolean microphoneIsMuted) {
            AbstractCallPresenter.this.onInputChanged(microphoneIsMuted);
        }

        @Override
        public void onOutputChanged(@NonNull EPhoneAudioOutput phoneAudioOutput) {
            AbstractCallPresenter.this.onOutputChanged(phoneAudioOutput);
        }

        @Override
        public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
            AbstractCallPresenter.this.onDeviceOrientationChanged(orientation);
        }

        @Override
        public void onCaptureDevicesListUpdated() {
            AbstractCallPresenter.this.onCaptureDevicesListUpdated();
        }

        @Override
        public void onCallRecordingStatusChanged() {
            AbstractCallPresenter.this.onCallRecordingStatusChanged();
        }

        @Override
        public void onCallRecordingStartRequested() {
            //Do nothing
        }
    };

    /**
     * A buddy list change can alter how the incoming caller is shown, so the answer view and popup
     * message are recomputed. Presence changes are ignored.
     */
    private final Buddies.IObserver mBuddyListener = new Buddies.IObserver() {
        @Override
        public void onBuddyListUpdated() {
            updateViewProperties(R.id.call_screen_answer_view);
            updateViewProperties(R.id.call_screen_incoming_popup_message);
            fireOnViewPropertiesUpdated(new Integer[]{R.id.call_screen_answer_view,
                    R.id.call_screen_incoming_popup_message});
        }

        @Override
        public void onBuddyPresenceChanged(Buddy buddy) {
        }
    };
}

package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.ICallManagerObserver.EMediaType;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceLevelChangeEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceVolumeEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTBatteryLevel;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTButtonPressType;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTEventType;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTLogicalButton;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTWearingState;
import com.rendator.sdk.pb.Audio.AudioEvents.PlaySoundCompleteEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.PlaySoundFailureEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.SystemAudioServiceErrorEvent;
import com.rendator.sdk.pb.Conversation.ConversationStatistics;
import com.rendator.sdk.pb.Conversation.MediaInfo;
import com.rendator.sdk.pb.Video.VideoEvents.VideoDeviceListUpdatedEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CallManager
    implements
    IObservable<ICallManagerObserver>,
    SipAudioHandler,
    SipVideoHandler,
    ISettingsObserver,
    IAccountsStateObserver {

    private WeakReference<Context> mContextRef;

    private final MediaEncryption mMediaEncryption;
    private final VideoController mVideoController;

    private Map<SipAccount, SipCallListener> callListeners = new HashMap<>();

    private TelephonyFeature featureInProgress;

    private boolean mConferenceSettingUp;

    private SoundManager mSoundManager;

    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<>();

    private Map<ECodecType, Integer> sdkCodecMap = new HashMap<>(10);

    private ArrayList<CallData> mCalls = new ArrayList<>();

    private List<SipConversation> mConversations = new ArrayList<>();

    private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<>();

    private final PhoneController mPhoneController;

    private final ManagerHandler managerHandler;

    private boolean mBTMuteClicked;

    private final NetworkModule mNetworkModule;

    private Settings settings;

    private CallData mLastCallData;

    private class CancelFeatureListenerImpl implements TelephonyFeatureListener {
        private SyncObservableDelegate<ICallStateObserver> observers;

        CancelFeatureListenerImpl(final SyncObservableDelegate<ICallStateObserver> observers) {
            this.observers = observers;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {
            Log.i("CallManager", "CancelFeature success");
            // The in-progress feature is finished first, before any observer runs.
            signalFeatureComplete();
            CallData cd = event.getCall();

            // Video is marked inactive and reported before the call is removed, so observers see
            // the media change while the call still exists.
            cd.setVideoMediaStatus(EMediaStatus.INACTIVE);
            fireOnMediaStatusUpdated(cd.getCallId(), EMediaType.Video);

            observers.notifyObservers(new INotificationAction<ICallStateObserver>() {
                @Override
                public void execute(ICallStateObserver observer) {
                    observer.onCallStateChange(event.getCall().getCallId());
                }
            });
            // On success the call is dropped from the lists after observers are told the state
            // changed. On failure it is kept.
            removeCall(event.getCall().getCallId());
        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent event) {
            Log.i("CallManager", "CancelFeature failure");
            signalFeatureComplete();
            observers.notifyObservers(new INotificationAction<ICallStateObserver>() {
                @Override
                public void execute(ICallStateObserver observer) {
                    observer.onCallStateChange(event.getCall().getCallId());
                }
            });
        }

        @Override
        public void executionProgress(final TelephonyFeatureEvent event) {

        }
    }

    private void setEncryptionMode(SipConversation conversation) {
        Account acc = Accounts.get(mContextRef.get()).getAccount(
                    AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()));

        // The account is resolved from the SDK account that owns this conversation, so its
        // per-account encryption setting governs both media streams configured below.
        EEncryptAudio encryptEnum = (EEncryptAudio) acc.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);
        // Audio media (type 1), then video media (type 2)
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.setMediaDirection(1);
        mediaInfo.setMediaType(1);
        mMediaEncryption.applyEncryptionMode(acc, mediaInfo);

        // The best-effort flag is set before the first configureMedia call, so the audio
        // configuration is applied with it already in place.
        conversation.setBestEffortMediaEncryption(encryptEnum == EEncryptAudio.BestEffort);
        conversation.configureMedia(mediaInfo);

        // A fresh MediaInfo is built for video rather than reusing the audio one, so the audio
        // settings passed to configureMedia are not changed afterwards.
        mediaInfo = new MediaInfo();
        mediaInfo.setMediaDirection(1);
        mediaInfo.setMediaType(2);
        mMediaEncryption.applyEncryptionMode(acc, mediaInfo);
        conversation.configureMedia(mediaInfo);
    }

    public String getVQmonFinalReport(CallData cd) {
        if (cd != null) {
            String vQmonReport = cd.getAnalyticsData().getVQmonReport();
            Log.d("CallManager", "VQmon: " + vQmonReport);
            return vQmonReport;
        }
        return null;
    }

    /**
     * This returns an empty string when no answered call has ended yet. getVQmonFinalReport
     * returns null for a null call instead.
     */
    public String getVoiceQualityMonitorReport() {
        CallData cd = mLastCallData;
        if (cd != null)
            return cd.getAnalyticsData().getVQmonReport();
        return "";
    }

    /**
     * The video state is reset to Inited with local sending on, even when no media change is sent
     * below.
     */
    public void startConfVideoStream(int callId, SipConversation heldConversation, SipConversation activeConversation) {
        VideoData vd = mVideoController.getVideoData(callId);

        vd.setState(EVideoState.Inited);
        vd.setSendLocalVideo(true);

        SipConversation conversation = getConversation(callId);
        CallData cd = getCall(callId);
        // Video is started only when it is not already active, so a repeated request does not send
        // another media change.
        if (conversation != null && cd.getVideoMediaStatus() != EMediaStatus.ACTIVE) {
            setEncryptionMode(conversation);
            conversation.setMediaEnabled(2, true);
            conversation.sendMediaChangeRequest();
        }
    }

    public void startVideoStream(int callId) {
        SipConversation conversation = getConversation(callId);
        CallData cd = getCall(callId);
        // Unlike the conference variant, codecs are configured first here, before encryption and
        // enabling video.
        if (conversation != null && cd.getVideoMediaStatus() != EMediaStatus.ACTIVE) {

            configureCodecs(conversation);
            setEncryptionMode(conversation);
            conversation.setMediaEnabled(2, true);
            conversation.sendMediaChangeRequest();

        }
    }

    public void stopVideoStream(int callId, boolean bDirection) {
        SipConversation conversation = getConversation(callId);
        CallData cd = getCall(callId);
        // Stopping only happens while video is active. With bDirection the stream is disabled by
        // direction; otherwise video is disabled entirely.
        if (conversation != null && cd.getVideoMediaStatus() == EMediaStatus.ACTIVE) {
            if (bDirection) {
                conversation.setMediaEnabledByDirection(2, false);
            } else {
                conversation.setMediaEnabled(2, false);
            }
            conversation.sendMediaChangeRequest();
        }
    }

    private TelephonyFeature getFeatureInProgress() {
        return featureInProgress;
    }

    /**
     * Gets the call data with the given call ID.
     * 
     * @param id <code>int</code>
     *            CallId of call data
     * @return <code>CallData</code>, or null if there is no such call
     */
    public CallData getCall(int id) {
        for (CallData cd : mCalls) {
            if (cd.getCallId() == id) {
                return cd;
            }
        }
        return null;
    }

    public List<CallData> getCalls() {
        // A copy is returned so callers can iterate it while calls are added or removed.
        return new ArrayList<CallData>(mCalls);
    }

    /**
     * Get conversation data using a callID
     * - Note, the call ID is expected to equal the conversation handle
     * @param callId call ID to look up
     * @return the matching conversation, or null if none is found
     */
    @Nullable
    public SipConversation getConversation(int callId) {
        // Null entries in the conversation list are skipped.
        for (SipConversation conv : mConversations) {
            if (conv != null && conv.handle() == callId)
            {
                return conv;
            }
        }

        Log.w("CallManager", "getConversation - Could not find conversation for callId: " + callId);
        return null;
    }

    /**
     * A call is matched to a conversation by comparing the call ID with the conversation handle.
     */
    private CallData getCall(SipConversation conv) {
        for (CallData cd : mCalls) {
            if (cd.getCallId() == conv.handle()) {
                return cd;
            }
        }

        Log.w("CallManager", "getCall - Could not find call for conversation with handle: "
                    + (conv == null ? "NULL" : +conv.handle()));
        return null;
    }

    public boolean getConferenceSettingUp() {
        return mConferenceSettingUp;
    }

    public void addCall(CallData data, SipConversation conversation) {
        mCalls.add(data);
        mConversations.add(conversation);
        // The rest of this class finds conversations by call ID equal to handle. A mismatch is
        // only logged, and the call is still added.
        if (data.getCallId() != conversation.handle()) {
            Log.w("CallManager", "addCall - call ID is not equal to conversation HANDLE!");
        }
        fireOnCallListChanged(data.getCallId(), ICallManagerObserver.ECallListChangeType.Add);
        // A nonzero direction is reported as true to analytics.
        BIAnalytics.get().reportCallStart(data.getDirection() != 0, data.getCallId());
    }

    public void removeCall(int id) {
        // Observers are told about the removal before the call leaves the lists, so they can still
        // look it up with getCall or getConversation.
        fireOnCallListChanged(id, ICallManagerObserver.ECallListChangeType.Remove);

        int i;
        for (i = 0; i < mCalls.size(); i++) {
            if (mCalls.get(i).getCallId() == id) {
                // Only calls that were answered, meaning those with a positive answer timestamp,
                // replace mLastCallData. Missed or rejected calls keep the previous report
                // available.
                if (mCalls.get(i).getCallAnswerTimestamp() > 0) {
                    mLastCallData = mCalls.get(i);
                }
                mCalls.remove(i);
                break;
            }
        }
        // Conversations are matched by handle against the call ID. This relies on the rule that
        // the two are equal.
        for (i = 0; i < mConversations.size(); ++i) {
            if (mConversations.get(i).handle() == id) {
                mConversations.remove(i);
                break;
            }
        }
    }

    private void fireOnCallListChanged(final int callId, final ICallManagerObserver.ECallListChangeType changeType) {
        notifyObserver(new INotificationAction<ICallManagerObserver>() {

            @Override
            public void execute(ICallManagerObserver observer) {
                observer.onCallListChanged(callId, changeType);
            }
        });
    }

    private void fireOnMediaStatusUpdated(final int callId, final EMediaType mediaType) {
        notifyObserver(new INotificationAction<ICallManagerObserver>() {

            @Override
            public void execute(ICallManagerObserver observer) {
                observer.onMediaStatusUpdated(callId, mediaType);
            }
        });
    }

    private void fireOnCallStatisticsUpdated(final int conversationId,
                final ConversationStatistics conversationStatistics) {
        notifyObserver(new INotificationAction<ICallManagerObserver>() {

            @Override
            public void execute(ICallManagerObserver observer) {
                observer.onCallStatisticsUpdated(conversationId, conversationStatistics);
            }
        });
    }

    @Override
    public void attachWeakObserver(ICallManagerObserver observer) {
        callManagerObservers.attachWeakObserver(observer);
    }

    @Override
    public void detachObserver(ICallManagerObserver observer) {
        callManagerObservers.detachObserver(observer);
    }

    private void notifyObserver(INotificationAction<ICallManagerObserver> action) {
        callManagerObservers.notifyObservers(action);
    }

    /**
     * Listeners are kept per SDK account, and the handler is added to that account's listener.
     */
    public void addConversationListener(SipAccount account, SipConversationHandler handler, SipCallEventFilter filter) {
        SipCallListener listener = callListeners.get(account);
        listener.addConversationListener(handler, filter);
    }

    public void removeConversationListener(SipAccount account, SipConversationHandler handler) {
        SipCallListener listener = callListeners.get(account);
        listener.removeConversationListener(handler);
    }

    /**
     * The result is one or two IDs in brackets. For example, {5} gives "[5]" and {5, 7} gives "[5,
     * 7]". Entries beyond the second are ignored.
     */
    public static String getCallRecLogStr(int[] callId) {
        String part2 = callId.length == 2 ? ", " + callId[1] : "";
        String str = "[" + callId[0] + part2 + "]";
        return str;
    }

    private boolean checkFeature(EFeature feature) {
        return BriaGraph.INSTANCE.getLicenseController().checkFeature(feature);
    }

    /**
     * The result has the form "NAME=value, NAME=value". The order follows the HashMap and is not
     * fixed.
     */
    public String getSdkCodecInfo() {
        Iterator<Entry<ECodecType, Integer>> it = sdkCodecMap.entrySet().iterator();
        StringBuilder sb = new StringBuilder(25);
        while (it.hasNext()) {
            Entry<ECodecType, Integer> e = it.next();
            sb.append(e.getKey().name());
            sb.append('=').append(e.getValue());

            if (it.hasNext())
                sb.append(", ");
        }
        return sb.toString();
    }

    @Override
    public void onStateChanged(@NonNull Account reg, @NonNull final ERegistrationState state) {

    }

    @Override
    public void onBTHeadsetStatusChangedEvent(SipAudio sipAudio, final BTHeadsetStatusEvent btHeadsetStatusEvent) {
    	Log.d("CallManager", "onBTHeadsetStatusChangedEvent");
    	
    	// Bluetooth buttons are ignored entirely while a native cellular call is active or
    	// ringing. This leaves the native call in charge of the headset.
    	if (mPhoneController != null && (mPhoneController.isNativeCallInProgress() || mPhoneController.isNativeCallRinging())) {
    		return;
    	}
        
        if (btHeadsetStatusEvent.getBTEventType() == BTEventType.BTButtonEvent) {
            Log.d("CallManager",
                        "BT button pressed = " + btHeadsetStatusEvent.getPressedBTButton().mLogicalButton
                                    + " with press type = "
                                    + btHeadsetStatusEvent.getPressedBTButton().mPressType);
            if(mPhoneController == null)
                return;
            
            if (btHeadsetStatusEvent.getPressedBTButton().mLogicalButton == BTLogicalButton.Talk) {
                // The user pressed the mute button or hold button
                Log.d("CallManager", "Got mute event from bt");
                // This flag is consumed by the next BTAudioEvent branch below, which then mirrors
                // the headset mute state into the app.
                mBTMuteClicked = true;
                
                /*
                 * Detect possible hold operation by BT button. Medium press is
                 * considered a hold button press. A non-held call is put on hold,
                 * a held call is resumed.
                 */
                if(btHeadsetStatusEvent.getPressedBTButton().mPressType == BTButtonPressType.Medium) {
                    	final CallData cd = mPhoneController.getActiveCall();

                    	if(cd != null) {
                    		if(!cd.getOnHold()) {
                    			// Actions are posted to managerHandler with zero delay, so they
                    			// run later on that handler's thread and not inside the SDK
                    			// callback. The captured call is the one seen at the time of the
                    			// event.
                    			managerHandler.postDelayed(new Runnable() {

                    				@Override
                    				public void run() {
                    					mPhoneController.hold(cd.getCallId());
                    				}
                    			}, 0);
                    		}
                    		else {
                    			managerHandler.postDelayed(new Runnable() {

                    				@Override
                    				public void run() {
                    					mPhoneController.resume(cd.getCallId());
                    				}
                    			}, 0);
                    		}
                    	}
                    }
            }

            if (btHeadsetStatusEvent.getPressedBTButton().mLogicalButton == BTLogicalButton.Hook) {
                // Call may be ringing indicating we need to either answer or decline the call
                if (mPhoneController.getPhoneState() == EPhoneState.eRinging || mPhoneController.getPhoneState() == EPhoneState.eIncomingVoipCall) {
                    // Get the incoming call
                    final CallData cd = mPhoneController.getIncomingCall();

                    if(cd != null) {
                    	// Check if a double press
                    	if (btHeadsetStatusEvent.getPressedBTButton().mPressType == BTButtonPressType.Double) {
                    		managerHandler.postDelayed(new Runnable() {

                    			@Override
                    			public void run() {
                    				mPhoneController.incomingVoipCallDeclined(cd.getCallId());
                    			}
                    		}, 0);
                    	}
                    	/*
                    	 * Single press: with more than one call, the incoming call is accepted
                    	 * and the active call held, or declined if the active call is already on
                    	 * hold. Otherwise the incoming call is simply accepted.
                    	 */
                    	else {
                    		// mCalls includes the ringing call itself, so a size above one means
                    		// at least one other call already exists.
                    		if (mCalls.size() > 1) {
                    			final CallData cdTemp = mPhoneController.getActiveCall();
                    			// If there is no active call, or it is already on hold, the new
                    			// call is declined rather than accepted.
                    			if(cdTemp != null && !cdTemp.getOnHold()) {
        							// Accept and hold first call if no call is on hold
                    				managerHandler.postDelayed(new Runnable() {

                    					@Override
                    					public void run() {
                                			// The two-argument form passes the active call's ID
                                			// along with the accepted one, so that call is held as
                                			// the new one is answered.
                                			mPhoneController.incomingVoipCallAccepted(cd.getCallId(), cdTemp.getCallId());
                    					}
                    				}, 0);
                    			}
                    			else {
                    				// Reject second call if a call is on hold
                    				managerHandler.postDelayed(new Runnable() {

                    					@Override
                    					public void run() {
                    						mPhoneController.incomingVoipCallDeclined(cd.getCallId());
                    					}
                    				}, 0);
                    			}
                    		}
                    		else {
                    			managerHandler.postDelayed(new Runnable() {

            						@Override
            						public void run() {
            							mPhoneController.incomingVoipCallAccepted(cd.getCallId());
            						}
            					}, 0);
                    		}
                    	}
        			}
                }

                // This check runs after the ringing branch above and is not exclusive with it. The
                // phone state is read again at this point.
                if (mPhoneController.getPhoneState() == EPhoneState.eInCall) {
                    // Get the incoming call (we get the top call even if there is a conference)
                    final CallData cdIncoming = mPhoneController.getIncomingCall();
                    final CallData cd = mPhoneController.getActiveCall();
                    // If another call is waiting, the Hook button answers or declines it. It does
                    // not hang up the current call.
                    if(cdIncoming != null) {
                    	if (btHeadsetStatusEvent.getPressedBTButton().mPressType == BTButtonPressType.Double) {
                        	// On double press, we decline the call and continue with the call on the talk
                    		managerHandler.postDelayed(new Runnable() {

                    			@Override
                    			public void run() {
                    				mPhoneController.incomingVoipCallDeclined(cdIncoming.getCallId());
                    			}
                    		}, 0);
                    	}
                    	else {
                        	// On single press, we accept the call
                    		managerHandler.postDelayed(new Runnable() {

                    			@Override
                    			public void run() {
                    				mPhoneController.incomingVoipCallAccepted(cdIncoming.getCallId());
                    			}
                    		}, 0);
                    	}
                    }
                    else {
                        	// In the non-conference case the active call is hung up.
                        	if (mPhoneController.isConferenceCall()) {
                        		// On a hangup while in conference, hangup entire conference
                        		for (int i = 0; i < mCalls.size(); i++) {
                        			final CallData callData = mCalls.get(i);
                        			if (callData.getInConference()) {
                        				managerHandler.postDelayed(new Runnable() {

                        					@Override
                        					public void run() {
                        						mPhoneController.hangup(callData.getCallId());
                        					}
                        				}, 0);
                        			}
                        		}
                        	}
                        	else {
                        		managerHandler.postDelayed(new Runnable() {

                    				@Override
                    				public void run() {
                                		mPhoneController.hangup(cd.getCallId());
                    				}
                    			}, 0);
                        	}
                    }
        		}

                // We are not in a call, the only thing that can be done is redial. Double press starts
                // redial.
                if (mPhoneController.getPhoneState() == EPhoneState.eIdle) {
                    // Check if double press and if a last call entry
                    if (btHeadsetStatusEvent.getPressedBTButton().mPressType == BTButtonPressType.Double) {
                        CallLogEntity clNativeEntity = mPhoneController.getLastCallLogEntity();
                        if (clNativeEntity != null) {
                            final CallLogEntity clNativeEntityF = clNativeEntity;
                            managerHandler.postDelayed(new Runnable() {

                				@Override
                				public void run() {
                			        mPhoneController.call(clNativeEntityF.getNumber(), "", "", ECallType.Generic);
                				}
                			}, 0);
                        }
                        else
                            android.util.Log.w("CallManager", "onBTHeadsetStatusChangedEvent: There's no outgoing call log entity found, can't redial");
                    }
                }

            }

        }
        else if (btHeadsetStatusEvent.getBTEventType() == BTEventType.BTBatteryEvent) {
            BTBatteryLevel batteryLevel = btHeadsetStatusEvent.getBatteryLevel();
            Log.d("CallManager", "BT battery level= " + batteryLevel.mLevel + " number of levels = "
                        + batteryLevel.mNumberOfLevel);
        }
        else if (btHeadsetStatusEvent.getBTEventType() == BTEventType.BTUserAgentEvent) {
            Log.d("CallManager", "BT user agent= " + btHeadsetStatusEvent.getUserAgent());
            
        }
        else if (btHeadsetStatusEvent.getBTEventType() == BTEventType.BTWearingEvent) {
            if (btHeadsetStatusEvent.getWearingState() == BTWearingState.BTWearingOn) {
                // The user put on the headset so first check if the phone is ringing and if so, accept the call
            	final CallData cd = mPhoneController.getActiveCall();
                // When ringing, the answer uses getActiveCall; the Hook button path above uses
                // getIncomingCall instead.
                if (mPhoneController.getPhoneState() == EPhoneState.eRinging || mPhoneController.getPhoneState() == EPhoneState.eIncomingVoipCall) {
                	if(cd != null) {
                		managerHandler.postDelayed(new Runnable() {

                			@Override
                			public void run() {
                				mPhoneController.incomingVoipCallAccepted(cd.getCallId());
                			}
                		}, 0);
                	}
                }
                
                // We are in a call, switch the audio output to the headset
                else if(mPhoneController.getPhoneState() == EPhoneState.eInCall) {
                	managerHandler.postDelayed(new Runnable() {

            			@Override
            			public void run() {
            		    	mPhoneController.getCallsApi().setOutputDevice(EPhoneAudioOutput.eBluetooth);
            			}
            		}, 0);
                }
            }
            else if (btHeadsetStatusEvent.getWearingState() == BTWearingState.BTWearingOff) {
                // The user removed the headset, terminate the call or switch the audio output
                if (mPhoneController.getPhoneState() == EPhoneState.eRinging || mPhoneController.getPhoneState() == EPhoneState.eIncomingVoipCall) {
                	final CallData cd = mPhoneController.getActiveCall();
                	if(cd != null) {
                		managerHandler.postDelayed(new Runnable() {

                			@Override
                			public void run() {
                				mPhoneController.hangup(cd.getCallId());
                			}
                		}, 0);
                	}
                }
                else if(mPhoneController.getPhoneState() == EPhoneState.eInCall) {
                	managerHandler.postDelayed(new Runnable() {

            			@Override
            			public void run() {
            		    	mPhoneController.getCallsApi().setOutputDevice(EPhoneAudioOutput.eWiredHeadset);
            			}
            		}, 0);
                }
            }
        }
        else if (btHeadsetStatusEvent.getBTEventType() == BTEventType.BTAudioEvent) {
            // A microphone volume of exactly 0 counts as muted; any other value counts as unmuted.
            boolean microphoneMuted = btHeadsetStatusEvent.getMicrophoneVolume() == 0;
            mSoundManager.setBTMicrophoneMute(microphoneMuted);
            Log.d("CallManager", "BTEventType = " + btHeadsetStatusEvent.getBTEventType() + "bluetooth microphone mute status =  "
                        + microphoneMuted);
            // The headset mute state is copied to the app's own microphone mute only when a Talk
            // button press came just before this audio event. Otherwise only the Bluetooth-side
            // mute is recorded.
            if (mBTMuteClicked) {
                // mute event is triggered by mute button
                if (mSoundManager.isMicrophoneMuted() != microphoneMuted) {
                    mSoundManager.setMicrophoneMute(microphoneMuted);
                }
            }
            // The flag is cleared after every audio event, whether or not it was used. This way
            // one button press can sync the mute state at most once.
            mBTMuteClicked = false;
        }
        else {
            Log.d("CallManager", "BT unknown event type");
        }

    }

    @Override
    public void onAudioDeviceVolumeEvent(SipAudio audio, AudioDeviceVolumeEvent event) {

    }

    @Override
    public void onPlaySoundCompleteEvent(SipAudio audio, PlaySoundCompleteEvent event) {

    }

    @Override
    public void onPlaySoundFailureEvent(SipAudio audio, PlaySoundFailureEvent event) {

    }

    @Override
    public void onSystemAudioServiceErrorEvent(SipAudio audio, SystemAudioServiceErrorEvent event) {

    }

    @Override
    public void onAudioDeviceLevelChangeEvent(SipAudio audio, AudioDeviceLevelChangeEvent event) {

    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
        // Turning call forwarding off also turns maximum logging off, if it was on.
        if (settings.contains(ESetting.ForwardCalls)) {
            if (!this.settings.getBool(ESetting.ForwardCalls)) {
                if (this.settings.getBool(ESetting.MaxLogging)) {
                    Log.d("CallManager", "Call Forward disabled, updating logging levels");
                    this.settings.set(ESetting.MaxLogging, false);
                }
            }
        }
        // Reconfigure codecs only when a codec-related setting changed
        if (Collections.disjoint(settings, mCodecSettings))
            return;
        // Video codecs are included only when the license allows video and the user setting
        // enables it.
        boolean video = checkFeature(EFeature.Video) && this.settings.getBool(ESetting.VideoEnabled);
        // Codecs are rebuilt for the current network, using Wi-Fi state as the first argument.
        configureCodecs(mNetworkModule.isWifiConnected(), video, false);
    }

    @Override
    public void onVideoDeviceListUpdatedEvent(SipVideo sipVideo, VideoDeviceListUpdatedEvent videoDeviceListUpdatedEvent) {

    }

    public void startCallFailedRing() {

    }
}

package com.lanvino.common.sdkwrapper;
import android.content.Context;
import android.support.annotation.NonNull;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.utils.DeviceState;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CallManager implements 
	IObservable<ICallManagerObserver>,
	SipAudioHandler,
	SipVideoHandler,
	ISettingsObserver,
	IAccountsStateObserver {

    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
    private ArrayList<CallData> mCalls = new ArrayList<CallData>();
    private final MediaEncryption mMediaEncryption;
	private WeakReference<Context> mContextRef;
	private final NetworkModule mNetworkModule;
	private final VideoController mVideoController;
	private final OwnPresenceManager mOwnPresenceManager;
	private final PhoneController mPhoneController;
	private final IAccounts mAccounts;
	private SoundManager mSoundManager;
	private TelephonyFeature featureInProgress;
	private Settings settings;
	private SipAudio sipAudio;
	private SipVideo sipVideo;

	private boolean shouldAutoAnswerCall(Account account, Conversation.ConversationEvents.NewConversationEvent newConversationEvent) {
		OwnPresence presence = mOwnPresenceManager.getPresence();

		boolean featureAutoAnswer = settings.getBool(ESetting.FeatureAutoAnswer);
		boolean appAutoAnswer = settings.getBool(ESetting.AutoAnswerCalls);
		boolean handleAutoAnswer = (account != null && account.getBool(EAccountSetting.HandleAutoAnswer));
		boolean autoAnswerCallInfoHeader = newConversationEvent.getAutoAnswer()
				&& (account != null) && (account.getBool(EAccountSetting.AcceptServerSideAutoAnswer));
		boolean autoAnswer = featureAutoAnswer && (appAutoAnswer || handleAutoAnswer || autoAnswerCallInfoHeader);
		boolean systemDND = (getContext() != null && DeviceState.INSTANCE.isDNDEnabled(getContext()));
		boolean dnd = ((presence != null && presence.getStatus() == EPresenceStatus.DoNotDisturb) || systemDND);
		// The incoming conversation is already in mCalls when this runs, so more than one entry
		// means another call exists.
		boolean alreadyInCall = mCalls.size() > 1;
		boolean callForwardingEnabled = settings.getBool(ESetting.ForwardCalls);
		// conversation type 1230 marks a transferred call
		boolean transferRequested = (newConversationEvent.getConversationType() == 1230);
		boolean nativeCallInProgress = mPhoneController.isNativeCallInProgress();

        // Every blocking condition vetoes auto answer, even when the server asked for it through
        // the call info header.
        boolean result = (autoAnswer && !dnd && !alreadyInCall && !callForwardingEnabled && !transferRequested && !nativeCallInProgress);

        Log.d("CallManager", "featureAutoAnswer: " + featureAutoAnswer +
                " appAutoAnswer: " + appAutoAnswer +
                " handleAutoAnswer: " + handleAutoAnswer +
                " autoAnswerCallInfoHeader: " + autoAnswerCallInfoHeader +
                " autoAnswer: " + autoAnswer +
                " systemDND: " + systemDND +
                " dnd: " + dnd +
                " alreadyInCall: " + alreadyInCall +
                " callForwardingEnabled: " + callForwardingEnabled +
                " transferRequested: " + transferRequested +
                " nativeCallInProgress: " + nativeCallInProgress +
                " result: " + result + " ");

        return result;
    }

	public int dial(@NonNull DialData dial) {
		Log.d("CallManager", "dial "+dial.outUri+" using acc : "+dial.nickname+ " video : "+dial.doOfferVideo);
		
		// Only one telephony feature may run at a time; a dial during hold, resume or another dial
		// fails at once with -1.
		if (featureInProgress != null) {
			Log.e("CallManager", "There is a feature in progress " + featureInProgress);
			return -1;
		}

		Account account = mAccounts.getAccountByNickname(dial.nickname);
		SipAccount sipAccount = account != null ? account.getSdkSipAccount() : null;

		if (sipAccount != null) {
			configureCodecs(mNetworkModule.isWifiConnected(), account, dial.isVccs);
			EEncryptAudio encryptAudio = (EEncryptAudio) account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);

			// An explicit intercom type from the caller is kept; otherwise the dialled URI decides
			// whether the call is intercom.
			if (dial.intercomCallType != CallData.ECallType.INTERCOM_1TO1 && dial.intercomCallType != CallData.ECallType.INTERCOM_1TOMANY) {
				dial.intercomCallType = OutgoingIntercomCallFeature.isIntercomNumber(settings, dial.outUri);
			}

			OutgoingCallFeature feature = null;
			if(dial.intercomCallType == CallData.ECallType.INTERCOM_1TO1 || dial.intercomCallType == CallData.ECallType.INTERCOM_1TOMANY) {
				// Intercom calls are always placed without offering video, whatever doOfferVideo
				// says.
				feature = new OutgoingIntercomCallFeature(this, dial.nickname, dial.outUri, encryptAudio, false, dial.intercomCallType, mMediaEncryption);
			} else {
				feature = new OutgoingCallFeature(this, dial.nickname, dial.outUri, encryptAudio, dial.doOfferVideo, mMediaEncryption);
			}

			if (feature.canExecute()) {
				Log.i("CallManager",  "Outgoing call feature is " + feature);

				feature.addListener(new OutgoingCallFeatureListenerImpl(this.observers));
				feature.setSipAccount(sipAccount, dial, account.getId(), getContext());
				
				// The call id is taken before queueing so it can be returned at once; if queueing
				// fails or throws, -1 is returned instead.
				int callId = feature.getNewCallId();

                try {
                    if(addToQueue(feature)){
                        return callId;
                    }
                }catch (Exception ex){
                    Log.e("CallManager", "Unable to dial, " + ex.toString());
                }

			} else {
				Log.e("CallManager", "Cannot make a call, feature in progress = " + featureInProgress );
			}
		}
		
		// Also reached when the nickname matches no account or the account has no SDK SIP account.
		return -1;
	}

	public boolean hold(final int callId, final CallFeatureListener listener) {
		Log.i("CallManager", "Holding call " + callId);
		SipConversation sipConversation = getConversation(callId);
		
		if (sipConversation == null) {
			return false;
		} 
		
        // The player is prepared before the feature is checked, so this also runs when the hold
        // then cannot execute.
        advisePlayerOnHoldPrepStart();
		final HoldFeature feature = new HoldFeature(this, sipConversation);

		if (feature.canExecute()) {
			feature.addListener(new TelephonyFeatureListener() {
				final int holdCallId = callId;
	
				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					// Release the feature slot first, so the listener and observers below may
					// start a new feature.
					signalFeatureComplete();
	
					// The success event can carry a different call than the one asked for; the
					// caller's listener is told only when the ids match, but media and state
					// updates go out for the event's call.
					if (event.getCall().getCallId() == holdCallId) {
						Log.i("CallManager", "Call-id " + holdCallId + " held successfully");
						CallFeatureEvent callFeatEvent = new CallFeatureEvent(this);
						callFeatEvent.setStatusCode(EStandardSipStatus.SC_OK.getCode());
						listener.featureCompleted(callFeatEvent);
					}
					fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
					fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);

					observers.notifyObservers(a -> a.onCallStateChange(event.getCall().getCallId()));
				}

				@Override
				public void executionFailure(TelephonyFeatureEvent event) {
					signalFeatureComplete();
					CallFeatureEvent callFeatEvent = new CallFeatureEvent(this);
					callFeatEvent.setStatusCode(EStandardSipStatus.SC_BAD_REQUEST.getCode());
					listener.featureCompleted(callFeatEvent);
				}

				@Override
				public void executionProgress(TelephonyFeatureEvent event) {}
			});

            return addToQueue(feature);
		} else {
			Log.e("CallManager", "Cannot execute hold on call-id " + callId);
		}

        return false;
	}

	public boolean resume(final int callId, final CallFeatureListener listener) {
		Log.i("CallManager", "Resuming call " + callId);
		SipConversation sipConversation = getConversation(callId);
		
		if (sipConversation == null) {
			return false;
		}
		
		CallData callData = getCall(callId);

		// A call being blind transferred must stay on hold until the transfer finishes.
		if (callData.isBlindTransferInited()) { // prevent resume while transferring
			Log.e("CallManager", "Resume : Failure(Transfer in progress)");
			return false;
		}
		
		// If the remote side still holds the call, the player keeps its hold state.
		if (!callData.getRemoteHold()) { // if not held from remote
			restoreStateOfPlayerOnHold();
		}

		final ResumeFeature feature = new ResumeFeature(this, sipConversation);

		if (feature.canExecute()) {
			
			feature.addListener(new TelephonyFeatureListener() {
				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					Log.i("CallManager", "Resume : Success(callid " + callId + ")");
					signalFeatureComplete();
					CallFeatureEvent featureEvt = new CallFeatureEvent(this);
					featureEvt.setStatusCode(200);
					listener.featureCompleted(featureEvt);

					if(event.getCall() != null) {
						observers.notifyObservers(a -> a.onCallStateChange(event.getCall().getCallId()));
					}

					fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Audio);
					fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Video);
				}

				@Override
				public void executionFailure(TelephonyFeatureEvent event) {
					signalFeatureComplete();
					Log.d("CallManager", "Resume : Failure");

					// Status 599 is treated as "another call is active": that call is held first,
					// and this same resume feature is run again once the hold completes or the
					// held call ends. The caller's listener is not told about this failure.
					if (event != null && event.getStatusCode().intValue() == 599) {
						CallData activeCall = event.getCall();

						if (activeCall != null) {

							Log.d("CallManager", "Resume : Failure(callid " + callId + ")");
							CallFeatureListener holdFeatListener = new CallFeatureListener() {

								@Override
								public void featureCompleted(CallFeatureEvent event) {
									Log.d("CallManager", "Hold feature completed, resume call now");
									try {

										feature.execute();
									} catch (Exception ex) {
										Log.e("CallManager", ex.toString());
									}
								}

								@Override
								public void callTerminated(CallFeatureEvent event) {
									Log.d("CallManager", "Call being held terminated, resume call now");
									try {
										feature.execute();
									} catch (Exception ex) {
										Log.e("CallManager", ex.toString());
									}
								}
							};
								
							// The return value is ignored; if the hold cannot start, the resume is
							// never retried and the caller's listener gets no answer.
							hold(activeCall.getCallId(), holdFeatListener);
						}
					} else {
						Log.d("CallManager", "Resume failed, fire failure");
						CallFeatureEvent callFeatEvent = new CallFeatureEvent(this);
						callFeatEvent.setStatusCode(EStandardSipStatus.SC_BAD_REQUEST.getCode());
						listener.featureCompleted(callFeatEvent);
					}
				}

				@Override
				public void executionProgress(TelephonyFeatureEvent event) {
				}

			});

            return addToQueue(feature);
		} else {
			Log.e("CallManager", "Resume : Failure(Cannot resume the call)");
		}

        return false;
    }

    /**
     * Audio priorities come from the Wi-Fi or cell map depending on the network; video uses a
     * single map whatever the network. A codec missing from the map, or an absent map, gets 100.
     */
    private int getCodecPriority(ECodecType codecType, boolean isCell, boolean audio) {
        Map<ECodecType, Integer> priorities = settings.getMap(
                audio ? (isCell ? ESetting.CodecPrioritiesCell : ESetting.CodecPrioritiesWifi) : ESetting.VideoCodecPriorities,
                ECodecType.class,
                Integer.class);
        if (priorities != null) {
            Integer priority = priorities.get(codecType);
            if (priority != null) {
                return priority;
            }
        }
        return 100;
    }

    private void configureCodecs(boolean isWifi, Account acc, boolean vccs){
        boolean videoEnabled = checkFeature(EFeature.Video) &&
                settings.getBool(ESetting.VideoEnabled) &&
                acc.getBool(EAccountSetting.VideoEnabled);
        configureCodecs(isWifi, videoEnabled, vccs);
    }

	private void configureCodecs(final boolean isWifi, final boolean videoEnabled, boolean vccs) {
		//enable/disable audio codecs
        final Map<ECodecType, Integer> payloadTypeMap = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);
		mSoundManager.getCodecs(audioCodecs -> {
                // Maps each known codec to the payload type it has now, so an override can be
                // checked against the other codecs' values.
                Map<ECodecType, Integer> allowedPayloadTypes = new EnumMap<>(ECodecType.class);
                for (Audio.AudioCodecInfo codec : audioCodecs) {
                    ECodecType codecType = TypeMapping.mapCodecType(codec);
                    if (codecType != null) allowedPayloadTypes.put(codecType, codec.getPayloadType());
                }

				boolean haveAtLeastOneEnabledCodecs = false;
				boolean haveOpusEnabledForVccsCalls = false;
				for (Audio.AudioCodecInfo codec : audioCodecs) {
					ECodecType codecType = TypeMapping.mapCodecType(codec);
					// OPUS full band and SILK wideband and HD stay off unless the CPU is very
					// fast, whatever the settings say.
					boolean codecDisabled = (!Utils.System.isVeryFastCPU()) && ((codecType == ECodecType.OPUSFB) || (codecType == ECodecType.SILKHD) || (codecType == ECodecType.SILKWB));
					boolean enabled = false;
                    int payloadType = codec.getPayloadType();
					if (codecType != null) {
						ESetting codecSetting = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
						enabled = !codecDisabled && settings.getBool(codecSetting);
						if(enabled){
                            haveAtLeastOneEnabledCodecs = true;
                            if(codecType == ECodecType.OPUSFB) haveOpusEnabledForVccsCalls = true;
                        }

                        if (allowPayloadTypeOverride(codecType, payloadTypeMap, allowedPayloadTypes)) {
                            payloadType = payloadTypeMap.get(codecType);
                        }
					}

					// Codecs the app does not map stay disabled, keep their payload type and get
					// the default priority.
					sipAudio.setCodecEnabled(codec.getId(), enabled);
					sipAudio.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, true));
					sipAudio.setCodecPayloadType(codec.getId(), payloadType);
				}

				// enable PCMU if no other codec enabled
				if (!haveAtLeastOneEnabledCodecs) {
					for (Audio.AudioCodecInfo codec : audioCodecs) {
						ECodecType codecType = TypeMapping.mapCodecType(codec);
						if (codecType == null) {
							continue;
						}
						ESetting codecSetting = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
						ECodecType configuredCodecType = ECodecType.getCodecType(codecSetting);
						if (configuredCodecType == ECodecType.G711u) {
							Log.d("CallManager", "Adding PCMU as the default codec, since no other codec is selected");
							sipAudio.setCodecEnabled(codec.getId(), true);
							sipAudio.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, true));
							break;
						}
					}
				}

				// Calls with the vccs flag need OPUS; it is enabled even when the settings or the
				// CPU check turned it off.
				if(vccs && !haveOpusEnabledForVccsCalls) {
					for (Audio.AudioCodecInfo codec : audioCodecs) {
						ECodecType codecType = TypeMapping.mapCodecType(codec);
						if(codecType != null && codecType == ECodecType.OPUSFB) {
							Log.d("CallManager", "Adding OPUS as additional codec for vccs call");
							sipAudio.setCodecEnabled(codec.getId(), true);
							sipAudio.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, true));
							break;
						}
					}
				}
		});

		//enabled/disable video codecs
		mVideoController.getCodecs(availableCodecs -> {
                Map<ECodecType, Integer> allowedPayloadTypes = new EnumMap<>(ECodecType.class);
                for (Video.VideoCodecInfo codec : availableCodecs) {
                    ECodecType codecType = TypeMapping.mapCodecType(codec);
                    if (codecType != null) allowedPayloadTypes.put(codecType, codec.getPayloadType());
                }

				EVideoQualityLevel videoQualityLevel = (EVideoQualityLevel)settings.getEnum(
							isWifi ? ESetting.VideoQualityWifi : ESetting.VideoQualityMobile, EVideoQualityLevel.class);
				// A missing quality setting falls back to the maximum level.
				if (videoQualityLevel == null) videoQualityLevel = EVideoQualityLevel.Maximum;
				for (Video.VideoCodecInfo codec : availableCodecs) {
					ECodecType codecType = TypeMapping.mapCodecType(codec);
					boolean enabled = false;
                    int payloadType = codec.getPayloadType();
					if (codecType != null) {
						ESetting codecSetting = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
						enabled = settings.getBool(codecSetting);
                        if (allowPayloadTypeOverride(codecType, payloadTypeMap, allowedPayloadTypes)) {
                            payloadType = payloadTypeMap.get(codecType);
                        }
					}

					// VP8 is always off on this tablet model, even when the settings enable it.
					if (codecType == ECodecType.VP8 && (Utils.getDevice(getContext()).getModel() == Device.EModel.SamsungGalaxyTab4_80)) {
						enabled = false;
					}

					// Video codecs are all off unless video is enabled; with the vccs flag VP8 is
					// forced on, which also overrides the tablet exclusion above.
					sipVideo.setCodecEnabled(codec.getId(), (enabled || vccs && codecType == ECodecType.VP8) && videoEnabled);
					sipVideo.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, false));
					sipVideo.setCodecPayloadType(codec.getId(), payloadType);
					sipVideo.setPreferredResolution(codec.getId(), videoQualityLevel.getIntValue());
					sipVideo.SetCodecDecodingHardwareAccelerationEnabled(codec.getId(), 
							settings.getBool(ESetting.UseHardwareDecoding));
					sipVideo.SetCodecEncodingHardwareAccelerationEnabled(codec.getId(), 
							settings.getBool(ESetting.UseHardwareEncoding));
				}
		});
	}

    public void configureCodecs(SipConversation conversation) {
        // The account is looked up from the conversation's SDK account; configureCodecs(boolean,
        // Account, boolean) dereferences it, so it must be found. vccs is always false on this
        // path.
        Account acc = Accounts.get(getContext()).getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()));
        configureCodecs(mNetworkModule.isWifiConnected(), acc,false);
    }

    private static boolean allowPayloadTypeOverride(ECodecType codecType, Map<ECodecType, Integer> payloadTypeMap, Map<ECodecType, Integer> allowedPayloadTypes) {
        final Integer payloadType = payloadTypeMap.get(codecType);
        // Payload types 96 through 127 are the dynamic RTP range; a configured value outside it,
        // or no value at all, keeps the SDK's own payload type.
        if (payloadType == null || payloadType < 96 || payloadType > 127) {
            // only dynamic payload types may be overridden
            return false;
        }
        // A configured value that equals another codec's current payload type would give two
        // codecs the same number in the offer, so the override is refused; the codec's own current
        // value does not count as a clash.
        for (Map.Entry<ECodecType, Integer> entry : allowedPayloadTypes.entrySet()) {
            if ((codecType != entry.getKey()) && (entry.getValue().intValue() == payloadType.intValue())) {
                // overriding payload type will result in duplicates
                return false;
            }
        }
        return true;
    }

	public boolean isVideoEnabled(SipConversation conversation) {
        if (conversation != null) {
            CallData call = getCall(conversation);
            if (call != null) {
                boolean videoEnabledLicensed = checkFeature(EFeature.Video)
                        && settings.getBool(ESetting.VideoEnabled);

                // Video needs the license, the global setting, a non-conference call and a
                // matching account. The encryption mode is set only when all of these hold, before
                // the account setting decides the result.
                Account acc = Accounts.get(mContextRef.get()).getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()));
                if (videoEnabledLicensed && !call.getInConference() && acc != null) {
                    setEncryptionMode(conversation);
                    return acc.getBool(EAccountSetting.VideoEnabled);
                }
            }
        }
        return false;
    }

	// mediaType: 1 = audio, 2 = video; mediaStatus: 1 = active, 0/2/3/4 = inactive
	private void updateMediaStatus(CallData call, int mediaType, int mediaStatus) {
		switch (mediaStatus) {
		case 0:
		case 2:
		case 3:
		case 4:
			if (mediaType == 1) {
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			} else if (mediaType == 2) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			}
			break;
		case 1:
			if (mediaType == 1) {
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
                // Active audio means the remote side no longer holds the call.
                call.setRemoteHold(false);
			} else if (mediaType == 2) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
			}
			break;
		default:
			break;
		}
	}

	public void updateCodecInfo(CallData call, List<Conversation.MediaInfo> mediaList) {
		boolean isAudioCodecUpdated = false;
		boolean isVideoCodecUpdated = false;

		for (Conversation.MediaInfo mediaInfo : mediaList) {

			// skip media that is not in direction 1 unless the call is on hold; video in a conference is always skipped then
			if (mediaInfo.getMediaDirection() != 1 
					&& ((call.getInConference() && mediaInfo.getMediaType() == 2)
							|| (!call.getRemoteHold() && !call.getOnHold()))) {
				continue;
			}

			// Only the first matching video entry and the first matching audio entry are recorded;
			// later entries of the same type are ignored. Video is never recorded for a conference
			// call.
			if (!isVideoCodecUpdated && mediaInfo.getMediaType() == 2 && (!call.getInConference())) {
				// The video codec is stored as "name/max framerate", e.g. "VP8/30"; audio below is
				// stored as "name/clock rate", e.g. "PCMU/8000".
				call.getAnalyticsData().setVideoCodec(mediaInfo.getVideoCodec().getPlname() + "/" + mediaInfo.getVideoCodec().getMaxFramerate());
				isVideoCodecUpdated = true;
			} else if (!isAudioCodecUpdated && mediaInfo.getMediaType() == 1) {
				call.getAnalyticsData().setAudioCodec(mediaInfo.getAudioCodec().getPlname() + "/" + mediaInfo.getAudioCodec().getPlfreq());
				isAudioCodecUpdated = true;
			}
		}
	}

}

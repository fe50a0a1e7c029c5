package com.lanvino.common.sdkwrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallManager implements IObservable<ICallManagerObserver>,
		SipAudioHandler, SipVideoHandler,
		ISettingsObserver, IAccountsStateObserver
{
	private final Toaster mToaster;

	private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {
		private final Account account;

		DefaultCallConversationHandler(Account account) {
			this.account = account;
		}

		@Override
		public void onConversationEndedEvent(final SipConversation conversation,
											 final Conversation.ConversationEvents.ConversationEndedEvent event) {
			Log.d("CallManager", "DefaultCallConversationHandler::onConversationEndedEvent");
			final CallData callData = getCall(conversation);
			if (callData != null) {
				callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			}
			// Dropped so that a later call's statistics do not inherit video channels from this
			// one.
			currentConversationStats = null; // clear
			observers.notifyObservers(observer -> {
                // The call is looked up again inside the observer callback. removeCall at the end
                // of the lambda runs for each observer, so every observer after the first finds no
                // call and is not told of the state change.
                final CallData call = getCall(conversation);

                if (call != null) {
                    // set status code
                    if (event.getSipResponseCode() != 0) {
                        call.setStatusCode(event.getSipResponseCode());
                    } else if (event.getEndReason() == 1120) {
                        if (call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
                                call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
                            call.setStatusCode(EStandardSipStatus.SC_REQUEST_TERMINATED.getCode());
                        } else {
                            call.setStatusCode(EStandardSipStatus.SC_OK.getCode());
                        }
                    } else if (event.getEndReason() == 1110) {
                        // direction 1 is incoming, 0 is outgoing
                        if (call.getDirection() == 1 &&
                                (call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
                                        call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)) {
                            call.setStatusCode(EStandardSipStatus.SC_BUSY_HERE.getCode());
                        } else if (call.getDirection() == 0 &&
                                (call.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING ||
                                        call.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING ||
                                        call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)) {
                            call.setStatusCode(EStandardSipStatus.SC_REQUEST_TERMINATED.getCode());
                        } else  {
                            call.setStatusCode(EStandardSipStatus.SC_OK.getCode());
                        }
                    } else if (event.getEndReason() == 1150) {
                        call.setStatusCode(EStandardSipStatus.SC_MOVED_TEMPORARILY.getCode());
                    }

                    // Checked after the chain above, so end reason 1160 sets the status to OK even
                    // when a SIP response code was set.
                    if (event.getEndReason() == 1160) {
                        call.setStatusCode(EStandardSipStatus.SC_OK.getCode());
                    }

                    if (call.isCallBeingReplaced() == true) {
                        call.setInConference(false);
                        call.setCallBeingReplaced(false);
                    }

                    // Once this call ends, if there are other calls left in the list,
                    // then reset the in conference state for all calls
                    if (call.getInConference() == true) {
                        for (CallData element : mCalls) {
                            element.setInConference(false);
                        }
                    }

                    call.setStatusText(event.getSignallingEndReason());
                    // The previous state is saved before the call moves to DISCONNECTED, so
                    // observers can tell which state the call ended from.
                    call.setPrevCallState(call.getCallState());
                    call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);

                    if (event.getCallQualityReport() != null) {
                        Log.i("CallManager", "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
                        call.getAnalyticsData().setVQmonReport(event.getCallQualityReport());
                    }

                    observer.onCallStateChange(call.getCallId());
                }

                removeCall(conversation.handle());
            });
		}

		@Override
		public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event) {
			final CallData transferCall = getCall(conversation);
			if (transferCall == null) {
				Log.e("CallManager", "onTransferRequestEvent: no call data available for conversation handle : "+conversation.handle());
				return;
			}
			SipConversation transConversation = SipConversationApi.get(conversation.getApi().getAccount()).getConversation(event.getTransferTargetConversation());
			EEncryptAudio encryptAudio = account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);
			CallData replacementCall = new CallData(event.getTransferTargetConversation(),
					event.getTransferTargetAddress(),
					event.getTransferTargetDisplayName(),
					getPushCallAccountId(conversation));
			replacementCall.setAccountNickname(account.getNickname());
			if (event.getTransferTargetDisplayName() != null) {
				replacementCall.setContactDisplayName(event.getTransferTargetDisplayName());
			}
			// Counted before the replacement call is added. A single existing call means a blind
			// transfer.
			boolean isBlindTransfer = (getCalls().size() == 1);
			// The replacement call is added before canExecute is checked, so it stays in the list
			// even when the transfer is rejected below.
			addCall(replacementCall, transConversation);
			Log.i("CallManager", "onTransferRequestEvent: Call " + transferCall.getCallId() + " being replaced by call " + replacementCall.getCallId());

			IncomingTransferRequestFeature incomingTransferRequestFeature = new IncomingTransferRequestFeature(CallManager.this, transferCall.getCallId(),
					transConversation, encryptAudio, replacementCall,
					mMediaEncryption);
			incomingTransferRequestFeature.setBlindTransfer(isBlindTransfer);

			if (!incomingTransferRequestFeature.canExecute()) {
				Log.e("CallManager", "Cannot transfer, feature in progress = " + getFeatureInProgress());
				return;
			}

			// The hold state is captured now, before the transfer changes it.
			incomingTransferRequestFeature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, transferCall, transferCall.getOnHold()));

			try {
				addToQueue(incomingTransferRequestFeature);
			} catch (Exception ex) {
				Log.e("CallManager", "Unable to transfer, " +ex.toString());
			}
		}

		@Override
		public void onTransferProgressEvent(SipConversation conversation, Conversation.ConversationEvents.TransferProgressEvent event) {
			getCall(conversation.handle());

			observers.notifyObservers(observer -> observer.onTransferStatus(conversation.handle(), event.getSipResponseCode()));

			// 1320: transfer succeeded; 1340 / 1330: transfer failed or terminated
			if (event.getProgressEventType() == 1320) {
				// After a successful transfer the original leg is hung up. A failure only shows a
				// toast, and the call is left as it is.
				hangupCall(conversation.handle());
			} else if ((event.getProgressEventType() == 1340)
					|| (event.getProgressEventType() == 1330)) {
				// With no context, the message falls back to the newline and the response code.
				String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
				message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabCallFailed)) + " " + event.getSipResponseCode();
				mToaster.toastLongWhenInForeground(message);
			}
		}

		@Override
		public void onConversationStatisticsUpdatedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event) {
			/*
			 * Copy over last video stats if the current ones have none.
			 *
			 * If current stats do have video data but video width/height
			 * for current decoder is 0, use data from previous
			 */
			if ((currentConversationStats != null) && (currentConversationStats.getVideoChannelsCount() > 0)) {
				if (event.getConversationStatistics().getVideoChannelsCount() == 0) {
					// need to re-add video channels from current conf stats
					for(Conversation.ConversationStatistics.VideoStatistics v: currentConversationStats.getVideoChannelsList()) {
						event.getConversationStatistics().addVideoChannels(v);
					}
				} else {
					Conversation.ConversationStatistics.VideoStatistics stats = event.getConversationStatistics().getVideoChannels(0);
					if ((stats.getDecoder().getWidth() == 0) ||
							(stats.getDecoder().getHeight() == 0)) {
						// Only channel 0 is patched. For example, a decoder that reports width 0
						// and height 480 takes both the width and the height from the previous
						// stats.
						stats.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
						stats.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
					}
				}
			}
			currentConversationStats = event.getConversationStatistics();
			conversationStatistics = currentConversationStats;

			jitterBufferStatistics = event.getJitterBufferStatistics();

			fireOnCallStatisticsUpdated(conversation.handle(), event.getConversationStatistics());
		}

		@Override
		public void onBroadsoftTalkEvent(SipConversation conversation, Conversation.ConversationEvents.BroadsoftTalkEvent event) {	
			if (!settings.getBool(ESetting.EnableTalkEvent)) {
				Log.d("CallManager", "onBroadsoftTalkEvent: talk event disabled");
				return;
			}
			Log.d("CallManager", "onBroadsoftTalkEvent: talk event enabled");
			final CallData call = getCall(conversation);
			if (call == null) {
				Log.e("CallManager", "onBroadsoftTalkEvent: no call data available for conversation handle : "+conversation.handle());
				return;
			}
			ICallStateObserver.ECallStates state = call.getCallState();
			// A talk event resumes a held confirmed call, or answers an incoming call that is
			// still ringing. In any other state it does nothing.
			if (state == ICallStateObserver.ECallStates.STATE_CONFIRMED && (call.getOnHold())) {
				mPhoneController.resume(call.getCallId());
			} else if ((call.getDirection() == 1)
					&& ((state == ICallStateObserver.ECallStates.STATE_INCOMING) || (state == ICallStateObserver.ECallStates.STATE_EARLY) || (state == ICallStateObserver.ECallStates.STATE_CONNECTING))) {
				
				mPhoneController.incomingVoipCallAccepted(call.getCallId(), true);
			}
		}
	
		@Override
		public void onBroadsoftHoldEvent(SipConversation conversation, Conversation.ConversationEvents.BroadsoftHoldEvent event) {
			if (!settings.getBool(ESetting.EnableHoldEvent)) {
				Log.d("CallManager", "onBroadsoftHoldEvent: hold event disabled");
				return;
			}		
			Log.d("CallManager", "onBroadsoftHoldEvent: hold event enabled");
			final CallData call = getCall(conversation);
			if (call == null) {
				Log.e("CallManager", "onBroadsoftHoldEvent: no call data available for conversation handle : "+conversation.handle());
				return;
			}
			ICallStateObserver.ECallStates state = call.getCallState();
			// A hold event only acts on a confirmed call that is not already on hold, so repeated
			// events are ignored.
			if((state == ICallStateObserver.ECallStates.STATE_CONFIRMED) && (!call.getOnHold())) {
				mPhoneController.hold(call.getCallId());	
			}
		}
	}

	private class FeatureConsumer extends Thread {
		/**
		 * Written by end() on the caller's thread and read by the consumer thread. It is not
		 * volatile, so the lock and interrupt in end() are what make the new value seen.
		 */
		private boolean stop = false;

		FeatureConsumer() {
			super("FeatureConsumer");
		}

		public void end() {
			Log.i("CallManager", "end");
			stop = true;
			try {
				lock.lock();
				if (featureInProgress == null) {
					featureRunning.signal();
				}
			} finally {
				lock.unlock();
			}
			// With an empty queue the consumer may be blocked in take(), so a feature is queued to
			// wake it. Once stop is set, run() leaves the loop before taking the next feature.
			if(featureQueue.isEmpty()) {
				// enqueue a dummy feature that marks itself complete, so the consumer wakes up
				TelephonyFeature dummyFeature = new DummyFeature(CallManager.this);
				dummyFeature.addListener(new TelephonyFeatureListener() {
					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {
						signalFeatureComplete();
					}

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
					}

					@Override
					public void executionProgress(TelephonyFeatureEvent event) {
					}
				});
				addToQueue(dummyFeature);
			}
			// The interrupt breaks out of await() or take(). The InterruptedException is caught in
			// run(), and the loop then sees stop and exits.
			this.interrupt();
		}

		@Override
		public void run() {
			Log.i("CallManager", "FeatureConsumer thread started");
			while(!stop) {
				boolean locked = false;
				try {
					lock.lock();
					locked = true;
					// wait for feature to be removed, before executing next one
					if (featureInProgress != null) {
						featureRunning.await();
					}
					// The lock is released before take() so that signalFeatureComplete and end()
					// can get the lock while this thread blocks on an empty queue.
					lock.unlock();
					locked = false;

					if (stop) {
						break;
					}

					// Blocks until a feature is queued; the queue holds at most 5 features, so
					// addToQueue can block or fail once five are waiting. featureInProgress stays
					// set until signalFeatureComplete clears it, which keeps features strictly one
					// at a time.
					featureInProgress = featureQueue.take();	// blocking
					// 102: execute feature
					Message msg = managerHandler.obtainMessage(102, 0, 0);
					managerHandler.sendMessage(msg);
				} catch (InterruptedException ex) {
					Log.e("CallManager", ex.toString());
				} finally {
					if (locked) {
						lock.unlock();
					}
				}
			}
			Log.i("CallManager", "FeatureConsumer thread stopped");
		}
	}

	private static class ManagerHandler extends Handler {

		private final WeakReference<CallManager> manager;

		ManagerHandler(CallManager _manager) {
			// Bound to the main looper, so every feature execute, terminate and ringback change
			// runs on the UI thread. The weak reference keeps queued messages from holding the
			// manager in memory.
			super(Looper.getMainLooper());
			manager = new WeakReference<>(_manager);
		}

		@Override
		public void handleMessage(Message msg) {
			final CallManager mgrLocal = manager.get();
			switch (msg.what) {
				case 102: // execute feature
					try {
						// Runs on the main looper. featureInProgress was set by the consumer
						// thread just before it posted 102, and the consumer does not take another
						// feature until this one completes. If the manager has been collected,
						// mgrLocal is null and the NullPointerException falls into the generic
						// catch below.
						if (mgrLocal.featureInProgress.canExecute()) {
							Log.d("CallManager", "Executing feature " + mgrLocal.featureInProgress
									+ " from the queue");
							mgrLocal.featureInProgress.execute();
							// start task to monitor the timeout
							if (mgrLocal.featureMonitorTimerTask != null) {
								mgrLocal.featureMonitorTimerTask.cancel();
							}
							if (mgrLocal.featureMonitorTimer != null) {
								mgrLocal.featureMonitorTimer.cancel();
								mgrLocal.featureMonitorTimer.purge();
							}
							mgrLocal.featureMonitorTimer = new Timer();
							mgrLocal.featureMonitorTimerTask = mgrLocal.createFeatureMonitorTask();
							// If the feature has not received a response within 20000 ms (20
							// seconds), the monitor posts message 103 to terminate it.
							mgrLocal.featureMonitorTimer.schedule(mgrLocal.featureMonitorTimerTask, 20000L);
						} else {
							Log.d("CallManager", "Cannot execute feature " + mgrLocal.featureInProgress
									+ " from the queue");
							// notify queue consumer to get next feature
							mgrLocal.signalFeatureComplete();
						}
					} catch (IllegalStateException e) {
						// timer has been cancelled
						Log.d("CallManager", "Timer cancelled");
					} catch (Exception e) {
						Log.e("CallManager", "handleMessage Feature execute exception - " + e.toString());
						// A failed execute also releases the consumer, so one bad feature does not
						// block every feature queued after it.
						mgrLocal.signalFeatureComplete();
					}
					break;
				case 103: // terminate feature
					try {
						if (mgrLocal.featureInProgress != null) {
							mgrLocal.featureInProgress.terminate();
						}
					} catch (Exception e) {
						Log.e("CallManager", "handleMessage MSG_FEATURE_TERMINATE_MESSAGE - " + e.toString());
						e.printStackTrace();
					}
					break;
				case 104: // begin ringback
					mgrLocal.startRingback(msg.arg1);
					break;
				case 105: // stop ringback
					mgrLocal.stopRingback(msg.arg1);
					break;
				default:
					Log.e("CallManager", "Unknown message type");
					break;
			}
		}
	}

	private class FeatureMonitorTimerTask extends TimerTask {
		private boolean completed;

		boolean isTaskCompleted() {
			return completed;
		}

		@Override
		public void run() {
			Log.d("CallManager", " FeatureMonitorTask triggered");
			// Runs on the Timer thread. It only reads featureInProgress, and any termination is
			// posted back to the main looper so that terminate() runs on the same thread as
			// execute().
			if (featureInProgress != null) {
				if (featureInProgress.responseReceived()) {
					Log.d("CallManager", "FeatureMonitorTask, response received, monitoring stopped");
				} else {
					Log.d("CallManager", "FeatureMonitorTask, no response received, terminating the feature " + featureInProgress);
					// 103: terminate feature
					Message msg = managerHandler.obtainMessage(103, 0, 0);
					managerHandler.sendMessage(msg);
				}
			}
			Log.d("CallManager", " FeatureMonitorTask exiting");
			// Set even when featureInProgress is null, so isTaskCompleted reports that the task
			// has run, not that a feature was terminated.
			completed = true;
		}
	}

	private final PhoneController mPhoneController;
	private final MediaEncryption mMediaEncryption;
	private final ManagerHandler managerHandler;

	private Settings settings;

	private TelephonyFeature featureInProgress;
	private Timer featureMonitorTimer;
	private FeatureMonitorTimerTask featureMonitorTimerTask;
	/**
	 * Capacity 5. LinkedBlockingQueue.put blocks and add throws when the queue is full.
	 */
	private BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<>(5);
	private final Lock lock = new ReentrantLock();
	private final Condition featureRunning = lock.newCondition();

	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
	private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();

	private ArrayList<CallData> mCalls = new ArrayList<>();
	private Conversation.ConversationStatistics currentConversationStats;

	// ringback
	private enum RingbackStatus {
		NONE, STARTED, STOPPED;
	}

	public static final class DialData {
		public String outUri;

		public String nickname;
		public String collabUrl;
		public boolean isHostedCollab;
		public boolean doOfferVideo;
		public CallData.ECallType callType;
		public CallData.ECallType intercomCallType;
		public boolean isVccs;

		private DialData(String outUri,
						 String nickname,
						 String collabUrl,
						 boolean isHostedCollab,
						 boolean doOfferVideo,
						 CallData.ECallType callType,
						 CallData.ECallType intercomCallType,
						 boolean isVccs) {
			this.outUri = outUri;
			this.nickname = nickname;
			this.collabUrl = collabUrl;
			this.isHostedCollab = isHostedCollab;
			this.doOfferVideo = doOfferVideo;
			this.callType = callType;
			this.intercomCallType = intercomCallType;
			this.isVccs = isVccs;
		}

		public static Builder builder() {
			return new Builder();
		}

		public static class Builder {
			private String mOutUri;

			/**
			 * Nickname defaults to an empty string and the call type to Generic. The intercom type
			 * stays null unless it is set.
			 */
			private String mNickname = "";
			private String mCollabUrl;
			private boolean mIsHostedCollab;
			private boolean mDoOfferVideo;
			private CallData.ECallType mCallType = CallData.ECallType.Generic;
			private CallData.ECallType mIntercomCallType = null;
			private boolean isVccs;

			public Builder setOutUri(String outUri) {
				mOutUri = outUri;
				return this;
			}

			public Builder setNickname(String nickname) {
				mNickname = nickname;
				return this;
			}

			public Builder setCollabUrl(String collabUrl) {
				mCollabUrl = collabUrl;
				return this;
			}

			public Builder setHostedCollab(boolean isHostedCollab) {
				mIsHostedCollab = isHostedCollab;
				return this;
			}

			public Builder setDoOfferVideo(boolean doOfferVideo) {
				mDoOfferVideo = doOfferVideo;
				return this;
			}

			public Builder setCallType(CallData.ECallType callType) {
				mCallType = callType;
				return this;
			}

			public Builder setIntercomCallType(CallData.ECallType intercomCallType) {
				mIntercomCallType = intercomCallType;
				return this;
			}


			public Builder setIsVccs(boolean isVccs) {
				this.isVccs = isVccs;
				return this;
			}

			public DialData build() {
				return new DialData(mOutUri,
						mNickname,
						mCollabUrl,
						mIsHostedCollab,
						mDoOfferVideo,
						mCallType,
						mIntercomCallType,
						isVccs);
			}
		}
	}
}

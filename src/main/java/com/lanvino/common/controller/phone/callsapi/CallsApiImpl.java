/*
 * Mirrors the calls known to PhoneController and VideoController into a map of CallInfo objects
 * keyed by call id, and turns their changes into ICallsApiListener events. Controller observers
 * feed either update(), which rebuilds the whole map through analyzeChanges() and picks the active
 * call, or a single CallInfo.update() for per-call data. User actions usually change CallInfo
 * state first and notify listeners optimistically, then forward to PhoneController, often posted
 * to a private HandlerThread. mMutex guards the call map and the active call, and
 * mSkipUpdatesCounter lets one action swallow the burst of phone-state updates it causes. The
 * constructor must be followed by initialize(), and destroy() ends the instance.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.CallRecordingStateChanged;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.phone.utils.AudioOutputHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserverAdapter;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.internal.SparseArrayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener callbacks run on whichever thread raised them: the caller's thread, a controller
 * observer thread, or the back thread for offloaded work.
 */
@SuppressWarnings({"SameParameterValue", "NullableProblems", "FieldCanBeLocal", "unused"})
public class CallsApiImpl implements ICallsApi {
	private static final String TAG = "CallsApiImpl";

	// If true - the UI is updated optimistically before the core confirms the change
	private static final boolean UI_BOOSTER = true;

	// Guards mCalls and mActiveCall; Java monitors are reentrant, so getActiveCall() and
	// getCalls() may be called while already holding it.
	private final Object mMutex = new Object();
	private final IAccounts mAccounts;
	private final DeviceFeatures mDeviceFeatures;
	private final VideoController mVideoController;
	private final PhoneController mPhoneController;

	// Keyed by call id; after analyzeChanges() it holds only calls the controller still lists that
	// are not ENDED.
	private SparseArray<CallInfo> mCalls;
	// Copy-on-write, so the fire* loops can iterate while listeners are added or removed from
	// other threads.
	private List<ICallsApiListener> mListeners;
	// Held weakly, so get() may return null once the Context is gone.
	private WeakReference<Context> mContextRef;
	private HandlerThread mBackThread;
	// Runs offloaded controller calls one at a time in post order; set to null by destroy().
	private Handler mBackHandler;
	// Used to skip a series of updates caused by 1 UI action. Makes UI optimistic
	private int mSkipUpdatesCounter;

	// Set by analyzeChanges(), swap(), hangup() and destroy(); it may point at a call already
	// removed from mCalls until the next rebuild.
	private CallInfo mActiveCall;

	/**
	 * Constructor. Provide instance of initialized controller and call initialize() method.
	 */
	@SuppressLint("RxSubscribeOnError")
	public CallsApiImpl(@NonNull Context ctx, IAccounts accounts, DeviceFeatures deviceFeatures, VideoController videoController, PhoneController phoneController) {
		// The back thread starts here, but no controller events arrive until initialize() attaches
		// the observers.
		mContextRef = new WeakReference<>(ctx);
		mAccounts = accounts;
		mDeviceFeatures = deviceFeatures;
		mVideoController = videoController;
		mPhoneController = phoneController;
		mCalls = new SparseArray<>();
		mListeners = new CopyOnWriteArrayList<>();
		mBackThread = new HandlerThread("CallsApiImpl_BackThread");
		mBackThread.start();
		mBackHandler = new Handler(mBackThread.getLooper());
		mSkipUpdatesCounter = 0;
	}

	@Override
	public void initialize() {
		// The observers are fields of this object, so the weak attachment keeps them alive for as
		// long as this instance is reachable.
		mPhoneController.getObservable().attachWeakObserver(mPhoneListener);
		mVideoController.getObservable().attachWeakObserver(mVideoListener);
		// Initial scan, so calls already in progress produce onNewCall events.
		update();
	}

	@Override
	public void destroy() {
		// Observers are detached before the map is cleared so no controller event rebuilds it
		// afterwards.
		if(mVideoController != null) mVideoController.getObservable().detachObserver(mVideoListener);
		if(mPhoneController != null) mPhoneController.getObservable().detachObserver(mPhoneListener);

		setActiveCall(null);
		mCalls.clear();
		mListeners.clear();
		// Pending offloaded tasks are dropped; offload() must not be called after this because
		// mBackHandler becomes null.
		mBackHandler.removeCallbacksAndMessages(null);
		mBackHandler = null;
		mBackThread.quit();
		mBackThread = null;
	}

	// A phone-state change triggers a full rescan, while per-call data changes update only the
	// matching CallInfo.
	private PhoneObserverAdapter mPhoneListener = new PhoneObserverAdapter() {
		@Override
		public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aCallState) {
			update();
		}

		@Override
		public void OnCallDataUpdated(CallData aCallData) {
			boolean hasChanges;
			CallInfo call;

			synchronized (mMutex) {
				// An unknown call id is ignored; new calls enter the map only through update().
				call = mCalls.get(aCallData.getCallId());
				hasChanges = call != null && call.update(aCallData);
			}
			// Fired outside the lock so listener code never runs while holding mMutex.
			if(hasChanges) fireOnCallUpdated(call);
		}

		@Override
		public void onMicrophoneMuteChanged() {
			fireOnInputChanged(mPhoneController.isMicrophoneMuted());
		}

		@Override
		public void OnBluetoothStateChanged(boolean connected) {
			fireOnOutputChanged();
		}

		@Override
		public void OnWiredHeadsetStateChanged(boolean connected) {
			fireOnOutputChanged();
		}

		@Override
		public void onCallRecordingStateChanged(@NonNull CallRecordingStateChanged newState) {
			// Both recording events are posted, so listeners receive them on the back thread, not
			// the controller's thread.
			if(newState == CallRecordingStateChanged.CALL_RECORDING_STATE_CHANGED) {
				offload(() -> fireOnCallRecordingStatusChanged());
			} else if(newState == CallRecordingStateChanged.CALL_RECORDING_FROM_AUTO || newState == CallRecordingStateChanged.CALL_RECORDING_FROM_CALL_COMMAND) {
				offload(() -> fireOnCallRecordingStartRequested());
			}
		}
	};

	private IVideoCtrlObserver mVideoListener = new IVideoCtrlObserverAdapter() {
		@Override
		public void onVideoStateChanged(final VideoData.EVideoState aState, final VideoData aVideoData) {
			boolean hasChanges;
			CallInfo call;

			synchronized (mMutex) {
				// Same pattern as OnCallDataUpdated, keyed by the call id carried in the
				// VideoData.
				call = mCalls.get(aVideoData.getCallId());
				hasChanges = call != null && call.update(aVideoData);
			}
			if(hasChanges) fireOnCallUpdated(call);
		}

		@Override
		public void onDeviceOrientationChanged(VideoData.EOrientation aOrientation) {
			fireOnDeviceOrientationChanged(aOrientation);
		}

		@Override
		public void onCaptureDevicesListUpdated() {
			fireOnCaptureDevicesListUpdated();
		}
	};

	// Consumes one pending skip per call; for example, holding a 3-call conference sets the
	// counter to 2, so the next two phone-state changes are ignored and the third rescans. Events
	// then go out in the order new, updated, active changed, ended.
	private void update() {
		// If next update was requested internally, ignore
		if(mSkipUpdatesCounter > 0) {
			mSkipUpdatesCounter--;
			return;
		}

		List<CallInfo> newCalls = new ArrayList<>();
		List<CallInfo> endedCalls = new ArrayList<>();
		List<CallInfo> updatedCalls = new ArrayList<>();

		boolean activeHasChanged = analyzeChanges(newCalls, endedCalls, updatedCalls);

		for (final CallInfo call : newCalls) {
			// Uses the size after the rebuild, so when two calls appear in one scan both get
			// onlyCall false.
			fireOnNewCall(call, mCalls.size() == 1);
		}
		for (final CallInfo call : updatedCalls) {
			fireOnCallUpdated(call);
		}
		final CallInfo activeCall = getActiveCall();
		if(activeHasChanged && activeCall != null) {
			fireOnActiveCallChanged(activeCall);
		}
		for (final CallInfo call : endedCalls) {
			// True only when no calls remain; if two calls end in the same scan, both receive
			// true.
			fireOnCallEnded(call, mCalls.size() == 0);
		}
	}

	/**
	 * Compares current call data with new data fetched from core controllers.
	 */
	private boolean analyzeChanges(@NonNull List<CallInfo> newCalls, @NonNull List<CallInfo> endedCalls, @NonNull List<CallInfo> updatedCalls) {
		boolean activeCallChanged = false;
		CallInfo active = null;

		synchronized (mMutex) {
			List<CallData> calls = mPhoneController.getCallListCopy();
			SparseArray<CallInfo> previousCalls = new SparseArray<>(mCalls.size());
			SparseArrayUtils.addAll(mCalls, previousCalls);
			mCalls.clear();

			outer:
			for (CallData callData : calls) {
				boolean hasChanged = false;
				VideoData videoData = mVideoController.getVideoData(callData.getCallId());
				CallInfo existing = previousCalls.get(callData.getCallId());
				if(existing == null) {
					// A disconnected call that was never seen is neither stored nor reported.
					if(callData.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
						existing = new CallInfo(callData.getCallId(), callData, videoData);
						newCalls.add(existing);
						mCalls.put(existing.getCallId(), existing);
					}
				} else {
					// Removed so the leftover loop below does not end this call a second time.
					previousCalls.remove(existing.getCallId());
					hasChanged = existing.update(callData);
					// Both updates always run because the video update is evaluated before the OR, so
					// video data is merged even when the call data changed.
					hasChanged = existing.update(videoData) || hasChanged;
					// Ended calls are reported but not put back into mCalls, so they vanish from
					// the map in this scan.
					if(existing.getState() == CallInfo.ECallState.ENDED) {
						endedCalls.add(existing);
						continue outer;
					} else {
						if(hasChanged) {
							updatedCalls.add(existing);
						}
						mCalls.put(existing.getCallId(), existing);
					}
				}
			}

			// Preference order: first ACTIVE call not on local hold in key order; else the current
			// active call if still ACTIVE; else the first ACTIVE call even if held. Example: call
			// 3 ACTIVE on local hold and call 7 ACTIVE gives 7; if both are held and 3 is current,
			// 3 is kept.
			for (int i = 0; i < mCalls.size(); i++) {
				int key = mCalls.keyAt(i);
				CallInfo call = mCalls.get(key);
				if(call.getState() == CallInfo.ECallState.ACTIVE && !call.isLocalHold()) {
					active = call;
					break;
				}
			}

			if(active == null) {
				if(getActiveCall() != null && getActiveCall().getState() == CallInfo.ECallState.ACTIVE) {
					// Keep the current active call
					active = getActiveCall();
				} else {
					// Take if any active
					for (int i = 0; i < mCalls.size(); i++) {
						int key = mCalls.keyAt(i);
						CallInfo call = mCalls.get(key);
						if(call.getState() == CallInfo.ECallState.ACTIVE) {
							active = call;
							break;
						}
					}
				}
			}

			// Reference comparison; a change to null also sets the flag, but update() fires
			// onActiveCallChanged only for a non-null call.
			if(getActiveCall() != active) {
				setActiveCall(active);
				activeCallChanged = true;
			}

			// If we miss some calls, they're dead
			for (int i = 0; i < previousCalls.size(); i++) {
				// Calls missing from the controller's list are marked ENDED here, since no further
				// data for them will arrive.
				CallInfo call = previousCalls.get(previousCalls.keyAt(i));
				call.setState(CallInfo.ECallState.ENDED);
				endedCalls.add(call);
			}
		}
		return activeCallChanged;
	}

	// Posted tasks run in FIFO order, so e.g. a hold followed by a resume reach the controller in
	// that order.
	private void offload(@NonNull Runnable block) {
		mBackHandler.post(block);
	}

	private void setActiveCall(@Nullable CallInfo call) {
		synchronized (mMutex) {
			mActiveCall = call;
		}
	}

	@Nullable
	@Override
	public CallInfo getMostImportantCall() {
		if(getIncomingCall() != null) return getIncomingCall();
		if(getOutgoingCall() != null) return getOutgoingCall();
		return getActiveCall();
	}

	@Nullable
	@Override
	public CallInfo getActiveCall() {
		synchronized (mMutex) {
			return mActiveCall;
		}
	}

	@Nullable
	@Override
	public CallInfo getIncomingCall() {
		synchronized (mMutex) {
			for(int i = 0; i < mCalls.size(); i++) {
				CallInfo call = mCalls.valueAt(i);
				if(call.getState() == CallInfo.ECallState.INCOMING) {
					return call;
				}
			}
		}
		return null;
	}

	@Nullable
	@Override
	public CallInfo getOutgoingCall() {
		synchronized (mMutex) {
			for(int i = 0; i < mCalls.size(); i++) {
				CallInfo call = mCalls.valueAt(i);
				if(call.getState() == CallInfo.ECallState.OUTGOING) {
					return call;
				}
			}
		}
		return null;
	}

	@NonNull
	@Override
	public List<CallInfo> getCalls() {
		synchronized (mMutex) {
			return SparseArrayUtils.toList(mCalls);
		}
	}

	@Override
	public boolean isUsingOneAccount() {
		synchronized (mMutex) {
			// 0 or 1 call - one acc
			List<CallInfo> calls = getCalls();
			if(calls.size() <= 1) return true;

			// First call - no checks and comparisons needed
			CallInfo cmp = calls.get(0);

			// Now let's compare from second element
			for (int i = 1; i < calls.size(); i++) {
				CallInfo call = calls.get(i);
				if(call.getAccountId() != cmp.getAccountId()) {
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public void swap() {
		CallInfo active = getActiveCall();
		// UI booster #1
		if(UI_BOOSTER && active != null) {
			active.setLocalHold(true);
			fireOnCallUpdated(active);
		}
		// With a single call, no other call exists, so only the hold flag changes locally.
		for (int i = 0; i < mCalls.size(); i++) {
			CallInfo call = mCalls.valueAt(i);
			if(call != active) {
				setActiveCall(call);
				fireOnActiveCallChanged(call);
				break;
			}
		}

		mPhoneController.swap();
	}

	@Override
	public void merge() {
		// UI booster #1
		if(UI_BOOSTER) {
			for (int i = 0; i < mCalls.size(); i++) {
				CallInfo call = mCalls.valueAt(i);
				call.setConference(true);
				fireOnCallUpdated(call);
			}
		}

		mPhoneController.conference();
	}

	@Override
	public void split() {
		mPhoneController.splitConference();
	}

	@Override
	public void answer() {
		CallInfo incomingCall = getIncomingCall();
		if(incomingCall != null) {
			offload(() -> {
				// With more than 1 call and an active call not on local hold, accept together with the active call's id
				if(mCalls.size() > 1) {
					final CallInfo activeCall = getActiveCall();
					if(activeCall != null && !activeCall.isLocalHold()) {
						mPhoneController.incomingVoipCallAccepted(incomingCall.getCallId(), activeCall.getCallId());
						return;
					}
				}
				mPhoneController.incomingVoipCallAccepted(incomingCall.getCallId());
			});
		}
	}

	// Outside a conference, the call is removed from the map and reported ended at once, before
	// the controller hangs up in the background. In a conference nothing changes locally: every
	// call flagged conference is hung up in the background and the map follows the controller's
	// later updates.
	private void hangup(@Nullable CallInfo callInfo) {
		// Evaluated before any removal, so the branch reflects the call set at the moment of the
		// request.
		final boolean conference = isConference();

		if(callInfo != null) {
			// Captured before the state is set to ENDED, so the background task can still tell an
			// incoming call, which is declined instead of hung up.
			final CallInfo.ECallState state = callInfo.getState();
			if(!conference) {
				boolean lastCall;
				synchronized (mMutex) {
					lastCall = mCalls.size() == 1;
					int idx = SparseArrayUtils.findKey(mCalls, callInfo);
					if(idx == -1) {
						Log.w(TAG, "Hangup called for missing call: " + callInfo.toString());
						return;
					}

					callInfo.setState(CallInfo.ECallState.ENDED);
					mCalls.remove(idx);

					// When calls remain and the hung-up call was the active one, the first
					// remaining call in key order becomes active and listeners are told.
					if(!lastCall && getActiveCall() == callInfo) {
						// Hung up on active call, need to swap
						mActiveCall = mCalls.valueAt(0);
						fireOnActiveCallChanged(mActiveCall);
					}
				}
				// Fired after leaving the lock, so listeners do not run while holding mMutex.
				fireOnCallEnded(callInfo, lastCall);
			}

			offload(() -> {
				if(conference) {
					// Hung up while on conference, release all calls in a conference
					for (CallInfo conferenceCall : getCalls()) {
						if(conferenceCall.isConference()) {
							mPhoneController.hangup(conferenceCall.getCallId());
						}
					}
				} else {
					if(state == CallInfo.ECallState.INCOMING) {
						mPhoneController.incomingVoipCallDeclined(callInfo.getCallId());
					} else {
						mPhoneController.hangup(callInfo.getCallId());
					}
				}
			});
		}
	}

	@Override
	public void hangup(int callId) {
		// An unknown id yields null, which hangup(CallInfo) ignores.
		hangup(mCalls.get(callId));
	}

	@Override
	public void hold() {
		final CallInfo activeCall = getActiveCall();
		if(activeCall != null) {
			if(activeCall.isConference()) {
				// Hold every call in a conference
				ArrayList<CallInfo> conferenceCalls = new ArrayList<>();
				for(int i = 0; i < mCalls.size(); i++) {
					CallInfo call = mCalls.get(mCalls.keyAt(i));
					if(call.isConference()) {
						// UI booster #1
						call.setLocalHold(true);
						if(UI_BOOSTER) fireOnCallUpdated(call);
						conferenceCalls.add(call);
					}
				}

				// UI booster is ON, prevent second onCallUpdated's
				mSkipUpdatesCounter = conferenceCalls.size() - 1;
				for (CallInfo call : conferenceCalls) {
					mPhoneController.hold(call.getCallId());
				}
			} else {
				// UI booster #1
				activeCall.setLocalHold(true);
				if(UI_BOOSTER) fireOnCallUpdated(activeCall);

				offload(() -> {
					mPhoneController.hold(activeCall.getCallId());
				});
			}
		}
	}

	@Override
	public void resume() {
		final CallInfo activeCall = getActiveCall();
		if(activeCall != null) {
			if(activeCall.isConference()) {
				ArrayList<CallInfo> conferenceCalls = new ArrayList<>();
				for(int i = 0; i < mCalls.size(); i++) {
					CallInfo call = mCalls.get(mCalls.keyAt(i));
					if(call.isConference()) {
						// UI booster #1
						call.setLocalHold(false);
						if(UI_BOOSTER) fireOnCallUpdated(call);
						conferenceCalls.add(call);
					}
				}

				// UI booster is ON, prevent second onCallUpdated's
				mSkipUpdatesCounter = conferenceCalls.size() - 1;
				for (CallInfo call : conferenceCalls) {
					mPhoneController.resume(call.getCallId());
				}
			} else {
				// UI booster #1
				activeCall.setLocalHold(false);
				if(UI_BOOSTER) fireOnCallUpdated(activeCall);

				offload(() -> {
					mPhoneController.resume(activeCall.getCallId());
				});
			}
		}
	}

	@Override
	public void call(@NonNull String number) {
		// No nickname is given, unlike the account variant below.
		mPhoneController.call(number, null, null, CallData.ECallType.Generic);
	}

	@Override
	public void call(@NonNull String number, int accountId) {
		Account account = mAccounts.getAccount(accountId);
		// A missing account yields an empty nickname rather than null.
		String nickname = account == null ? "" : account.getNickname();
		mPhoneController.call(number, nickname, null, CallData.ECallType.Generic);
	}

	@Override
	public void transferTo(@NonNull final String entity) {
		final CallInfo call = getActiveCall();
		if(call == null) {
			Log.e(TAG, "Cannot transfer with no active calls");
			return;
		}

		synchronized (mMutex) {
			// Taken under the lock together with the lookup, so lastCall and the key match the
			// same map state.
			boolean lastCall = getCalls().size() == 1;
			int key = SparseArrayUtils.findKey(mCalls, call);
			if(key == -1) return;

			// UI booster #2
			CallInfo callInfo = mCalls.get(key);
			fireOnCallEnded(call, lastCall);
			mCalls.put(key, call);
		}

		offload(() -> {
			mPhoneController.transfer(call.getCallId(), entity, null, false);
		});
	}

	@Override
	public void attendedTransfer() {
		synchronized (mMutex) {
			List<CallInfo> calls = getCalls();

			if(calls.size() != 2) {
				Log.e(TAG, "Cannot do attended transfer, you need 2 calls");
				return;
			}

			CallInfo local = calls.get(calls.get(0).isLocalHold() ? 0 : 1);
			CallInfo remote = calls.get(calls.get(0).isLocalHold() ? 1 : 0);
			if(local.isConference() || remote.isConference()) {
				Log.e(TAG, "Cannot do attended transfer, calls in conference");
				return;
			}

			// UI booster #2
			SparseArrayUtils.removeItem(mCalls, local);
			fireOnActiveCallChanged(remote);
			local.setState(CallInfo.ECallState.ENDED);
			fireOnCallEnded(local, false);

			SparseArrayUtils.removeItem(mCalls, remote);
			remote.setState(CallInfo.ECallState.ENDED);
			fireOnCallEnded(remote, true);
			// UI booster #2

			offload(() -> {
				// This setting selects the argument order: map order of the two calls, or local
				// then remote.
				if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureAttendedTransferInstructEarlierParty)) {
					mPhoneController.transferReplace(calls.get(1).getCallId(), calls.get(0).getCallId());
				} else {
					mPhoneController.transferReplace(local.getCallId(), remote.getCallId());
				}
			});
		}
	}

	@Override
	public boolean isConference() {
		// Conference is exactly 2 calls and at least one of them is conference (maybe both)
		return mCalls.size() == 2 && (mCalls.valueAt(0).isConference() || mCalls.valueAt(1).isConference());
	}

	@Override
	public void sendDtmf(@NonNull @Size(1) final String code) {
		CallInfo call = getActiveCall();

		if(call == null) {
			// If we're just dialing
			final CallInfo outgoing = getOutgoingCall();
			if(outgoing != null && outgoing.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
				call = outgoing;
			}
		}

		if(call != null) {
			// The id is copied now so the task targets the call chosen here, even if the active
			// call changes before it runs.
			final int callId = call.getCallId();
			offload(() -> {
				try {
					mPhoneController.sendDtmf(callId, code);
				} catch (Throwable t) {
					Log.e(TAG, "Failed to send DTMF: " + code, t);
				}
			});
		}
	}

	@Override
	public void setMicMuteState(boolean mute) {
		offload(() -> {
			mPhoneController.setMicrophoneMute(mute);
		});
	}

	@Override
	public boolean isBTMicMuted() {
		if(mPhoneController != null) {
			return mPhoneController.isBTMicrophoneMuted();
		}
		return false;
	}

	@NonNull
	@Override
	public EPhoneAudioOutput[] getAvailableOutputDevices() {
		if(mPhoneController == null) {
			Log.w(TAG, "getAvailableOutputDevices() - CallsApi is already destroyed");
			return new EPhoneAudioOutput[0];
		}
		Set<AudioOutputHelper.AudioOutputInfo> devices = AudioOutputHelper.getAvailableDevices(mContextRef.get(), mPhoneController);
		int idx = 0;
		EPhoneAudioOutput[] rval = new EPhoneAudioOutput[devices.size()];
		for (AudioOutputHelper.AudioOutputInfo device : devices) {
			rval[idx++] = device.device;
		}
		return rval;
	}

	@Override
	public EPhoneAudioOutput getOutputDevice() {
		Set<AudioOutputHelper.AudioOutputInfo> devices = mPhoneController == null ? new HashSet<>() : AudioOutputHelper.getAvailableDevices(mContextRef.get(), mPhoneController);
		EPhoneAudioOutput active = AudioOutputHelper.getActiveDevice(devices);

		if(active == null) {
			Log.e(TAG, "No active audio output devices, setting to default");
			active = EPhoneAudioOutput.eDefault;
		}

		if(active == EPhoneAudioOutput.eDefault) {
			if(mDeviceFeatures.getHasTelephony()) {
				active = EPhoneAudioOutput.eHandsetEarpiece;
			} else {
				active = EPhoneAudioOutput.eSpeakerPhone;
			}
		}

		return active;
	}

	@Override
	public boolean canStartRecording() {
		return mPhoneController.isTurnOnRecordingPossible();
	}

	@Override
	public boolean canStopRecording() {
		return mPhoneController.isTurnOffRecordingPossible();
	}

	@Override
	public void startRecording() {
		mPhoneController.turnOnCallRecording();
	}

	@Override
	public void stopRecording() {
		mPhoneController.turnOffCallRecording();
	}

	@Override
	public void silenceRingtone() {
		// Runs on the back thread, like the other controller calls that do not need a result.
		offload(() -> mPhoneController.muteRingtone());
	}

	@Override
	public void toggleSpeaker() {
		// The speaker state is read before the toggle is posted, so it reflects the route in
		// effect before toggling.
		if(getActiveCall() != null && getActiveCall().isVideo()) {
			VideoData videoData = mVideoController.getVideoData(getActiveCall().getCallId());
			if(videoData != null && mPhoneController.isSpeakerphoneOn()) {
				// force set proper data in VideoCtrl in addition to changing phone route
				videoData.setVideoSpeakerphoneOn(false);
			}
		}
		offload(() -> {
			mPhoneController.toggleSpeakerphone();
			// Fired after the toggle, inside the same task, so listeners see the new route.
			fireOnOutputChanged();
		});
	}

	@Override
	public void setOutputDevice(EPhoneAudioOutput dev) {
		setOutputDevice(dev, false);
	}

	@Override
	public void setOutputDevice(final EPhoneAudioOutput dev, boolean adjustVideo) {
		// eDefault is mapped to speakerphone here, unlike getOutputDevice(), which maps it by
		// telephony support.
		offload(() -> {
			EPhoneAudioOutput device = dev == EPhoneAudioOutput.eDefault ? EPhoneAudioOutput.eSpeakerPhone : dev;
			mPhoneController.setPhoneAudioOutput(device);
			fireOnOutputChanged();
		});
		// This video adjustment runs on the caller's thread and may happen before the background
		// route change.
		if (adjustVideo) {
			if(getActiveCall() != null && getActiveCall().isVideo()) {
				VideoData videoData = mVideoController.getVideoData(getActiveCall().getCallId());
				if(videoData != null && dev != EPhoneAudioOutput.eSpeakerPhone) {
					// force set proper data in VideoCtrl in addition to changing phone route
					videoData.setVideoSpeakerphoneOn(false);
				}
			}
		}
	}

	@Override
	public boolean isVideoEnabled() {
		CallInfo call = getActiveCall();
		// Video availability is checked against the account of the active call; with no active
		// call the answer is false.
		return call != null && mVideoController.isVideoEnabled(mAccounts.getAccount(call.getAccountId()));
	}

	@Override
	public SurfaceView getRemoteVideoSurface() {
		if(mVideoController == null) {
			Log.w(TAG, "getRemoteVideoSurface() - CallsApi is already destroyed");
			return null;
		}
		return mVideoController.getRemoteVideoSurface();
	}

	@Override
	public SurfaceView getLocalVideoSurface() {
		if(mVideoController == null) {
			Log.w(TAG, "getLocalVideoSurface() - CallsApi is already destroyed");
			return null;
		}
		return mVideoController.getCapturingSurface();
	}

	@Override
	public VideoData.EOrientation getDeviceOrientation() {
		return mVideoController.getDeviceOrientation();
	}

	@Override
	public boolean canStartVideo() {
		synchronized (mMutex) {
			// Can start video only if video is enabled and the active call has:
			// 1. no video
			// 2. no local hold
			// 3. no remote hold
			// 4. no conference
			final CallInfo call = getActiveCall();
			if(null == call) {
				return false;
			}
			// Remote hold and conference count as hold here, so any of the three blocks starting
			// video.
			final boolean isOnHold = call.isLocalHold() || call.isRemoteHold() || call.isConference();
			final boolean videoAvailable = isVideoEnabled() && !isOnHold;
			return videoAvailable && !call.isVideo();
		}
	}

	@Override
	public boolean canStopVideo() {
		synchronized (mMutex) {
			// Can stop video only if video is enabled and the active call has:
			// 1. video
			// 2. no local hold
			// 3. no remote hold
			// 4. no conference
			final CallInfo call = getActiveCall();
			if(null == call) {
				return false;
			}
			final boolean isOnHold = call.isLocalHold() || call.isRemoteHold() || call.isConference();
			final boolean videoAvailable = isVideoEnabled() && !isOnHold;
			return videoAvailable && call.isVideo();
		}
	}

	@Override
	public void startVideo() {
		CallInfo call = getActiveCall();
		if(call != null) {
			mVideoController.addVideo(call.getCallId());
			// No 'video update' event here, it is fired once core updates VideoData
		}
	}

	@Override
	public void stopVideo() {
		CallInfo call = getActiveCall();
		if(call != null) {
			mVideoController.removeVideo(call.getCallId());
			// No 'video update' event here, it is fired once core updates VideoData
		}
	}

	@Override
	public void startCapture() {
		CallInfo call = getActiveCall();
		if(call != null) {
			mVideoController.startCapturing(call.getCallId());
			call.setSendingVideo(true);
			fireOnCallUpdated(call);
		}
	}

	@Override
	public void stopCapture() {
		CallInfo call = getActiveCall();
		if(call != null) {
			mVideoController.stopCapturing(call.getCallId());
			call.setSendingVideo(false);
			fireOnCallUpdated(call);
		}
	}

	@Override
	public void swapCamera() {
		CallInfo call = getActiveCall();
		if(call != null) {
			mVideoController.swapCapturingDevice(call.getCallId());
		}
	}

	@Override
	public void addListener(@NonNull ICallsApiListener listener) {
		// Duplicates are ignored, so each listener receives each event once.
		if(!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(@NonNull ICallsApiListener listener) {
		mListeners.remove(listener);
	}

	// After all listeners have seen the call, its video-rejected flag is cleared, so a rejection
	// reaches listeners through one event only; fireOnCallEnded leaves the flag as it is.
	private void fireOnActiveCallChanged(@NonNull CallInfo call) {
		for (ICallsApiListener listener : mListeners) {
			listener.onActiveCallChanged(call);
		}
		call.setVideoRejected(false);
	}

	private void fireOnCallUpdated(@NonNull CallInfo call) {
		for (ICallsApiListener listener : mListeners) {
			listener.onCallUpdated(call);
		}
		call.setVideoRejected(false);
	}

	private void fireOnNewCall(@NonNull CallInfo call, boolean onlyCall) {
		for (ICallsApiListener listener : mListeners) {
			listener.onNewCall(call, onlyCall);
		}
		call.setVideoRejected(false);
	}

	private void fireOnCallEnded(@NonNull CallInfo call, boolean lastCall) {
		for (ICallsApiListener listener : mListeners) {
			listener.onCallEnded(call, lastCall);
		}
	}

	private void fireOnOutputChanged() {
		// Read once before the loop, so every listener receives the same device.
		EPhoneAudioOutput device = getOutputDevice();
		for (ICallsApiListener listener : mListeners) {
			listener.onOutputChanged(device);
		}
	}

	private void fireOnInputChanged(boolean mute) {
		for (ICallsApiListener listener : mListeners) {
			listener.onInputChanged(mute);
		}
	}

	private void fireOnDeviceOrientationChanged(@NonNull VideoData.EOrientation orientation) {
		for (ICallsApiListener listener : mListeners) {
			listener.onDeviceOrientationChanged(orientation);
		}
	}

	private void fireOnCaptureDevicesListUpdated() {
		for (ICallsApiListener listener : mListeners) {
			listener.onCaptureDevicesListUpdated();
		}
	}

	private void fireOnCallRecordingStatusChanged() {
		for (ICallsApiListener listener : mListeners) {
			listener.onCallRecordingStatusChanged();
		}
	}

	private void fireOnCallRecordingStartRequested() {
		for (ICallsApiListener listener : mListeners) {
			listener.onCallRecordingStartRequested();
		}
	}
}

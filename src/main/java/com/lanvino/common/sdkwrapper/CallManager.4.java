package com.lanvino.common.sdkwrapper;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.v4.os.UserManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class CallManager implements IObservable<ICallManagerObserver>, SipAudioHandler, SipVideoHandler,
		ISettingsObserver, IAccountsStateObserver {

	private static boolean gFeatureMusicOnHold = true;
	private static boolean gFeatureNativeCallInterruption = true;
	private static boolean gFeatureSendMusicOnHold = true;
	private TelephonyFeature featureInProgress;
	private Timer featureMonitorTimer;
	private FeatureMonitorTimerTask featureMonitorTimerTask;
	private SipConference mConference;
	private boolean mInConference;
	private CallRecordings mCallRecordings = new CallRecordings();
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<>();
	private ArrayList<CallData> mCalls = new ArrayList<>();
	private Settings settings;
	private final PhoneController mPhoneController;
	private WeakReference<Context> mContextRef;
	private final Toaster mToaster;

	/**
	 * Returns a display name for the given audio codec.
	 */
	private String getAudioCodecName(Conversation.AudioCodec codec) {
		// A null codec or an empty payload name both give "No codec".
		if (codec == null || codec.getPlname().isEmpty()) {
			return "No codec";
		}
		String plname = codec.getPlname();
		int plfreq = codec.getPlfreq();
		if (plname.equals("PCMU") && plfreq == 8000) {
			return "G711u";
		} else if (plname.equals("PCMA") && plfreq == 8000) {
			return "G711a";
		} else if (plname.equals("SILK")) {
			if (plfreq == 8000) {
				return "SILK-NB";
			} else if (plfreq == 16000) {
				return "SILK-WB";
			} else if (plfreq == 24000) {
				return "SILK-SWB";
			}
			return plname + plfreq;
		} else if (plname.equals("G722") && plfreq == 16000) {
			return "G722";
		} else if (plname.equals("iLBC") && plfreq == 8000) {
			return "iLBC";
		} else if (plname.equals("G729") && plfreq == 8000) {
			return "G729";
		} else if (plname.equals("GSM") && plfreq == 8000) {
			return "GSM";
		} else if (plname.equals("AMR-WB") && plfreq == 16000) {
			return "AMR-WB";
		} else if (plname.equalsIgnoreCase("opus") && plfreq == 48000) {
			return "Opus";
		} else if (plname.equals("ILBC") && plfreq == 8000) {
			return "iLBC";
		} else if (plname.equalsIgnoreCase("speex")) {
			if (plfreq == 8000) {
				return "Speex-NB";
			} else if (plfreq == 16000) {
				return "Speex-WB";
			}
			return plname + plfreq;
		}
		return plname + plfreq;
	}

	/**
	 * Cancels or hangs up a call. If the feature in progress belongs to this call, that feature is
	 * cancelled instead of queuing a new CancelFeature. Returns true when a cancel was started or
	 * queued.
	 */
	public boolean hangupCall(final int callId) {
		Log.d("CallManager", "hangupCall call-id " + callId);
		if (featureInProgress != null) {

			Log.d("CallManager", "Currently executing feature " + featureInProgress + " with call-id = " + featureInProgress.getCallId());

			// For an outgoing call, hanging up while the call is still being set up means
			// cancelling the setup feature itself.
			if (featureInProgress instanceof OutgoingCallFeature) {
				OutgoingCallFeature feature = (OutgoingCallFeature) featureInProgress;
				if (feature.getCallId() == callId) {
					// A repeated hangup while a cancel is already running is not sent again, but
					// it still reports true.
					if (!feature.isCancelInProgress()) {
						try {
							// If the monitor task has already fired, a fresh 10 s monitor is
							// scheduled so the cancel is also watched. The old Timer is cancelled
							// and purged first so its thread does not linger.
							if (featureMonitorTimerTask != null && featureMonitorTimerTask.isTaskCompleted()) {
								featureMonitorTimerTask.cancel();
								if (featureMonitorTimer != null) {
									featureMonitorTimer.cancel();
									featureMonitorTimer.purge();
								}
								featureMonitorTimer = new Timer();
								featureMonitorTimerTask = createFeatureMonitorTask();
								featureMonitorTimer.schedule(featureMonitorTimerTask, 10000);
								Log.d("CallManager", "Restarting the monitor task");
							}
							// Any exception from the restart or the cancel is logged and reported
							// as false. Both cases return without falling through to
							// CancelFeature.
							feature.cancel();
						} catch (Exception e) {
							Log.e("CallManager", e.toString());
							return false;
						}
					}
					return true;
				}
			} else if (featureInProgress instanceof TransferFeature) {
				TransferFeature feature = (TransferFeature) featureInProgress;
				if (feature.getCallId() == callId) {
					try {
						feature.cancel();
						return true;
					} catch (Exception e) {
						Log.e("CallManager", e.toString());
						return false;
					}
				}
			} else if (featureInProgress instanceof IncomingTransferRequestFeature) {
				IncomingTransferRequestFeature feature = (IncomingTransferRequestFeature) featureInProgress;
				// The call being replaced also counts as a match, so hanging up either leg cancels
				// the incoming transfer.
				if (feature.getCallId() == callId || feature.getCallBeingReplacedId() == callId) {
					try {
						feature.cancel();
						return true;
					} catch (Exception e) {
						Log.e("CallManager", e.toString());
						return false;
					}
				}
			} else if (featureInProgress instanceof ServerConferenceFeature) {
				ServerConferenceFeature feature = (ServerConferenceFeature) featureInProgress;
				if (feature.getCallId() == callId) {
					try {
						feature.cancel();
						return true;
					} catch (Exception e) {
						Log.e("CallManager", e.toString());
						return false;
					}
				}
			} else if (featureInProgress instanceof ConferenceFeature) {
				// A conference feature is cancelled whatever callId was passed. There is no
				// call-id check on this branch.
				ConferenceFeature feature = (ConferenceFeature) featureInProgress;
				try {
					feature.cancel();
					return true;
				} catch (Exception e) {
					Log.e("CallManager", e.toString());
					return false;
				}

			}

		}

		// Hanging up the conference handle ends the conference state before the normal cancel is
		// queued.
		if (mConference != null && callId == mConference.handle()) {
			mInConference = false;
		}

		// This path is reached when no in-progress feature matched. It returns false if the call
		// is unknown or the CancelFeature cannot execute.
		SipConversation call = getConversation(callId);
		if (call != null) {
			CancelFeature feature = new CancelFeature(this, call);
			if (feature.canExecute()) {
				feature.addListener(new CancelFeatureListenerImpl(observers));
				return addToQueue(feature);
			}
		}
		return false;
	}

	/**
	 * Transfer a call to a specified number
	 */
	public boolean transferCall(final int callId, String aNumber, final CallFeatureListener aListener) {
		Log.d("CallManager", "Transfer call-id " + callId + " to uri " + aNumber);

		SipConversation call = getConversation(callId);

		if (call == null) {
			Log.d("CallManager", "Unable to find call to transfer");
			return false;
		}

		TransferFeature feature = new TransferFeature(this, call, aNumber);

		if (feature.canExecute()) {
			feature.addListener(new TelephonyFeatureListener() {
				@Override
				public void executionFailure(final TelephonyFeatureEvent anEvent) {
					Log.i("CallManager", "Transfer failed");
					signalFeatureComplete();
					// Without a context the string parts become empty, but the toast is still
					// shown.
					String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
					message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabCallFailed) );
					message += " " + anEvent.getStatusCode();
					mToaster.toastLongWhenInForeground(message);
					observers.notifyObservers(aObserver -> {
						aObserver.onTransferStatus(anEvent.getCall().getCallId(), anEvent.getStatusCode());
						aObserver.onCallStateChange(anEvent.getCall().getCallId());
					});
					if (mConference != null && anEvent.getCall().getCallId() == mConference.handle()) {
						mInConference = false;
					}
					// The caller's listener always sees SC_BAD_REQUEST on failure, whatever SIP
					// status the event carried. That status is shown only in the toast and sent to
					// observers.
					CallFeatureEvent event = new CallFeatureEvent(this);
					event.setStatusCode(EStandardSipStatus.SC_BAD_REQUEST.getCode());
					aListener.featureCompleted(event);
				}

				@Override
				public void executionProgress(final TelephonyFeatureEvent anEvent) {
					Log.i("CallManager", "Transfer in progress " + anEvent.getStatusCode());
					observers.notifyObservers(aObserver ->
							aObserver.onTransferStatus(anEvent.getCall().getCallId(), anEvent.getStatusCode()));

				}

				@Override
				public void executionSuccess(final TelephonyFeatureEvent anEvent) {
					Log.i("CallManager", "Transferred Successfully");
					signalFeatureComplete();
					observers.notifyObservers(aObserver -> {
						aObserver.onTransferStatus(anEvent.getCall().getCallId(), anEvent.getStatusCode());
						aObserver.onCallStateChange(anEvent.getCall().getCallId());
					});
					// The caller's listener gets SC_OK on success.
					CallFeatureEvent event = new CallFeatureEvent(this);
					event.setStatusCode(EStandardSipStatus.SC_OK.getCode());
					aListener.featureCompleted(event);
					if (mConference != null && anEvent.getCall().getCallId() == mConference.handle()) {
						mInConference = false;
					}
					String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
					message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabCallSuccess) );
					mToaster.toastLongWhenInForeground(message);
				}
			});
			return addToQueue(feature);
		}
		return false;
	}

	/**
	 * Transfers call1 to call2, with call2 replacing it.
	 */
	public void transferWithReplaces(final int callId1, final int callId2, final CallFeatureListener aListener) {
		Log.d("CallManager", "Transfer callid " + callId1 + " to callid " + callId2);
		SipConversation call1 = getConversation(callId1);
		SipConversation call2 = getConversation(callId2);

		if (call1 == null || call2 == null) {
			Log.d("CallManager", "Unable to find two calls to transfer");
			return;
		}

		TransferFeature feature = new TransferFeature(this, call1, call2);

		if (feature.canExecute()) {
			feature.addListener(new TelephonyFeatureListener() {
				@Override
				public void executionFailure(final TelephonyFeatureEvent anEvent) {
					Log.i("CallManager", "Transfer failed");
					signalFeatureComplete();
					String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
					message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferNotPossible) );
					message += " " + anEvent.getStatusCode();
					mToaster.toastLongWhenInForeground(message);
					// This listener receives null rather than an event, both here and on success.
					aListener.featureCompleted(null);
					// Both legs are refreshed, because the transfer changes the state of each
					// call.
					observers.notifyObservers(aObserver -> {
						aObserver.onTransferStatus(anEvent.getCall().getCallId(), anEvent.getStatusCode());
						aObserver.onCallStateChange(callId1);
						aObserver.onCallStateChange(callId2);
					});
				}

				@Override
				public void executionProgress(final TelephonyFeatureEvent anEvent) {
					Log.i("CallManager", "Transfer in progress " + anEvent.getStatusCode());
					observers.notifyObservers(aObserver ->
							aObserver.onTransferStatus(anEvent.getCall().getCallId(), anEvent.getStatusCode()));

				}

				@Override
				public void executionSuccess(final TelephonyFeatureEvent anEvent) {
					Log.i("CallManager", "Transferred Successfully");
					signalFeatureComplete();
					observers.notifyObservers(aObserver -> {
						aObserver.onCallStateChange(callId2);
						aObserver.onCallStateChange(callId1);
					});
					aListener.featureCompleted(null);
					String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
					message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabCallSuccess) );
					mToaster.toastLongWhenInForeground(message);
				}

			});
			addToQueue(feature);
		}
	}

	public void splitConference(final CallFeatureListener aListener) {
		// Splitting needs at least two calls. With fewer, nothing is queued and the listener is
		// never called.
		if (mCalls.size() < 2) {
			Log.d("CallManager", "Need two calls to split");
			return;
		}

		SplitFeature feature = new SplitFeature(this);

		if (feature.canExecute()) {
			feature.addListener(new TelephonyFeatureListener() {
				@Override
				public void executionFailure(final TelephonyFeatureEvent anEvent) {
					signalFeatureComplete();
				}

				@Override
				public void executionProgress(final TelephonyFeatureEvent anEvent) {
					observers.notifyObservers(aObserver ->
							aObserver.onCallStateChange(anEvent.getCall().getCallId()));
				}

				@Override
				public void executionSuccess(final TelephonyFeatureEvent anEvent) {
					Log.i("CallManager", "Calls split successfully");
					signalFeatureComplete();
					observers.notifyObservers(aObserver -> {
						// On success every known call is refreshed, not only the one in the event.
						for (CallData call : mCalls) {
							aObserver.onCallStateChange(call.getCallId());
						}
					});
					aListener.featureCompleted(null);
				}

			});
			addToQueue(feature);
		}
	}

	/**
	 * Only 0-9, '*' and '#' are sent. Any other character is skipped silently. An empty string
	 * sends nothing.
	 */
	public void sendDtmf(int callId, String aDTMF) {
		Log.d("CallManager", "sendDtmf for callid " + callId + " DTMF string = " + aDTMF);
		SipConversation call = getConversation(callId);
		if (call != null) {

			char[] dtmfArray = aDTMF.toCharArray();
			for (int dtmfChar = 0; dtmfChar < dtmfArray.length; dtmfChar++) {

				int digit = dtmfArray[dtmfChar];


				// Digits map to tone codes 0-9, '*' to 10 and '#' to 11. For example, "1*#" sends
				// 1, 10, 11.
				if (digit >= '0' && digit <= '9') {
					digit = digit - '0';
				} else if (digit == '*') {
					digit = 10;
				} else if (digit == '#') {
					digit = 11;
				} else {
					continue;
				}
				Log.d("CallManager", "sendDtmf digit = " + digit);
				// One tone is started per digit. The second argument is always false here.
				call.startDtmfTone(digit, false);
			}
		}
	}

	/**
	 * Copies hold music and a locale-specific interrupt file into app storage. If the current
	 * language has no interrupt asset, the English one is used. If that is missing too, only the
	 * failure log from the copy remains.
	 */
	private void setMusicOnHoldResource(final Context ctx) {
		if (gFeatureMusicOnHold) {
			final Stopwatch watch = new Stopwatch("setMusicOnHoldResource");
			// The return value is ignored here; a missing hold.wav is only logged inside the copy.
			CopyMoHFile(ctx, "hold.wav", "hold.wav");
			String language = Locale.getDefault().getLanguage();

			if (!CopyMoHFile(ctx, "interrupt_" + language + ".wav", "interrupt.wav")) {
				if (CopyMoHFile(ctx, "interrupt_en.wav", "interrupt.wav")) {
					Log.i("CallManager", "MusicOnHoldResource absent language = "+language+", en will be used as default");
				}
			}

			watch.stop();
		} else {
			Log.i("CallManager", "MusicOnHoldResource feature disabled");
		}
	}

	/**
	 * Returns false on any IOException, such as a missing asset. The destination file is
	 * overwritten by name on each copy.
	 */
	boolean CopyMoHFile(Context ctx, String assetPath, String newFileName) {
		Log.i("CallManager", "setMusicOnHoldResource " + assetPath);
		AssetManager assetLoader = ctx.getResources().getAssets();
		try {
			InputStream in = assetLoader.open(assetPath);
			boolean isUserUnlocked = UserManagerCompat.isUserUnlocked(ctx);
			String path;
			// While the user is locked only device protected storage is accessible
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isUserUnlocked )
				path = ctx.createDeviceProtectedStorageContext().getFilesDir().getAbsolutePath();
			else
				path = ctx.getFilesDir().getAbsolutePath();

			File newFile = Factories.getIOFactory().newFile(path + File.separator
					+ newFileName);

			OutputStream out = Factories.getIOFactory().newFileOutputStream(newFile);

			copyFile(in, out);
			in.close();
			out.flush();
			out.close();

			return true;
		} catch (IOException ime) {
			Log.e("CallManager", "Failed to copy asset file: " + ime);
			return false;
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// The data is copied in 1 KB chunks until read returns -1.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}


	private boolean isNativeInterruption() {
		return mPhoneController.isNativeCallInProgress();
	}

	/**
	 * Music on hold stays enabled in the media manager unless playing music is off and native
	 * interruption is set to Silence. Either announcements or tones still need the player.
	 */
	public void advisePlayerOnHoldPrepStart() {
		boolean isEnabled = settings.getBool(ESetting.PlayMusicOnHold);
		boolean isSilence = settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class) == ENativeCallInterruption.Silence;

		if (isEnabled || !isSilence) {
			MediaManager.get(getSdk()).setMoHEnabled(true);
		} else {
			MediaManager.get(getSdk()).setMoHEnabled(false);
		}
	}

	/**
	 * This only turns MoH off when the setting is on. Otherwise the state set by
	 * advisePlayerOnHoldPrepStart is left as it is.
	 */
	private void restoreStateOfPlayerOnHold() {
		boolean isEnabled = settings.getBool(ESetting.PlayMusicOnHold);

		if (isEnabled) {
			MediaManager.get(getSdk()).setMoHEnabled(false);
		}
	}


	public void advisePlayerOnHoldStart(SipConversation aCall) {
		Log.i("CallManager", "advisePlayerOnHoldStart ");
		// With both features off, nothing is played on hold.
		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) {
			return;
		}
		boolean isNativeCallInterruption = isNativeInterruption();
		ENativeCallInterruption nativeCallInterruption = settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
		boolean isMoHEnabled = settings.getBool(ESetting.PlayMusicOnHold);

		// A native call in progress takes priority over the music-on-hold setting.
		if (gFeatureNativeCallInterruption && isNativeCallInterruption) {
			switch (nativeCallInterruption) {
				case Silence:
					Log.i("CallManager", "advisePlayerOnHoldStart: --> native interruption, play silence");
					aCall.playSound("silence:", false);
					break;
				case Announcement:
					Log.i("CallManager", "advisePlayerOnHoldStart: --> native interruption, play Announcement");
					// The announcement sequence is 1 s silence, the announcement with length 4200,
					// 5 s silence, the announcement again, then 30 s silence. It is played with
					// the second argument true.
					String item = "anno=" + Utils.getMoHFilePath(mContextRef.get(), true) + ",length=4200;";
					String tmp = "seq:" +
							"silence=1000;" +
							item +
							"silence=5000;" +
							item +
							"silence=30000;";
					aCall.playSound(tmp, true);
					break;
				case Tones:
					Log.i("CallManager", "advisePlayerOnHoldStart: --> native interruption, play Tones");
					String tones = "seq:" +
							"silence=1000;" +
							"tone=850,850,200;" +
							"silence=200;" +
							"tone=850,850,200;" +
							"silence=200;";

					aCall.playSound(tones, true);
					break;
				default:
					Log.w("CallManager", "advisePlayerOnHoldStart: --> native interruption, invalid NativeCallInterruption setting");
			}
		} else {
			// A blind transfer in progress forces silence even when music on hold is enabled.
			CallData call = getCall(aCall);
			if (isMoHEnabled && !call.isBlindTransferInited()) {
				Log.i("CallManager", "advisePlayerOnHoldStart: --> moh on, play file on hold");
				aCall.playSound("file:" + Utils.getMoHFilePath(mContextRef.get(), false), true);
			} else {
				if (!call.isBlindTransferInited()) {
					Log.i("CallManager", "advisePlayerOnHoldStart: --> moh off, play silence");
				} else {
					Log.i("CallManager", "advisePlayerOnHoldStart: --> started blind transfer, play silence");
				}
				aCall.playSound("silence:", false);
			}
		}
	}

	public void advisePlayerOnHoldStop(SipConversation aCall) {
		Log.i("CallManager", "advisePlayerOnHoldStop ");
		// Stopping is skipped under the same condition as starting, so start and stop stay paired.
		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) {
			return;
		}
		Log.i("CallManager", "advisePlayerOnHoldStop: --> stop playing file");
		aCall.stopPlaySound();
	}

	/**
	 * Recording is disabled when external storage is unavailable or the folder cannot be created.
	 */
	private boolean initializeCallRecordingStorage() {

		boolean success = false;
		if (RecordingUtils.isStorageAvailable()) {
			success = RecordingUtils.createRecordingFolder(getContext());
		} else {
			Log.e("CallManager", "External storage is not available, call recording is disabled");
			success = false;
		}

		return success;
	}

	private void playRecordingStartedTone(int callId) {
		SipConversation call = getConversation(callId);
		if (call == null) {
			Log.d("CallManager", "playRecordingStartedTone : unable to find conversation for call ID = " + callId);
			return;
		}
		Log.d("CallManager", "playRecordingStartedTone");
		// A single tone is played once, with the second argument false.
		String sndStr = "seq:";
		sndStr += "tone=1400,0,500;";
		call.playSound(sndStr, false);
	}

	public boolean isPartOfActiveCallRecording(int callId) {
		return mCallRecordings.isPartOfActiveCallRecording(callId);
	}

	public boolean isCallRecordingActive(int[] callIds) {
		return mCallRecordings.isCallRecordingActive(callIds);
	}

	public boolean isCallRecordingPaused(int[] callIds) {
		return mCallRecordings.isCallRecordingPaused(callIds);
	}

}

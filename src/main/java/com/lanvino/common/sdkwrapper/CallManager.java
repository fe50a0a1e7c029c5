package com.lanvino.common.sdkwrapper;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.os.UserManagerCompat;
import android.text.TextUtils;
import com.lanvino.common.R;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.utils.DeviceState;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.ICallManagerObserver.EMediaType;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.internal.SetUtils;
import com.lanvino.common.util.sip.SipUri;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceLevelChangeEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceVolumeEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTBatteryLevel;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTButtonPressType;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTEventType;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTLogicalButton;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent.BTWearingState;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.PlaySoundCompleteEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.PlaySoundFailureEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.SystemAudioServiceErrorEvent;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation.ConversationStatistics;
import com.rendator.sdk.pb.Conversation.MediaInfo;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video.VideoEvents.VideoDeviceListUpdatedEvent;
import com.rendator.sdk.pb.Video;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registered as the SDK audio and video handler and as a settings observer in start(), and as an
 * account-state observer in the constructor; destroy() removes the audio, video and account
 * registrations and stop() detaches from settings.
 */
public class CallManager implements IObservable<ICallManagerObserver>, SipAudioHandler, SipVideoHandler
										,ISettingsObserver, IAccountsStateObserver {
	
	/**
	 * Header parameter naming the auto-answer delay; parseSipCallInfoDelay searches for the same
	 * text written out literally, with "=" appended.
	 */
	private static final String CALL_INFO_VALUE = "answer-after";
	
	/**
	 * Timeout guard for the feature being executed: handleMessage schedules one on a fresh Timer
	 * after each execute(), and when it fires on the timer's background thread it asks the feature
	 * whether any response arrived. If none did, it only posts a terminate message, so terminate()
	 * runs on the main looper just as execute() did.
	 */
	private class FeatureMonitorTimerTask extends TimerTask
	{					
		/**
		 * Stays false for a task that was cancelled before it fired, so it tells hangupCall
		 * whether this monitor has already run out.
		 */
		private boolean completed;
		
		boolean isTaskCompleted()
		{
			return completed;
		}

		@Override
		public void run() 
		{
			Log.d(LOG_TAG, " FeatureMonitorTask triggered");
			// signalFeatureComplete may have cleared featureInProgress before the timer fired;
			// then the task only logs and marks itself completed.
			if(featureInProgress != null)
			{				
				if(featureInProgress.responseReceived()) 
				{					
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
				}
				else
				{
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " + featureInProgress);
					// The message carries no feature or call id: handleMessage terminates whatever
					// featureInProgress holds at the moment the message is handled.
					Message msg = managerHandler.obtainMessage(MSG_FEATURE_TERMINATE_MESSAGE,0,0);
					managerHandler.sendMessage(msg);
				}
			}
			Log.d(LOG_TAG, " FeatureMonitorTask exiting");
			// Set whether or not a termination was requested; hangupCall treats a completed task
			// as an expired monitor and arms a new 10-second one before cancelling an outgoing
			// call.
			completed = true;
		}
	} 
	
	/**
	 * Value of ringbackCallId while no ringback is tied to a call; stopRingback resets the id to
	 * it.
	 */
	static final int INVALID_CALL_ID = -1;
	
	/**
	 * Public bounds of the audio gain range, 0 to 10 inclusive, for callers outside this class.
	 */
	public static final int AUDIOGAIN_MAX_LEVEL = 10;
	public static final int AUDIOGAIN_MIN_LEVEL = 0;
	
	/**
	 * Codes handled by ManagerHandler; the two ringback codes carry the call id in arg1, the two
	 * feature codes carry no id at all.
	 */
	private static final int MSG_FEATURE_EXECUTE_MESSAGE = 102;
	private static final int MSG_FEATURE_TERMINATE_MESSAGE = 103;
	private static final int MSG_START_RING_BACK = 104;
	private static final int MSG_STOP_RING_BACK = 105;
	
	/** All call recordings */
	private CallRecordings mCallRecordings = new CallRecordings();
	/**
	 * Holds at most five waiting features; offer() in addToQueue returns false when it is full, so
	 * the requesting method reports failure (false, or -1 from dial) instead of blocking the
	 * caller.
	 */
	private BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);
	/**
	 * The single feature being executed: set by the consumer thread right after take(), executed
	 * on the main looper, and cleared only by signalFeatureComplete. While it is non-null, dial()
	 * refuses to start and the consumer thread waits on featureRunning.
	 */
	private TelephonyFeature featureInProgress;
	/**
	 * Guards the hand-off between signalFeatureComplete and the consumer thread; the condition
	 * below is awaited by the consumer while a feature runs and signalled when that feature
	 * completes or when end() stops the consumer.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition featureRunning = lock.newCondition(); 
	
	////////// SDK-related members //////////
	/** Listeners for incoming calls */
	private Map<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();
	
	/**
	 * Per-call state observers, attached weakly through attachObserver and told about call state
	 * changes and transfer progress.
	 */
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
	
	/**
	 * Obtained in start(); destroy() and configureCodecs dereference them, so start() must have
	 * run before either is used.
	 */
	private SipAudio sipAudio;
	private SipVideo sipVideo;
	
	//stats
	private Conversation.ConversationStatistics currentConversationStats;
	/**
	 * Latest statistics event from any conversation, replaced wholesale on each update; it starts
	 * empty, so getCallStatistics returns an empty report until the first statistics event
	 * arrives.
	 */
	private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
	/**
	 * Jitter-buffer figures from the same latest statistics event; only its first audio channel is
	 * read, for the extended statistics lines.
	 */
	private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
	
	/**
	 * Audio engine line of the last live report, reused when the report is built for a call that
	 * has already ended.
	 */
	private String mLastAudioStatus = "";
	
	/**
	 * Set by a headset Talk press and consumed by the next headset audio event, which only then
	 * copies the headset mute state into the app microphone mute.
	 */
	private boolean mBTMuteClicked;
	
	/**
	 * Ringback lifecycle: startRingback plays only when the status is not STARTED, stopRingback
	 * acts only when it is STARTED, and each new outgoing-call listener resets it to NONE.
	 */
	private enum RingbackStatus 
	{
		NONE,
		STARTED,
		STOPPED
	}
	
	private RingbackStatus ringbackStatus = RingbackStatus.NONE;
	/**
	 * Default limit of two concurrent calls; setMaxCalls changes it.
	 * Upper bound on concurrent calls for the regular incoming path; an extra call is checked
	 * after it has been added, so mCalls may briefly hold maxCalls + 1 entries before rejection.
	 */
	private int maxCalls = 2;
	/**
	 * Server conference created by a server-conference request; while mInConference is true, later
	 * requests add their calls to this same object.
	 */
	private SipConference mConference;
	/**
	 * Raised as soon as a server conference is queued; cleared when a new conference fails, when
	 * the conference handle is hung up, or when the conference call is transferred.
	 */
	private boolean mInConference;
	/**
	 * True while a server conference request is being prepared or executed; exposed by
	 * getConferenceSettingUp and cleared when the feature completes or cannot run.
	 */
	private boolean mConferenceSettingUp;
	
	/**
	 * Payload type reported by the SDK per mapped codec type, filled from codec-list events on a
	 * background executor and printed by getSdkCodecInfo; audio and video entries share this one
	 * map.
	 */
	private Map<ECodecType, Integer> sdkCodecMap = new HashMap<ECodecType, Integer>(10);
	
	/**
	 * Parallel to mConversations: each record's call id equals the handle of its SipConversation.
	 * addCall appends to both lists and removeCall removes from both, so a lookup by id can reach
	 * either side.
	 */
	private ArrayList<CallData> mCalls = new ArrayList<>();
	/**
	 * getConversation scans this list by handle; a call whose conversation is missing here cannot
	 * be held, resumed, answered or hung up through this class.
	 */
	private List<SipConversation> mConversations = new ArrayList<>();
	
	private static final String LOG_TAG = "CallManager";	
	/**
	 * Recreated for every executed feature; cancelled by signalFeatureComplete, by stop(), and
	 * before a replacement is created.
	 */
	private Timer featureMonitorTimer;
	private FeatureMonitorTimerTask featureMonitorTimerTask;
	private FeatureConsumer featureConsumer;
	private SoundManager mSoundManager;
	/**
	 * Bound to the main looper, so feature execution, termination, ringback changes and the posted
	 * Bluetooth and auto-answer actions all run on the main thread whichever thread sent them.
	 */
	private final ManagerHandler managerHandler;
	/**
	 * Seconds counterparts of the 20000 ms feature timeout scheduled in handleMessage and the
	 * 10000 ms restart scheduled in hangupCall.
	 */
	private static final int FEATURE_TIMEOUT = 20;
	private static final int FEATURE_TIMEOUT_SHORT = 10;
	
	/**
	 * Handle returned by SoundManager.playSound for the current ringback, or -1 when none is
	 * playing.
	 */
	private int ringbackHandle;
	// callId of invoked sound or -1, there is no support for ringing multiple channels simultaneously
	private int ringbackCallId;
	
	/** different settings relating to call (mostly codecs) */
	public static final EnumSet<ESetting> mCodecSettings = EnumSet.of(ESetting.G711uCell, ESetting.G711aCell, ESetting.GSMCell, ESetting.ILBCCell,
			ESetting.G729Cell, ESetting.G722Cell, ESetting.SILKNBCell, ESetting.SILKWBCell, ESetting.SILKHDCell, ESetting.AMRWBCell, ESetting.OPUSFBCell,
			ESetting.SPEEXNBCell, ESetting.SPEEXWBCell, ESetting.G711uWifi, ESetting.G711aWifi, ESetting.GSMWifi, ESetting.ILBCWifi,
			ESetting.G729Wifi, ESetting.G722Wifi, ESetting.SILKNBWifi, ESetting.SILKWBWifi, ESetting.SILKHDWifi, ESetting.AMRWBWifi, ESetting.OPUSFBWifi,
			ESetting.SPEEXNBWifi, ESetting.SPEEXWBWifi, ESetting.CodecPrioritiesCell, ESetting.CodecPrioritiesWifi,
			ESetting.H264, ESetting.VP8, ESetting.UseHardwareEncoding, ESetting.UseHardwareDecoding, ESetting.VideoCodecPriorities,
			ESetting.CodecPayloadType, ESetting.TelephonyCodecPayloadType );

	// Payload types of telephony codecs
	/** highest dynamic payload type that can be used */
	private final static int dynamicPlTypeEnd = 127;
	/** lowest dynamic payload type that can be used */
	private final static int dynamicPlTypeStart = 96;
	
	/**
	 * Static switches, all initialised to true; this one gates copying the hold and interruption
	 * audio assets in the constructor.
	 */
	private static boolean gFeatureMusicOnHold = true;
	
	/**
	 * Together with gFeatureSendMusicOnHold it gates advisePlayerOnHoldStart and
	 * advisePlayerOnHoldStop, which return early only when both are false; this one also gates the
	 * native-call-interruption sounds.
	 */
	private static boolean gFeatureNativeCallInterruption = true;

	private static boolean gFeatureSendMusicOnHold = true;
	
	/**
	 * Public index constants for packet, loss, jitter and reorder figures: the transmit values
	 * take 0 to 3 and the receive values 4 to 7.
	 */
	public static final int RX_PKG = 4;
	public static final int RX_LOSS = 5;
	public static final int RX_JITTER = 7;
	public static final int TX_PKG = 0;
	public static final int TX_LOSS = 1;
	public static final int TX_JITTER = 3;
	public static final int TX_REORDER = 2;
	public static final int RX_REORDER = 6;
	
	/**
	 * Observers of the call list and of media-status and statistics updates, separate from the
	 * per-call state observers and also held weakly.
	 */
	private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();
	private Settings settings;

	private final IAccounts mAccounts;
	private final VideoController mVideoController;
	private final PhoneController mPhoneController;
	/**
	 * Last removed call that had been answered; getCallStatistics and getVoiceQualityMonitorReport
	 * fall back to it once the call has left the lists.
	 */
	private CallData mLastCallData;
	private final MediaEncryption mMediaEncryption;
	/**
	 * Weak so the manager does not keep the context alive; getContext() and getString treat a
	 * cleared reference as absent, and destroy() clears it explicitly.
	 */
	private WeakReference<Context> mContextRef;
	
	private final SipPhoneAndroid mSipPhoneAndroid;
	private final OwnPresenceManager mOwnPresenceManager;
	private final Toaster mToaster;
	private final NetworkModule mNetworkModule;

	/**
	 * Last location handed in by setLatestLocation; null until the first one arrives.
	 */
	private Location mLocation;
	/**
	 * True before start() and after stop(); only reported by isStopped and not checked by any
	 * other method here.
	 */
	private boolean stopped;

	// settings observed by this manager: the codec settings plus call forwarding and logging
	private final Set<ESetting> mObservedSettings = SetUtils.union(
			mCodecSettings,  EnumSet.of(ESetting.ForwardCalls, ESetting.VerboseLogging, ESetting.MaxLogging));
	/**
	 * Watches the temp file of the newest recording created here; being a single field, starting
	 * another recording replaces the reference.
	 */
	private FileObserver mRecordFileObserver;

	/**
	 * Stores the collaborators, copies the hold audio assets into app storage synchronously, and
	 * registers for account channel events at once, so call listeners can be added even before
	 * start(); the manager still counts as stopped until start() runs.
	 */
	CallManager(@NonNull Context mContext, SipPhoneAndroid sipPhoneAndroid,
				SoundManager mSoundManager, Settings settings, IAccounts mAccounts, VideoController mVideoController,
				PhoneController mPhoneController, OwnPresenceManager mOwnPresenceManager, MediaEncryption mMediaEncryption, Toaster mToaster) {
		this.mSoundManager = mSoundManager;
		this.settings = settings;
		this.mAccounts = mAccounts;
		this.mVideoController = mVideoController;
		this.mPhoneController = mPhoneController;
		this.mContextRef = new WeakReference<>(mContext);
		this.mSipPhoneAndroid = sipPhoneAndroid;
		this.mOwnPresenceManager = mOwnPresenceManager;
		this.mMediaEncryption = mMediaEncryption;
		this.mToaster = mToaster;
		
		// Runs the file copies on the constructing thread; a missing asset only logs an error.
		setMusicOnHoldResource(mContext);

		// No ringback exists at construction, so both the handle and the owning call id start
		// invalid.
		ringbackHandle = -1;
		ringbackCallId = INVALID_CALL_ID;
		
		stopped = true;

		// Created here so messages can be posted as soon as the object exists; stop() clears its
		// pending messages but keeps the handler itself.
		managerHandler = new ManagerHandler(this);
		this.mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();

		// Undone in destroy(); until then onChannelStateChanged adds and removes per-account SDK
		// listeners.
		Accounts.get(mContextRef.get()).attachStateObserver(this);
	}




	/**
	 * The single SDK phone instance; every API accessor used here (audio, video, media manager,
	 * recording) is derived from it.
	 */
	@NonNull
	private SipPhoneAndroid getSdk() {
		return mSipPhoneAndroid;
	}

	/**
	 * Tears down the SDK registrations and recordings; it needs start() to have set sipAudio and
	 * sipVideo. The context reference is cleared last, so getContext() returns null afterwards and
	 * resource strings turn empty.
	 */
	public void destroy() {
		SdkLog.logArgs();
		sipAudio.removeHandler(this); 
		sipVideo.removeHandler(this);
		callListeners.clear();

		Accounts.get(mContextRef.get()).detachStateObserver(this);
		// Destroys every SDK recording before the descriptor list is emptied.
		_stopCallRecordingAll();
		mContextRef.clear();
	}

	@Nullable
	private Context getContext() {
		return mContextRef.get();
	}

	public void setLatestLocation(Location aLocation) {
		mLocation = aLocation;
	}

	public Location getLatestLocation() {
		return mLocation;
	}

	/**
	 * Name of the SIP header used to carry location, read from settings on each call.
	 */
	public String getLocationHeader() {
		return settings.getStr(ESetting.GpsSipHeaderName);
	}

	public boolean isGPSHeaderEnabled() {
		return mPhoneController.isAddGpsHeaderEnabled();
	}

	/**
	 * Must run before dialing or codec configuration: sipAudio and sipVideo are set here, the
	 * consumer thread begins draining featureQueue, and settings changes begin arriving in
	 * onSettingsChanged.
	 */
	public void start() {
		sipAudio = SipAudioAndroid.get(getSdk());
		sipVideo = SipVideoAndroid.get(getSdk());
		
		sipAudio.addHandler(this);
		sipVideo.addHandler(this);
				
		// Initialize the feature queue consumer
		featureConsumer = new FeatureConsumer();
		featureConsumer.start();
		// Weak registration limited to the codec, forwarding and logging settings in
		// mObservedSettings.
		settings.attachWeakObserver(this, mObservedSettings);
		stopped = false;
	}

	/** perform disconnect */
	public void stop()
	{
		// The timeout monitor is stopped first so no terminate message is posted while the manager
		// is being torn down.
		if(featureMonitorTimerTask != null)
		{
			featureMonitorTimerTask.cancel();
		}
		if(featureMonitorTimer != null)
		{
			featureMonitorTimer.cancel();
			featureMonitorTimer.purge();
		}		
		// From here settings changes no longer reconfigure codecs.
		settings.detachObserver(this);
		// Counted before hangupAllCalls because ending conversations does not remove them from
		// mCalls; the pause below only happens when there were calls to end.
		int sz = mCalls.size();
		hangupAllCalls();		
		if(sz > 0){
			try
			{
				// Gives the end requests 250 ms on the calling thread before destroy() removes the
				// SDK handlers.
				Thread.sleep(250);
			}
			catch(InterruptedException e)
			{
				Log.w(LOG_TAG, "wait hangupAllCalls(): " + e.getMessage());
			}
		}
		// destroy() removes the SDK handlers and stops all recordings while the consumer thread is
		// still alive.
		destroy();
		// end() sets the stop flag and wakes the consumer from its wait or from take(); join()
		// then waits until the thread has exited.
		featureConsumer.end();
		try
		{
			featureConsumer.join();
		}
		catch (InterruptedException e)
		{
			Log.e(LOG_TAG, e.toString());
		}
		featureConsumer = null;
		// Drops the features that were still waiting, including a dummy feature end() may have
		// added; none of them will run.
		featureQueue.clear();
		// The null token removes every pending message and callback, including delayed auto-answer
		// posts and queued headset actions.
		managerHandler.removeCallbacksAndMessages(null);

		stopped = true;

		Log.i(LOG_TAG, "Stopped");		 		
	}
	
	public boolean isStopped()
	{
		return stopped;
	}
	
	/**
	 * No bounds check; onIncomingCall compares the call count against this value only for
	 * conversation type 1200.
	 */
	public void setMaxCalls(int maxCalls) {
		this.maxCalls = maxCalls;
	}

	/**
	 * Releases the queue: every feature listener must call this once on success or failure, or the
	 * consumer thread waits forever on featureRunning and no further feature runs. Under the lock
	 * it cancels the timeout monitor, clears featureInProgress and wakes the consumer.
	 */
	private void signalFeatureComplete()
	{
		Log.d(LOG_TAG, "Feature " + featureInProgress + " completed");
		lock.lock();
		try 
		{
			if(featureMonitorTimerTask != null)
			{
				featureMonitorTimerTask.cancel();
				featureMonitorTimerTask = null;
			}
			if(featureMonitorTimer != null)
			{
				featureMonitorTimer.cancel();
				featureMonitorTimer = null;
			}
			featureInProgress = null;
			featureRunning.signal();	    			    
		} 
		finally 
		{
			lock.unlock();
		}
	}
	
	private FeatureMonitorTimerTask createFeatureMonitorTask()
	{
		return new FeatureMonitorTimerTask();
	}
	
	/**
	 * Enqueues a feature unless an equivalent one is running or waiting; equivalent means the same
	 * class and either the same call id or a class that spans calls (conference, split, server
	 * conference). Example: a HoldFeature for call 7 is running; another HoldFeature for call 7 is
	 * refused, one for call 8 is accepted, and a second ConferenceFeature is refused whatever its
	 * call id. Returns false on a duplicate or when five features already wait.
	 */
	private boolean addToQueue(TelephonyFeature feat)
	{
		if(featureInProgress != null)
		{
			// A DummyFeature skips the in-progress check so end() can queue one while a feature is
			// still running.
			if(!(feat instanceof DummyFeature))
			{
				//disregard same request if it has the same call id
				if (featureInProgress instanceof ConferenceFeature || featureInProgress instanceof SplitFeature ||
						featureInProgress instanceof ServerConferenceFeature || featureInProgress.getCallId() == feat.getCallId())
				{
					// Class names are compared, so OutgoingIntercomCallFeature and
					// OutgoingCallFeature count as different types.
					if(featureInProgress.getClass().getName().equals(feat.getClass().getName()))
					{
						Log.e(LOG_TAG, "Feature type " + feat + " is currently being executed");
						return false;			
					}
				}
			}
		}
		// The waiting-queue check applies to every feature, DummyFeature included.
		for(TelephonyFeature f: featureQueue)
		{
			//disregard same request if it has the same call id
			if(f.getClass().getName().equals(feat.getClass().getName()))
			{
				if(f instanceof ConferenceFeature || f instanceof SplitFeature ||
						f instanceof ServerConferenceFeature || f.getCallId() == feat.getCallId())
				{
				
					Log.e(LOG_TAG, "Feature type " + feat + " is already in the queue");
					return false;
				}
			}
		}
		// offer() never blocks; it returns false once five features are waiting.
		return featureQueue.offer(feat);
	}
	
	/**
	 * Registers one SDK conversation listener per SDK account, with a default handler bound to
	 * this native account and a global handler for ringback and codec bookkeeping, then configures
	 * codecs for the account on the current network. A second call for the same SDK account does
	 * nothing, codec configuration included.
	 */
	public void addCallListener(Account nativeAccount, SipAccount sdkAccount) {
		SipCallListener listener = callListeners.get(sdkAccount);
		if (listener == null) {
			listener = new SipCallListener();
			SipConversationApi.get(sdkAccount).addHandler(listener);
			listener.addDefaultConversationListener(new DefaultCallConversationHandler(nativeAccount));
			listener.addGlobalConversationListener(new GlobalCallConversationHandler());
			callListeners.put(sdkAccount, listener);
			configureCodecs(mNetworkModule.isWifiConnected(), nativeAccount, false);
		}
	}

	/**
	 * Unregisters the SDK account's listener. Before that, if the running feature belongs to a
	 * call on this SDK account, it is cancelled when it is an outgoing call and then terminated.
	 * Nothing happens when no listener is registered for the account.
	 */
	private void clearCallListener(SipAccount sdkAccount, Account nativeAccount) {
		Log.i(LOG_TAG, "Clear Call Listener");
		SipCallListener listener = callListeners.get(sdkAccount);
		if (listener != null) {				
			if(featureInProgress != null)
			{
				Log.d(LOG_TAG, "Currently executing feature " + featureInProgress.toString());
				
				CallData callData = getCall(featureInProgress.getCallId());
				if(callData != null)
				{
					SipConversation conversation = getConversation(callData.getCallId());
					// Compared by SDK account handle, since one native account can own an SDK
					// account per registration channel.
					if(conversation.getApi().getAccount().handle() == sdkAccount.handle())
					{
						Log.d(LOG_TAG, "Terminating active feature for the SIP account being cleared");
						// A null native account terminates the feature for any nickname; otherwise
						// only a feature whose call carries this account's nickname is terminated.
						if(nativeAccount == null || callData.getAccountNickname().equals(nativeAccount.getNickname()))
						{
							try
							{
								Log.d(LOG_TAG, "Terminating feature " + featureInProgress.toString());
								// An outgoing call is cancelled before terminate(); any exception
								// is printed and swallowed so the listener is still removed below.
								if (featureInProgress instanceof OutgoingCallFeature){
									((OutgoingCallFeature)featureInProgress).cancel();
								}
								featureInProgress.terminate();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							} 
						}
					}
					else
					{
						Log.d(LOG_TAG, "Active feature corresponds to a different sip account");
					}
				}
			}
			// From here no conversation events of this SDK account reach the default or global
			// handlers.
			SipConversationApi.get(sdkAccount).removeHandler(listener);
			callListeners.remove(sdkAccount);
			listener.removeDefaultConversationListener();
			listener.removeGlobalConversationListener();
		}
	}
	
	public void removeRemoteRenderingSurface() {
		mVideoController.destroyRemoteVideoSurface();
	}
	
	/**
	 * Ends every tracked conversation but leaves both lists untouched; each record is removed
	 * later when its conversation's ended event reaches the default handler. Always returns true.
	 */
	public boolean hangupAllCalls()
	{
		for(CallData callData : mCalls){
			SipConversation conversation = getConversation(callData.getCallId());
			if(conversation != null){
				conversation.end();
			}
		}
		return true;
	}
	
	/**
	 * Held weakly: an observer with no other strong reference may be collected and then silently
	 * stops receiving notifications.
	 */
	public void attachObserver(ICallStateObserver obs) 
	{
		SdkLog.logArgs(obs);
		observers.attachWeakObserver(obs);
	}

	public void detachObserver(ICallStateObserver obs) 
	{		
		observers.detachObserver(obs);		
	}
	
	/**
	 * Resolves the call id to its conversation first; an unknown id gives -1.
	 */
	public int getPushCallAccountId(int callId){
		return getPushCallAccountId(getConversation(callId));
	}
	/**
	 * Returns the SDK account handle when the conversation's account is configured with tunnel
	 * type 1, the same test that marks push calls in onIncomingCall, otherwise -1; also -1 for a
	 * null conversation or an account without settings.
	 */
	public int getPushCallAccountId(SipConversation sipConversation){
		if (sipConversation == null || sipConversation.getApi().getAccount().getSettings() == null){
			return -1;
		}

		com.rendator.sdk.pb.Account.TunnelConfig tunnelConfig = sipConversation.getApi().getAccount().getSettings().getTunnelConfig();
		return tunnelConfig != null && tunnelConfig.getTunnelType() == 1 ? sipConversation.getApi().getAccount().handle() : -1;
	}
	
	/**
	 * Check if Sdk account attached to conversation has more than 1 call
	 * @param sipAccount - sip account.
	 */
	public boolean sdkAccountHasMultipleCalls(SipAccount sipAccount){
		// Counts conversations, not call records, whose SDK account handle matches. Example: two
		// conversations on handle 5 give callCount 2 and true; a single one gives false.
		int callCount = 0;
		for(SipConversation sipConversation : mConversations){
			if (sipConversation.getApi().getAccount().handle() == sipAccount.handle()){
				callCount++;
			}
		}
		Log.d(LOG_TAG, "sdkAccountHasMultipleCalls : callCount = " + callCount);
		return callCount > 1;
	}

	/**
	 * Reacts only to the SIP and tunnel registration channels: Created and Deleted add or remove
	 * the call listener for the channel's SDK account. For SIP alone, Registered ends this
	 * account's calls when VoIP is disallowed on mobile data, and Unregistered or
	 * RegistrationFailed ends or rejects every unfinished call of the account on that SDK account.
	 */
	@Override
	public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
		Log.d(LOG_TAG, "onChannelStateChanged state = " + state.getName() + " " + state.getChannel().name());
		SipAccount sipAccount;
		if (channelId.getChannel() == ERegistrationChannel.StrettoTunnel ||
				channelId.getChannel() == ERegistrationChannel.Sip) {
			if (channelId.getChannel() == ERegistrationChannel.StrettoTunnel) {
				// The cast holds because the tunnel channel reports tunnel states; the SIP branch
				// below casts to SIP states for the same reason.
				EStrettoTunnelRegistrationState s = (EStrettoTunnelRegistrationState) state;
				if (s == EStrettoTunnelRegistrationState.Created ) {
					if (addCallListenerForChannel(channelId.getChannel(), channelId.getId(), account)) {
						Log.d(LOG_TAG, "Listener successfully added for " + channelId.getChannel().name());
					}
				} else if (s == EStrettoTunnelRegistrationState.Deleted) {
					if (removeCallListenerForChannel(channelId.getChannel(), channelId.getId(), account)) {
						Log.d(LOG_TAG, "Listener successfully removed for " + channelId.getChannel().name());
					}
				}
			} else {
				ESipRegistrationState s = (ESipRegistrationState) state;
				if (s == ESipRegistrationState.Created) {
					if (addCallListenerForChannel(channelId.getChannel(), channelId.getId(), account)) {
						Log.d(LOG_TAG, "Listener successfully added for " + channelId.getChannel().name());
					}
				} else if (s == ESipRegistrationState.Deleted) {
					if (removeCallListenerForChannel(channelId.getChannel(), channelId.getId(), account)) {
						Log.d(LOG_TAG, "Listener successfully removed for " + channelId.getChannel().name());
					}
				} else if (s == ESipRegistrationState.Registered) {
					// Only applies while the device is on mobile data; on other networks
					// registered calls are left alone.
					boolean voipCallAccount = getAllowVoipCallAcc(account);
					INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
					if (!voipCallAccount && networkType == INetworkObserver.ENetworkType.MOBILE) {
						Log.d(LOG_TAG, "Hanging up calls on account " + account.getNickname() + " since voip calls are disabled on mobile data");
						hangupCall(account.getNickname());
					}
				} else if (s == ESipRegistrationState.Unregistered ||
						s == ESipRegistrationState.RegistrationFailed ) {
					// A copy of the records, so removals during the loop do not disturb it.
					List<CallData> callsData = getCalls();
					sipAccount = account.getSdkSipAccount();
					if (!callsData.isEmpty()) {
						for (CallData callData : callsData) {
							if (callData.getAccountNickname().equals(account.getNickname())) {
								SipConversation sipConversation = getConversation(callData.getCallId());

								if (sipConversation != null &&
										sipConversation.getApi().getAccount().handle() == sipAccount.handle()) {
									if (callData.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
										// Direction 0 (outgoing) is ended; any other direction is
										// rejected with 503.
										if (callData.getDirection() == 0) {
											sipConversation.end();
										} else {
											sipConversation.reject(503);
										}
										// The record is marked disconnected and observers told
										// right away; removal from the lists waits for the SDK's
										// ended event.
										callData.setPrevCallState(callData.getCallState());
										callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
										observers.notifyObservers((ICallStateObserver observer) -> {
											observer.onCallStateChange(callData.getCallId());
										});
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the channel has data holding an SDK account object; the listener may
	 * already exist, in which case addCallListener changes nothing.
	 */
	private boolean addCallListenerForChannel(ERegistrationChannel channel, String channelId, Account account) {
		Map<ERegistrationChannelData, Object> data = account.getChannelData(channel, channelId);
		if (data != null) {
			Object sdkAccountObj = data.get(ERegistrationChannelData.SdkAccount);
			if (sdkAccountObj != null) {
				addCallListener(account, (SipAccount) sdkAccountObj);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same lookup as addCallListenerForChannel, then clearCallListener with the native account so
	 * a running feature of that account is terminated.
	 */
	private boolean removeCallListenerForChannel(ERegistrationChannel channel, String channelId, Account account) {
		Map<ERegistrationChannelData, Object> data = account.getChannelData(channel, channelId);
		if (data != null) {
			Object sdkAccountObj = data.get(ERegistrationChannelData.SdkAccount);
			if (sdkAccountObj != null) {
				clearCallListener(((SipAccount) sdkAccountObj), account);
				return true;
			}
		}
		return false;
	}

    /**
     * mode is compared to ordinals of ECallDispositionMode: sendVM rejects with busy-everywhere,
     * callForward and pushCell redirect to sipUrl with a fixed reason text, and any other mode
     * does nothing yet still returns true. False only when the call has no conversation.
     */
    public boolean callDisposition(int callId, int mode, String sipUrl) {
        SipConversation conversation = getConversation(callId);

        if (conversation == null) {
            return false;
        }

        if (mode == ECallDispositionMode.sendVM.ordinal()) {
            conversation.reject(EStandardSipStatus.SC_BUSY_EVERYWHERE.getCode());
        } else if (mode == ECallDispositionMode.callForward.ordinal() ||
                mode == ECallDispositionMode.pushCell.ordinal()) {
            // sipUrl is passed on as given; the second argument is a fixed reason string.
            conversation.redirect(sipUrl, "Redirection;cause=5;text=\"Forward immediate\"");
        }

        return true;
    }

    /**
     * reject() without a code leaves the response code to the SDK's default; unknown ids are
     * ignored.
     */
    public void hangupCallBusy(int callId) {
        SipConversation conversation = getConversation(callId);

        if (conversation != null) {
            conversation.reject();
        }
    }

    /**
     * Rejects with any caller-chosen SIP status; unknown ids are ignored.
     */
    public void hangupCallByCode(int callId, int callHangupCode) {
        SipConversation conversation = getConversation(callId);

        if (conversation != null) {
            conversation.reject(callHangupCode);
        }
    }

    /*
     * Hang up all calls of the given account
     */

    public void hangupCall(String accountNickname) {
        // Ends each matching conversation; the records stay until their ended events arrive, and
        // calls without a conversation are skipped.
        for (CallData call : mCalls) {
            if (call.getAccountNickname().equals(accountNickname)) {
                SipConversation conversation = getConversation(call.getCallId());

                if (conversation != null) {
                    conversation.end();
                }
            }
        }
    }

    /**
     * Plays one ringback through SoundManager on the music stream and the current phone output,
     * chosen by the RingbackTone setting: the UK and EU choices use their own tone ids, any other
     * choice the default one. Only one ringback exists at a time, so while STARTED requests for
     * other calls are ignored.
     */
    public void startRingback(int callId) {
        Log.d("CallManager", "startRingback");
        if (ringbackStatus != RingbackStatus.STARTED) {
            ERingbackToneType ringbackToneChoice = (ERingbackToneType) settings.getEnum(ESetting.RingbackTone, ERingbackToneType.class);
            int soundResId;

            switch (ringbackToneChoice) {
                case UK:
                    soundResId = 37;
                    break;
                case EU:
                    soundResId = 38;
                    break;
                default:
                    soundResId = 36;
                    break;
            }
            // The tone is named by a "tone:" prefix plus its id; the returned handle is kept for
            // stopRingback.
            ringbackHandle = mSoundManager.playSound(mPhoneController.getPhoneAudioOutput(), AudioManager.STREAM_MUSIC, "tone:" + Integer.toString(soundResId), true);

            ringbackCallId = callId;
            Log.d("CallManager", "startRingback: Ring-back handle - " + ringbackHandle + " for call-Id = " + callId);
            // STARTED is set even when playSound returned -1; stopRingback then only clears the
            // state without touching SoundManager.
            ringbackStatus = RingbackStatus.STARTED;
        }
    }

    /**
     * Stops the ringback only when it is STARTED for this very call. Example: started for call 12;
     * stopRingback(13) logs an id mismatch and keeps playing, stopRingback(12) stops its handle
     * and resets the id to INVALID_CALL_ID. Repeated stop messages for the same call only log.
     */
    public void stopRingback(int callId) {
        Log.d("CallManager", "stopRingback");
        if (ringbackStatus == RingbackStatus.STARTED && ringbackCallId == callId) {
            if (ringbackHandle != -1) {
                Log.d("CallManager", "stopRingback: Stop sound handle - " + ringbackHandle);
                mSoundManager.stopSound(ringbackHandle);
                ringbackStatus = RingbackStatus.STOPPED;
                ringbackHandle = -1;
                ringbackCallId = INVALID_CALL_ID;
            }
            else {
                Log.d("CallManager", "stopRingback: Invalid handle, current handle = " + ringbackHandle + " call-id = " + ringbackCallId);
                Log.d("CallManager", "stopRingback: Clearing the ring-back call-id");
                ringbackCallId = INVALID_CALL_ID;
                ringbackStatus = RingbackStatus.STOPPED;
            }
        }
        else if (ringbackCallId != callId && ringbackCallId != INVALID_CALL_ID) {
            Log.d("CallManager", "stopRingback: Incorrect call-id");
        }
        else {
            Log.d("CallManager", "stopRingback: Incorrect ring-back status");
        }
    }

    /**
     * Runs a local conference of the current calls through ConferenceFeature; false when fewer
     * than two calls exist, the feature cannot run or the queue refuses it. Success and failure
     * are reported alike: every call's state and video status is re-announced and the listener
     * gets a null event.
     */
    public boolean connectCallMedia(final CallFeatureListener listener) {
        Log.i("CallManager", "Initiating Conference");
        ConferenceFeature feature = new ConferenceFeature(this);
        if (!feature.canExecute() || mCalls.size() < 2) {
            return false;
        }
        feature.addListener(new TelephonyFeatureListener() {
            @Override
            public void executionSuccess(TelephonyFeatureEvent evt) {
                Log.i("CallManager", "Conference successful");
                signalFeatureComplete();
                // Snapshot taken after the queue is released, so the notifications loop over a
                // fixed list even if calls are added or removed meanwhile.
                final ArrayList<CallData> activeCalls = new ArrayList<>();
                activeCalls.addAll(mCalls);
                observers.notifyObservers(observer -> {
                    for (CallData activeCall : activeCalls) {
                        observer.onCallStateChange(activeCall.getCallId());
                    }
                });
                listener.featureCompleted(null);
                for (CallData activeCall : activeCalls) {
                    fireOnMediaStatusUpdated(activeCall.getCallId(), ICallManagerObserver.EMediaType.Video);
                }
            }

            @Override
            public void executionFailure(TelephonyFeatureEvent evt) {
                signalFeatureComplete();
                final ArrayList<CallData> activeCalls = new ArrayList<>();
                activeCalls.addAll(mCalls);
                observers.notifyObservers(observer -> {
                    for (CallData activeCall : activeCalls) {
                        observer.onCallStateChange(activeCall.getCallId());
                    }
                });
                listener.featureCompleted(null);
                for (CallData activeCall : activeCalls) {
                    fireOnMediaStatusUpdated(activeCall.getCallId(), ICallManagerObserver.EMediaType.Video);
                }
            }

            @Override
            public void executionProgress(TelephonyFeatureEvent evt) {
                // Progress events only re-announce the call named in the event.
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
            }
        });
        return addToQueue(feature);
    }


    /*
     * Create a server conference using two active calls
     */

    public boolean connectServerConference(final int callId,
                                           final int otherConfCallId,
                                           final CallFeatureListener listener) {
        // Account handle -1 selects the form that creates a conference without an explicit
        // account.
        return connectServerConference(callId, otherConfCallId, listener, -1);
    }

    /*
     * Create a server conference using two active calls
     */

    public boolean connectServerConference(final int callId,
                                           final int otherConfCallId,
                                           final CallFeatureListener listener,
                                           final int accountHandle) {
        // Either adds a call to the running server conference or creates a new one at the
        // ServerConfURI setting, optionally bound to an account handle and call1's account
        // nickname. The conference object is stored before canExecute is checked, and
        // mInConference is raised before queueing; a failure restores it to its value from before
        // this request.
        Log.i("CallManager", "Conferencing calls " + callId + " " + otherConfCallId);
        mConferenceSettingUp = true;
        SipConversation conversation1 = getConversation(callId);
        SipConversation conversation2 = getConversation(otherConfCallId);
        // The call is looked up by its id, which equals the conversation handle.
        CallData call1 = getCall(callId);
        ServerConferenceFeature feature;
        // A failed add to a running conference leaves that conference running.
        final boolean joinsRunningConference = mInConference;

        if (mInConference) {
            /*
                Conference in progress and an additional call is being added to
                the conference
             */
            Log.d("CallManager", "ServerConferenceFeature in progress, add call to existing conference");
            feature = new ServerConferenceFeature(this, mConference, conversation1, conversation2);
        } else {
            if (accountHandle == -1) {
                feature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI),
                        conversation1, conversation2);
            } else {
                feature = new ServerConferenceFeature(this, call1.getAccountNickname(),
                        settings.getStr(ESetting.ServerConfURI), accountHandle, conversation1,
                        conversation2);
            }
        }
        // Stored even if canExecute fails below; later requests made while mInConference is true
        // reuse this object.
        mConference = feature.getConference();
        if (!feature.canExecute()) {
            mConferenceSettingUp = false;
            return false;
        }
        // Raised before the feature runs, so a second request arriving meanwhile is treated as
        // adding to this conference.
        mInConference = true;
        feature.addListener(new TelephonyFeatureListener() {
            @Override
            public void executionSuccess(TelephonyFeatureEvent evt) {
                Log.i("CallManager", "Calls " + callId + ", " + otherConfCallId + " conferenced successfully");
                signalFeatureComplete();
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
                listener.featureCompleted(null);
                mConferenceSettingUp = false;
            }

            @Override
            public void executionFailure(TelephonyFeatureEvent evt) {
                signalFeatureComplete();
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
                listener.featureCompleted(null);
                mConferenceSettingUp = false;
                // A failed new conference clears the flag; a failed addition leaves the existing
                // conference flagged.
                mInConference = joinsRunningConference;
            }

            @Override
            public void executionProgress(TelephonyFeatureEvent evt) {
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
            }
        });
        return addToQueue(feature);
    }

    /*
     * Return the call that currently has active audio
     */

    public CallData getActiveCall() {
        // First call in list order whose audio is ACTIVE; held or not yet connected calls are
        // skipped, and null means no call has active audio.
        for (CallData call : mCalls) {
            if (call.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
                return call;
            }
        }
        return null;
    }

    /*
     * Get the top via branch parameter from a sip invite request. Please note this
     * parameter has been prefixed with "branch=z9hG4bK" so remove it from the string
     */

    private String getTopViaBranchParameter(String request) {
        // Only the first Via line carrying the RFC 3261 branch cookie counts. Example: "Via:
        // SIP/2.0/UDP host;branch=z9hG4bKa1b2;rport" yields "a1b2"; a branch at the end of the
        // line runs to the line end. Returns an empty string, never null, when nothing matches.
        String elements = "";

        Scanner scanner = new Scanner(request);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.startsWith("Via:")) {
                int pos = line.indexOf("branch=z9hG4bK");
                if (pos != -1) {
                    int start = pos + "branch=z9hG4bK".length();
                    int end = line.indexOf(";", start);
                    if (end == -1) {
                        end = line.length();
                    }
                    elements = line.substring(start, end);
                    Log.d("CallManager", "Session Id = " + elements);
                    break;
                }
            }
        }
        return elements;
    }

    /*
     * Get the SIP Call Id value from a SIP request
     */

    private String getSipCallId(String request) {
        // Takes the first line containing "Call-ID:" and drops the header name's length from the
        // line start, so the header is expected at the start of its line. Example: "Call-ID:
        // 7f3a@host" gives "7f3a@host". Empty for a null message or when no such line exists.
        String sipCallId = "";
        if (request != null) {
            Scanner scanner = new Scanner(request);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                int pos = line.indexOf("Call-ID:");
                if (pos != -1) {
                    sipCallId = line.substring("Call-ID:".length(), line.length()).trim();
                    Log.d("CallManager", "Call Id = " + sipCallId);
                    break;
                }
            }
        }
        return sipCallId;
    }

    /**
     * Returns whether VoIP calls are allowed on this account. The account flag DisableVoipCallsAcc
     * is normally inverted, but when the global feature setting read first is on, the flag is
     * returned as is. Example: setting off and flag true give false; setting on and flag true give
     * true.
     */
    public boolean getAllowVoipCallAcc(Account account) {
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband)) {
            return account.getBool(EAccountSetting.DisableVoipCallsAcc);
        } else {
            return !account.getBool(EAccountSetting.DisableVoipCallsAcc);
        }
    }

    /**
     * Admission of a new incoming conversation, in order: ignore repeats of the same handle,
     * derive a session id, reject malformed callers (400), copies arriving on both tunnel and SIP
     * (486), codec mismatches (488) and encryption conflicts (415), build and classify the record,
     * apply the intercom and busy rules, accept loopback tests, add the call, enforce the call
     * limit and the mobile-data rule, schedule auto-answer, and finally accept replacement calls
     * at once or announce the new call.
     */
    private void onIncomingCall(final Account account,
                                final SipConversation conversation,
                                final Conversation.ConversationEvents.NewConversationEvent conversationState) {
        // If we find an duplicate of the same call, ignore the event
        CallData existingCall = getCall(conversation.handle());
        // A record already keyed by this handle means the event was handled before; nothing is
        // changed.
        if (existingCall != null) {
            Log.d("CallManager", "onIncomingCall event is fired more than once for callId: " + existingCall.getCallId());
            return;
        }
        SipAccount sipAccount = conversation.getApi().getAccount();
        // Never null: an empty string when the message has no branch cookie.
        String sessionId = getTopViaBranchParameter(conversationState.getSipMessage());
        boolean isPushCall = false;
        // Determine if this came from the signalling tunnel
        if (sipAccount.getSettings().getTunnelConfig() != null && sipAccount.getSettings().getTunnelConfig().getTunnelType() == 1) {
            // Tunnel type 1 marks a call that arrived over the push tunnel; such a call later
            // stores the tunnel's own session id.
            isPushCall = true;
            Log.d("CallManager", "Public push call, sessionid = " + sessionId + ", sessionid associated with tunnel = " + sipAccount.getSettings().getTunnelConfig().getStrettoTunnelSessionID());

        }
        // The remote address is parsed here only to validate its user part.
        SipUri.ParsedSipContactInfos parsedInfo = SipUri.parseSipContact(conversationState.getRemoteAddress());

        // Blank user names pass; only a non-blank name that fails validation is rejected.
        if (!TextUtils.isEmpty(parsedInfo.userName.trim()) && !Validator.isValidUserName(parsedInfo.userName)) {
            Log.d("CallManager", "Invalid remote username, rejecting with a 400");
            conversation.reject(EStandardSipStatus.SC_BAD_REQUEST.getCode());
            return;
        }


        Log.d("CallManager", "Session id for the incoming call = " + sessionId);
        // De-duplicate calls that come in on the tunnel and regular channel
        if (sessionId != null) {
            // A matching session id on an incoming call with a different handle means the same
            // call arrived again over the other channel, so the newer copy is rejected.
            for (CallData call : mCalls) {
                if (!TextUtils.isEmpty(call.getSessionId())) {
                    if (call.getSessionId().equals(sessionId)) {
                        if (call.getDirection() == 1 && call.getCallId() != conversation.handle()) {
                            Log.d("CallManager", "Duplicate call on the stretto tunnel, rejecting with a 486");
                            conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                            return;
                        }
                    }
                }
            }
        }

        // Check the encrypt audio setting
        EEncryptAudio encryptMode = (EEncryptAudio) account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);

        // Check the media encryption now
        boolean secureMedia = false;
        // Both flags come only from remote entries of media type 1 with direction 1; encryption
        // mode 2 sets secureMedia.
        boolean secureMediaRequired = false;
        boolean rejectCall = false;
        boolean rejectCallMediaTypeMismatch = false;

        for (Conversation.MediaInfo mediaInfo : conversationState.getRemoteMediaInfoList()) {
            if (mediaInfo.getMediaType() == 1 && mediaInfo.getMediaDirection() == 1) {
                if (mediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() == 2) {
                    secureMedia = true;
                }
                if (mediaInfo.getMediaEncryptionOptions().getSecureMediaRequired()) {
                    secureMediaRequired = true;
                }
            }
        }

        /*
         * Reject with a 488 for any type of codec mismatch
         */

        if (!conversationState.getIsCodecsMismatched() && !conversationState.getisAudioCodecsMismatched()) {
            // Nothing to do
        } else {
            // Mark call for rejecting with 488
            rejectCall = true;
            // Chooses the rejection code below; a codec mismatch takes precedence over the
            // encryption checks.
            rejectCallMediaTypeMismatch = true;
            Log.d("CallManager", "Rejecting call because of codec mismatch");
        }

        if (!rejectCall) {
            // Always rejects plain media only when the remote actually listed media, so an offer
            // with an empty media list is admitted; Never rejects when the remote demands secure
            // media; other modes never reject here.
            if (encryptMode == EEncryptAudio.Always) {
                // Reject incoming non-encrypted call
                rejectCall = !secureMedia && !conversationState.getRemoteMediaInfoList().isEmpty();
            } else if (encryptMode == EEncryptAudio.Never && secureMediaRequired) { // Reject incoming encrypted call
                rejectCall = true;
            }
        }

        // Rejected calls are not added to the lists and observers are not told.
        if (rejectCall) {
            if (rejectCallMediaTypeMismatch) {
                conversation.reject(EStandardSipStatus.SC_NOT_ACCEPTABLE_HERE.getCode());
            } else {
                conversation.reject(EStandardSipStatus.SC_UNSUPPORTED_MEDIA_TYPE.getCode());
            }
            return;
        }
        // The conversation handle becomes the call id; the push account id is the SDK account
        // handle only for tunnel calls, -1 otherwise.
        final CallData call = new CallData(conversation.handle(), conversationState.getRemoteAddress(), conversationState.getRemoteDisplayName(),
                isPushCall ? sipAccount.handle() : -1);

        // Tunnel calls store the tunnel's session id instead of the Via branch.
        if (isPushCall) {
            call.setSessionId(sipAccount.getSettings().getTunnelConfig().getStrettoTunnelSessionID());
        } else {
            call.setSessionId(sessionId);
        }
        // 1:1 intercom needs the intercom feature, 1:1 intercom enabled, and an auto-answer
        // request in the offer.
        if (settings.getBool(ESetting.FeatureIntercom) && settings.getBool(ESetting.OneToOneIntercomEnabled) && conversationState.getAutoAnswer()) {
            call.setCallType(CallData.ECallType.INTERCOM_1TO1);
        }

        // Previous state NULL marks a record that has not changed state yet.
        call.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
        call.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
        call.setAccountNickname(account.getNickname());
        call.setDirection(1);
        call.setCallInfo(conversationState.getAlertInfoHeader());
        call.setSecureMediaAvailable(secureMedia);
        call.setRemoteMediaInfo(conversationState.getRemoteMediaInfoList());
        call.setRemoteDisplayName(conversationState.getRemoteDisplayName());
        // The SIP Call-ID is kept so a second copy with the same Call-ID can be recognised while
        // this call is still being set up.
        call.setSipCallId(getSipCallId(conversationState.getSipMessage()));

        // 1:1 Intercom call
        if (call.getCallType() == CallData.ECallType.INTERCOM_1TO1) {
            // An incoming 1:1 intercom call hangs up each outgoing call still in CALLING,
            // CONNECTING, INCOMING or EARLY through hangupCall, and is then admitted without the
            // busy rule.
            for (CallData intCall : mCalls) {
                if (intCall.getDirection() == 0) {
                    ICallStateObserver.ECallStates state = intCall.getCallState();
                    if (state == ICallStateObserver.ECallStates.STATE_CALLING || state == ICallStateObserver.ECallStates.STATE_CONNECTING || state == ICallStateObserver.ECallStates.STATE_INCOMING || state == ICallStateObserver.ECallStates.STATE_EARLY) {
                        hangupCall(intCall.getCallId());
                    }
                }
            }
        }
        // if device already on call, this one need to be rejected
        else {
            // While any call is flagged as being replaced, establishing calls do not cause a busy
            // rejection below.
            CallData callToReplace = null;
            for (CallData otherCall : mCalls) {
                if (otherCall.isCallBeingReplaced()) {
                    callToReplace = otherCall;
                    break;
                }
            }
            // Busy rule, only for conversation type 1200: if any tracked call is still
            // establishing, the new call is rejected with 486.
            for (CallData otherCall : mCalls) {
                ICallStateObserver.ECallStates state = otherCall.getCallState();
                if (conversationState.getConversationType() == 1200 &&
                        (state == ICallStateObserver.ECallStates.STATE_CALLING || state == ICallStateObserver.ECallStates.STATE_CONNECTING || state == ICallStateObserver.ECallStates.STATE_INCOMING || state == ICallStateObserver.ECallStates.STATE_EARLY) &&
                        callToReplace == null) {
                    Log.d("CallManager", "Reject call because another call is establishing");
                    call.setCallRejected(true);
                    // When the establishing call has the same session id or SIP Call-ID, the new
                    // one is its duplicate and is rejected without a record; otherwise the
                    // rejected call is added, flagged rejected, so its ended event is handled like
                    // any other call.
                    if ((!TextUtils.isEmpty(otherCall.getSessionId()) && otherCall.getSessionId().equals(call.getSessionId())) || (!TextUtils.isEmpty(otherCall.getSipCallId()) && otherCall.getSipCallId().equals(call.getSipCallId())) ) {
                        Log.d("CallManager", "Call with the same session/call id received, probably on push and sip channel");
                    } else {
                        addCall(call, conversation);
                    }
                    conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                    return;
                }
            }
        }

        // Local loop test call
        if (conversationState.getRemoteAddress().equalsIgnoreCase("sip:loopback@127.0.0.1")) {
            // Loopback test calls are answered at once with audio direction 3 and never enter the
            // call lists or reach observers.
            Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();

            mediaInfo.setMediaDirection(3);
            mediaInfo.setMediaType(1);
            conversation.configureMedia(mediaInfo);
            conversation.accept();
            return;
        }

        // The new call is counted before the limit check. Example: maxCalls 2 with two calls
        // present; the third makes the size 3, which exceeds 2, so it is rejected with 486 unless
        // forwarding is on with a forward number.
        addCall(call, conversation);
        // Read here but only used for conversation type 1200 when the limit is not exceeded.
        boolean allowVoipCallAcc = getAllowVoipCallAcc(account);
        INetworkObserver.ENetworkType conType = mNetworkModule.getConnectionType();

        // Check if the max calls settings is reached
        if (conversationState.getConversationType() == 1200) {
            if (mCalls.size() > maxCalls) {
                // With forwarding enabled and a forward number set, a call over the limit is kept
                // and continues to the steps below.
                if (!settings.getBool(ESetting.ForwardCalls) || TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber))) {
                    Log.d("CallManager", "Max calls reached, rejecting call");
                    call.setCallRejected(true);
                    conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                    return;
                }
            } else if (!allowVoipCallAcc && conType == INetworkObserver.ENetworkType.MOBILE) {
                // Under the limit, an account that disallows VoIP rejects calls arriving while on
                // mobile data.
                Log.d("CallManager", "VoIP call received on mobile data when 'Disable VoIP Calls' is enabled in account settings, rejecting call");
                call.setCallRejected(true);
                conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                return;
            }
        }

        // Answer call automatically if needed
        if (shouldAutoAnswerCall(account, conversationState)) {
            // Delay in milliseconds from the answer-after parameter, 0 when absent or unparseable;
            // the answer is posted to the main looper and goes through the phone controller like a
            // user answer.
            long delay = parseSipCallInfoDelay(conversationState.getSipMessage());
            Log.d("CallManager", "Answering automatically");
            call.setAutoAnswered(true);
            managerHandler.postDelayed(() -> mPhoneController.incomingVoipCallAccepted(call.getCallId()), delay);
        }
        // 1230 is a replacement call. A replaced call missing from mCalls is not marked or used
        // for the direction.
        if (conversationState.getConversationType() == 1230) {
            // Flags the replaced call so its ended event clears its replacement and conference
            // flags, and so establishing calls are not rejected as busy meanwhile.
            CallData replacedCall = getCall(conversationState.getConversationToReplace());
            if (replacedCall != null) {
                replacedCall.setCallBeingReplaced(true);
            }
            // A replacement is confirmed at once and inherits the direction of the call it
            // replaces, when that call is tracked.
            call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
            if (replacedCall != null) {
                call.setDirection(replacedCall.getDirection());
            }
            Log.i("CallManager", "Call " + conversationState.getConversationToReplace() + " with " +
                    (replacedCall != null ? replacedCall.getRemoteUri() : null) + " is being replaced by call " +
                    conversation.handle() + " with " + conversationState.getRemoteAddress());

            Log.i("CallManager", "Answering replacement call " + conversation.handle() + " with 200/OK");

            // The replacement is accepted with audio direction 1 and the account's encryption,
            // without involving observers or the user.
            Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
            mediaInfo.setMediaDirection(1);
            mediaInfo.setMediaType(1);
            mMediaEncryption.applyEncryptionMode(account, mediaInfo);
            conversation.setBestEffortMediaEncryption(encryptMode == EEncryptAudio.BestEffort);
            conversation.configureMedia(mediaInfo);
            conversation.accept();

        } else {
            // Normal incoming calls are only announced; answering is left to observers, the user
            // or the auto-answer post above.
            observers.notifyObservers(observer -> {
                observer.onCallStateChange(call.getCallId());
            });
        }
    }

    /**
     * Extracts the answer-after value: the text after "answer-after=" on the first line containing
     * it, up to the line end. Example: a Call-Info line ending in ";answer-after=3" gives 3, while
     * "answer-after=3;x=1" fails to parse and gives 0. The request must not be null.
     */
    private Long parseSipCallInfoDelay(String request) {
        long delay = 0;
        if (request.contains("answer-after")) {
            try (Scanner scanner = new Scanner(request)) {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    int pos = line.indexOf("answer-after=");
                    if (pos != -1) {
                        String callInfo = line.substring(pos + "answer-after=".length(), line.length());
                        try {
                            delay = Long.parseLong(callInfo);
                        } catch (NumberFormatException e) {
                            Log.d("CallManager", "value of call info field is not long");
                        }
                        break;
                    }
                }
            }
        }
        return delay;
    }

    /**
     * Sends a ringing provisional response on the call's conversation; unknown ids do nothing.
     */
    public void sendRinging(int callId) {
        final SipConversation conversation = getConversation(callId);
        if (conversation != null) {
            conversation.sendRingingResponse();
        }
    }

	/**
	 * Auto-answers only when the feature is on in settings and at least one trigger applies (app
	 * setting, account setting, or a server request the account accepts), and nothing blocks it:
	 * do-not-disturb from own presence or the system, another call present, call forwarding, a
	 * transferred call, or a native call in progress.
	 */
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
		// onIncomingCall adds the new call before asking, so a size of 2 already means one other
		// call. Example: one existing call plus the new one gives 2, so no auto-answer.
		boolean alreadyInCall = mCalls.size() > 1;
		boolean callForwardingEnabled = settings.getBool(ESetting.ForwardCalls);
		// conversation type 1230 marks a transferred call
		boolean transferRequested = (newConversationEvent.getConversationType() == 1230);
		// Native call state comes from the phone controller.
		boolean nativeCallInProgress = mPhoneController.isNativeCallInProgress();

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

	/**
	 * Starts an outgoing call and returns its new call id, or -1 when a feature is already
	 * running, the account or its SDK account is missing, the feature cannot run, or the queue
	 * refuses it. The call itself is placed later, when the consumer hands the feature to the main
	 * looper.
	 */
	public int dial(@NonNull DialData dial) {
		Log.d("CallManager", "dial "+dial.outUri+" using acc : "+dial.nickname+ " video : "+dial.doOfferVideo);
		
		// Unlike the other operations, dialing does not wait behind a running feature; it is
		// refused.
		if (featureInProgress != null) {
			Log.e("CallManager", "There is a feature in progress " + featureInProgress);
			return -1;
		}

		Account account = mAccounts.getAccountByNickname(dial.nickname);
		SipAccount sipAccount = account != null ? account.getSdkSipAccount() : null;

		if (sipAccount != null) {
			// Codec configuration is requested for this account and network before the feature is
			// built; vccs calls also get Opus and VP8 enabled.
			configureCodecs(mNetworkModule.isWifiConnected(), account, dial.isVccs);
			EEncryptAudio encryptAudio = (EEncryptAudio) account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);

			// A caller-set intercom type is kept; otherwise the number decides, and
			// dial.intercomCallType is overwritten with the result.
			if (dial.intercomCallType != CallData.ECallType.INTERCOM_1TO1 && dial.intercomCallType != CallData.ECallType.INTERCOM_1TOMANY) {
				dial.intercomCallType = OutgoingIntercomCallFeature.isIntercomNumber(settings, dial.outUri);
			}

			OutgoingCallFeature feature = null;
			if(dial.intercomCallType == CallData.ECallType.INTERCOM_1TO1 || dial.intercomCallType == CallData.ECallType.INTERCOM_1TOMANY) {
				feature = new OutgoingIntercomCallFeature(this, dial.nickname, dial.outUri, encryptAudio, false, dial.intercomCallType, mMediaEncryption);
			} else {
				feature = new OutgoingCallFeature(this, dial.nickname, dial.outUri, encryptAudio, dial.doOfferVideo, mMediaEncryption);
			}

			if (feature.canExecute()) {
				Log.i("CallManager",  "Outgoing call feature is " + feature);

				// A new listener per outgoing call; its constructor resets the ringback status.
				feature.addListener(new OutgoingCallFeatureListenerImpl(this.observers));
				feature.setSipAccount(sipAccount, dial, account.getId(), getContext());
				
				// Known before execution, so the caller can track the call from the start.
				int callId = feature.getNewCallId();

                try {
                    // A refusal returns -1 and the listener never fires.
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
		
		return -1;
	}

	/**
	 * Queues a HoldFeature for the call; false when the call has no conversation, the feature
	 * cannot run or the queue refuses it. The caller's listener gets SC_OK for the requested call
	 * and SC_BAD_REQUEST on failure.
	 */
	public boolean hold(final int callId, final CallFeatureListener listener) {
		Log.i("CallManager", "Holding call " + callId);
		SipConversation sipConversation = getConversation(callId);
		
		if (sipConversation == null) {
			return false;
		} 
		
        // Music on hold is enabled or disabled in the SDK before the hold is even queued.
        advisePlayerOnHoldPrepStart();
		final HoldFeature feature = new HoldFeature(this, sipConversation);

		if (feature.canExecute()) {
			feature.addListener(new TelephonyFeatureListener() {
				final int holdCallId = callId;
	
				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					signalFeatureComplete();
	
					// The listener is only told when the event concerns the requested call; the
					// media and state notifications go out for whichever call the event names.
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
					// Failure reports a status only; no state or media notifications are sent.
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

	/**
	 * Queues a ResumeFeature; refused during a blind transfer. If resuming fails with status 599,
	 * the call named in the event is held first and this same feature is executed directly once
	 * that hold finishes or that call ends; other failures report SC_BAD_REQUEST.
	 */
	public boolean resume(final int callId, final CallFeatureListener listener) {
		Log.i("CallManager", "Resuming call " + callId);
		SipConversation sipConversation = getConversation(callId);
		
		if (sipConversation == null) {
			return false;
		}
		
		// The record must exist whenever the conversation does; it is read without a null check.
		CallData callData = getCall(callId);

		if (callData.isBlindTransferInited()) { // prevent resume while transferring
			Log.e("CallManager", "Resume : Failure(Transfer in progress)");
			return false;
		}
		
		// Only a locally held call turns music on hold off here; a remotely held call keeps the
		// current setting.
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
					featureEvt.setStatusCode(EStandardSipStatus.SC_OK.getCode());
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

					// Status 599 with a call in the event triggers a hold of that call followed by
					// a retry; any other failure reports SC_BAD_REQUEST.
					if (event != null && event.getStatusCode().intValue() == 599) {
						CallData activeCall = event.getCall();

						if (activeCall != null) {

							Log.d("CallManager", "Resume : Failure(callid " + callId + ")");
							CallFeatureListener holdFeatListener = new CallFeatureListener() {

								@Override
								public void featureCompleted(CallFeatureEvent event) {
									Log.d("CallManager", "Hold feature completed, resume call now");
									try {

										// The retry calls execute() directly, bypassing the queue
										// and its timeout monitor.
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
								
							// This hold goes through the queue, behind whatever is already
							// waiting.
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
     * Looks up a codec's priority in the audio cell, audio Wi-Fi or video priority map from
     * settings; 100 when the map or the entry is missing. Example: a Wi-Fi audio map {G722: 5}
     * gives G722 priority 5 and every other codec 100.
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

    /**
     * Video codecs are enabled only when licensed, enabled globally and enabled on the account.
     */
    private void configureCodecs(boolean isWifi, Account acc, boolean vccs){
        boolean videoEnabled = checkFeature(EFeature.Video) &&
                settings.getBool(ESetting.VideoEnabled) &&
                acc.getBool(EAccountSetting.VideoEnabled);
        configureCodecs(isWifi, videoEnabled, vccs);
    }

	/**
	 * Applies codec settings to the SDK asynchronously: the audio and video codec lists arrive in
	 * callbacks, and each codec gets its enabled state, priority and payload type from settings
	 * for the current network. If no audio codec ends up enabled, G711u is turned on; vccs calls
	 * also get Opus and VP8.
	 */
	private void configureCodecs(final boolean isWifi, final boolean videoEnabled, boolean vccs) {
		//enable/disable audio codecs
        final Map<ECodecType, Integer> payloadTypeMap = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);
		mSoundManager.getCodecs(audioCodecs -> {
                // Current SDK payload types per mapped codec, used to refuse overrides that would
                // duplicate another codec's payload type.
                Map<ECodecType, Integer> allowedPayloadTypes = new EnumMap<>(ECodecType.class);
                for (Audio.AudioCodecInfo codec : audioCodecs) {
                    ECodecType codecType = TypeMapping.mapCodecType(codec);
                    if (codecType != null) allowedPayloadTypes.put(codecType, codec.getPayloadType());
                }

				boolean haveAtLeastOneEnabledCodecs = false;
				boolean haveOpusEnabledForVccsCalls = false;
				for (Audio.AudioCodecInfo codec : audioCodecs) {
					ECodecType codecType = TypeMapping.mapCodecType(codec);
					// On CPUs not rated very fast, Opus full-band and the wideband and HD SILK
					// codecs stay disabled whatever the settings say.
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

                        // A configured payload type replaces the SDK's only when
                        // allowPayloadTypeOverride accepts it.
                        if (allowPayloadTypeOverride(codecType, payloadTypeMap, allowedPayloadTypes)) {
                            payloadType = payloadTypeMap.get(codecType);
                        }
					}

					// Every codec in the SDK list is written, including unmapped ones, which end
					// up disabled with the SDK's own payload type.
					sipAudio.setCodecEnabled(codec.getId(), enabled);
					sipAudio.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, true));
					sipAudio.setCodecPayloadType(codec.getId(), payloadType);
				}

				// enable PCMU if no other codec enabled
				if (!haveAtLeastOneEnabledCodecs) {
					// Fallback so an offer always has a codec: it picks the codec whose setting
					// maps back to G711u, enables it and keeps its payload type.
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

				// vccs calls need Opus, so it is enabled when the settings left it off.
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

				// Video quality follows the network (the Wi-Fi or the mobile setting), Maximum
				// when unset.
				EVideoQualityLevel videoQualityLevel = (EVideoQualityLevel)settings.getEnum(
							isWifi ? ESetting.VideoQualityWifi : ESetting.VideoQualityMobile, EVideoQualityLevel.class);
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

					// VP8 is always disabled on one tablet model listed in Device.EModel.
					if (codecType == ECodecType.VP8 && (Utils.getDevice(getContext()).getModel() == Device.EModel.SamsungGalaxyTab4_80)) {
						enabled = false;
					}

					// Worked case: vccs call, VP8 setting off, video allowed: (false || true) &&
					// true enables VP8; with video not allowed every video codec is disabled.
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

    /**
     * Reconfigures codecs for the account owning the conversation, on the current network, without
     * the vccs extras.
     */
    public void configureCodecs(SipConversation conversation) {
        Account acc = Accounts.get(getContext()).getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()));
        configureCodecs(mNetworkModule.isWifiConnected(), acc,false);
    }

    /**
     * Permits a configured payload type only in the dynamic range 96 to 127 and only if no other
     * codec already uses it in the SDK. Example: Opus set to 111 while SILK has 111 gives false;
     * Opus set to an unused 120 gives true; 8 gives false.
     */
    private static boolean allowPayloadTypeOverride(ECodecType codecType, Map<ECodecType, Integer> payloadTypeMap, Map<ECodecType, Integer> allowedPayloadTypes) {
        final Integer payloadType = payloadTypeMap.get(codecType);
        if (payloadType == null || payloadType < dynamicPlTypeStart || payloadType > dynamicPlTypeEnd) {
            // only dynamic payload types may be overridden
            return false;
        }
        for (Map.Entry<ECodecType, Integer> entry : allowedPayloadTypes.entrySet()) {
            if ((codecType != entry.getKey()) && (entry.getValue().intValue() == payloadType.intValue())) {
                // overriding payload type will result in duplicates
                return false;
            }
        }
        return true;
    }

	/**
	 * True when video is licensed, globally enabled, the call is not in a conference and the
	 * account enables video. When it gets as far as the account check, it also configures the
	 * conversation's audio and video encryption before returning.
	 */
	public boolean isVideoEnabled(SipConversation conversation) {
        if (conversation != null) {
            CallData call = getCall(conversation);
            if (call != null) {
                boolean videoEnabledLicensed = checkFeature(EFeature.Video)
                        && settings.getBool(ESetting.VideoEnabled);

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
		// Callers pass a media direction as mediaStatus, so direction 1 means active and the other
		// listed values inactive; any other value leaves the record unchanged.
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
			// Active audio also clears the remote-hold flag.
			if (mediaType == 1) {
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
                call.setRemoteHold(false);
			} else if (mediaType == 2) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Records the first video codec and the first audio codec found into the call's analytics
	 * data.
	 */
	public void updateCodecInfo(CallData call, List<Conversation.MediaInfo> mediaList) {
		boolean isAudioCodecUpdated = false;
		boolean isVideoCodecUpdated = false;

		// Worked case: a call held locally with audio direction 2; the skip test is false because
		// the call is on hold, so the audio codec is still recorded. The same video entry in a
		// conference is skipped.
		for (Conversation.MediaInfo mediaInfo : mediaList) {

			// skip media that is not in direction 1 unless the call is on hold; video in a conference is always skipped then
			if (mediaInfo.getMediaDirection() != 1 
					&& ((call.getInConference() && mediaInfo.getMediaType() == 2)
							|| (!call.getRemoteHold() && !call.getOnHold()))) {
				continue;
			}

			// Video codecs are never recorded for conference calls.
			if (!isVideoCodecUpdated && mediaInfo.getMediaType() == 2 && (!call.getInConference())) {
				// The video codec is stored as "name/max framerate", e.g. "VP8/30.0"; audio below is
				// stored as "name/clock rate", e.g. "PCMU/8000".
				call.getAnalyticsData().setVideoCodec(mediaInfo.getVideoCodec().getPlname() + "/" + mediaInfo.getVideoCodec().getMaxFramerate());
				isVideoCodecUpdated = true;
			} else if (!isAudioCodecUpdated && mediaInfo.getMediaType() == 1) {
				call.getAnalyticsData().setAudioCodec(mediaInfo.getAudioCodec().getPlname() + "/" + mediaInfo.getAudioCodec().getPlfreq());
				isAudioCodecUpdated = true;
			}
		}
	}

	/**
	 * Returns a display name for the given audio codec.
	 */
	private String getAudioCodecName(Conversation.AudioCodec codec) {
		// Maps SDK payload name and clock rate to a display name; pairs not listed fall back to
		// name plus rate. Example: SILK at 16000 gives SILK-WB, SILK at 12000 gives SILK12000, L16
		// at 16000 gives L1616000.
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
	 * If the running feature concerns this call, that feature is cancelled instead: an outgoing
	 * call, a transfer, an incoming transfer (for either of its two calls) or a server conference
	 * with this id; a running local conference is cancelled for any id. Otherwise a CancelFeature
	 * is queued. True means a cancel was started or queued.
	 */
	public boolean hangupCall(final int callId) {
		Log.d("CallManager", "hangupCall call-id " + callId);
		if (featureInProgress != null) {

			Log.d("CallManager", "Currently executing feature " + featureInProgress + " with call-id = " + featureInProgress.getCallId());

			if (featureInProgress instanceof OutgoingCallFeature) {
				OutgoingCallFeature feature = (OutgoingCallFeature) featureInProgress;
				if (feature.getCallId() == callId) {
					if (!feature.isCancelInProgress()) {
						try {
							// The monitor is re-armed only when the old one already fired, that
							// is, the outgoing call outlived its 20-second timeout; the cancel
							// then gets another 10 seconds before terminate is requested.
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
							feature.cancel();
						} catch (Exception e) {
							Log.e("CallManager", e.toString());
							return false;
						}
					}
					// Also returns true when a cancel was already under way, without calling
					// cancel() again.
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
				// Any hang-up while a local conference feature runs cancels that feature, whatever
				// call id was given, and no CancelFeature is queued.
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

		// Hanging up the server conference handle clears the conference flag before the cancel is
		// queued.
		if (mConference != null && callId == mConference.handle()) {
			mInConference = false;
		}

		// Reached when no running feature matched, e.g. an outgoing feature for another call; the
		// cancel then waits in the queue behind it.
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
		// Blind transfer of a call to aNumber via TransferFeature; false when the call is unknown,
		// the feature cannot run or the queue refuses it. Either outcome shows a toast, notifies
		// transfer status and state, and clears the conference flag when the conference call was
		// transferred.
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
					// Both parts come from resources; a collected context leaves them empty but
					// the toast still shows the status code.
					String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
					message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabCallFailed) );
					message += " " + anEvent.getStatusCode();
					mToaster.toastLongWhenInForeground(message);
					observers.notifyObservers(aObserver -> {
						aObserver.onTransferStatus(anEvent.getCall().getCallId(), anEvent.getStatusCode());
						aObserver.onCallStateChange(anEvent.getCall().getCallId());
					});
					// A failed transfer of the conference handle still clears mInConference.
					if (mConference != null && anEvent.getCall().getCallId() == mConference.handle()) {
						mInConference = false;
					}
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
					// The transferred call has ended and leaves the lists, as a hung-up call does (the
					// calls of a cancelled transfer end later, through the default handler).
					if (anEvent.getCall().getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
						removeCall(anEvent.getCall().getCallId());
					}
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
		// Attended transfer of call1 to the party of call2. Unknown calls or a feature that cannot
		// run end silently, and the queue's answer is not checked, so a refused request never
		// reaches aListener.
		Log.d("CallManager", "Transfer callid " + callId1 + " to callid " + callId2);
		SipConversation call1 = getConversation(callId1);
		SipConversation call2 = getConversation(callId2);

		if (call1 == null || call2 == null) {
			Log.d("CallManager", "Unable to find two calls to transfer");
			return;
		}

		// The two-conversation constructor selects the replacing form of the transfer.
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
					aListener.featureCompleted(null);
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
					// Both calls have ended and leave the lists, as hung-up calls do (the calls of a
					// cancelled transfer end later, through the default handler).
					for (int endedId : new int[] {callId1, callId2}) {
						CallData ended = getCall(endedId);
						if (ended != null && ended.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
							removeCall(endedId);
						}
					}
					aListener.featureCompleted(null);
					String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
					message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabCallSuccess) );
					mToaster.toastLongWhenInForeground(message);
				}

			});
			addToQueue(feature);
		}
	}

	/**
	 * Splits the local conference through SplitFeature and needs at least two calls; the listener
	 * is called only on success, when every call's state is re-announced.
	 */
	public void splitConference(final CallFeatureListener aListener) {
		if (mCalls.size() < 2) {
			Log.d("CallManager", "Need two calls to split");
			return;
		}

		SplitFeature feature = new SplitFeature(this);

		if (feature.canExecute()) {
			feature.addListener(new TelephonyFeatureListener() {
				@Override
				public void executionFailure(final TelephonyFeatureEvent anEvent) {
					// Failure only releases the queue; aListener is not told and no state is
					// re-announced.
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
	 * Sends each recognised character as a DTMF tone in turn: digits 0-9 as themselves, '*' as 10,
	 * '#' as 11, anything else skipped. Example: "12#a" sends 1, 2 and 11. The second argument to
	 * startDtmfTone is false for every digit.
	 */
	public void sendDtmf(int callId, String aDTMF) {
		Log.d("CallManager", "sendDtmf for callid " + callId + " DTMF string = " + aDTMF);
		SipConversation call = getConversation(callId);
		if (call != null) {

			char[] dtmfArray = aDTMF.toCharArray();
			for (int dtmfChar = 0; dtmfChar < dtmfArray.length; dtmfChar++) {

				int digit = dtmfArray[dtmfChar];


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
				call.startDtmfTone(digit, false);
			}
		}
	}

	/**
	 * Copies hold.wav and an interruption announcement for the current language into app storage;
	 * when the language file is missing, the English one is used.
	 */
	private void setMusicOnHoldResource(final Context ctx) {
		if (gFeatureMusicOnHold) {
			final Stopwatch watch = new Stopwatch("setMusicOnHoldResource");
			CopyMoHFile(ctx, "hold.wav", "hold.wav");
			String language = Locale.getDefault().getLanguage();

			// Example: language "de" tries interrupt_de.wav first and falls back to
			// interrupt_en.wav; both are saved as interrupt.wav.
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
	 * Copies one asset into app storage and returns false on any I/O error. The storage is chosen
	 * on each call, so a copy made while the user is still locked lands in device-protected
	 * storage and a later one in the normal files directory.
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

	/**
	 * Copies in 1 KB chunks until read() returns -1; closing both streams is left to the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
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
	 * Enables SDK music on hold when the MoH setting is on or native interruptions are not set to
	 * Silence; only MoH off together with Silence disables it.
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
	 * Turns SDK music on hold off only when the MoH setting is on; with it off, whatever
	 * advisePlayerOnHoldPrepStart set stays in place.
	 */
	private void restoreStateOfPlayerOnHold() {
		boolean isEnabled = settings.getBool(ESetting.PlayMusicOnHold);

		if (isEnabled) {
			MediaManager.get(getSdk()).setMoHEnabled(false);
		}
	}


	/**
	 * Chooses what the held conversation hears. During a native call the interruption setting
	 * picks silence, an announcement sequence or a tone sequence; otherwise the MoH file plays
	 * when enabled and no blind transfer is under way, and silence plays in every other case.
	 */
	public void advisePlayerOnHoldStart(SipConversation aCall) {
		Log.i("CallManager", "advisePlayerOnHoldStart ");
		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) {
			return;
		}
		boolean isNativeCallInterruption = isNativeInterruption();
		ENativeCallInterruption nativeCallInterruption = settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
		boolean isMoHEnabled = settings.getBool(ESetting.PlayMusicOnHold);

		if (gFeatureNativeCallInterruption && isNativeCallInterruption) {
			switch (nativeCallInterruption) {
				case Silence:
					Log.i("CallManager", "advisePlayerOnHoldStart: --> native interruption, play silence");
					aCall.playSound("silence:", false);
					break;
				case Announcement:
					Log.i("CallManager", "advisePlayerOnHoldStart: --> native interruption, play Announcement");
					// The sequence is 1000 silence, the announcement with length 4200, 5000
					// silence, the announcement again and 30000 silence, written as one "seq:"
					// string of semicolon-ended items.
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
					// Two 850 tone items, each followed by 200 silence, after an initial 1000
					// silence.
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
			// The record must exist for the conversation; it is read without a null check.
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

	/**
	 * Stops any sound on the conversation, whichever kind advisePlayerOnHoldStart started.
	 */
	public void advisePlayerOnHoldStop(SipConversation aCall) {
		Log.i("CallManager", "advisePlayerOnHoldStop ");
		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) {
			return;
		}
		Log.i("CallManager", "advisePlayerOnHoldStop: --> stop playing file");
		aCall.stopPlaySound();
	}

	/**
	 * False when external storage is unavailable or the recording folder cannot be created; the
	 * callers then show an error and do not record.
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

	/**
	 * Plays a short single-tone sequence on the call; ids without a conversation, such as -1 for
	 * an absent second call, only log.
	 */
	private void playRecordingStartedTone(int callId) {
		SipConversation call = getConversation(callId);
		if (call == null) {
			Log.d("CallManager", "playRecordingStartedTone : unable to find conversation for call ID = " + callId);
			return;
		}
		Log.d("CallManager", "playRecordingStartedTone");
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

    /** Starts a new call recording for the specified call(s), or resumes an existing paused one.
     aCallIds holds a single call id, or two call ids for a conference call (second may be -1). */
    public void startOrResumeCallRecording (final int aCallIds[], final boolean abResumedAutomatically)
    {
        // The first id is required; the second may be absent or -1.
        if (aCallIds [0] == -1)
        {
            // Normally aCallIds[0] must be valid
            Log.e ("CallManager", "callRec: startOrResumeCallRecording() #1 unexpected case: aCallIds[0] is invalid");
            return;
        }

        // One-element arrays serve as mutable holders for the outcome of the branches below.
        final boolean isAdded[] = new boolean[] { false };
        final String[] lFileName = new String[] { "" };

        // The exact id set is looked up first; the first id alone is tried below when the pair is
        // unknown.
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        // Two-call case. Worked paths: pair known, so it goes straight to resume below; pair
        // unknown but the first call recorded alone, so the second call's audio joins that
        // recording; neither known, so a new recording of both is created.
        if (aCallIds.length > 1 && aCallIds[1] != -1)
        {
            if (lCallRecordingDescr == null)
            {
                // Add the second audio stream to an existing recording of aCallIds[0], or create a double recording
                CpRecordingApi api = CpRecordingApi.get (getSdk ());
                CallRecordingDescr lCallRecordingDescrWithFirstAudioStream = mCallRecordings.getCallRecDescr (new int[] {aCallIds[0]});
                if (lCallRecordingDescrWithFirstAudioStream != null) {
                    // The second stream joins the existing SDK recording; since nothing new was
                    // created, the method then goes to the resume path, which only acts if that
                    // recording was paused.
                    final CpRecording lCpRecording = api.getRecording (lCallRecordingDescrWithFirstAudioStream.getCallRecordingHandle ());
                    lCpRecording.recorderAddConversation (aCallIds[1]);

                    // Add second audio stream to already existing recordingDescr
                    lCallRecordingDescrWithFirstAudioStream.setCallId2 (aCallIds[1]);
                    Log.d ("CallManager", "callRec: startOrResumeCallRecording(): new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + lCallRecordingDescrWithFirstAudioStream.dumpCallIds ());
                    playRecordingStartedTone(aCallIds[1]);
                    lCallRecordingDescr = lCallRecordingDescrWithFirstAudioStream;
                }
                else
                {
                    if (!initializeCallRecordingStorage ())
                    {
                        Log.d ("CallManager", "callRec: #1 call recording storage could not be initialized, command for start call recording ignored");
                        RecordingUtils.showErrorOfStartingRecord(mContextRef.get());
                        return;
                    }
                    // Get the temp file path for the recording
                    lFileName[0] = RecordingUtils.getTempFileAbsolutePath (getContext (), aCallIds[0]);
                    // The temp file is named from the first call id; both conversations are added
                    // before recorderStart.
                    final CpRecording lCpRecording = api.newRecording (lFileName[0]);
                    lCpRecording.recorderAddConversation(aCallIds[0]);
                    lCpRecording.recorderAddConversation(aCallIds[1]);
                    lCpRecording.recorderStart();

                    // Stored under the full pair of ids.
                    mCallRecordings.put (aCallIds, lCpRecording.handle ());

                    Log.d ("CallManager", "callRec: startOrResumeCallRecording(): new double (InConference) call recording created and started, callIds=" +getCallRecLogStr(aCallIds));
                    playRecordingStartedTone(aCallIds[0]);
                    playRecordingStartedTone(aCallIds[1]);
                    isAdded[0] = true;
                }
            }
        }
        else if (lCallRecordingDescr == null) // single audio stream, with ID=aCallIds[0]
        {
            if (!initializeCallRecordingStorage ())
            {
                Log.d ("CallManager", "callRec: #2 call recording storage could not be initialized, command for start call recording ignored");
                RecordingUtils.showErrorOfStartingRecord(mContextRef.get());
                return;
            }

            // Get the temp file path for the recording
            lFileName[0] = RecordingUtils.getTempFileAbsolutePath (getContext (), aCallIds[0]);
            // Single-call case: a new recording is created only when none exists for the id;
            // otherwise the existing one is resumed below.
            final CpRecording lCpRecording = CpRecordingApi.get (getSdk ()).newRecording (lFileName[0]);
            lCpRecording.recorderAddConversation (aCallIds[0]);
            lCpRecording.recorderStart();

            // Stored under the first id only, even when a second id of -1 was passed.
            mCallRecordings.put (new int[] {aCallIds[0]}, lCpRecording.handle ());

            Log.d ("CallManager", "callRec: startOrResumeCallRecording(): new single call recording created and started, callIds=" +getCallRecLogStr(aCallIds));
            playRecordingStartedTone(aCallIds[0]);
            isAdded[0] = true;
        }

        // Only a freshly created recording gets a deletion watch on its temp file.
        if (isAdded[0])
            startObserveRecordFileDeletion(lFileName[0], aCallIds);
        else
            _resumeCallRecording (lCallRecordingDescr, abResumedAutomatically);
    }


    /**
     * Resumes a paused recording only when the way of resuming matches the way it was paused: an
     * auto-resumable pause resumes only automatically, a manual pause only manually. Example:
     * paused with auto-resume possible and resumed manually is logged and ignored; paused without
     * it and resumed automatically is ignored silently.
     */
    private void _resumeCallRecording (CallRecordingDescr aCallRecordingDescr, boolean abResumedAutomatically)
    {
        if (!aCallRecordingDescr.isCallRecordingPaused ())
        {
            Log.e ("CallManager", "callRec: _resumeCallRecording2(): Unexpected case - recording is already resumed; callIds=" + aCallRecordingDescr.dumpCallIds ());
            return;
        }

        boolean lbAutoResumePossible = aCallRecordingDescr.isAutomaticResumePossible ();
        if (lbAutoResumePossible != abResumedAutomatically)
        {
            if (lbAutoResumePossible)
                Log.e ("CallManager", "callRec: unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=" + lbAutoResumePossible + " abResumedAutomatically=" + abResumedAutomatically);

            return;
        }

        CpRecordingApi api = CpRecordingApi.get (getSdk ());
        final CpRecording lCpRecording = api.getRecording (aCallRecordingDescr.getCallRecordingHandle ());
        lCpRecording.recorderStart();

        aCallRecordingDescr.setCallRecordingPaused (false, false);

        Log.d ("CallManager", "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + aCallRecordingDescr.dumpCallIds () + " resumedAutomatically=" + abResumedAutomatically);
        // Tones go to both ids; a missing second id only logs.
        playRecordingStartedTone(aCallRecordingDescr.getCallId1());
        playRecordingStartedTone(aCallRecordingDescr.getCallId2());
    }


    /**
     * Public resume that refuses ids with no recording.
     */
    public void resumeCallRecording (int[] aCallIds, boolean abResumedAutomatically)
    {
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        if (lCallRecordingDescr == null)
        {
            Log.e ("CallManager", "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr(aCallIds));
            return;
        }

        _resumeCallRecording (lCallRecordingDescr, abResumedAutomatically);
    }


    /** @return true if aCallIds corresponds to callRecording that previously was paused,
     so there is possible to turn On called recording.
     If specified aCallIds corresponds to non-existing recording, method also returns true. */
    public boolean isTurnOnRecordingPossible (int aCallIds[])
    {
        // True also when no recording exists, since starting one is then possible.
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        return lCallRecordingDescr == null || lCallRecordingDescr.isCallRecordingPaused ();
    }


    /** @return true if aCallIds corresponds to callRecording that is non paused, so there is possible to turn Off called recording.
     Otherwise method returns false (wrong CallId specified or call recording non exist). */
    public boolean isTurnOffRecordingPossible (final int aCallIds[])
    {
        // True only for an existing recording that is currently running.
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        return lCallRecordingDescr != null && !lCallRecordingDescr.isCallRecordingPaused ();
    }


    /** aCallIds can be {id} or two elements {id1, id2} */
    public void pauseCallRecording (int[] aCallIds, boolean abResumeIsPossible)
    {
        // Pauses the recording of these ids and records whether it may resume automatically. An
        // already paused recording can only lose its auto-resume permission here, never gain it.
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        if (lCallRecordingDescr == null)
        {
            Log.e ("CallManager", "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr(aCallIds));
            return;
        }

        if (lCallRecordingDescr.isCallRecordingPaused ())
        {
            // Recording is already paused: at most its auto resume flag is cleared
            if (!abResumeIsPossible && lCallRecordingDescr.isAutomaticResumePossible ())
            {
                // Only change this flag
                lCallRecordingDescr.setCallRecordingPaused (true, false);

                Log.d ("CallManager", "callRec: existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" +
                            lCallRecordingDescr.dumpCallIds ());
            }
            else
                Log.d ("CallManager", "callRec: called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored. callIds=" + lCallRecordingDescr.dumpCallIds ());

            return;
        }

        CpRecordingApi api = CpRecordingApi.get (getSdk ());
        CpRecording lCpRecording = api.getRecording (lCallRecordingDescr.getCallRecordingHandle ());
        // The SDK recording is paused before the descriptor is marked paused.
        lCpRecording.recorderPause();

        lCallRecordingDescr.setCallRecordingPaused (true, abResumeIsPossible);

        Log.d ("CallManager", "callRec: pauseCallRecording(): callRecording paused; callIds=" + getCallRecLogStr(aCallIds)+ " autoResume=" + abResumeIsPossible);
    }


    /**
     * Ends recording for one call. If the id is the first of a two-call recording, the whole
     * recording is destroyed; if it is the second, its stream is removed and the recording paused
     * without auto-resume. A recording of the id alone is destroyed too. Returns true when a
     * recording was destroyed; removing only the second stream returns false.
     */
    public boolean stopCallRecording (int aCallId)
    {
        // The deletion watch is stopped first, whichever recording it belongs to.
        stopObserveRecordFileDeletion ();

        boolean lbCallRecHasBeenDestroyedOrConferencePaused = false;

        // Check case when aCallId is part of two-leaved recording
        CallRecordingDescr lCallRecordingDescrWithTwoAudioStreams = mCallRecordings.getCallRecDescrWithTwoAudioStreams (aCallId);
        if (lCallRecordingDescrWithTwoAudioStreams != null)
        {
            if (lCallRecordingDescrWithTwoAudioStreams.getCallId1 () == aCallId)
            {
                CpRecordingApi api = CpRecordingApi.get (getSdk ());
                CpRecording lCpRecording = api.getRecording (lCallRecordingDescrWithTwoAudioStreams.getCallRecordingHandle ());
                lCpRecording.recorderDestroy();

                mCallRecordings.remove (lCallRecordingDescrWithTwoAudioStreams); // remove whole 'lCallRecordingDescrWithTwoAudioStreams' descr object from 'mCallRecordings'

                Log.d ("CallManager", "callRec: stopCallRecording(): aCallId=" + aCallId +  "; double callRecording destroyed; callIds=" + lCallRecordingDescrWithTwoAudioStreams.dumpCallIds ());
                lbCallRecHasBeenDestroyedOrConferencePaused = true;
            }
            else
            {
                CpRecordingApi api = CpRecordingApi.get (getSdk ());
                CpRecording lCpRecording = api.getRecording (lCallRecordingDescrWithTwoAudioStreams.getCallRecordingHandle ());

                // Remove from the call recording leaf
                lCpRecording.recorderRemoveConversation(aCallId);
                // The descriptor stays, now with no second id.
                lCallRecordingDescrWithTwoAudioStreams.setCallId2 (-1);

                // Pause the remaining recording; auto resume is not possible
                lCpRecording.recorderPause();
                lCallRecordingDescrWithTwoAudioStreams.setCallRecordingPaused (true, false);

                Log.d ("CallManager", "callRec: stopCallRecording(): aCallId=" + aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible");
            }
        }

        // Check case when aCallId corresponds to single callRecording
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (new int[] { aCallId });
        if (lCallRecordingDescr != null)
        {
            CpRecordingApi api = CpRecordingApi.get (getSdk ());
            CpRecording lCpRecording = api.getRecording(lCallRecordingDescr.getCallRecordingHandle());

            // destroy the 'CpRecording' object
            lCpRecording.recorderDestroy();
            mCallRecordings.remove (lCallRecordingDescr); // remove whole 'lCallRecordingDescr' descr object from 'mCallRecordings'
            lbCallRecHasBeenDestroyedOrConferencePaused = true;

            Log.d ("CallManager", "callRec: stopCallRecording(): single callRecording destroyed; aCallId=" + aCallId);
        }

        // False is also returned here after only a second stream was removed.
        if (lCallRecordingDescrWithTwoAudioStreams != null || lCallRecordingDescr != null)
            return lbCallRecHasBeenDestroyedOrConferencePaused;

        // CallId aCallId is not used in any call recording - DO NOTHING
        Log.e ("CallManager", "callRec: called stopCallRecording() for callId whose call recording is not active: callId=" + aCallId);
        return false;
    }


    /** Removes the second audio stream from the call recording of aCallIds and pauses the recording,
        so auto resume is not possible afterwards. */
    public void splitAndPauseConferenceCallRecording (final int aCallIds[])
    {
        // Removes the second call's stream and pauses the recording without auto-resume; the
        // descriptor must hold a second id. Ids with no recording only log.
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        if (lCallRecordingDescr == null)
        {
            Log.e ("CallManager", "callRec: splitConferenceCallRecording(): call recording is not active for specified aCallIds=" + getCallRecLogStr(aCallIds));
            return;
        }

        CpRecordingApi api = CpRecordingApi.get (getSdk ());
        CpRecording lCpRecording = api.getRecording (lCallRecordingDescr.getCallRecordingHandle ());

        lCpRecording.recorderRemoveConversation(lCallRecordingDescr.getCallId2 ());
        lCallRecordingDescr.setCallId2 (-1);

        // Now pause the call recording
        lCpRecording.recorderPause();
        lCallRecordingDescr.setCallRecordingPaused (true, false);
    }


    /**
     * Destroys every SDK recording, then empties the descriptor list in one step, so the loop's
     * indexes stay valid while it runs.
     */
    private void _stopCallRecordingAll ()
    {
        Log.d ("CallManager", "callRec: stopCallRecordingAll() called: callRecordings cnt=" + mCallRecordings.size ());

        CpRecordingApi api = CpRecordingApi.get (getSdk ());

        for (int i = 0; i < mCallRecordings.size (); i++)
        {
            CallRecordingDescr lCallRecordingDescr = mCallRecordings.getAtIndex (i);
            CpRecording lCpRecording = api.getRecording (lCallRecordingDescr.getCallRecordingHandle());

            // destroy the 'CpRecording' object
            lCpRecording.recorderDestroy();
        }

        mCallRecordings.removeAllCallRecDescr ();
    }

    /**
     * Watches a new recording's temp file and stops the recording for callIds when the file
     * disappears; a file that does not exist yet is not watched. The Handler is created on the
     * calling thread, so that thread needs a Looper.
     */
    private void startObserveRecordFileDeletion(final String filePath, final int[] callIds) {
        Log.d("CallManager", "startObserveRecordFileDeletion: filePath " + filePath);
        final File file = Factories.getIOFactory().newFile(filePath);
        if (!file.exists()) {
            Log.w("CallManager", "startObserveRecordFileDeletion: file do not exists, do nothing");
            return;
        }
        final Handler handler = new Handler();
        mRecordFileObserver = new FileObserver(filePath, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int event, String path) {
                // Masks off flag bits outside ALL_EVENTS so only real event codes count.
                event &= ALL_EVENTS;
                // Any event after which the file no longer exists counts as deletion; watching
                // stops at once so the stop is posted only once.
                if (event != 0 && !file.exists()) {
                    Log.d("CallManager", "RecordFileDeletionObserver: " + String.format("file [%s] deleted!!! last event 0x%08X", filePath, event));
                    stopWatching();
                    // stopCallRecording runs on the starting thread's looper rather than on the
                    // observer's own thread.
                    handler.post(()-> handleRecordFileDeleted(callIds));
                }
            }
        };
        mRecordFileObserver.startWatching();
    }

    /**
     * Stops and drops the current watch; does nothing when none is active.
     */
    private void stopObserveRecordFileDeletion() {
        Log.d("CallManager", "stopObserveRecordFileDeletion");
        if (mRecordFileObserver != null) {
            mRecordFileObserver.stopWatching();
            mRecordFileObserver = null;
        }
    }

    /**
     * Stops recording for each id in turn; an id with no recording left only logs an error.
     */
    private void handleRecordFileDeleted(final int[] callIds) {
        Log.d("CallManager", "handleRecordFileDeleted: stop recording");
        for (int callId : callIds)
            stopCallRecording(callId);
    }

    /**
     * Answers the call, configuring audio media encryption from the account's EncryptAudio setting.
     */
    public void answerCall(int callId, boolean enableMedia, boolean fast, boolean microMuted) {
        // Answers an incoming call: marks it answered in the phone controller, reconfigures codecs
        // for its account, sets audio encryption from the account setting and the offer, enables
        // or disables video, optionally mutes the microphone, accepts, and moves the record to
        // CONNECTING. The fast flag is only logged. Returns early when the conversation or its
        // account is gone.
        SdkLog.logArgs(callId, enableMedia, fast);
        final SipConversation conversation;
        Account account = null;
        final IPhoneCtrlEvents phoneCtrlEvents = mPhoneController;
        if (phoneCtrlEvents != null) {
            final CallData call = phoneCtrlEvents.getCall(callId);
            if (call != null) {
                call.setAnswered();
            }
        }
        conversation = getConversation(callId);
        if (conversation == null) {
            Log.w("CallManager", "conversation not found for callId " + callId);
            return;
        }
        final CallData call = getCall(conversation);
        // The account is found from the conversation's SDK account; when it is not found, the call
        // is left unanswered.
        account = Accounts.get(mContextRef.get()).getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()));
        if (account == null) {
            Log.w("CallManager", "answerCall - account is disabled already");
            return;
        }
        configureCodecs(
                mNetworkModule.isWifiConnected(),
                account, false);
        // The remote media info is the offer stored by onIncomingCall.
        final boolean hasRemoteMediaInfo = call != null && call.getRemoteMediaInfo() != null;
        boolean isStreamEncrypted = false;
        boolean isVideoMediaStream = false;
        if (hasRemoteMediaInfo) {
            for (Conversation.MediaInfo info : call.getRemoteMediaInfo()) {
                // Video counts as offered only for a type 2 entry with direction 1; && binds
                // before ||, and once true the flag stays true.
                isVideoMediaStream = isVideoMediaStream || info.getMediaType() == 2
                        && info.getMediaDirection() == 1;
                // Only audio entries decide encryption; mode 1 is treated as unencrypted.
                if (info.getMediaType() == 1) {
                    isStreamEncrypted = info.getMediaEncryptionOptions().getMediaEncryptionMode() != 1;
                }
            }
        }
        // Encryption counts as enabled for Always, Optionally and BestEffort.
        EEncryptAudio lLocEncryptAudio = (EEncryptAudio) account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);
        final boolean isEncEnabled = lLocEncryptAudio == EEncryptAudio.Always || lLocEncryptAudio == EEncryptAudio.Optionally ||
                lLocEncryptAudio == EEncryptAudio.BestEffort;
        // Encrypted answer when encryption is enabled and the offer was encrypted or carried no
        // media info. Example: BestEffort with an encrypted offer answers with mode 2, not
        // required, best effort on; BestEffort with a plain offer answers with mode 1 and best
        // effort off.
        if (isEncEnabled && (isStreamEncrypted || call.getRemoteMediaInfo() == null || call.getRemoteMediaInfo().isEmpty())) {
            final Conversation.MediaInfo lLocMediaInfo = new Conversation.MediaInfo();
            final Conversation.MediaEncryptionOptions lLocMediaEncryptionOptions = new Conversation.MediaEncryptionOptions();
            lLocMediaEncryptionOptions.setMediaEncryptionMode(2);
            lLocMediaEncryptionOptions.setSecureMediaRequired(lLocEncryptAudio == EEncryptAudio.Always);
            lLocMediaInfo.setMediaEncryptionOptions(lLocMediaEncryptionOptions);
            lLocMediaInfo.setMediaDirection(1);
            lLocMediaInfo.setMediaType(1);
            conversation.setBestEffortMediaEncryption(lLocEncryptAudio == EEncryptAudio.BestEffort);
            conversation.configureMedia(lLocMediaInfo);
        } else {
            final Conversation.MediaInfo lLocMediaInfo = new Conversation.MediaInfo();
            final Conversation.MediaEncryptionOptions lLocMediaEncryptionOptions = new Conversation.MediaEncryptionOptions();
            lLocMediaEncryptionOptions.setMediaEncryptionMode(1);
            lLocMediaEncryptionOptions.setSecureMediaRequired(false);
            lLocMediaInfo.setMediaEncryptionOptions(lLocMediaEncryptionOptions);
            lLocMediaInfo.setMediaDirection(1);
            lLocMediaInfo.setMediaType(1);
            conversation.setBestEffortMediaEncryption(false);
            conversation.configureMedia(lLocMediaInfo);
        }
        // When the remote offered video but enableMedia is false, video is explicitly disabled;
        // with no video offer and enableMedia false nothing is set.
        if (isVideoMediaStream || enableMedia) {
            conversation.setMediaEnabled(2,
                    enableMedia);
        }
        // Mute is applied before accept(); false leaves the current mute state alone.
        if (microMuted) {
            mSoundManager.setMicrophoneMute(true);
        }
        conversation.accept();

        Log.d("CallManager", "Current state = " + call.getCallState().name());
        // Keeps the real previous state when an answer is repeated, so CONNECTING is not recorded
        // as its own predecessor.
        if (call.getCallState() != ICallStateObserver.ECallStates.STATE_CONNECTING) {
            call.setPrevCallState(call.getCallState());
        }
        call.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);
    }

    /**
     * Shortens a count for display, truncating rather than rounding. Examples: 253456 gives 253
     * and 456/100 = 4, so "253.4K"; 1234567 gives 1 and 234567/10000 = 23, so "1.23M"; 1999 gives
     * "1.9K".
     */
    private String getGoodNumber(long l) {
        String s;
        if (l < 1000)
            // 352
            s = String.format("%d", l);
        else if (l < 1000000)
            // 253.4K
            s = String.format("%d.%dK", l / 1000, (l % 1000) / 100);
        else {
            // 1.23M
            s = String.format("%d.%02dM", l / 1000000, (l % 1000000) / 10000);
        }

        return s;
    }

    /**
     * Empty when the context has been collected or cleared, so reports built afterwards lose their
     * labels but keep their values.
     */
    private String getString(@StringRes int resId) {
        String result = "";
        if (mContextRef.get() != null) {
            result = mContextRef.get().getString(resId);
        }
        return result;
    }


    /**
     * Builds the multi-line statistics text for a call, or for the last answered call once it has
     * ended. Empty when no call is found, no statistics channels exist yet or the call was never
     * answered. Figures come from the latest statistics event of any conversation, and a refresh
     * is requested at the end so the next report has newer figures.
     */
    public String getCallStatistics(int id) {
        SipConversation conversation = getConversation(id);
        // An ended call has no conversation, so the report falls back to mLastCallData whatever id
        // was asked for.
        CallData call = (conversation != null) ? getCall(conversation) : mLastCallData;
        if (call == null || conversationStatistics.getAudioChannelsCount() < 1 && conversationStatistics.getVideoChannelsCount() < 1
                || call.getCallAnswerTimestamp() == 0) return "";

        StringBuilder sb = new StringBuilder(400);
        // The duration goes into a GMT calendar so formatting hours, minutes and seconds gives
        // elapsed time. Example: 3725000 ms prints 01h:02m:05s; 24 hours or more wrap around.
        Calendar duration = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

        if (conversation != null) {
            duration.setTimeInMillis(System.currentTimeMillis() - call.getCallAnswerTimestamp());
        }
        else {
            duration.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());
        }

        if (conversation != null) {
            sb.append(getString(R.string.tCSAudio)).append("\t");
            // Audio engine plus whether echo cancelling and noise suppression run in hardware or
            // software, from settings and device capability.
            sb.append(settings.getBool(ESetting.ForceAudioTrackApi) ? "AudioTrack " : "OpenSLES ");
            sb.append(settings.getBool(ESetting.EchoCancellation) ? (BriaGraph.INSTANCE.getAndroidSoundInfo().isAcousticEchoCancelerAvailable() && !settings.getBool(ESetting.ForceSoftwareAEC) ? "+ HW AEC" : "+ SW AEC") : "");
            sb.append(settings.getBool(ESetting.NoiseReduction) ? (BriaGraph.INSTANCE.getAndroidSoundInfo().isNoiseSuppressorAvailable() && !settings.getBool(ESetting.ForceSoftwareNS) ? " + HW NS" : " + SW NS") : "");
            mLastAudioStatus = sb.toString();
        }
        else {
            sb.append(mLastAudioStatus);
        }
        boolean showRFactors = settings.getBool(ESetting.FeatureVQmon);
        long durationInSec = (duration.getTimeInMillis() / 1000);

            // Audio statistics
            if (conversationStatistics.getAudioChannelsCount() > 0) {
                Conversation.ConversationStatistics.AudioStatistics audio = conversationStatistics.getAudioChannels(0);

                Conversation.ConversationStatistics.RemoteAudioStatistics remoteAudioStats = null;
                if (conversationStatistics.getRemoteAudioChannelsCount() > 0) {
                    remoteAudioStats = conversationStatistics.getRemoteAudioChannels(0);
                }

                Conversation.JitterBufferStatistics.AudioJitterBufferStatistics jitterBufferStats = null;
                if (jitterBufferStatistics.getAudioChannelsCount() > 0) {
                    jitterBufferStats = jitterBufferStatistics.getAudioChannels(0);
                }

                int packetsReceivedTotalBytes, packetsSentTotalBytes;
                long packetsReceivedThroughputBps = 0, packetsSentThroughputBps = 0;
                // 40 bytes per packet are added for network overhead. Example: 100000 payload
                // bytes in 1000 packets make 140000 bytes; over 70 seconds that is 140000*8/70 =
                // 16000 bps, shown as 16.0K.
                final int avgNetworkOverheadPerPacket = 40;
                packetsReceivedTotalBytes = (int) audio.getStreamDataCounters().getBytesReceived() + (int) audio.getStreamDataCounters().getPacketsReceived() * avgNetworkOverheadPerPacket;
                packetsSentTotalBytes = (int) audio.getStreamDataCounters().getBytesSent() + (int) audio.getStreamDataCounters().getPacketsSent() * avgNetworkOverheadPerPacket;

                // Throughput stays 0 for calls shorter than one second.
                if(durationInSec > 0){
                    packetsReceivedThroughputBps = ((packetsReceivedTotalBytes * 8) / durationInSec);
                    packetsSentThroughputBps = ((packetsSentTotalBytes * 8) / durationInSec);
                }

                Conversation.ConversationStatistics.XRVoipMetrics xRvoipMetricAudioLocal = audio.getXRvoipMetrics();
                Conversation.ConversationStatistics.XRVoipMetrics xRvoipMetricAudioRemote = null;
                if (remoteAudioStats != null) {
                    xRvoipMetricAudioRemote = remoteAudioStats.getXRvoipMetrics();
                }

                String mosLqAudioRemote = "(na)";
                String mosCqAudioRemote = "(na)";
                String mosLqAudioLocal = "(na)";
                String mosCqAudioLocal = "(na)";
                String rFactorAudio = "(na)";

                // MOS values arrive in tenths, and 127 and 0 are shown as (na). Example: 42 shows
                // as 4.20.
                if (xRvoipMetricAudioLocal != null && xRvoipMetricAudioLocal.getMOSLQ() != 127 && xRvoipMetricAudioLocal.getMOSLQ() != 0) {
                    mosLqAudioLocal = String.format("%.2f", xRvoipMetricAudioLocal.getMOSLQ() / 10.0);
                }
                if (xRvoipMetricAudioLocal != null && xRvoipMetricAudioLocal.getMOSCQ() != 127 && xRvoipMetricAudioLocal.getMOSCQ() != 0) {
                    mosCqAudioLocal = String.format("%.2f", xRvoipMetricAudioLocal.getMOSCQ() / 10.0);
                }
                if (xRvoipMetricAudioRemote != null && xRvoipMetricAudioRemote.getMOSLQ() != 127 && xRvoipMetricAudioRemote.getMOSLQ() != 0) {
                    mosLqAudioRemote = String.format("%.2f", xRvoipMetricAudioRemote.getMOSLQ() / 10.0);
                }
                if (xRvoipMetricAudioRemote != null && xRvoipMetricAudioRemote.getMOSCQ() != 127 && xRvoipMetricAudioRemote.getMOSCQ() != 0) {
                    mosCqAudioRemote = String.format("%.2f", xRvoipMetricAudioRemote.getMOSCQ() / 10.0);
                }
                if (xRvoipMetricAudioLocal != null && xRvoipMetricAudioLocal.getRfactor() != 127 && xRvoipMetricAudioLocal.getRfactor() != 0) {
                    rFactorAudio = String.format("%d", xRvoipMetricAudioLocal.getRfactor());
                }
                sb.append("\n");
                sb.append(String.format(getString(R.string.tCSRemotePeer) + "\tsip:%s\n", call.getRemoteUserWithDomain()));

                // The same calendar argument fills hours, minutes and seconds through %1$.
                sb.append(String.format(getString(R.string.tCSCallTime) + "\t%1$tHh:%1$tMm:%1$tSs\n", duration));


                sb.append(getString(R.string.tCSAudio).toUpperCase());
                sb.append("\n");
                sb.append(String.format("  " + getString(R.string.tCSCodec) + "\t%s @%dkHz\n", getAudioCodecName(audio.getEncoder()), audio.getEncoder().getPlfreq() / 1000));
                sb.append(remoteAudioStats != null ? String.format("  " + getString(R.string.tCSPeerIP) + "\t%s:%d\n", remoteAudioStats.getEndpoint().getIpAddress(), remoteAudioStats.getEndpoint().getPort()) : "");
                sb.append(String.format("  " + getString(R.string.tCSEncryption) + "\t%s\n", getString(call.getIsAudioEncrypted() ? R.string.tCSYes : R.string.tCSNo)));
                sb.append("  ").append(getString(R.string.tCSDataReceived)).append("\n");
                sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(audio.getStreamDataCounters().getPacketsReceived())));
                sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsReceivedTotalBytes)));
                sb.append(String.format("    " + getString(R.string.tCSThroughput) + "\t%sbps\n", getGoodNumber(packetsReceivedThroughputBps)));
                // Loss percentage is lost / (received + lost). Example: 5 lost and 995 received
                // give 0.5%.
                sb.append(String.format("    " + getString(R.string.tCSLost) + "\t%d( %3.1f%%)\n", audio.getStreamStatistics().getCumulativeLost(),
                        (audio.getStreamStatistics().getCumulativeLost() > 0) ? audio.getStreamStatistics().getCumulativeLost() * 100.0 /
                                ((float) audio.getStreamDataCounters().getPacketsReceived() + audio.getStreamStatistics().getCumulativeLost()) : 0));
                // Discards use the same denominator as losses.
                sb.append(String.format("    " + getString(R.string.tCSDiscarded) + "\t%d (%3.1f%%)\n",audio.getDiscardedPackets(), audio.getDiscardedPackets()>0? (audio.getDiscardedPackets()*100.0/((float) audio.getStreamDataCounters().getPacketsReceived()+audio.getStreamStatistics().getCumulativeLost())):0));

                // Jitter samples divided by the decoder clock rate give seconds, times 1000 for
                // ms. Example: 160 samples at 8000 Hz show 20.0ms; the line is skipped when the
                // rate is 0.
                sb.append((audio.getDecoder().getPlfreq() != 0) ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (audio.getStreamStatistics().getJitterSamples()/(float) audio.getDecoder().getPlfreq())*1000) : "");

                sb.append("  ").append(getString(R.string.tCSDataSent)).append("\n");
                sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(audio.getStreamDataCounters().getPacketsSent())));
                sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsSentTotalBytes)));
                sb.append(String.format("    " + getString(R.string.tCSThroughput) + "\t%sbps\n", getGoodNumber(packetsSentThroughputBps)));
                // Remote loss is relative to packets sent, without adding the losses. Example: 10
                // lost remotely of 2000 sent gives 0.5%.
                sb.append(remoteAudioStats != null ? String.format("    " + getString(R.string.tCSLost) + "\t%d( %3.1f%%)\n",
                        remoteAudioStats.getStreamStatistics().getCumulativeLost(), (audio.getStreamDataCounters().getPacketsSent() > 0) ? remoteAudioStats.getStreamStatistics().getCumulativeLost() * 100.0 / (float) audio.getStreamDataCounters().getPacketsSent() : 0) : "");
                sb.append(((audio.getEncoder().getPlfreq() != 0) && (remoteAudioStats != null)) ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (remoteAudioStats.getStreamStatistics().getJitterSamples()/(float) audio.getEncoder().getPlfreq()*1000.0)) : "");

                if (showRFactors) {
                    sb.append("  ").append(getString(R.string.tCSExtendedStats)).append("\n");
                    sb.append(String.format("    MOS LQ L\t%s R:%s\n", mosLqAudioLocal, rFactorAudio));
                    sb.append(String.format("    MOS CQ L\t%s R:%s\n", mosCqAudioLocal, rFactorAudio));
                    sb.append(String.format("    MOS LQ R\t%s\n", mosLqAudioRemote));
                    sb.append(String.format("    MOS CQ R\t%s\n", mosCqAudioRemote));
                    sb.append(jitterBufferStats != null ? String.format("    JB Length\t%dms\n", jitterBufferStats.getCurrentBufferSizeMs()) : "");
                }
                sb.append(String.format("  " + getString(R.string.tCSRoundTrip) + "\t%dms\n", audio.getStreamStatistics().getRttMs()));
            }



        // While this call's video is neither active nor active-hold, video channels are removed
        // from the shared statistics object so an old video section is not shown.
        if (getCall(id) != null && conversation != null) {
            ICallStateObserver.EMediaStatus callMediStatus = getCall(id).getVideoMediaStatus();
            if (getCall(id).getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED
                    && callMediStatus != ICallStateObserver.EMediaStatus.ACTIVE && callMediStatus != ICallStateObserver.EMediaStatus.ACTIVE_HOLD) {
                conversationStatistics.clearVideoChannels();
            }
        }

            // Video statistics
            if (conversationStatistics.getVideoChannelsCount() > 0) {

                Conversation.ConversationStatistics.VideoStatistics video = conversationStatistics.getVideoChannels(0);

                Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStats = null;
                if (conversationStatistics.getRemoteVideoChannelsCount() > 0) {
                    remoteVideoStats = conversationStatistics.getRemoteVideoChannels(0);
                }

                int packetsReceivedTotalBytes, packetsSentTotalBytes;

                final int avgNetworkOverheadPerPacket = 40;
                // Same 40-byte overhead per packet as for audio.
                packetsReceivedTotalBytes = (int) video.getStreamDataCounters().getBytesReceived() + (int) video.getStreamDataCounters().getPacketsReceived() * avgNetworkOverheadPerPacket;
                packetsSentTotalBytes = (int) video.getStreamDataCounters().getBytesSent() + (int) video.getStreamDataCounters().getPacketsSent() * avgNetworkOverheadPerPacket;

                sb.append(" \n").append(getString(R.string.tCSVideo)).append("\n");
                // Decoder codec name, or the encoder's when nothing is being decoded.
                sb.append(String.format("  " + getString(R.string.tCSCodec) + "\t%s\n", TextUtils.isEmpty(video.getDecoder().getPlname()) ? video.getEncoder().getPlname() : video.getDecoder().getPlname()));
                sb.append(remoteVideoStats != null ? String.format("  " + getString(R.string.tCSPeerIP) + "\t%s:%d\n", remoteVideoStats.getEndpoint().getIpAddress(), remoteVideoStats.getEndpoint().getPort()) : "");
                sb.append(String.format("  " + getString(R.string.tCSEncryption) + "\t%s\n",call.getIsVideoEncrypted()?"YES":"NO"));

                // Show only if there is a decoder
                if (video.getDecoder().getWidth() > 0 && video.getDecoder().getHeight() > 0) {
                    // Received figures are shown only when a decoded image size exists, sent
                    // figures only when an encoded one does.
                    sb.append(String.format("  " + getString(R.string.tCSDecoder) + "\t%s\n", video.getDecoder().getHadwareAccelerated() ? "hardware" : "software"));
                    sb.append("  ").append(getString(R.string.tCSDataReceived)).append("\n");
                    sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(video.getStreamDataCounters().getPacketsReceived())));
                    sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsReceivedTotalBytes)));
                    sb.append(String.format("    " + getString(R.string.tCSLost) + "\t%d (%3.1f%%)\n", video.getStreamStatistics().getCumulativeLost(), (video.getStreamStatistics().getCumulativeLost() > 0) ? video.getStreamStatistics().getCumulativeLost() * 100.0 / ((float) video.getStreamDataCounters().getPacketsReceived() + video.getStreamStatistics().getCumulativeLost()) : 0));
                    // Video jitter samples are divided by 90, i.e. counted at 90 per millisecond;
                    // 900 samples show 10.0ms.
                    sb.append(video.getDecoder().getMaxFramerate() != 0 ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (float) video.getStreamStatistics().getJitterSamples()/90.0) : "");
                    sb.append(String.format("    " + getString(R.string.tCSImageSize) + "\t%dx%d\n", video.getDecoder().getWidth(), video.getDecoder().getHeight()));
                    sb.append(String.format("    " + getString(R.string.tCSFramesPerSecond) + "\t%.2f\n", video.getDecoder().getMaxFramerate()));
                }
                if (video.getEncoder().getWidth() > 0 && video.getEncoder().getHeight() > 0) {
                    sb.append(String.format("  " + getString(R.string.tCSEncoder) + "\t%s\n", video.getEncoder().getHadwareAccelerated() ? "hardware" : "software"));
                    sb.append("  ").append(getString(R.string.tCSDataSent)).append("\n");
                    sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(video.getStreamDataCounters().getPacketsSent())));
                    sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsSentTotalBytes)));
                    sb.append(remoteVideoStats != null ? String.format("    " + getString(R.string.tCSLost) + "\t%d (%3.1f%%)\n", remoteVideoStats.getStreamStatistics().getCumulativeLost(), (video.getStreamDataCounters().getPacketsSent() > 0) ? remoteVideoStats.getStreamStatistics().getCumulativeLost() * 100.0 / (float) video.getStreamDataCounters().getPacketsSent() : 0) : "");
                    sb.append((video.getDecoder().getMaxFramerate() != 0) && (remoteVideoStats != null) ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (float) remoteVideoStats.getStreamStatistics().getJitterSamples()/90.0) : "");
                    sb.append(String.format("    " + getString(R.string.tCSImageSize) + "\t%dx%d\n", video.getEncoder().getWidth(), video.getEncoder().getHeight()));
                    sb.append(String.format("    " + getString(R.string.tCSFramesPerSecond) + "\t%.2f\n", video.getEncoder().getMaxFramerate()));
                }

                sb.append(String.format("  " + getString(R.string.tCSRoundTrip) + "\t%dms\n", video.getStreamStatistics().getRttMs()));
            }

        if (conversation != null) {
            // Asks for new statistics; they arrive later through the statistics-updated event, not
            // in this report.
            conversation.refreshConversationStatistics(true, true, true);
        }
        return sb.toString();
    }

    /**
     * Returns the shared object itself, not a copy.
     */
    public Conversation.ConversationStatistics getConversationStatistics() {
        return conversationStatistics;
    }

    /**
     * Requests statistics only while the conversation is in state 1040, the state for which the
     * default handler records SC_OK; returns whether a refresh was requested.
     */
    public boolean updateCallStatistics(int id) {
        SipConversation conversation = getConversation(id);
        if (conversation != null && conversation.getState().getConversationState() == 1040) {
            conversation.refreshConversationStatistics(true, true, true);
            return true;
        }
        return false;
    }

    /**
     * Device lists are only logged.
     */
    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio sipApi, Audio.AudioEvents.AudioDeviceListUpdatedEvent audioDeviceListUpdatedEvent) {
        List<Audio.AudioDeviceInfo> audioDeviceInfoList = audioDeviceListUpdatedEvent.getDeviceInfoList();
        if (audioDeviceInfoList.isEmpty()) {
            Log.i("CallManager", "No audio devices available");
        } else {
            if (audioDeviceInfoList.size() > 1) {
                Log.i("CallManager", "Audio device info: " + audioDeviceInfoList);
            }
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onAudioCodecListUpdatedEvent(SipAudio sipApi, Audio.AudioEvents.AudioCodecListUpdatedEvent audioCodecListUpdatedEvent) {
        // Recorded on a background executor; a later event for the same codec type overwrites its
        // payload type.
        ThreadExecutors.scheduleLightWork(()->{
            List<Audio.AudioCodecInfo> audioCodecInfoList = audioCodecListUpdatedEvent.getCodecInfoList();
            if (audioCodecInfoList.isEmpty()) {
                Log.i("CallManager", "No audio codec available");
            } else {

                for (Audio.AudioCodecInfo info : audioCodecInfoList) {
                    Log.i("CallManager", "Codec : " + info.getCodecName() + " : " + info.getPayloadType() + " enabled : " + info.getEnabled());
                    ECodecType codecType = TypeMapping.mapCodecType(info);
                    if (codecType != null) {
                        this.sdkCodecMap.put(codecType, info.getPayloadType());
                    }
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    @Override
    public void onVideoCodecListUpdatedEvent(SipVideo sipApi, Video.VideoEvents.VideoCodecListUpdatedEvent videoCodecListUpdatedEvent) {
        ThreadExecutors.scheduleLightWork(()->{
            List<Video.VideoCodecInfo> videoCodecInfoList = videoCodecListUpdatedEvent.getCodecInfoList();
            if (videoCodecInfoList.isEmpty()) {
                Log.i("CallManager", "No video codec available");
            } else {
                for (Video.VideoCodecInfo info : videoCodecInfoList) {
                    Log.i("CallManager", "Codec : " + info.getCodecName() + " : " + info.getPayloadType() + " enabled : " + info.getEnabled());
                    ECodecType codecType = TypeMapping.mapCodecType(info);
                    if (codecType != null) {
                        this.sdkCodecMap.put(codecType, info.getPayloadType());
                    }
                }
            }
        });
    }

    /**
     * Listener for queued hang-ups: success marks video inactive, announces the state and removes
     * the record; failure only announces the state. Both release the queue.
     */
    private class CancelFeatureListenerImpl implements TelephonyFeatureListener {
        private SyncObservableDelegate<ICallStateObserver> observers;

        CancelFeatureListenerImpl(final SyncObservableDelegate<ICallStateObserver> observers) {
            this.observers = observers;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {
            Log.i("CallManager", "CancelFeature success");
            signalFeatureComplete();
            CallData cd = event.getCall();

            cd.setVideoMediaStatus(EMediaStatus.INACTIVE);
            fireOnMediaStatusUpdated(cd.getCallId(), EMediaType.Video);

            observers.notifyObservers(new INotificationAction<ICallStateObserver>() {
                @Override
                public void execute(ICallStateObserver observer) {
                    observer.onCallStateChange(event.getCall().getCallId());
                }
            });
            // Removal comes last so the observers notified above can still look the call up.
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

    /**
     * Configures audio and then video media, both direction 1, with the account's encryption; the
     * best-effort flag follows the account setting. The account must be found for the
     * conversation.
     */
    private void setEncryptionMode(SipConversation conversation) {
        Account acc = Accounts.get(mContextRef.get()).getAccount(
                    AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()));

        EEncryptAudio encryptEnum = (EEncryptAudio) acc.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);
        // Audio media (type 1), then video media (type 2)
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.setMediaDirection(1);
        mediaInfo.setMediaType(1);
        mMediaEncryption.applyEncryptionMode(acc, mediaInfo);

        conversation.setBestEffortMediaEncryption(encryptEnum == EEncryptAudio.BestEffort);
        conversation.configureMedia(mediaInfo);

        mediaInfo = new MediaInfo();
        mediaInfo.setMediaDirection(1);
        mediaInfo.setMediaType(2);
        mMediaEncryption.applyEncryptionMode(acc, mediaInfo);
        conversation.configureMedia(mediaInfo);
    }

    /**
     * Quality report stored when the call ended; null for a null record.
     */
    public String getVQmonFinalReport(CallData cd) {
        if (cd != null) {
            String vQmonReport = cd.getAnalyticsData().getVQmonReport();
            Log.d("CallManager", "VQmon: " + vQmonReport);
            return vQmonReport;
        }
        return null;
    }

    /**
     * Report of the last answered call that was removed; empty when there is none.
     */
    public String getVoiceQualityMonitorReport() {
        CallData cd = mLastCallData;
        if (cd != null)
            return cd.getAnalyticsData().getVQmonReport();
        return "";
    }

    /**
     * Marks the call's video as initialised and sending, then requests video only when it is not
     * already active; the record must exist when the conversation does.
     */
    public void startConfVideoStream(int callId, SipConversation heldConversation, SipConversation activeConversation) {
        VideoData vd = mVideoController.getVideoData(callId);

        vd.setState(EVideoState.Inited);
        vd.setSendLocalVideo(true);

        SipConversation conversation = getConversation(callId);
        CallData cd = getCall(callId);
        if (conversation != null && cd.getVideoMediaStatus() != EMediaStatus.ACTIVE) {
            setEncryptionMode(conversation);
            conversation.setMediaEnabled(2, true);
            conversation.sendMediaChangeRequest();
        }
    }

    /**
     * Like starting conference video, plus a codec reconfiguration first; nothing happens if video
     * is already active.
     */
    public void startVideoStream(int callId) {
        SipConversation conversation = getConversation(callId);
        CallData cd = getCall(callId);
        if (conversation != null && cd.getVideoMediaStatus() != EMediaStatus.ACTIVE) {

            configureCodecs(conversation);
            setEncryptionMode(conversation);
            conversation.setMediaEnabled(2, true);
            conversation.sendMediaChangeRequest();

        }
    }

    /**
     * Only active video is stopped; bDirection selects the SDK's direction-based disabling instead
     * of disabling the stream entirely.
     */
    public void stopVideoStream(int callId, boolean bDirection) {
        SipConversation conversation = getConversation(callId);
        CallData cd = getCall(callId);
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
        // Linear scan; ids are conversation handles.
        for (CallData cd : mCalls) {
            if (cd.getCallId() == id) {
                return cd;
            }
        }
        return null;
    }

    /**
     * A copy, so callers can loop over it while records are added or removed.
     */
    public List<CallData> getCalls() {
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
        // Skips null entries; a miss is logged as a warning on every lookup.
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
     * conv must be non-null.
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

    /**
     * Appends the record and its conversation together; a mismatched id is only logged, after
     * which getConversation cannot find the conversation by that call id. Observers hear about the
     * addition and analytics records the start, with incoming meaning direction not 0.
     */
    public void addCall(CallData data, SipConversation conversation) {
        mCalls.add(data);
        mConversations.add(conversation);
        if (data.getCallId() != conversation.handle()) {
            Log.w("CallManager", "addCall - call ID is not equal to conversation HANDLE!");
        }
        fireOnCallListChanged(data.getCallId(), ICallManagerObserver.ECallListChangeType.Add);
        BIAnalytics.get().reportCallStart(data.getDirection() != 0, data.getCallId());
    }

    public void removeCall(int id) {
        // Observers are told before removal, so they can still read the record.
        fireOnCallListChanged(id, ICallManagerObserver.ECallListChangeType.Remove);

        int i;
        for (i = 0; i < mCalls.size(); i++) {
            if (mCalls.get(i).getCallId() == id) {
                // Only answered calls become mLastCallData, so statistics and quality reports
                // refer to the last call that actually connected.
                if (mCalls.get(i).getCallAnswerTimestamp() > 0) {
                    mLastCallData = mCalls.get(i);
                }
                mCalls.remove(i);
                break;
            }
        }
        // The conversation is removed even when no record was found.
        for (i = 0; i < mConversations.size(); ++i) {
            if (mConversations.get(i).handle() == id) {
                mConversations.remove(i);
                break;
            }
        }
    }

    /**
     * Call-list change notification for the call-manager observers.
     */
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

    /**
     * Passes the event's statistics object through to observers as received.
     */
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
     * The account must already have a listener from addCallListener.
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
     * Formats ids for logs: {5} gives "[5]" and {5, 6} gives "[5, 6]"; any length other than 2
     * prints only the first id.
     */
    public static String getCallRecLogStr(int[] callId) {
        String part2 = callId.length == 2 ? ", " + callId[1] : "";
        return "[" + callId[0] + part2 + "]";
    }

    private boolean checkFeature(EFeature feature) {
        return BriaGraph.INSTANCE.getLicenseController().checkFeature(feature);
    }

    /**
     * Lists codec=payload pairs separated by ", ", e.g. "G711u=0, G722=9", in the HashMap's
     * iteration order.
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

    /**
     * Account-level registration states are not used; channel changes arrive in
     * onChannelStateChanged.
     */
    @Override
    public void onStateChanged(@NonNull Account reg, @NonNull final ERegistrationState state) {

    }

    /**
     * Maps headset events to call actions. A Talk press arms the mute sync and a medium Talk press
     * toggles hold of the active call; the Hook button answers, declines, hangs up or redials
     * depending on phone state and single or double press. Wearing the headset answers or routes
     * audio to it, taking it off hangs up a ringing call or routes to the wired headset. Actions
     * are posted with no delay, so they run after this callback returns.
     */
    @Override
    public void onBTHeadsetStatusChangedEvent(SipAudio sipAudio, final BTHeadsetStatusEvent btHeadsetStatusEvent) {
    	Log.d("CallManager", "onBTHeadsetStatusChangedEvent");
    	
    	// Native calls own the headset while they are in progress or ringing.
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
                // Remembered for the next headset audio event, which then syncs the app mute.
                mBTMuteClicked = true;
                
                /*
                 * Detect possible hold operation by BT button. Medium press is
                 * considered a hold button press. A non-held call is put on hold,
                 * a held call is resumed.
                 */
                if(btHeadsetStatusEvent.getPressedBTButton().mPressType == BTButtonPressType.Medium) {
                    	// Medium Talk press: holds the active call if it is not on hold, resumes
                    	// it if it is.
                    	final CallData cd = mPhoneController.getActiveCall();

                    	if(cd != null) {
                    		if(!cd.getOnHold()) {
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

            // The three phone-state checks below are separate ifs; since every action is posted
            // rather than run, the state does not change between them.
            if (btHeadsetStatusEvent.getPressedBTButton().mLogicalButton == BTLogicalButton.Hook) {
                // Call may be ringing indicating we need to either answer or decline the call
                if (mPhoneController.getPhoneState() == EPhoneState.eRinging || mPhoneController.getPhoneState() == EPhoneState.eIncomingVoipCall) {
                    // Get the incoming call
                    final CallData cd = mPhoneController.getIncomingCall();

                    // Ringing: a double press declines the incoming call.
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
                    		// mCalls includes the ringing call, so more than one means another
                    		// call exists. Example: one active call not on hold plus the ringing
                    		// call: accept and hold the active one; if the active call is already
                    		// held or none is active, decline.
                    		if (mCalls.size() > 1) {
                    			final CallData cdTemp = mPhoneController.getActiveCall();
                    			if(cdTemp != null && !cdTemp.getOnHold()) {
        							// Accept and hold first call if no call is on hold
                    				managerHandler.postDelayed(new Runnable() {

                    					@Override
                    					public void run() {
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

                // In a call: a pending incoming call is accepted on single press and declined on
                // double press; with none pending, the press hangs up.
                if (mPhoneController.getPhoneState() == EPhoneState.eInCall) {
                    // Get the incoming call (we get the top call even if there is a conference)
                    final CallData cdIncoming = mPhoneController.getIncomingCall();
                    final CallData cd = mPhoneController.getActiveCall();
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
                        	// In a conference every call flagged as in conference is hung up, each
                        	// through its own posted action.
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
                        // An idle double press redials the number of the last call-log entry as a
                        // generic call.
                        CallLogEntity clNativeEntity = mPhoneController.getLastCallLogEntity();
                        if (clNativeEntity != null) {
                            managerHandler.postDelayed(new Runnable() {

                				@Override
                				public void run() {
                			        mPhoneController.call(clNativeEntity.getNumber(), "", "", ECallType.Generic);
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
            // Battery and user-agent events are only logged.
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
                // Putting the headset on while ringing answers the phone controller's active call;
                // in a call it routes audio to Bluetooth.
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
                	// Taking the headset off while ringing hangs up the active call; in a call
                	// audio moves to the wired headset.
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
            // A microphone volume of 0 counts as muted.
            boolean microphoneMuted = btHeadsetStatusEvent.getMicrophoneVolume() == 0;
            mSoundManager.setBTMicrophoneMute(microphoneMuted);
            Log.d("CallManager", "BTEventType = " + btHeadsetStatusEvent.getBTEventType() + "bluetooth microphone mute status =  "
                        + microphoneMuted);
            // The app mute follows the headset only right after a Talk press, so volume changes
            // alone do not mute the call.
            if (mBTMuteClicked) {
                // mute event is triggered by mute button
                if (mSoundManager.isMicrophoneMuted() != microphoneMuted) {
                    mSoundManager.setMicrophoneMute(microphoneMuted);
                }
            }
            // The press is consumed by this one audio event.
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

    /**
     * Turning forwarding off also turns maximum logging off. Codecs are reconfigured only when a
     * codec setting changed, and video enablement then uses the license and the global setting
     * only, as no account is at hand. The parameter shadows the field, so the store is reached
     * through this.settings.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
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
        boolean video = checkFeature(EFeature.Video) && this.settings.getBool(ESetting.VideoEnabled);
        configureCodecs(mNetworkModule.isWifiConnected(), video, false);
    }

    @Override
    public void onVideoDeviceListUpdatedEvent(SipVideo sipVideo, VideoDeviceListUpdatedEvent videoDeviceListUpdatedEvent) {

    }

    public void startCallFailedRing() {

    }

   
    /**
     * Listener for one outgoing call. Each result first signals that the feature is complete, then
     * posts MSG_STOP_RING_BACK and notifies observers.
     */
    private class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener 
    {
        /**
         * The call-state observers passed in from dial().
         */
        private final SyncObservableDelegate<ICallStateObserver> observers;
        
        OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
        {
                this.observers = observers;
                // Every new outgoing call resets the ringback status, so startRingback will play
                // for it even if an earlier ringback was left STARTED.
                ringbackStatus = RingbackStatus.NONE;
        }

        @Override
        public void executionSuccess(TelephonyFeatureEvent event) 
        {
                Log.i("CallManager", "Outgoing call success");
                // The queue is released first; ringback and notifications follow.
                signalFeatureComplete();
                if ( event.getCall() != null ) {
                        // stop ringback
                        Message cMsg = managerHandler.obtainMessage( MSG_STOP_RING_BACK, event.getCall().getCallId(), 0 );
                        managerHandler.sendMessage( cMsg );
                        observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                        fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                        fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                }
        }

        @Override
        public void executionFailure(TelephonyFeatureEvent event) 
        {
                Log.i("CallManager", "Outgoing call failure");
                signalFeatureComplete();
                // Failure posts MSG_STOP_RING_BACK and notifies before the call is removed, so observers can
                // still look up the call data by its id.
                Message cMsg = managerHandler.obtainMessage( MSG_STOP_RING_BACK, event.getCall().getCallId(), 0 );
                managerHandler.sendMessage( cMsg );
                observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                // The failed outgoing call leaves the lists at once, without waiting for an ended
                // event.
                removeCall (event.getCall().getCallId());
        }

        @Override
        public void executionProgress(TelephonyFeatureEvent event) 
        {
                Log.i( "CallManager", "OutListener executionProgress" );
                // Every progress event re-announces state and both media statuses before the
                // status-specific ringback handling.
                observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
    
                // SC_OK posts MSG_STOP_RING_BACK and SC_RINGING posts MSG_START_RING_BACK. Other codes only produce the
                // notifications above, apart from SC_TRYING.
                if (event.getStatusCode().intValue() == EStandardSipStatus.SC_OK.getCode()) {
                        Message msg = managerHandler.obtainMessage( MSG_STOP_RING_BACK, event.getCall().getCallId(), 0 );
                        managerHandler.sendMessage( msg );
                }
                else if (event.getStatusCode().intValue() == EStandardSipStatus.SC_RINGING.getCode())
                {
                        // start ringback for outgoing, but only while audio is not already active
                        if ( event.getCall().getAudioMediaStatus()  != ICallStateObserver.EMediaStatus.ACTIVE )
                        {
                                // arg1 carries the call id that startRingback will own.
                                Message cMsg = managerHandler.obtainMessage( MSG_START_RING_BACK, event.getCall().getCallId(), 0 );
                                managerHandler.sendMessage(cMsg);
                        }
                }
                else if (event.getStatusCode().intValue() == EStandardSipStatus.SC_TRYING.getCode())
                {
                        // only the observers are updated here
                        observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                }
        }
    }; // OutgoingCallFeatureListenerImpl
    
    /**
     * Listener for a transfer requested by the remote side: on success the replacement call is put
     * on hold if the original call was held, otherwise both calls are re-announced; on failure
     * both are re-announced. Each outcome releases the queue and stops ringback for the event's
     * call.
     */
    private class IncomingTransferRequestFeatureListenerImpl implements TelephonyFeatureListener {
        private final SyncObservableDelegate<ICallStateObserver> observers;
        /**
         * Initialised from the original call's hold state; holdCallAfterConnected can raise it
         * before success arrives.
         */
        private boolean holdCall;
        private CallData call;
        
        IncomingTransferRequestFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers, CallData call, boolean holdCall){
                this.observers= observers;
                this.holdCall=holdCall;
                this.call = call;
        }
        
        public void holdCallAfterConnected(){
                this.holdCall=true;
                return;
        }
        
        @Override
        public void executionSuccess(TelephonyFeatureEvent event) {
                Log.i("CallManager","IncomingTransferRequest success");
                signalFeatureComplete();
                
                //update observers
                if(event.getCall()!=null){
                        Message cMsg = managerHandler.obtainMessage( MSG_STOP_RING_BACK, event.getCall().getCallId(), 0);
                        managerHandler.sendMessage( cMsg);
                        
                        //put the replaced call on hold
                        if(holdCall){
                                Log.i("CallManager", "IncomingTransferRequest success, original call was held, putting the replaced call on hold");
                                CallFeatureListener listener = new CallFeatureListener(){
                                        @Override
                                        public void featureCompleted(CallFeatureEvent holdEvent) {
                                                Log.d("CallManager", "Hold feature completed");
                                                observers.notifyObservers( obs -> 
                                                {
                                                        obs.onCallStateChange(call.getCallId());
                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                });
                                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                                        }
                        
                                        @Override
                                        public void callTerminated(CallFeatureEvent holdEvent) 
                                        {
                                                Log.d("CallManager", "Call being held terminated");
                                                observers.notifyObservers( obs -> 
                                                { 
                                                        obs.onCallStateChange(call.getCallId());
                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                });
                                        }
                                };
                                // The hold is a separate queued feature, started after this one
                                // has released the queue.
                                hold( event.getCall().getCallId(), listener);
                        }
                        else{
                                observers.notifyObservers( obs -> {
                                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                                        obs.onCallStateChange(call.getCallId());
                                                                   });
                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                        }
                }
        }

        @Override
        public void executionFailure(TelephonyFeatureEvent event) {
                Log.i("CallManager","Transfer replaced call failure");
                signalFeatureComplete();
                Message cMsg = managerHandler.obtainMessage( MSG_STOP_RING_BACK, event.getCall().getCallId(), 0 );
                managerHandler.sendMessage( cMsg );
                
                //update view of both calls
                observers.notifyObservers( obs -> {
                                                        obs.onCallStateChange(call.getCallId());
                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                   });
        }

        @Override
        public void executionProgress(TelephonyFeatureEvent event) {
                observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
        }
        
    } //IncomingTransferRequestFeatureListenerImpl

    
    
    
    /*
     * This is a limited handler only for the global level events
     *
     */
    private class GlobalCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {

        // unused by global
        
        @Override
        public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event ) {}
        
        /**
         * Request events are not handled by the global handler; the account's default handler
         * deals with them.
         */
        @Override
        public void onConversationStateChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event ) {}
        
        @Override
        public void onRedirectRequestEvent(SipConversation conversation, Conversation.ConversationEvents.RedirectRequestEvent event ) {}
         
        @Override
        public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event ){} 
        
        /**
         * The global handler only keeps codec info for tracked calls and drives ringback from
         * conversation state and conversation end.
         */
        @Override
        public void onConversationMediaChangedEvent(SipConversation conversation,
                Conversation.ConversationEvents.ConversationMediaChangedEvent event) 
        {
                Log.d( "CallManager", "GlobalCallConversationHandler::onConversationMediaChangedEvent" );
                CallData cData = getCall( conversation );
                if ( cData == null ) {
                    Log.e("CallManager", "GlobalCallConversationHandler::onConversationMediaChangedEvent: absent call data at this conversation" );
                    return;
                }        
                updateCodecInfo  ( cData, event.getLocalMediaInfoList() );
        }
        

        /**
         * State 1040 stops ringback for the conversation; state 1020 starts it unless audio is
         * already active.
         */
        @Override
        public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) 
        {
                Log.d( "CallManager", "GlobalCallConversationHandler::onConversationStateChangedEvent" );

                // On state 1040 only MSG_STOP_RING_BACK is posted. On 1020, MSG_START_RING_BACK is posted unless
                // audio is already ACTIVE.
                if (event.getConversationState() == 1040 )
                {
                        Message cMsg = managerHandler.obtainMessage( MSG_STOP_RING_BACK, conversation.handle(), 0 );
                        managerHandler.sendMessage( cMsg );
                }
                else if (event.getConversationState() == 1020)
                {
                        CallData cData = getCall( conversation );
                        if (null==cData) {
                                // An untracked conversation gets a throw-away record in EARLY
                                // state only to read its audio status; it is not added to the
                                // lists.
                                cData = new CallData( conversation.handle(), event.getRemoteAddress(), event.getRemoteDisplayName(), getPushCallAccountId( conversation ) );
                                cData.setCallState( ICallStateObserver.ECallStates.STATE_EARLY );
                        }
                        if ( cData.getAudioMediaStatus()  != ICallStateObserver.EMediaStatus.ACTIVE )
                        {
                                Message cMsg = managerHandler.obtainMessage( MSG_START_RING_BACK, cData.getCallId(), 0 );
                                managerHandler.sendMessage(cMsg);
                        }
                }
                return;
        }

        @Override
        public void onConversationEndedEvent(SipConversation conversation,
                 Conversation.ConversationEvents.ConversationEndedEvent event) 
        {
                Log.d( "CallManager", "GlobalCallConversationHandler::onConversationEndedEvent" );
                // Clears the carried-over statistics so the next call does not inherit this call's
                // video figures.
                currentConversationStats = null;
                Message cMsg = managerHandler.obtainMessage( MSG_STOP_RING_BACK, conversation.handle(), 0 );
                managerHandler.sendMessage( cMsg );
        }
    }
    
    
    
    
    /*
     * This handler handles events for default, non-conference conversations
     *
     */
    private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {

        /**
         * Native account this handler serves; its nickname and encryption setting are used for
         * records created here.
         */
        private final Account account;
                
        DefaultCallConversationHandler( Account account )
        {
            this.account = account;
        }
        
        /**
         * Types 1200 and 1230 go through incoming-call admission. Other types only update a record
         * that a feature already created: its account nickname, and for type 1210 on a
         * tunnel-type-1 account, the tunnel session id.
         */
        @Override
        public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event) {
            Log.d("CallManager", "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + event.getConversationType());
            CallData cData = getCall( conversation );
            // types 1200 and 1230 are handled as incoming calls
            if ( event.getConversationType() != 1200 && event.getConversationType() != 1230 )
            {
                if ( cData != null ) 
                {
                    cData.setAccountNickname( account.getNickname() );
                    if ( event.getConversationType() == 1210 )
                    {
                        SipAccount sdkAcc = conversation.getApi().getAccount();
                        if ( sdkAcc.getSettings().getTunnelConfig() != null )
                        {
                            if ( sdkAcc.getSettings().getTunnelConfig().getTunnelType() == 1 )
                            {
                                String stId = sdkAcc.getSettings().getTunnelConfig().getStrettoTunnelSessionID();
                                Log.d( "CallManager", "Public push call, sessionid = " + stId );
                                cData.setSessionId(  stId );
                            }
                        }
                    }
                }
            }
            else
            {
                onIncomingCall( account, conversation, event );
            }
        }
        

        
        /**
         * Handles a remote media change request: accepts it with video as isVideoEnabled decides,
         * then updates the record from the remote offer. The first video entry sets the video
         * status, the first audio entry sets the audio status and remote hold, and a media type
         * absent from the offer turns an active status inactive.
         */
        @Override
        public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event) 
        {
            Log.d("CallManager", "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");
            int uID = conversation.handle();
            CallData cData = getCall( conversation );
            if ( cData == null ) 
            {
                Log.e("CallManager", "onConversationMediaChangeRequestEvent: no call data available for conversation handle : "+uID);
                return;
            }
            
            // isVideoEnabled also configures encryption on the conversation before accept().
            conversation.setMediaEnabled (2, isVideoEnabled(conversation));
            conversation.accept();

            // note the status of the first remote video (2) and audio (1) track;
            // a missing track means that media is inactive
            int vStatus = 0;    
            int aStatus = 0;
            for ( Conversation.MediaInfo minfo : event.getRemoteMediaInfoList() )
            {
                if ( vStatus == 0 && minfo.getMediaType() == 2 )
                {
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    vStatus = 1;
                    continue;
                }
                if ( aStatus == 0 && minfo.getMediaType() == 1 )
                {
                    ICallStateObserver.ECallStates origCallState = cData.getCallState();
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    // Directions 2 and 4 set remote hold, 1 and 3 clear it; other values leave it.
                    if ( minfo.getMediaDirection() == 2 || minfo.getMediaDirection() == 4 )
                    {
                        cData.setRemoteHold(true);
                    }
                    else if ( minfo.getMediaDirection() == 3 || minfo.getMediaDirection() == 1 )
                    {
                        cData.setRemoteHold(false);
                    }
                    // record the call state from before this media change
                    cData.setPrevCallState(origCallState);
                    aStatus = 1;
                }
            }
            // Example: a re-offer with audio only turns ACTIVE video INACTIVE.
            if ( vStatus == 0 && cData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setVideoMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }
            if ( aStatus == 0 && cData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setAudioMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }

            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Video);
            observers.notifyObservers( obs -> obs.onCallStateChange(cData.getCallId()) );
        }
        


        /**
         * Applies the negotiated local media: records codecs, sets media statuses and local hold
         * from the first local video and audio entries, and derives encryption flags, which an
         * unencrypted remote entry of the same type clears. Remote hold is copied from the event.
         */
        @Override
        public void onConversationMediaChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangedEvent event) 
        {
            Log.d( "CallManager", "DefaultCallConversationHandler::onConversationMediaChangedEvent" );
            CallData cData = getCall( conversation );
            if ( cData == null ) 
            {
                Log.e("CallManager", "onConversationMediaChangedEvent: no call data available for conversation handle : " + conversation.handle() );
                return;
            }
            
            updateCodecInfo  ( cData, event.getLocalMediaInfoList() );
            
            //evaluate crypto
            boolean isAEncrypted = false;
            boolean isVEncrypted = false;
            
            //whether a local video / audio track was found
            int vStatus = 0;    
            int aStatus = 0;
            
            for ( final Conversation.MediaInfo minfo : event.getLocalMediaInfoList() )
            {
                if ( vStatus == 0 && minfo.getMediaType() == 2 )
                {
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    vStatus = 1;
                    if(minfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                    {
                        isVEncrypted = true;
                    }
                }
                
                else if ( aStatus == 0 && minfo.getMediaType() == 1 )
                {
                    final ICallStateObserver.EMediaStatus audioMediaStatus = cData.getAudioMediaStatus();
                    final ICallStateObserver.ECallStates origCallState = cData.getCallState();
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    // Example: audio was ACTIVE and the event reports local hold, so the call
                    // becomes ON_HOLD.
                    if ( (audioMediaStatus == ICallStateObserver.EMediaStatus.ACTIVE || ( audioMediaStatus == ICallStateObserver.EMediaStatus.ACTIVE_HOLD)) && event.getLocalHold() )
                    {
                        cData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        cData.setOnHold(true);
                    }
                    
                    // Directions 1 and 3 clear the on-hold flag; 2 and 4 set ON_HOLD and the flag.
                    if( minfo.getMediaDirection() == 1 || minfo.getMediaDirection() == 3)
                    {
                        cData.setOnHold(false);
                    }
                    else if ( minfo.getMediaDirection() == 4 || minfo.getMediaDirection() == 2)
                    {
                        cData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        cData.setOnHold(true);
                    }
                    // record the call state from before this media change
                    cData.setPrevCallState(origCallState);
                    aStatus = 1;
                    if(minfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                    {
                        Log.i( "CallManager", "onConversationMediaChangedEvent local ENCRYPTED " );
                        isAEncrypted = true;
                    }
                }
            }
            
            // an unencrypted remote track clears the local encryption flag
            for( final Conversation.MediaInfo remote : event.getRemoteMediaInfoList() )
            {
                // Remote video counts only with direction 1; remote audio counts in any direction.
                if(remote.getMediaType() == 2)
                {
                    if(remote.getMediaDirection() == 1)
                    {
                        if(remote.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                        {
                            Log.i( "CallManager", "remote video ENCRYPTED - comfirmed " );
                        }
                        else
                        {
                            Log.i( "CallManager", "remote video NONE ENCRYPTED " );
                            isVEncrypted = false;
                        }
                    }
                }
                else if( remote.getMediaType() == 1)
                {
                    if(remote.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                    {
                        Log.i( "CallManager", "remote audio ENCRYPTED - comfirmed" );
                    }
                    else
                    {
                        Log.i( "CallManager", "remote audio NONE ENCRYPTED" );
                        isAEncrypted = false;
                    }
                }

            }
            
            
            if ( vStatus == 0 && cData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setVideoMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }
            if ( aStatus == 0 && cData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setAudioMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }
            
            // Encryption flags are written only when a local track of that type was present, so a
            // missing track keeps the old flag.
            if(aStatus !=0)
            {
                cData.setIsAudioEncrypted(isAEncrypted);
            }
            if(vStatus !=0)
            {
                cData.setIsVideoEncrypted(isVEncrypted);
            }
            
            // remote hold is taken from the event whether or not the media has changed
            cData.setRemoteHold(event.getRemoteHold());

            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Video);

            observers.notifyObservers( obs -> obs.onCallStateChange(cData.getCallId()) );
        }



        /**
         * Stores the SIP status implied by states 1040 (SC_OK) and 1020 (SC_RINGING), maps the SDK
         * state to a call state and notifies observers.
         */
        @Override
        public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) 
        {
            Log.d( "CallManager", "DefaultCallConversationHandler::onConversationStateChangedEvent" );
            
            // The update runs once, before observers are told, so the call state is written even
            // when no observer is attached.
                    CallData cData = getCall(conversation);
                    if(cData==null){
                            Log.e("CallManager", "onConversationStateChangedEvent: no call data available for conversation handle : "+conversation.handle());
                            return;
                    }
                    
                    if ( event.getConversationState() == 1040 )
                    {
                        cData.setStatusCode( EStandardSipStatus.SC_OK.getCode() );
                        
                        conversation.refreshConversationStatistics( true, true, true );
                    }
                    else if( event.getConversationState() == 1020 )
                    {
                        cData.setStatusCode( EStandardSipStatus.SC_RINGING.getCode() );
                    }
                    
                    ICallStateObserver.ECallStates callState = TypeMapping.mapCallState( event.getConversationState() );
                    // The previous state changes only on a real transition, so repeated events for
                    // the same state keep the earlier predecessor.
                    if(cData.getCallState()!=callState){
                            cData.setPrevCallState(cData.getCallState());
                    }
                    cData.setCallState( callState );
                    observers.notifyObservers( observer -> observer.onCallStateChange(cData.getCallId()) );
        
        }



        /**
         * Sets video per account when video is licensed, globally on and the call is not in a
         * conference, disables it otherwise, then accepts the request.
         */
        @Override
        public void onConversationStateChangeRequestEvent(SipConversation conversation,
                 Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) 
        {
            Log.d( "CallManager", "DefaultCallConversationHandler::onConversationStateChangeRequestEvent" );
            SdkLog.logArgs( event );

            CallData cData = getCall( conversation );
            boolean enableVideo = checkFeature( EFeature.Video ) && settings.getBool( ESetting.VideoEnabled );
            
            // video follows the account setting only when allowed globally and the call is not in a conference
            if ( enableVideo && cData != null && !cData.getInConference() )
            {
                Account ac = Accounts.get( getContext() ).getAccount( AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()) );
                conversation.setMediaEnabled(2, ac.getBool(EAccountSetting.VideoEnabled));
            }
            else
            {
                conversation.setMediaEnabled(2, false);
            }
            
            conversation.accept();
        }

		/**
		 * Finishes a call: marks video inactive, derives a status code, clears replacement and
		 * conference flags, records the end reason and quality report, moves the record to
		 * DISCONNECTED, notifies observers, and then removes it from both lists.
		 */
		@Override
		public void onConversationEndedEvent(final SipConversation conversation,
											 final Conversation.ConversationEvents.ConversationEndedEvent event) {
			Log.d("CallManager", "DefaultCallConversationHandler::onConversationEndedEvent");
			final CallData callData = getCall(conversation);
			if (callData != null) {
				callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			}
			currentConversationStats = null; // clear
                // The call is updated once, every observer is told, and then it is removed.
                final CallData call = getCall(conversation);

                if (call != null) {
                    // set status code
                    if (event.getSipResponseCode() != 0) {
                        // A SIP response code from the event wins; otherwise the end reason
                        // decides.
                        call.setStatusCode(event.getSipResponseCode());
                    } else if (event.getEndReason() == 1120) {
                        // End reason 1120 on a call still INCOMING or EARLY gives
                        // SC_REQUEST_TERMINATED, otherwise SC_OK.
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
                            // Example for end reason 1110: an incoming call still INCOMING gives
                            // SC_BUSY_HERE, an outgoing call still CALLING gives
                            // SC_REQUEST_TERMINATED, an established call gives SC_OK.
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

                    // End reason 1160 always forces SC_OK, even over a SIP response code.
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
                        // When a conference member ends, every remaining call drops its conference
                        // flag.
                        for (CallData element : mCalls) {
                            element.setInConference(false);
                        }
                    }

                    call.setStatusText(event.getSignallingEndReason());
                    call.setPrevCallState(call.getCallState());
                    call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);

                    if (event.getCallQualityReport() != null) {
                        Log.i("CallManager", "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
                        call.getAnalyticsData().setVQmonReport(event.getCallQualityReport());
                    }

                    observers.notifyObservers(observer -> observer.onCallStateChange(call.getCallId()));
                }

                // Runs even without a record, so a conversation left in mConversations is still
                // removed and observers hear of the removal.
                removeCall(conversation.handle());
		}

		/**
		 * Handles a transfer requested by the remote side: builds a record for the target
		 * conversation, adds it to the lists, and queues an IncomingTransferRequestFeature that
		 * performs the replacement with the account's encryption setting.
		 */
		@Override
		public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event) {
			final CallData transferCall = getCall(conversation);
			if (transferCall == null) {
				Log.e("CallManager", "onTransferRequestEvent: no call data available for conversation handle : "+conversation.handle());
				return;
			}
			// The target conversation already exists in the SDK under the id given by the event.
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
			// Counted before the replacement is added, so 1 means the transferred call is the only
			// call and the transfer is blind.
			boolean isBlindTransfer = (getCalls().size() == 1);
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

			// The listener receives the original call's hold state, so a held call stays held
			// after the replacement.
			incomingTransferRequestFeature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, transferCall, transferCall.getOnHold()));

			try {
				addToQueue(incomingTransferRequestFeature);
			} catch (Exception ex) {
				Log.e("CallManager", "Unable to transfer, " +ex.toString());
			}
		}

		/**
		 * Forwards transfer progress to observers, hangs up the original call when the transfer
		 * succeeded and shows a toast when it failed.
		 */
		@Override
		public void onTransferProgressEvent(SipConversation conversation, Conversation.ConversationEvents.TransferProgressEvent event) {
			getCall(conversation.handle());

			observers.notifyObservers(observer -> observer.onTransferStatus(conversation.handle(), event.getSipResponseCode()));

			// 1320: transfer succeeded; 1340 / 1330: transfer failed or terminated
			if (event.getProgressEventType() == 1320) {
				// The hang-up goes through hangupCall, so it may cancel a running feature for this
				// call or queue a CancelFeature.
				hangupCall(conversation.handle());
			} else if ((event.getProgressEventType() == 1340)
					|| (event.getProgressEventType() == 1330)) {
				String message = (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabTransferComplete)) + "\n";
				message += (getContext() == null ? "" : getContext().getString(R.string.tPhoneTabCallFailed)) + " " + event.getSipResponseCode();
				mToaster.toastLongWhenInForeground(message);
			}
		}

		/**
		 * Keeps the most recent statistics, patched with earlier video data: missing video
		 * channels are copied in, and a zero decoder size is taken from the previous statistics.
		 * Both statistics fields then point to the patched object and observers receive it.
		 */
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
						// The event's own statistics object is modified in place.
						event.getConversationStatistics().addVideoChannels(v);
					}
				} else {
					Conversation.ConversationStatistics.VideoStatistics stats = event.getConversationStatistics().getVideoChannels(0);
					if ((stats.getDecoder().getWidth() == 0) ||
							(stats.getDecoder().getHeight() == 0)) {
						stats.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
						stats.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
					}
				}
			}
			// Both fields end up referring to the same object.
			currentConversationStats = event.getConversationStatistics();
			conversationStatistics = currentConversationStats;

			jitterBufferStatistics = event.getJitterBufferStatistics();

			fireOnCallStatisticsUpdated(conversation.handle(), event.getConversationStatistics());
		}

		/**
		 * Remote talk request: resumes a confirmed held call, or answers an incoming call still
		 * INCOMING, EARLY or CONNECTING; ignored unless EnableTalkEvent is on.
		 */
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
			if (state == ICallStateObserver.ECallStates.STATE_CONFIRMED && (call.getOnHold())) {
				mPhoneController.resume(call.getCallId());
			} else if ((call.getDirection() == 1)
					&& ((state == ICallStateObserver.ECallStates.STATE_INCOMING) || (state == ICallStateObserver.ECallStates.STATE_EARLY) || (state == ICallStateObserver.ECallStates.STATE_CONNECTING))) {
				
				mPhoneController.incomingVoipCallAccepted(call.getCallId(), true);
			}
		}
	
		/**
		 * Remote hold request: holds a confirmed call that is not on hold; ignored unless
		 * EnableHoldEvent is on.
		 */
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
			if((state == ICallStateObserver.ECallStates.STATE_CONFIRMED) && (!call.getOnHold())) {
				mPhoneController.hold(call.getCallId());	
			}
		}

        
    } //DefaultCallConversationHandler

	/**
	 * Consumer thread: waits while a feature runs, takes the next one from the queue (blocking),
	 * stores it as featureInProgress and posts an execute message, so features run one at a time
	 * on the main looper in queue order.
	 */
	private class FeatureConsumer extends Thread {
		/**
		 * Set by end() and checked after each wake-up.
		 */
		private boolean stop = false;

		FeatureConsumer() {
			super("FeatureConsumer");
		}

		/**
		 * Wakes the thread from wherever it waits: signals the condition when no feature runs,
		 * queues a dummy feature when the queue is empty so take() has something to return, and
		 * interrupts the thread.
		 */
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
						// Entered only while a feature runs; signalFeatureComplete or end() wakes
						// it.
						featureRunning.await();
					}
					// The lock is released before take(), so signalFeatureComplete is not blocked
					// while the consumer waits for work.
					lock.unlock();
					locked = false;

					// Checked again after waking, so end() stops the loop before another feature
					// is taken.
					if (stop) {
						break;
					}

					// Assigned outside the lock; from here until signalFeatureComplete the next
					// pass waits on the condition.
					featureInProgress = featureQueue.take();	// blocking
					// execute feature
					Message msg = managerHandler.obtainMessage(MSG_FEATURE_EXECUTE_MESSAGE, 0, 0);
					managerHandler.sendMessage(msg);
				} catch (InterruptedException ex) {
					// An interrupt from end() lands here; the loop then re-checks stop.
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

	/**
	 * Runs the manager's messages on the main looper while holding the manager weakly, so pending
	 * messages do not keep it reachable.
	 */
	private static class ManagerHandler extends Handler {

		private final WeakReference<CallManager> manager;

		ManagerHandler(CallManager _manager) {
			// Fixed to the main looper, so the consumer thread, the timer thread and SDK callbacks
			// all hand their work to the main thread.
			super(Looper.getMainLooper());
			manager = new WeakReference<>(_manager);
		}

		@Override
		public void handleMessage(Message msg) {
			final CallManager mgrLocal = manager.get();
			switch (msg.what) {
				case MSG_FEATURE_EXECUTE_MESSAGE: // execute feature
					try {
						// Runs on the main looper. featureInProgress was set by the consumer
						// thread just before it posted MSG_FEATURE_EXECUTE_MESSAGE, and the consumer does not take another
						// feature until this one completes. If the manager has been collected,
						// mgrLocal is null and the NullPointerException falls into the generic
						// catch below.
						if (mgrLocal.featureInProgress.canExecute()) {
							Log.d("CallManager", "Executing feature " + mgrLocal.featureInProgress
									+ " from the queue");
							// execute() runs first; the timeout only starts once it has returned.
							mgrLocal.featureInProgress.execute();
							// start task to monitor the timeout
							if (mgrLocal.featureMonitorTimerTask != null) {
								mgrLocal.featureMonitorTimerTask.cancel();
							}
							if (mgrLocal.featureMonitorTimer != null) {
								mgrLocal.featureMonitorTimer.cancel();
								mgrLocal.featureMonitorTimer.purge();
							}
							// A new Timer per feature, since a cancelled Timer cannot schedule
							// again.
							mgrLocal.featureMonitorTimer = new Timer();
							mgrLocal.featureMonitorTimerTask = mgrLocal.createFeatureMonitorTask();
							// If the feature has not received a response within 20000 ms (20
							// seconds), the monitor posts MSG_FEATURE_TERMINATE_MESSAGE to terminate it.
							mgrLocal.featureMonitorTimer.schedule(mgrLocal.featureMonitorTimerTask, 20000L);
						} else {
							// A feature that can no longer run is skipped by releasing the queue
							// at once.
							Log.d("CallManager", "Cannot execute feature " + mgrLocal.featureInProgress
									+ " from the queue");
							// notify queue consumer to get next feature
							mgrLocal.signalFeatureComplete();
						}
					} catch (IllegalStateException e) {
						// timer has been cancelled
						Log.d("CallManager", "Timer cancelled");
					} catch (Exception e) {
						// Any other failure during execution releases the queue so later features
						// still run.
						Log.e("CallManager", "handleMessage Feature execute exception - " + e.toString());
						mgrLocal.signalFeatureComplete();
					}
					break;
				case MSG_FEATURE_TERMINATE_MESSAGE: // terminate feature
					try {
						// Terminates whatever feature is current when the message is handled.
						if (mgrLocal.featureInProgress != null) {
							mgrLocal.featureInProgress.terminate();
						}
					} catch (Exception e) {
						Log.e("CallManager", "handleMessage MSG_FEATURE_TERMINATE_MESSAGE - " + e.toString());
						e.printStackTrace();
					}
					break;
				case MSG_START_RING_BACK: // begin ringback
					// arg1 is the call id the ringback belongs to.
					mgrLocal.startRingback(msg.arg1);
					break;
				case MSG_STOP_RING_BACK: // stop ringback
					mgrLocal.stopRingback(msg.arg1);
					break;
				default:
					Log.e("CallManager", "Unknown message type");
					break;
			}
		}
	}

	/**
	 * Parameters for dial(), built through Builder. The fields are public and mutable: dial()
	 * overwrites intercomCallType with the type it derives.
	 */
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

		/**
		 * Defaults: empty nickname, Generic call type, no intercom type, no video offer, not vccs.
		 */
		public static class Builder {
			private String mOutUri;

			private String mNickname = "";
			private String mCollabUrl;
			private boolean mIsHostedCollab;
			private boolean mDoOfferVideo;
			private CallData.ECallType mCallType = CallData.ECallType.Generic;
			/**
			 * Null lets dial() derive the intercom type from the number.
			 */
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

			/**
			 * Copies the current values, so the builder can be reused for another DialData.
			 */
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

package com.lanvino.common.sdkwrapper;
import android.content.Context;
import android.location.Location;
import android.os.FileObserver;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.internal.SetUtils;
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
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallManager implements IObservable<ICallManagerObserver>, SipAudioHandler, SipVideoHandler
										,ISettingsObserver, IAccountsStateObserver {
	
	private static final String CALL_INFO_VALUE = "answer-after";
	
	/**
	 * Watchdog for the feature in progress: when it fires and no response has arrived, it posts a
	 * terminate message to managerHandler instead of acting on this timer thread.
	 */
	private class FeatureMonitorTimerTask extends TimerTask
	{					
		private boolean completed;
		
		boolean isTaskCompleted()
		{
			return completed;
		}

		@Override
		public void run() 
		{
			Log.d(LOG_TAG, " FeatureMonitorTask triggered");
			// featureInProgress may already have been cleared by signalFeatureComplete, so a late
			// firing does nothing.
			if(featureInProgress != null)
			{				
				if(featureInProgress.responseReceived()) 
				{					
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
				}
				else
				{
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " + featureInProgress);
					Message msg = managerHandler.obtainMessage(MSG_FEATURE_TERMINATE_MESSAGE,0,0);
					managerHandler.sendMessage(msg);
				}
			}
			Log.d(LOG_TAG, " FeatureMonitorTask exiting");
			// Set even when the task only logged, so isTaskCompleted means "has run", not "feature
			// succeeded".
			completed = true;
		}
	} 
	
	static final int INVALID_CALL_ID = -1;
	
	public static final int AUDIOGAIN_MAX_LEVEL = 10;
	public static final int AUDIOGAIN_MIN_LEVEL = 0;
	
	private static final int MSG_FEATURE_EXECUTE_MESSAGE = 102;
	private static final int MSG_FEATURE_TERMINATE_MESSAGE = 103;
	private static final int MSG_START_RING_BACK = 104;
	private static final int MSG_STOP_RING_BACK = 105;
	
	/** All call recordings */
	private CallRecordings mCallRecordings = new CallRecordings();
	/**
	 * Holds at most 5 pending features; offer() in addToQueue returns false instead of blocking
	 * once it is full, so a burst of requests beyond five is dropped.
	 */
	private BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);
	private TelephonyFeature featureInProgress;
	private final Lock lock = new ReentrantLock();
	private final Condition featureRunning = lock.newCondition(); 
	
	////////// SDK-related members //////////
	/** Listeners for incoming calls */
	private Map<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();
	
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
	
	private SipAudio sipAudio;
	private SipVideo sipVideo;
	
	//stats
	private Conversation.ConversationStatistics currentConversationStats;
	private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
	private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
	
	private String mLastAudioStatus = "";
	
	private boolean mBTMuteClicked;
	
	private enum RingbackStatus 
	{
		NONE,
		STARTED,
		STOPPED
	}
	
	private RingbackStatus ringbackStatus = RingbackStatus.NONE;
	/**
	 * Default limit of two concurrent calls; setMaxCalls changes it.
	 */
	private int maxCalls = 2;
	private SipConference mConference;
	private boolean mInConference;
	private boolean mConferenceSettingUp;
	
	private Map<ECodecType, Integer> sdkCodecMap = new HashMap<ECodecType, Integer>(10);
	
	private ArrayList<CallData> mCalls = new ArrayList<>();
	private List<SipConversation> mConversations = new ArrayList<>();
	
	private static final String LOG_TAG = "CallManager";	
	private Timer featureMonitorTimer;
	private FeatureMonitorTimerTask featureMonitorTimerTask;
	private FeatureConsumer featureConsumer;
	private SoundManager mSoundManager;
	private final ManagerHandler managerHandler;
	private static final int FEATURE_TIMEOUT = 20;
	private static final int FEATURE_TIMEOUT_SHORT = 10;
	
	private int ringbackHandle;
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
	
	private static boolean gFeatureMusicOnHold = true;
	
	private static boolean gFeatureNativeCallInterruption = true;

	private static boolean gFeatureSendMusicOnHold = true;
	
	public static final int RX_PKG = 4;
	public static final int RX_LOSS = 5;
	public static final int RX_JITTER = 7;
	public static final int TX_PKG = 0;
	public static final int TX_LOSS = 1;
	public static final int TX_JITTER = 3;
	public static final int TX_REORDER = 2;
	public static final int RX_REORDER = 6;
	
	private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();
	private Settings settings;

	private final IAccounts mAccounts;
	private final VideoController mVideoController;
	private final PhoneController mPhoneController;
	private CallData mLastCallData;
	private final MediaEncryption mMediaEncryption;
	private WeakReference<Context> mContextRef;
	
	private final SipPhoneAndroid mSipPhoneAndroid;
	private final OwnPresenceManager mOwnPresenceManager;
	private final Toaster mToaster;
	private final NetworkModule mNetworkModule;

	private Location mLocation;
	private boolean stopped;

	// settings observed by this manager: the codec settings plus call forwarding and logging
	private final Set<ESetting> mObservedSettings = SetUtils.union(
			mCodecSettings,  EnumSet.of(ESetting.ForwardCalls, ESetting.VerboseLogging, ESetting.MaxLogging));
	private FileObserver mRecordFileObserver;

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
		
		setMusicOnHoldResource(mContext);

		// -1 and INVALID_CALL_ID mark that no ringback is active.
		ringbackHandle = -1;
		ringbackCallId = INVALID_CALL_ID;
		
		// The manager counts as stopped until start() attaches the handlers and the feature
		// consumer.
		stopped = true;

		managerHandler = new ManagerHandler(this);
		this.mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();

		// The accounts observer is attached here, not in start(), and destroy detaches it, so it
		// outlives a start/stop cycle only until destroy.
		Accounts.get(mContextRef.get()).attachStateObserver(this);
	}




	@NonNull
	private SipPhoneAndroid getSdk() {
		return mSipPhoneAndroid;
	}

	/**
	 * Requires start() to have run first: sipAudio and sipVideo are only assigned there.
	 */
	public void destroy() {
		SdkLog.logArgs();
		sipAudio.removeHandler(this); 
		sipVideo.removeHandler(this);
		callListeners.clear();

		Accounts.get(mContextRef.get()).detachStateObserver(this);
		_stopCallRecordingAll();
		// After this getContext() returns null, so nothing that needs a context should run after
		// destroy.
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

	public String getLocationHeader() {
		return settings.getStr(ESetting.GpsSipHeaderName);
	}

	public boolean isGPSHeaderEnabled() {
		return mPhoneController.isAddGpsHeaderEnabled();
	}

	public void start() {
		sipAudio = SipAudioAndroid.get(getSdk());
		sipVideo = SipVideoAndroid.get(getSdk());
		
		sipAudio.addHandler(this);
		sipVideo.addHandler(this);
				
		// Initialize the feature queue consumer
		featureConsumer = new FeatureConsumer();
		featureConsumer.start();
		settings.attachWeakObserver(this, mObservedSettings);
		stopped = false;
	}

	/** perform disconnect */
	public void stop()
	{
		if(featureMonitorTimerTask != null)
		{
			featureMonitorTimerTask.cancel();
		}
		if(featureMonitorTimer != null)
		{
			featureMonitorTimer.cancel();
			featureMonitorTimer.purge();
		}		
		settings.detachObserver(this);
		int sz = mCalls.size();
		hangupAllCalls();		
		// The 250 ms pause happens only when calls existed, giving the SDK time to process the
		// hang-ups before handlers are removed.
		if(sz > 0){
			try
			{
				Thread.sleep(250);
			}
			catch(InterruptedException e)
			{
				Log.w(LOG_TAG, "wait hangupAllCalls(): " + e.getMessage());
			}
		}
		destroy();
		featureConsumer.end();
		try
		{
			featureConsumer.join();
		}
		catch (InterruptedException e)
		{
			Log.e(LOG_TAG, e.toString());
		}
		// start() creates a new consumer, so the manager can be restarted after stop().
		featureConsumer = null;
		featureQueue.clear();
		managerHandler.removeCallbacksAndMessages(null);

		stopped = true;

		Log.i(LOG_TAG, "Stopped");		 		
	}
	
	public boolean isStopped()
	{
		return stopped;
	}
	
	public void setMaxCalls(int maxCalls) {
		this.maxCalls = maxCalls;
	}

	/**
	 * Clears the monitor timer and the running feature under the lock, then wakes one waiter on
	 * featureRunning so the next queued feature can start. Cancelling here keeps a stale monitor
	 * task from terminating a feature that has already finished.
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
	 * Rejects a feature of the same class as one already running or queued. For conference, split
	 * and server-conference features any call id counts as a match; for other features the call id
	 * must match too. DummyFeature is only checked against the queue, never against the running
	 * feature.
	 */
	private boolean addToQueue(TelephonyFeature feat)
	{
		if(featureInProgress != null)
		{
			if(!(feat instanceof DummyFeature))
			{
				//disregard same request if it has the same call id
				if (featureInProgress instanceof ConferenceFeature || featureInProgress instanceof SplitFeature ||
						featureInProgress instanceof ServerConferenceFeature || featureInProgress.getCallId() == feat.getCallId())
				{
					if(featureInProgress.getClass().getName().equals(feat.getClass().getName()))
					{
						Log.e(LOG_TAG, "Feature type " + feat + " is currently being executed");
						return false;			
					}
				}
			}
		}
		// Matching is by class name, so two different feature types for the same call may both
		// wait in the queue.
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
		// Returns false when the queue already holds 5 entries; callers must treat false as "not
		// scheduled".
		return featureQueue.offer(feat);
	}
	
	/**
	 * Creates a listener only once per SDK account; calling again for the same account does
	 * nothing, including skipping codec configuration.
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
	 * If the running feature belongs to a call on this SDK account, it is terminated before the
	 * listener is removed. A null nativeAccount terminates it whatever the call's nickname.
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
					if(conversation.getApi().getAccount().handle() == sdkAccount.handle())
					{
						Log.d(LOG_TAG, "Terminating active feature for the SIP account being cleared");
						if(nativeAccount == null || callData.getAccountNickname().equals(nativeAccount.getNickname()))
						{
							try
							{
								Log.d(LOG_TAG, "Terminating feature " + featureInProgress.toString());
								// Outgoing calls are cancelled as well as terminated.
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
			SipConversationApi.get(sdkAccount).removeHandler(listener);
			callListeners.remove(sdkAccount);
			listener.removeDefaultConversationListener();
			listener.removeGlobalConversationListener();
		}
	}
	
	public void removeRemoteRenderingSurface() {
		mVideoController.destroyRemoteVideoSurface();
	}
	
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
	
	public void attachObserver(ICallStateObserver obs) 
	{
		SdkLog.logArgs(obs);
		observers.attachWeakObserver(obs);
	}

	public void detachObserver(ICallStateObserver obs) 
	{		
		observers.detachObserver(obs);		
	}
	
	public int getPushCallAccountId(int callId){
		SipConversation sipConversation = getConversation(callId);
		return getPushCallAccountId(sipConversation);
	}
	/**
	 * Returns the SDK account handle only when the account's tunnel config has type 1, otherwise
	 * -1; a null conversation or missing settings also gives -1.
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
	 * Only StrettoTunnel and Sip channels are handled; the state is cast to the enum of that
	 * channel.
	 */
	@Override
	public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
		Log.d(LOG_TAG, "onChannelStateChanged state = " + state.getName() + " " + state.getChannel().name());
		SipAccount sipAccount;
		if (channelId.getChannel() == ERegistrationChannel.StrettoTunnel ||
				channelId.getChannel() == ERegistrationChannel.Sip) {
			if (channelId.getChannel() == ERegistrationChannel.StrettoTunnel) {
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
					boolean voipCallAccount = getAllowVoipCallAcc(account);
					INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
					if (!voipCallAccount && networkType == INetworkObserver.ENetworkType.MOBILE) {
						Log.d(LOG_TAG, "Hanging up calls on account " + account.getNickname() + " since voip calls are disabled on mobile data");
						hangupCall(account.getNickname());
					}
				} else if (s == ESipRegistrationState.Unregistered ||
						s == ESipRegistrationState.RegistrationFailed ) {
					List<CallData> callsData = getCalls();
					sipAccount = account.getSdkSipAccount();
					if (!callsData.isEmpty()) {
						for (CallData callData : callsData) {
							if (callData.getAccountNickname().equals(account.getNickname())) {
								SipConversation sipConversation = getConversation(callData.getCallId());

								if (sipConversation != null &&
										sipConversation.getApi().getAccount().handle() == sipAccount.handle()) {
									// Skips calls already disconnected so observers are not
									// notified twice.
									if (callData.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
										if (callData.getDirection() == 0) {
											sipConversation.end();
										} else {
											sipConversation.reject(503);
										}
										callData.setPrevCallState(callData.getCallState());
										callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
										observers.notifyObservers((ICallStateObserver observer) -> {
											observer.onCallStateChange(callData.getCallId());
										});
									}
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false when the channel has no data or no SDK account entry, so no listener is added.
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
	 * Returns false, removing nothing, when the channel data or its SDK account is absent.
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
}

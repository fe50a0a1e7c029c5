/*
 * Wires the SDK phone object to a sound manager and a call manager, configures the media stack and
 * audio output path from settings, and starts both managers, all inside the constructor. Both
 * managers are built before initMediaStack and start run, so both exist for the rest of the
 * object's life. Settings are read through one Settings object held under two interfaces.
 * reInitialize reapplies the media, audio API and telephone-event settings to the running stack. A
 * flag tracks whether SDK backgrounding support is off, so enable and disable calls reach a
 * non-null phone only when the state actually changes.
 */
package com.lanvino.common.sdkwrapper;

import android.app.Application;
import android.media.AudioManager;
import android.support.annotation.NonNull;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.util.Log;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.android.WebRtcAudioUtils;
import com.rendator.sdk.pb.Media;

public class SipStackManager {

	/**
	 * Assigned once in the constructor; each MediaManager and SipAudioAndroid lookup in this class
	 * is keyed by this phone.
	 */
	@NonNull
	private SipPhoneAndroid mSipPhoneAndroid;
	
	private CallManager mCallManager;
	private SoundManager mSoundManager;
	/**
	 * Starts false; becomes true once disableBackgroundingSupport reaches the SDK and stays true
	 * until enableBackgroundingSupport does.
	 */
	private boolean mBackgroundingDisabled;
	/**
	 * Set only while reInitialize runs and read through isReInitInProgress.
	 */
	private boolean mReinitInProgress;
	
	/**
	 * Both settings fields hold the same Settings instance passed to the constructor; every lookup
	 * in this class goes through the reader view.
	 */
	private ISettingsReader<ESetting> mSettingsCtrl;
	private ISettings<ESetting> mSettings;

	private static final String TAG = "SipStackManager";

	public SipStackManager(
	        @NonNull final Application context,
            final VideoController vc,
            final PhoneController phoneController,
            @NonNull final SipPhoneAndroid sipPhone,
            final Settings settingsCtrl,
			final IAccounts accountsCtrl,
            final OwnPresenceManager ownPresenceManager,
            final AudioManager am,
			final MediaEncryption encryptionCtrl,
			final Toaster toaster) {

		Log.d(TAG, "SipStackManager constructor [start]");

		mSettingsCtrl = settingsCtrl;
		mSettings = settingsCtrl;
		mSipPhoneAndroid = sipPhone;
		mBackgroundingDisabled = false;

		Log.d(TAG, "Initializing the Sip Stack");

		Log.d(TAG, "Initializing the Managers");
		// SoundManager is created first because CallManager takes it as a constructor argument.
		mSoundManager = new SoundManager(this, mSipPhoneAndroid, context, settingsCtrl, phoneController, am);
		mCallManager = new CallManager(context, mSipPhoneAndroid, mSoundManager, settingsCtrl,
				accountsCtrl, vc, phoneController,ownPresenceManager , encryptionCtrl, toaster);

		Log.d(TAG, "Initialized the Sip Stack");
		// Media stack setup runs after the managers exist and before start(), so the stack is
		// configured by the time the managers are started.
		initMediaStack();
		start();
		Log.d(TAG, "SipStackManager constructor [end]");
	}

    @NonNull
    public SipPhoneAndroid getSipPhone() {
        return mSipPhoneAndroid;
    }
	
	/**
	 * Chooses between the AudioTrack and OpenSL ES output paths. With neither forcing nor
	 * auto-selection, low-latency playout is enabled. With ForceAudioTrackApi set and no
	 * auto-selection it is disabled. When auto-selected, the playout flag is not touched at all.
	 * In both AudioTrack cases the AudioTrack low-latency mode is then read from
	 * AudioTrackLowLatency.
	 */
	private void initAudioApi() {
		//use AudioTrack API if settings force it or it is auto-selected for this device
		boolean forceAudioTrack = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi);
		final boolean audioTrackAutoSelected = isAudioTrackAutoSelected();
		final boolean useAudioTrack = forceAudioTrack || audioTrackAutoSelected;
		boolean deviceBlacklisted = WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage();

		// Defaults to OpenSL setting
		if(!audioTrackAutoSelected) {
			SipAudioAndroid.get(getSipPhone()).setLowLatencyPlayoutEnabled(!useAudioTrack);
		}

		// The blacklist check only chooses the log message; a blacklisted device also makes
		// isAudioTrackAutoSelected true, so useAudioTrack is already true in that branch.
		if (deviceBlacklisted) {
			Log.d(TAG, "Device is blacklisted for OpenSL usage, defaulting to AudioTrack");
		}
		else {
			Log.d(TAG, "Audio API used is " + (useAudioTrack?"Audio Track":"OpenSL ES"));
		}



		if (useAudioTrack) {
			boolean lowLatency = mSettingsCtrl.getBool(ESetting.AudioTrackLowLatency);
			SipAudioAndroid.get(getSipPhone()).setLowLatencyAudioTrackEnabled(lowLatency);
			Log.d(TAG, "Audio Track low latency mode: " + lowLatency);
		}
	}
	
	private void initMediaStack() {
		Log.d(TAG, "Initializing the Media Stack");
		// A stack that already reports settings is not initialized again, while the audio API and
		// telephone-event steps below run either way.
		if (MediaManager.get(getSipPhone()).getSettings() == null) {
			Media.MediaStackSettings mdsettings = new Media.MediaStackSettings();
			mdsettings.setStreamType(mSettingsCtrl.getInt(ESetting.PlaybackStream));
			MediaManager.get(getSipPhone()).initializeMediaStack(mdsettings);
			boolean rtpTimerDisabled = !mSettingsCtrl.getBool(ESetting.RTPKeepAlive);
			// -1 is passed when RTPKeepAlive is false, the case the variable names as the timer
			// being disabled.
			if (rtpTimerDisabled) MediaManager.get(getSipPhone()).setRtpKeepAliveIntervalSeconds(-1);
		}

		initAudioApi();

		SipAudioAndroid.get(getSipPhone()).setG729AnnexBMode(false);

		SipAudioAndroid.get(getSipPhone()).setTelephoneEventPayloadType(mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(TAG, "Telephony Event type set to" + mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));

		Log.d(TAG, "Initialized");
	}

	public void start() {
		Log.d(TAG, "Starting the Managers");
		// CallManager is started before SoundManager, and stop() stops them in the same order.
		mCallManager.start();
		mSoundManager.start();
		Log.d(TAG, "Started");
	}

	public void stop() {
		Log.d(TAG, "Stopping the managers");

		mCallManager.stop();
		mSoundManager.stop();
		BIAnalytics.get().closeBIEvent();
				
		// Fixed 200 ms pause after stopping; an interruption only logs a warning and the method
		// still returns normally.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.w(TAG, "Exception", e);
		}
		Log.d(TAG, "Stopped");
	}
	
	/**
	 * Reapplies settings to a running stack: updateMediaSettings takes the place of
	 * initializeMediaStack, and unlike initMediaStack the RTP keep-alive setting is not reapplied.
	 * The same audio API, G.729 Annex B and telephone-event steps then follow.
	 */
	public void reInitialize() {
		Log.d(TAG, "Re-initializing...");
		mReinitInProgress = true;

		Media.MediaStackSettings mdsettings = new Media.MediaStackSettings();
		mdsettings.setStreamType(mSettingsCtrl.getInt(ESetting.PlaybackStream));
		Log.d(TAG, "Updating the Media Stack settings");
		MediaManager.get(getSipPhone()).updateMediaSettings(mdsettings);

		initAudioApi();

		SipAudioAndroid.get(getSipPhone()).setG729AnnexBMode(false);
		
		SipAudioAndroid.get(getSipPhone()).setTelephoneEventPayloadType(mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(TAG, "Telephony Event type is being set to " + mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));

		mReinitInProgress = false;
		Log.d(TAG, "Re-initialized");
	}
	
	/**
	 * Forwards to the SDK only while backgrounding is enabled, so repeated calls do nothing.
	 * Returns the disabled flag, which is true after success and also when it was already
	 * disabled.
	 */
	public boolean disableBackgroundingSupport() {
		if(getSipPhone() != null && !mBackgroundingDisabled) 
		{
			Log.d(TAG, "Disabling backgrounding support");
			getSipPhone().disableBackgroundingSupport(getSipPhone().handle());
			mBackgroundingDisabled = true;
		}
		else if(getSipPhone() == null)
			Log.e(TAG,"Unable to retrieve sdk phone, backgrounding support not disabled");
		else
			Log.d(TAG, "Backgrounding support already disabled");
		return mBackgroundingDisabled;
	}
	
	/**
	 * Mirror of disableBackgroundingSupport that also returns the disabled flag, so false here
	 * means backgrounding is enabled.
	 */
	public boolean enableBackgroundingSupport() {
		if(getSipPhone() != null && mBackgroundingDisabled)
		{
			Log.d(TAG, "Enabling backgrounding support");
			getSipPhone().enableBackgroundingSupport(getSipPhone().handle());
			mBackgroundingDisabled = false;
		}
		else if(getSipPhone() == null)
			Log.e(TAG,"Unable to retrieve sdk phone, backgrounding support not enabled");
		else
			Log.d(TAG, "Backgrounding support already enabled");
		return mBackgroundingDisabled;
	}
	
	public SoundManager getSoundManager(){
		return mSoundManager;
	}
	
	public CallManager getCallManager(){
		return mCallManager;
	}

	public boolean isReInitInProgress() {
		return mReinitInProgress;
	}
	
	/**
	 * Static, so it needs no instance. AudioTrack is auto-selected when the device is blacklisted
	 * for OpenSL ES or the Android sound info lacks the low-latency feature; for example, a device
	 * that is not blacklisted but lacks the feature yields true.
	 */
	public static boolean isAudioTrackAutoSelected() {
		boolean deviceBlacklisted = WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage();
		return deviceBlacklisted || !BriaGraph.INSTANCE.getAndroidSoundInfo().isLowLatencyFeatureAvailable();
	}
}

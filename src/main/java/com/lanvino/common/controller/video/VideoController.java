/*
 * Connects the app's call, settings and permission layers to the video SDK. It keeps one VideoData
 * per call, runs camera capture and the local and remote render surfaces, and reports changes to
 * IVideoCtrlObserver listeners. Call-list events create or drop VideoData entries. Media-status
 * events move each entry between Inited, Started, Paused and Stopped, and fireOnVideoStateChanged
 * turns those moves into capture start or stop plus periodic statistics polling. A capture start
 * waits in mStartCapturePendingCallId until camera permission and the SDK device list are both
 * there. Most SDK work needs the stack manager from onStackManagerInitialized; before that,
 * methods return early or return null.
 */
package com.lanvino.common.controller.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EVideoFlippingMode;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.javashims.JavaSupplier;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.IDeviceInteractivityChanged;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.MediaCodecVideoDecoder;
import com.rendator.MediaCodecVideoEncoder;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.android.VideoCaptureAndroid;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the SDK video handler and the call-manager, settings and orientation listener roles,
 * so one instance receives every event it reacts to. The registrations made in the constructor and
 * onStackManagerInitialized are undone by destroy.
 */
public class VideoController implements IVideoCtrlEvents, ICallManagerObserver, ISettingsObserver,
		SipVideoHandler, VideoOrientationManager.IOrientationChangedListener
{

	@NonNull
	private final Context mContext;
	private Settings mSettingsCtrl;
	/**
	 * Held weakly so this controller does not keep the stack manager alive; it stays null until
	 * onStackManagerInitialized, and getStackManager logs an error for that case.
	 */
	private WeakReference<SipStackManager> mStackManagerRef;
	private IAccounts mAccountsCtrl;
	private NetworkModule mNetworkModule;
	/**
	 * Each supplier is resolved on every use, not at construction, so the license, phone and
	 * collaboration controllers only need to exist by the time a callback fires.
	 */
	private final JavaSupplier<ILicenseCtrlActions> mLicenseCtrlSupplier;
	private final JavaSupplier<IPhoneCtrlEvents> mPhoneCtrlSupplier;
	private final JavaSupplier<CollaborationController> mCollaborationControllerSupplier;

	private final String LOG_TAG = VideoController.class.getSimpleName();

	private SyncObservableDelegate<IVideoCtrlObserver> mObservers = new SyncObservableDelegate<>();

	/**
	 * True from a completed startCapturingInternal until the next stopCapturingInternal; both
	 * methods check it so SDK capture is not started or stopped twice.
	 */
	private boolean mSdkCapturingStarted;

	/**
	 * Camera currently given to the SDK. setCaptureDevice compares it by reference, so picking the
	 * same list entry again does not reset the SDK device.
	 */
	private CaptureDevice mCaptureDevice;
	/**
	 * Null until the SDK reports a non-empty device list while camera permission is granted, and
	 * reset to null when the permission is missing. startCapturingInternal treats null as "device
	 * enumeration still needed".
	 */
	private List<CaptureDevice> mCaptureDevices;
	/**
	 * Null until the first codec-list event; while it is null, getCodecs queues callers in
	 * mOnCodecsReady and setDeviceResolution only logs.
	 */
	private List<Video.VideoCodecInfo> mVideoCodecs;
	private VideoOrientationManager mOrientationManager;
	/**
	 * Call whose statistics are polled; stopUpdatingVideoStats sets it to -1, which stops the
	 * polling chain and makes onCallStatisticsUpdated ignore late results.
	 */
	private int mActiveVideoCallId;
	private RenderSurface mRemoteVideoSurface;
	private RenderSurface mCapturingSurface;
	/**
	 * Each handle is set while its surface is registered with the SDK and nulled on destroy; the
	 * create methods check it and unregister an old surface before registering a new one.
	 */
	private Integer mCapturingSurfaceHandle;
	private Integer mRemoteVideoSurfaceHandle;
	/**
	 * Call id waiting for capture to start, set when camera permission or the device list is
	 * missing. While it is non-null, startCapturingInternal returns at once, until
	 * cameraPermissionResult or onVideoDeviceListUpdatedEvent uses it up or stopCapturingInternal
	 * clears it.
	 */
	private Integer mStartCapturePendingCallId;
	/**
	 * One entry per call, added on Add and removed on Remove call-list events; getVideoData
	 * searches it linearly by call id.
	 */
	private List<VideoData> mVideoDataList = new ArrayList<>();
	/**
	 * Lock for mOnCodecsReady, which getCodecs fills and onVideoCodecListUpdatedEvent drains.
	 */
	private final Object mOnCodecsReadySyncObj;
	private List<VideoCodecCallback> mOnCodecsReady = new ArrayList<>();

	private final IObservable<IDeviceInteractivityChanged> mDeviceInteractivityObservable;
	private final Disposable mBackgroundOrForegroundObservableDisposable;
	/**
	 * Kept in a field because destroy needs this same observer instance to detach it from the
	 * interactivity observable.
	 */
	private IDeviceInteractivityChanged mDeviceInteractivityObserver;

	/**
	 * Main-looper handler through which both runnables are cancelled and the stats runnable is
	 * posted, so polling runs on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Only changes to these settings reach onSettingsChanged, which acts on the quality and QoS
     * entries.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.VideoQualityWifi,
            ESetting.VideoQualityMobile,
            ESetting.VideoEnabled,
            ESetting.FeatureVideo,
            ESetting.SendLandscape,
            ESetting.Qos,
            ESetting.QosVideoDscpValue,
            ESetting.QosRtpDscpValue);

	/**
	 * One shared runnable, given its arguments through setArgs. With (true, callId) it selects the
	 * camera, sets the mute state and starts SDK capture; with (false) it stops SDK capture. The
	 * capture methods cancel any queued copy and then run it directly on the calling thread.
	 */
	private AbstractRunnableArg mStartStopCapturingRunnable = new AbstractRunnableArg()
	{
		@Override
		@SuppressLint("MissingPermission")
		public void run()
		{
			final SipStackManager stackManager = getStackManager();
			if (stackManager == null)
			{
				return;
			}

			// mArgs[0] must be a Boolean; when it is true, mArgs[1] must be an Integer call id, or
			// the casts throw.
			boolean startCapturing = (Boolean) mArgs[0];
			if (startCapturing)
			{
				final int vCallId = (Integer) mArgs[1];
				VideoData videoData = getVideoData(vCallId);

				if(videoData != null)
				{
					// The camera and its rotation are chosen before the mute decision and the
					// start call, so capture begins on the right device.
					setCaptureDevice(videoData);
					// Local video is unmuted only for a Started call that sends local video and is
					// not a conference; every other case mutes, and in both branches SDK capture
					// is then started.
					if (videoData.getState() == VideoData.EVideoState.Started && videoData.getSendLocalVideo() && !getPhoneCtrl().isConferenceCall())
					{
						Log.d(LOG_TAG, "123qwe mStartStopCapturingRunnable - startCapturing - video state: " + videoData.getState() + " sendLocalVideo: " + videoData.getSendLocalVideo());
						startCapturing(videoData.getCallId());
					} else
					{
						Log.d(LOG_TAG, "123qwe mStartStopCapturingRunnable - stopCapturing - video state: " + videoData.getState() + " sendLocalVideo: " + videoData.getSendLocalVideo());
						stopCapturing(videoData.getCallId());
					}

					SipVideoAndroid.get(stackManager.getSipPhone()).startCapture();
				}


			}else
			{
				SipVideoAndroid.get(stackManager.getSipPhone()).stopCapture();
			}
		}
	};

	/**
	 * Asks the call manager for statistics and, while mActiveVideoCallId is not -1, schedules
	 * itself again after 400 ms through updateVideoStats; results arrive in
	 * onCallStatisticsUpdated.
	 */
	private Runnable mUpdateVideoStatsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			final SipStackManager stackManager = getStackManager();
			if (stackManager != null)
			{
				stackManager.getCallManager().updateCallStatistics(mActiveVideoCallId);
			}

			if (mActiveVideoCallId != -1)
			{
				updateVideoStats(mActiveVideoCallId, 400); //start next iteration if we have active call
			}
		}
	};

	/**
	 * Registers for settings, device-interactivity and foreground/background events straight away.
	 * The SDK part of updateSdkVideoConfig is skipped here because no stack manager exists yet;
	 * onStackManagerInitialized repeats it.
	 */
	public VideoController(@NonNull Context context,
						   Settings settingsCtrl,
						   IAccounts accountsCtrl,
						   NetworkModule networkModule,
						   JavaSupplier<ILicenseCtrlActions> licenseCtrlSupplier,
						   JavaSupplier<CollaborationController> collaborationControllerSupplier,
						   JavaSupplier<IPhoneCtrlEvents> phoneCtrlSupplier,
						   IObservable<IDeviceInteractivityChanged> deviceInteractivityObservable)
	{
		Log.d(LOG_TAG, "VideoController()");
		mOnCodecsReadySyncObj = new Object();
		mContext = context;

		mSettingsCtrl = settingsCtrl;
		mAccountsCtrl = accountsCtrl;
		mNetworkModule = networkModule;
		mLicenseCtrlSupplier = licenseCtrlSupplier;
		mPhoneCtrlSupplier = phoneCtrlSupplier;
		mCollaborationControllerSupplier = collaborationControllerSupplier;
		mDeviceInteractivityObservable = deviceInteractivityObservable;

		mSettingsCtrl.attachWeakObserver(this, mObservedSettings);

		updateSdkVideoConfig();
		// Screen-interactive changes go straight to the SDK capture class.
		mDeviceInteractivityObservable.attachWeakObserver(mDeviceInteractivityObserver = VideoCaptureAndroid::setDeviceInteractive);
		// Disposed in destroy; stream errors go to CrashInDebug and are not rethrown.
		mBackgroundOrForegroundObservableDisposable = BackgroundOrForegroundObservable.INSTANCE
				.getObservable()
				.subscribe(this::handleBackgroundForegroundChanges,
						throwable -> CrashInDebug.with(LOG_TAG, throwable));
	}

	private ILicenseCtrlActions getLicenseController()
	{
		return mLicenseCtrlSupplier.get();
	}

	private CollaborationController getCollaborationController()
	{
		return mCollaborationControllerSupplier.get();
	}

	private IPhoneCtrlEvents getPhoneCtrl()
	{
		return mPhoneCtrlSupplier.get();
	}

	/**
	 * Runs the whole SDK setup. It registers this handler and asks for the codec list and, with
	 * camera permission, the device list; both answers return through the event callbacks. It then
	 * sets the resolution, rebuilds the orientation manager and applies QoS. Without a stack
	 * manager only the resolution attempt and the orientation setup run.
	 */
	@SuppressLint("MissingPermission")
	private void updateSdkVideoConfig()
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager != null)
		{
			SipVideoAndroid.get(stackManager.getSipPhone()).addHandler(this);
			SipVideoAndroid.get(stackManager.getSipPhone()).queryCodecList();

			if (hasCameraPermission())
			{
				// Without camera permission the device list is not requested here, so
				// mCaptureDevices stays null until startCapturingInternal asks for enumeration.
				SipVideoAndroid.get(stackManager.getSipPhone()).queryDeviceList();
			}
		}
        // Before the first codec event mVideoCodecs is null and this only logs;
        // onVideoCodecListUpdatedEvent applies the level again once codecs are known.
        setDeviceResolution(getVideoQualityLevel());
		// Each call replaces the orientation manager, destroying the previous one first.
		if (mOrientationManager != null)
		{
			mOrientationManager.destroy();
		}
		mOrientationManager = new VideoOrientationManager(mContext.getApplicationContext(), mPhoneCtrlSupplier, this);
		// The current orientation is applied before the listener is enabled, so the capture
		// rotation is right without waiting for a change event.
		setDeviceOrientation(mOrientationManager.getOrientation());
		mOrientationManager.enableListener();

		if (stackManager != null)
		{
			setQosMediaVideoValue();
		}
	}

	/**
	 * Stores the weak reference that getStackManager depends on, subscribes to call-list and media
	 * events, then repeats the SDK setup now that the phone object exists.
	 */
	public void onStackManagerInitialized(@NonNull SipStackManager stackManager)
	{
		Log.d(LOG_TAG, "Video enabled: " + (getLicenseController().checkFeature(EFeature.Video) && mSettingsCtrl.getBool(ESetting.VideoEnabled)));
		mStackManagerRef = new WeakReference<>(stackManager);
		stackManager.getCallManager().attachWeakObserver(this);
		updateSdkVideoConfig();
	}

	/**
	 * Undoes the constructor and onStackManagerInitialized registrations and frees both render
	 * surfaces. The surface destroy methods return early when the stack manager is gone, so
	 * surfaces are released only while it is still reachable.
	 */
	public void destroy()
	{
		Log.d(LOG_TAG, "onDestroyCtrl()");
		final SipStackManager stackManager = getStackManager();
		if (stackManager != null)
		{
			SipVideoAndroid.get(stackManager.getSipPhone()).removeHandler(this);
			stackManager.getCallManager().detachObserver(this);
		}
		mOrientationManager.destroy();

		destroyRemoteVideoSurface();
		destroyCapturingSurface();
		mHandler.removeCallbacks(mUpdateVideoStatsRunnable);
		mSettingsCtrl.detachObserver(this);

		// Sets mActiveVideoCallId to -1, so statistics results that arrive afterwards are ignored.
		if (mActiveVideoCallId != -1)
		{
			stopUpdatingVideoStats(mActiveVideoCallId);
		}
		mDeviceInteractivityObservable.detachObserver(mDeviceInteractivityObserver);

		if (mBackgroundOrForegroundObservableDisposable != null)
		{
			mBackgroundOrForegroundObservableDisposable.dispose();
		}
	}

	/**
	 * Tells the SDK capture class whether the app is in the foreground; any state other than
	 * Foreground counts as background.
	 */
	private void handleBackgroundForegroundChanges(BackgroundOrForegroundState state)
	{
		if (state == BackgroundOrForegroundState.Foreground)
			VideoCaptureAndroid.setAppFg(true);
		else
			VideoCaptureAndroid.setAppFg(false);
	}

	/**
	 * Applies the same integer level to each codec the SDK reported, by codec id; for example, two
	 * codecs lead to two setPreferredResolution calls with one value.
	 */
	private void setDeviceResolution(EVideoQualityLevel videoQualityLevel)
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null || mVideoCodecs == null) {
			Log.e(LOG_TAG, "Unable to set the preferred resolution");
			return;
		}
		for(Video.VideoCodecInfo codecInfo : mVideoCodecs)
		{
			SipVideoAndroid.get(stackManager.getSipPhone()).setPreferredResolution(codecInfo.getId(), videoQualityLevel.getIntValue());
		}
	}

	/**
	 * Video is enabled only if the account is non-null, the Video license feature, the global
	 * VideoEnabled setting and the account's VideoEnabled are all on, and either some video codec
	 * is enabled for the current network or the account is the temporary collaboration account.
	 * For example, on mobile data with every video codec's cell setting off and a normal account,
	 * the result is false.
	 */
	@Override
	public boolean isVideoEnabled(Account account)
	{
		boolean enabledOnNetwork = false;
		// Any connection type other than Wi-Fi, including none, falls back to the codecs' cellular
		// settings.
		boolean videoNetSettingsEnabled = BriaGraph.INSTANCE.getNetworkModule().getConnectionType() == INetworkObserver.ENetworkType.WIFI;
		for(ECodecType codec : ECodecType.values())
		{
			if(codec.getMediaType() == com.lanvino.common.controller.settings.branding.EMediaType.Video)
			{
				// at least one video codec has to be enabled for the current network type
				if(enabledOnNetwork ||
					(videoNetSettingsEnabled && mSettingsCtrl.getBool(codec.getWifiSetting())) ||
					(!videoNetSettingsEnabled && mSettingsCtrl.getBool(codec.getCellSetting())))
				{
					enabledOnNetwork = true;
				}
			}
		}

		// A temporary account with this AccountName skips the codec-per-network check below.
		boolean isCollabSipAccount = account != null && account.isTemporary() && account.getStr(EAccountSetting.AccountName).equals("Collab SIP");

		return account != null &&
			   getLicenseController().checkFeature(EFeature.Video) && mSettingsCtrl.getBool(ESetting.VideoEnabled)
			   && account.getBool(EAccountSetting.VideoEnabled)
				&& (enabledOnNetwork || isCollabSipAccount);

	}

	/**
	 * Returns the first entry with the id, or null with an error log; entries exist only between a
	 * call's Add and Remove events, so callers must handle null.
	 */
	@Override
	public VideoData getVideoData(int callId)
	{
		for(VideoData vData : mVideoDataList)
		{
			if(vData.getCallId() == callId)
			{
				return vData;
			}
		}
		Log.e(LOG_TAG, "getVideoData - video data not found for call id: " + callId);

		return null;
	}

	/**
	 * Marks the call's video as Inited with local sending on, asks the call manager to start the
	 * video stream, then tries to start capture; capture is tried even when no VideoData exists
	 * for the id. The Started state arrives later through onMediaStatusUpdated.
	 */
	@Override
	public void addVideo(int callId)
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}

		VideoData videoData = getVideoData(callId);
		if(videoData != null)
		{
			videoData.setState(VideoData.EVideoState.Inited);
			videoData.setSendLocalVideo(true);
			stackManager.getCallManager().startVideoStream(callId);
		}
		startCapturingInternal(callId);
	}

	/**
	 * Stops the call's video stream, passing whether it is a collaboration conference. It then
	 * sets local sending back to the account's AutoSendVideo value and leaves the VideoData state
	 * for the media-status callback to change.
	 */
	@Override
	public void removeVideo(int callId)
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}

		CallData callData = stackManager.getCallManager().getCall(callId);
		boolean isCollabCall = getCollaborationController().isCollabAvailable() && getCollaborationController().isConferenceCall(callId);

		stackManager.getCallManager().stopVideoStream(callId, isCollabCall);

		VideoData videoData = getVideoData(callId);
		Account account = mAccountsCtrl.getAccountByNickname(callData.getAccountNickname());
		if(videoData != null && account != null)
		{
			videoData.setSendLocalVideo(account.getBool(EAccountSetting.AutoSendVideo));
		}
	}

	/**
	 * Applies the new rotation to the camera before telling observers.
	 */
	@Override
	public void onOrientationChanged(VideoData.EOrientation orientation)
	{
		setDeviceOrientation(orientation);
		fireOnDeviceOrientationChanged(orientation);
	}

	/**
	 * Starts SDK capture once until stopCapturingInternal, with three outcomes. With permission
	 * and known devices, the runnable runs right away. With permission but no device list, the
	 * call is stored as pending and a granted camera result is passed to the SIP phone to get
	 * devices listed, finishing in onVideoDeviceListUpdatedEvent. Without permission, the call is
	 * stored as pending and the user is asked, finishing in cameraPermissionResult.
	 */
	public void startCapturingInternal(int newCallId)
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		if (mSdkCapturingStarted)
		{
			return;
		}
		// A newer call id does not replace a pending one; the first stays until it is used up or
		// cleared.
		if (mStartCapturePendingCallId != null)	//capture start is already pending
		{
			return;
		}

		if (hasCameraPermission())
		{
			Log.d(LOG_TAG, "startCapturingInternal - camera permission granted");

			if(mCaptureDevices != null)
			{
				mStartStopCapturingRunnable.setArgs(true, newCallId);
				mHandler.removeCallbacks(mStartStopCapturingRunnable);
				mStartStopCapturingRunnable.run();

				// Set after the runnable has run on this thread; later starts return at the check
				// above until stopCapturingInternal resets it.
				mSdkCapturingStarted = true;
			} else
			{
				Log.d(LOG_TAG, "startCapturingInternal - query device list");
				mStartCapturePendingCallId = newCallId;
				stackManager.getSipPhone().onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
			}
		} else
		{
			Log.d(LOG_TAG, "startCapturingInternal - camera permission denied");
			mStartCapturePendingCallId = newCallId;
			fireOnCameraPermissionMissing();
		}
	}

	/**
	 * Clears any pending start first, so a late permission or enumeration result does not restart
	 * capture; SDK capture is stopped only if it was started.
	 */
	public void stopCapturingInternal(int newCallId)
	{
		Log.d(LOG_TAG, "stopCapturingInternal");
		//We may have vid in pending state, so just remove it
		mStartCapturePendingCallId = null;
		if (!mSdkCapturingStarted)
		{
			return;
		}
		mSdkCapturingStarted = false;

		mStartStopCapturingRunnable.setArgs(false);
		mHandler.removeCallbacks(mStartStopCapturingRunnable);
		mStartStopCapturingRunnable.run();
	}

	/**
	 * Creates the local preview surface on first use, updates mirroring for the current camera,
	 * and returns null when there is no stack manager.
	 */
	@Override
	public SurfaceView getCapturingSurface()
	{
		if(mCapturingSurface == null)
		{
			createCapturingSurface();
		}

		updateForontCameraMirroring();

		return mCapturingSurface == null ? null : mCapturingSurface.getSurface();
	}

	/**
	 * Replaces any existing local surface: the old handle is unregistered, which also stops SDK
	 * capture, before a new surface is created and set as the local video target. The view tag
	 * joins "capture" and the handle, so handle 7 gives "capture7".
	 */
	@Override
	public SurfaceView createCapturingSurface()
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return null;
		}
		if (mCapturingSurfaceHandle != null)
		{
			destroyCapturingSurface();
		}

		Log.d(LOG_TAG, "createCapturingSurface");

		mCapturingSurface = SipVideoAndroid.get(stackManager.getSipPhone()).createRenderSurface();
		mCapturingSurfaceHandle = mCapturingSurface.getHandle();
		SipVideoAndroid.get(stackManager.getSipPhone()).setLocalVideoRenderTarget(mCapturingSurfaceHandle);
		mCapturingSurface.getSurface().setTag("capture" + mCapturingSurfaceHandle);

		updateForontCameraMirroring();

		return mCapturingSurface.getSurface();
	}

	/**
	 * Unregisters the local render target and stops SDK capture; nothing happens when no handle is
	 * set or the stack manager is gone.
	 */
	@Override
	public void destroyCapturingSurface()
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		if (mCapturingSurfaceHandle != null)
		{
			Log.d(LOG_TAG, "destroyCapturingSurface");
			SipVideoAndroid.get(stackManager.getSipPhone()).unregisterRenderTarget(mCapturingSurfaceHandle);
			SipVideoAndroid.get(stackManager.getSipPhone()).stopCapture();
			mCapturingSurfaceHandle = null;
			mCapturingSurface = null;
		}
	}

	/**
	 * Unmutes SDK video and marks the call as sending local video; it does not open the camera,
	 * which is done by startCapturingInternal.
	 */
	@Override
	public void startCapturing(int callId)
	{
		Log.d(LOG_TAG, "startCapturing");
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		boolean mute = false;
		SipVideoAndroid.get(stackManager.getSipPhone()).SetVideoMute(mute);
		VideoData videoData = getVideoData(callId);
		if(videoData != null)
		{
			videoData.setSendLocalVideo(true);
		}
	}

	/**
	 * Mutes SDK video. sendLocalVideo is cleared only for a Started call, so the flag on a call
	 * that has not started yet is kept for when it does.
	 */
	@Override
	public void stopCapturing(int callId)
	{
		Log.d(LOG_TAG, "stopCapturing");
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		boolean mute = true;

		SipVideoAndroid.get(stackManager.getSipPhone()).SetVideoMute(mute);
		VideoData videoData = getVideoData(callId);
		if(videoData != null && videoData.getState() == VideoData.EVideoState.Started)
		{
			videoData.setSendLocalVideo(false);
		}
	}

	// mirror the local preview horizontally when the front camera is used
	private void updateForontCameraMirroring()
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		// Needs both a chosen camera and a registered local surface. Mirroring is set only when
		// the SDK returns a GLES20 renderer for that handle, and the flipping mode's ordinal is
		// passed as the SDK value.
		if (mCaptureDevice != null && mCapturingSurfaceHandle != null)
		{
			SurfaceView surfaceView = SipVideoAndroid.get(stackManager.getSipPhone()).getRenderTarget(mCapturingSurfaceHandle);

			if (surfaceView instanceof VideoRenderGLES20)
			{
				if (mCaptureDevice.mFacing == VideoData.ECameraFacing.Front)
				{
					((VideoRenderGLES20) surfaceView).setRenderingFlipping(EVideoFlippingMode.Horizontal.ordinal());
				} else
				{
					((VideoRenderGLES20) surfaceView).setRenderingFlipping(EVideoFlippingMode.None.ordinal());
				}
			}
		}
	}

	/**
	 * Switches the call's preferred camera facing and selects a device again. If no device has the
	 * new facing, setCaptureDevice falls back to the first device, so with a single camera the SDK
	 * device stays the same.
	 */
	@Override
	public void swapCapturingDevice(int callId)
	{
		VideoData vData = getVideoData(callId);
		if(vData == null)
		{
			return;
		}

		if (vData.getCameraFacing() == VideoData.ECameraFacing.Front)
		{
			vData.setCameraFacing(VideoData.ECameraFacing.Back);
		} else
		{
			vData.setCameraFacing(VideoData.ECameraFacing.Front);
		}

		setCaptureDevice(vData);
	}

	@Override
	public boolean isSwapCapturingDeviceSupported()
	{
		// True only with two or more listed devices; facing is not checked, so two back cameras
		// also count.
		return (mCaptureDevices != null && mCaptureDevices.size() > 1);
	}

	/**
	 * Picks the first listed device whose facing matches the call's preference, or else the first
	 * device, and gives it to the SDK only when it differs from the current one. Mirroring and
	 * capture rotation are applied again every time, because both depend on facing.
	 */
	private void setCaptureDevice(VideoData vData)
	{
		Log.d(LOG_TAG, "setCaptureDevice");

		if(mCaptureDevices == null || mCaptureDevices.isEmpty())
		{
			Log.w(LOG_TAG, "setCaptureDevice - No capture devices detected");
			return;
		}

		CaptureDevice curCaptureDevice = null;
		for(CaptureDevice device : mCaptureDevices)
		{
			if(device.getFacing() == vData.getCameraFacing())
			{
				curCaptureDevice = device;
				break;
			}
		}

		if(curCaptureDevice == null)
		{
			curCaptureDevice = mCaptureDevices.get(0);
			Log.i(LOG_TAG, "setCaptureDevice - Could not find "
					+ vData.getCameraFacing().name().toLowerCase(Locale.getDefault()) +
					" camera, using "
					+ curCaptureDevice.getFacing().name().toLowerCase(Locale.getDefault())
					+ " camera instead");
		}

		final SipStackManager stackManager = getStackManager();
		if (mCaptureDevice == null || mCaptureDevice != curCaptureDevice)
		{
			mCaptureDevice = curCaptureDevice;
			if (stackManager != null)
			{
				SipVideoAndroid.get(stackManager.getSipPhone()).setCaptureDevice(mCaptureDevice.getDeviceInfo());
			}
		}
		updateForontCameraMirroring();

		// Depends on mOrientationManager, which updateSdkVideoConfig creates during construction.
		setCaptureDeviceOrientation(mOrientationManager.getOrientation().getDegrees(mOrientationManager.isNaturalOrientationLandscape()));
	}

	/**
	 * Creates the remote surface on first use; returns null when creation fails for lack of a
	 * stack manager.
	 */
	@Override
	public SurfaceView getRemoteVideoSurface()
	{
		if(mRemoteVideoSurface == null)
		{
			createRemoteVideoSurface();
		}

		if(mRemoteVideoSurface == null)
		{
			Log.e(LOG_TAG, "getRemoteVideoSurface - RemoteVideoSurface is null");
			return null;
		}

		return mRemoteVideoSurface.getSurface();
	}

	/**
	 * Same replace-then-register steps as createCapturingSurface, but sets the incoming-video
	 * target and does not touch capture; for example, handle 3 gets the tag "remote3".
	 */
	@Override
	public SurfaceView createRemoteVideoSurface()
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			Log.e(LOG_TAG, "createRemoteVideoSurface - SipStackManager is null");
			return null;
		}

		if (mRemoteVideoSurfaceHandle != null)
		{
			destroyRemoteVideoSurface();
		}

		Log.d(LOG_TAG, "createRemoteVideoSurface");

		mRemoteVideoSurface = SipVideoAndroid.get(stackManager.getSipPhone()).createRenderSurface();
		mRemoteVideoSurfaceHandle = mRemoteVideoSurface.getHandle();
		SipVideoAndroid.get(stackManager.getSipPhone()).setIncomingVideoRenderTarget(mRemoteVideoSurfaceHandle);
		mRemoteVideoSurface.getSurface().setTag("remote" + mRemoteVideoSurfaceHandle);

		return mRemoteVideoSurface.getSurface();
	}

	@Override
	public void destroyRemoteVideoSurface()
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		if (mRemoteVideoSurfaceHandle != null)
		{
			Log.d(LOG_TAG, "destroyRemoteVideoSurface");
			SipVideoAndroid.get(stackManager.getSipPhone()).unregisterRenderTarget(mRemoteVideoSurfaceHandle);
			mRemoteVideoSurfaceHandle = null;
			mRemoteVideoSurface = null;
		}
	}

	@Override
	public void setupDeviceOrientation()
	{
		// Hands setting the initial orientation to the orientation manager, whose listener reports
		// back through onOrientationChanged.
		mOrientationManager.setInitialOrientation();
	}

	private void setDeviceOrientation(VideoData.EOrientation orientation)
	{
		setCaptureDeviceOrientation(orientation.getDegrees(mOrientationManager.isNaturalOrientationLandscape()));
	}

	/**
	 * Combines the camera sensor's mount angle with the device rotation: front cameras add the
	 * two, back cameras subtract, and both results wrap into 0..359 when inputs are in that range.
	 * For example, sensor 270 with device 90 gives (270+90)%360 = 0 for front, and sensor 90 with
	 * device 270 gives (90-270+360)%360 = 180 for back.
	 */
	private void setCaptureDeviceOrientation(int deviceOrientationDegrees)
	{
		if (mCaptureDevice == null) return;

		Log.i(LOG_TAG, "setCaptureDeviceOrientation - captureDevice.getOrientation() = " + mCaptureDevice.getDeviceInfo().getOrientation());

		int orientation = mCaptureDevice.getFacing() == VideoData.ECameraFacing.Front ?
				// front camera
				((mCaptureDevice.getDeviceInfo().getOrientation() + deviceOrientationDegrees) % 360) :
				// back camera
				((mCaptureDevice.getDeviceInfo().getOrientation() - deviceOrientationDegrees + 360) % 360);

		final SipStackManager stackManager = getStackManager();
		if (stackManager != null)
		{
			Log.i(LOG_TAG, "setCaptureDeviceOrientation - VideoOrientation: " + orientation);
			SipVideoAndroid.get(stackManager.getSipPhone()).setCaptureDeviceOrientation(orientation);
			Log.i(LOG_TAG, "setCaptureDeviceOrientation - After captureDevice.getOrientation() = " + mCaptureDevice.getDeviceInfo().getOrientation() + " orient = " + orientation);
		}
	}

	@Override
	public VideoData.EOrientation getDeviceOrientation()
	{
		return mOrientationManager.getOrientation();
	}

	/**
	 * Pairs an SDK device description with the facing chosen for it in
	 * onVideoDeviceListUpdatedEvent; setCaptureDevice compares instances by reference.
	 */
	@SuppressLint("NewApi")
	private final class CaptureDevice {
        private Video.VideoDeviceInfo mDeviceInfo;
        private VideoData.ECameraFacing mFacing;

        private CaptureDevice(Video.VideoDeviceInfo mDeviceInfo, VideoData.ECameraFacing mFacing)
        {
            this.mDeviceInfo = mDeviceInfo;
            this.mFacing = mFacing;
        }

		public Video.VideoDeviceInfo getDeviceInfo() {
            return mDeviceInfo;
        }

        public VideoData.ECameraFacing getFacing() {
            return mFacing;
        }
    }

	/**
	 * Reads the Wi-Fi or the mobile quality setting, depending on the current connection, and uses
	 * Maximum when it is unset.
	 */
	public EVideoQualityLevel getVideoQualityLevel()
	{
		EVideoQualityLevel vsize = (EVideoQualityLevel) mSettingsCtrl.getEnum(mNetworkModule.isWifiConnected() ?
                                                                ESetting.VideoQualityWifi :
                                                                ESetting.VideoQualityMobile, EVideoQualityLevel.class);
		return vsize == null ? EVideoQualityLevel.Maximum : vsize;
	}

	/**
	 * On Add, builds a VideoData whose send and speaker flags come from the call's account and
	 * whose state reflects any local video already set up. On Remove, drops the call's entries,
	 * stops capture if no other call is Started or Inited, and ends stats polling for that call.
	 * Other change types are only logged.
	 */
	@Override
	public void onCallListChanged(int changedCallId, ICallManagerObserver.ECallListChangeType changeType)
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}

		if (changeType == ICallManagerObserver.ECallListChangeType.Add)
		{
			VideoData videoData = new VideoData(changedCallId);

			CallData call = stackManager.getCallManager().getCall(changedCallId);

			if(call != null)
			{
				Account account = mAccountsCtrl.getAccountByNickname(call.getAccountNickname());
				if(account != null)
				{
					// Intercom calls never send local video on their own, whatever the account's
					// AutoSendVideo says.
					if(call.getCallType() == CallData.ECallType.INTERCOM_1TO1 || call.getCallType() == CallData.ECallType.INTERCOM_1TOMANY)
					{
						videoData.setSendLocalVideo(false);
					}else
					{
						videoData.setSendLocalVideo(account.getBool(EAccountSetting.AutoSendVideo));
					}

					videoData.setVideoSpeakerphoneOn(account.getBool(EAccountSetting.AutoSpeakerOn));
					Log.d(LOG_TAG, "onCallListChanged: vdata.isVideoSpeakerphoneOn = "+videoData.isVideoSpeakerphoneOn());
				}else
				{
					Log.w(LOG_TAG, "onCallListChanged - could not get account for call with id: " +changedCallId);
				}

				// If local video was already set up when the call appeared, the entry starts as
				// Inited and, unless a collaboration URL or hosted collaboration is present, sends
				// local video even when the account or intercom rule said otherwise.
				if(call.isVideoLocalInited())
				{
					videoData.setState(VideoData.EVideoState.Inited);
					if(TextUtils.isEmpty(call.getCollabUrl()) && !call.isHostedCollab())
					{
						videoData.setSendLocalVideo(true);
					}
				}
			}else
			{
				Log.w(LOG_TAG, "onCallListChanged - could not get call data for call with id: " +changedCallId);
			}

			// Added even when the call or account lookup failed, so later lookups by this id find
			// an entry with default values.
			mVideoDataList.add(videoData);
		}else if(changeType == ICallManagerObserver.ECallListChangeType.Remove)
		{
			boolean activeCall = false;

			//remove ended calls and check whether any other call still has video
			for(int i = 0; i<mVideoDataList.size(); i++)
			{
				if(mVideoDataList.get(i).getCallId() == changedCallId)
				{
					mVideoDataList.remove(i);
					// Stepping i back after a removal checks the element that moved into this
					// index, so repeated entries for the same id are all removed.
					i--;
				} else
				{
					if (mVideoDataList.get(i).getState() == VideoData.EVideoState.Started || mVideoDataList.get(i).getState() == VideoData.EVideoState.Inited)
					{
						activeCall = true;
					}
				}
			}

			// A single capture serves all calls, so it stops only when no remaining call is
			// Started or Inited; a Paused call does not keep it running.
			if (!activeCall)
			{
				// if no other active call, stop capturing
				Log.d(LOG_TAG,"onCallListChanged Not sending video so stopcapturing");
				stopCapturingInternal(changedCallId);
			}
			// Polling stops only if it was tracking the removed call.
			if(changedCallId == mActiveVideoCallId)
			{
				stopUpdatingVideoStats(changedCallId);
			}
		}else
		{
			Log.w(LOG_TAG, "onCallListChanged - unknown change type: " + changeType.name());
		}
	}

	/**
	 * Maps the call's video media status to a VideoData state: ACTIVE to Started, INACTIVE and
	 * NONE to Stopped, ACTIVE_HOLD to Paused, and INACTIVE_HOLD changes nothing. Each mapped
	 * status fires fireOnVideoStateChanged only when the state really changes. Events for accounts
	 * without video enabled are ignored.
	 */
	@Override
	public void onMediaStatusUpdated(int changedCallId, ICallManagerObserver.EMediaType mediaType)
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		if(mediaType == ICallManagerObserver.EMediaType.Video)
		{
			CallData call = stackManager.getCallManager().getCall(changedCallId);
			VideoData videoData = getVideoData(changedCallId);

			if(videoData == null)
			{
				Log.w(LOG_TAG, "onMediaStatusUpdated - video data not found for call id: " + changedCallId);
				return;
			}
			boolean isEnabled = isVideoEnabled(mAccountsCtrl.getAccountByNickname(call.getAccountNickname()) );
			if(!isEnabled)
			{
				android.util.Log.d("videoKodek", "onMediaStatusUpdated: ");
				return;
			}

			ICallStateObserver.EMediaStatus mediaStatus = call.getVideoMediaStatus();
			switch (mediaStatus)
			{
				case ACTIVE:
				{
					Log.e(LOG_TAG, "onMediaStatusUpdated vdata.getReceivingVideo() = " + videoData.getReceivingVideo());
					if (videoData.getState() != VideoData.EVideoState.Started)
					{
						videoData.setState(VideoData.EVideoState.Started);
						fireOnVideoStateChanged(VideoData.EVideoState.Started, videoData);
					}else
					{
						Log.w(LOG_TAG, "onMediaStatusUpdated updated media state but we already in EVideoState.Started state");
					}
					break;
				}
				case INACTIVE:
					if(videoData.getState() != VideoData.EVideoState.Stopped)
					{
						Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE");
						// A call still Inited when its media went inactive, with neither side on
						// hold, is marked as having its video rejected.
						if (videoData.getState() == VideoData.EVideoState.Inited && !call.getOnHold() && !call.getRemoteHold())
						{
							videoData.setVideoRejected(true);
						}
						videoData.setState(VideoData.EVideoState.Stopped);
						fireOnVideoStateChanged(VideoData.EVideoState.Stopped, videoData);
					}

					break;
				case INACTIVE_HOLD:
				{
					Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE_HOLD");
					break;
				}
				case ACTIVE_HOLD:
				{
					Log.w(LOG_TAG, "onMediaStatusUpdated ACTIVE_HOLD");
					if (videoData.getState() != VideoData.EVideoState.Paused)
					{
						videoData.setState(VideoData.EVideoState.Paused);
						fireOnVideoStateChanged(VideoData.EVideoState.Paused, videoData);
					}
					break;
				}
				case NONE:
				{
					Log.w(LOG_TAG, "onMediaStatusUpdated NONE");

					// NONE is ignored while the call is still calling or in an early state.
					if(call.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING ||
						call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
					{
						break;
					}

					if (videoData.getState() != VideoData.EVideoState.Stopped)
					{
						if (videoData.getState() == VideoData.EVideoState.Inited && !call.getOnHold() && !call.getRemoteHold())
						{
							videoData.setVideoRejected(true);
						}
						videoData.setState(VideoData.EVideoState.Stopped);
						fireOnVideoStateChanged(VideoData.EVideoState.Stopped, videoData);
					}

					break;
				}
				default:
				{
					Log.e(LOG_TAG, "!!!!onMediaStatusUpdated unknown state");
					break;
				}
			}
		}
	}

	/**
	 * Only the active call controls capture. Started starts SDK capture unless a start is pending,
	 * and unmutes if the call sends local video and is not a conference; any other state stops
	 * capture and mutes. During a swap with no active call, a call that just moved from confirmed
	 * to on hold stops capture if it was sending. Stats polling then starts after 10 ms for
	 * Started or stops otherwise, and observers are told last.
	 */
	private void fireOnVideoStateChanged(VideoData.EVideoState videoState, VideoData videoData)
	{
		Log.i(LOG_TAG, "fireOnVideoStateChanged - new video state: " + videoState.name() + " for callid = " + videoData.getCallId());

		CallData activeCall = getPhoneCtrl().getActiveCall();
		if (activeCall != null && activeCall.getCallId() == videoData.getCallId()) {

			if (videoState == VideoData.EVideoState.Started) {
				if (mStartCapturePendingCallId == null) {
					startCapturingInternal(activeCall.getCallId());
				}
			}else
			{
				stopCapturingInternal(activeCall.getCallId());
			}

			if(videoState == VideoData.EVideoState.Started && videoData.getSendLocalVideo() && !getPhoneCtrl().isConferenceCall())
			{
				startCapturing(activeCall.getCallId());
			}else
			{
				stopCapturing(activeCall.getCallId());
			}
		}else if (activeCall == null && getPhoneCtrl().isSwapInProgress())
		{
			Log.d(LOG_TAG, "Swap in progress");
			CallData callData = getPhoneCtrl().getCall(videoData.getCallId());
			if(callData.getPrevCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && callData.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD && videoState != VideoData.EVideoState.Started)
			{
				if(videoData.getSendLocalVideo() && !getPhoneCtrl().isConferenceCall())
				{
					stopCapturingInternal(callData.getCallId());
				}
			}
		}

		if (videoState == VideoData.EVideoState.Started)
		{
			updateVideoStats(videoData.getCallId(), 10); // get first stats almost immediately
		} else
		{
			// Any state other than Started clears the receiving flag before observers are told.
			videoData.setReceivingVideo(false);
			stopUpdatingVideoStats(videoData.getCallId());
		}

		notifyObserver(observer -> observer.onVideoStateChanged(videoState, videoData));
	}

	private void fireOnDeviceOrientationChanged(VideoData.EOrientation deviceOrientation)
	{
		notifyObserver(observer -> observer.onDeviceOrientationChanged(deviceOrientation));
	}

	/**
	 * The user is asked through PermissionHandler; when the answer is forwarded here,
	 * cameraPermissionResult handles it.
	 */
	private void fireOnCameraPermissionMissing()
	{
		PermissionHandler.notify(Manifest.permission.CAMERA, 104, mContext.getString(R.string.tCameraPermissionMissingText));
	}

	/**
	 * Only grantResults[0] is read, so the array must be non-empty with the camera result first.
	 * The result is passed to the SIP phone before any pending start resumes.
	 */
	@Override
	public void cameraPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		boolean cameraGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
		Log.d(LOG_TAG, "cameraPermissionResult - granted: " + cameraGranted);

		final SipStackManager stackManager = getStackManager();
		if (stackManager != null)
		{
			stackManager.getSipPhone().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		if (mStartCapturePendingCallId != null) //camera permission was needed
		{
			int pendingVidCallId = mStartCapturePendingCallId;
			// Cleared before startCapturingInternal, whose pending check would otherwise return at
			// once.
			mStartCapturePendingCallId = null;
			VideoData videoData = getVideoData(pendingVidCallId);

			if(videoData != null)
			{
				if (cameraGranted)
				{
					startCapturingInternal(pendingVidCallId);
				} else
				{
					videoData.setSendLocalVideo(false);
				}
				// Observers get the unchanged state again so they can read the call's updated send
				// flag.
				notifyObserver(observer -> observer.onVideoStateChanged(videoData.getState(), videoData));
			}
		}

	}

	/**
	 * A quality setting change applies the resolution again for the current connection type;
	 * otherwise a QoS change applies the DSCP value again.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings)
	{
		if(changedSettings.contains(ESetting.VideoQualityWifi) || changedSettings.contains(ESetting.VideoQualityMobile))
		{
			EVideoQualityLevel vsize = (EVideoQualityLevel) mSettingsCtrl.getEnum(mNetworkModule.isWifiConnected() ?
                                                    ESetting.VideoQualityWifi :
                                                    ESetting.VideoQualityMobile, EVideoQualityLevel.class);
            setDeviceResolution(vsize == null ? EVideoQualityLevel.Maximum : vsize);
		}
		else if(changedSettings.contains(ESetting.Qos) || changedSettings.contains(ESetting.QosVideoDscpValue) || changedSettings.contains(ESetting.QosRtpDscpValue))
		{
			setQosMediaVideoValue();
		}
	}

	/**
	 * Rebuilds the camera list from the SDK event, marking a device as front when its friendly
	 * name contains "facing front" and back otherwise. A non-empty list also resumes a capture
	 * start put off by startCapturingInternal; an empty list keeps the old devices. Without camera
	 * permission the list is dropped. Observers are told in every case.
	 */
	@Override
	public void onVideoDeviceListUpdatedEvent(SipVideo sender, Video.VideoEvents.VideoDeviceListUpdatedEvent evt)
	{
		Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - num devices: "+evt.getDeviceInfoList().size());

		if(hasCameraPermission())
		{
			Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision granted");

			List<Video.VideoDeviceInfo> deviceInfoList = evt.getDeviceInfoList();
			if (deviceInfoList != null && !deviceInfoList.isEmpty()) {

				mCaptureDevices = new ArrayList<>();
				for (Video.VideoDeviceInfo deviceInfo : deviceInfoList) {

					CaptureDevice captureDevice = new CaptureDevice(deviceInfo, deviceInfo.getFriendlyName().contains("facing front") ?
							VideoData.ECameraFacing.Front :
							VideoData.ECameraFacing.Back);
					mCaptureDevices.add(captureDevice);
				}
				if (mStartCapturePendingCallId != null) { // enumeration was in progress

					int pendingVidCallId = mStartCapturePendingCallId;
					mStartCapturePendingCallId = null;
					startCapturingInternal(pendingVidCallId);
				}
			}else
			{
				Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - no capturing devices returned form SDK");
			}
		}else
		{
			Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision denied");
			mCaptureDevices = null;
		}
		notifyObserver(IVideoCtrlObserver::onCaptureDevicesListUpdated);
	}

	/**
	 * Stores the codec list, applies the preferred resolution to those codecs, and answers every
	 * getCodecs caller that was queued while codecs were unknown.
	 */
	@Override
	public void onVideoCodecListUpdatedEvent(SipVideo sender, Video.VideoEvents.VideoCodecListUpdatedEvent evt)
	{
		mVideoCodecs = evt.getCodecInfoList();

		// apply the preferred resolution to the newly reported codecs
		Log.i(LOG_TAG, "onVideoCodecListUpdatedEvent - setting the preferred resolution");
		setDeviceResolution(getVideoQualityLevel());

		// Callbacks run while the lock is held, and the queue is then emptied so each one runs
		// once.
		synchronized (mOnCodecsReadySyncObj)
		{
			for (VideoCodecCallback codecCallback : mOnCodecsReady)
			{
				codecCallback.onCodecsLoaded(mVideoCodecs);
			}
			mOnCodecsReady.clear();
		}
	}

	/**
	 * Only the polled call is handled. The first video channel's received-byte counter is passed
	 * to VideoData, and when it reports new data observers get the current state again.
	 */
	@Override
	public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics eventData)
	{
		final SipStackManager stackManager = getStackManager();
		if (stackManager == null)
		{
			return;
		}
		CallData callData = stackManager.getCallManager().getCall(callId);
		VideoData videoData = getVideoData(callId);

		if (callData == null || videoData == null) return;

		if (callId != mActiveVideoCallId) return; //not an active video call

		if (eventData.getVideoChannelsCount() > 0) //video reported
		{
			boolean wasReceivedVideoData = videoData.updateVideoRxData((int) eventData.getVideoChannels(0).getStreamDataCounters().getBytesReceived());

			if (wasReceivedVideoData)
				fireOnVideoStateChanged(videoData.getState(), videoData);
		}

		// Used only in the debug log line below.
		boolean isActive = callData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED &&
				videoData.getState() == VideoData.EVideoState.Started;
		Log.d(LOG_TAG, "Video stats updated! Video is " + (isActive ? "" : "not ") + "started");

	}

	/**
	 * With QoS on, uses the video DSCP value if it is positive, otherwise the RTP DSCP value; with
	 * QoS off, uses 0. For example, QoS on with video 0 and RTP 26 gives 26.
	 */
	private void setQosMediaVideoValue()
	{
		SipStackManager stackManager = getStackManager();
		final SipVideo sipvideo = stackManager != null ?
				SipVideoAndroid.get(stackManager.getSipPhone()) : null;

		if(sipvideo == null) return;

		sipvideo.SetVideoDscp(mSettingsCtrl.getBool(ESetting.Qos) ? (mSettingsCtrl.getInt(ESetting.QosVideoDscpValue) > 0 ? mSettingsCtrl.getInt(ESetting.QosVideoDscpValue) : mSettingsCtrl.getInt(ESetting.QosRtpDscpValue)) : 0);
	}

	/**
	 * Moves polling to this call and restarts the delay; the pending run is cancelled first, so
	 * only one polling chain exists at a time.
	 */
	private void updateVideoStats(int callId, int period)
	{
		mActiveVideoCallId = callId;
		mHandler.removeCallbacks(mUpdateVideoStatsRunnable);
		mHandler.postDelayed(mUpdateVideoStatsRunnable, period);
	}

	/**
	 * Ignores ids other than the polled call, so stopping an unrelated call leaves polling
	 * running.
	 */
	private void stopUpdatingVideoStats(int callId)
	{
		if (mActiveVideoCallId == callId)
		{
			mActiveVideoCallId = -1;
			mHandler.removeCallbacks(mUpdateVideoStatsRunnable);
		}
	}

	/**
	 * True when VP8 or H.264 is enabled in settings and the device has a hardware encoder or
	 * decoder for that codec.
	 */
	public boolean is720pSupported()
	{
		return
				(mSettingsCtrl.getBool(ESetting.VP8) && (MediaCodecVideoEncoder.isVp8HwSupported() || MediaCodecVideoDecoder.isVp8HwSupported())) ||
				(mSettingsCtrl.getBool(ESetting.H264) && (MediaCodecVideoEncoder.isH264HwSupported() || MediaCodecVideoDecoder.isH264HwSupported()));
	}

	/**
	 * Answers at once when codecs are known; otherwise the callback is queued and called later
	 * from onVideoCodecListUpdatedEvent.
	 */
	@Override
	public void getCodecs(VideoCodecCallback callback)
	{
		if(mVideoCodecs != null)
		{
			callback.onCodecsLoaded(mVideoCodecs);
		}else
		{
			synchronized (mOnCodecsReadySyncObj)
			{
				mOnCodecsReady.add(callback);
			}
		}
	}

	private void notifyObserver(INotificationAction<IVideoCtrlObserver> notificationAction)
	{
		mObservers.notifyObservers(notificationAction);
	}

	public IObservable<IVideoCtrlObserver> getObservable()
	{
		return mObservers;
	}

	private boolean hasCameraPermission()
	{
		return PermissionHandler.checkPermission(mContext, Manifest.permission.CAMERA);
	}

	/**
	 * Returns null before onStackManagerInitialized, with an error log, and also once the
	 * referenced manager has been garbage-collected, without a log.
	 */
	@Nullable
	private SipStackManager getStackManager()
	{
		if (mStackManagerRef != null)
		{
			return mStackManagerRef.get();
		}

		String msg = "getStackManager: method invocation after the app is destroyed, check your callbacks on "+Thread.currentThread().getName();
		Log.e(this.getClass().getSimpleName(), msg); //callers handle the null result

		return null;
	}

	/**
	 * Its arguments stay set between runs, so each caller sets them just before running it.
	 */
	public abstract class AbstractRunnableArg implements Runnable
	{
		Object[] mArgs;
		public void setArgs(Object... args)
		{
			mArgs = args;
		}
		public Object[] getArgs()
		{
			return mArgs;
		}
	}

	/**
	 * Receives the SDK codec list, either at once or after the codec event arrives.
	 */
	public interface VideoCodecCallback
	{
		void onCodecsLoaded(List<Video.VideoCodecInfo> codecInfos);
	}

	/**
	 * Releases only the remote surface; the local surface and capture state are kept.
	 */
	@Override
	public void reInit()
	{
		destroyRemoteVideoSurface();
	}
}

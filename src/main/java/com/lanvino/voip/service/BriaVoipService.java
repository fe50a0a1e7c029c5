/*
 * Runs as the app's long-lived service: it defers start commands until the controller graph
 * signals readiness, then routes notification actions, migrate, shutdown and call intents. Once
 * the controllers are ready, it listens to phone, collaboration and call-head observers and
 * decides whether to open the call screen. shouldShowCall combines settings, screen and lock
 * state, notification channel importance and the last seen phone state, and showCallUi launches
 * CallActivity through a PendingIntent. mControllerInitialized gates both command execution and
 * call UI, and onDestroy tears down subscriptions, observers and the static instance in reverse.
 */
package com.lanvino.voip.service;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.notification.NotificationsHandler;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BriaVoipService extends ControllersService
{
	private static final String	TAG								= "BriaVoipService";

	private boolean				mControllerInitialized;

	/**
	 * Holds start-command tasks that arrive before the controller observable emits; the queue is
	 * drained once in the onCreate subscription and cleared on destroy.
	 */
	private Queue<Runnable>		mPendingCommands				= new ConcurrentLinkedQueue<Runnable>();
	private CompositeDisposable	mDisposables					= new CompositeDisposable();

	private NotificationsHandler mNotificationsHandler;

	/**
	 * Last phone state seen by shouldShowCall, reset to eIdle after a call ends so that the next
	 * ring or incoming call counts as a new state.
	 */
	private EPhoneState			mPreviousState;

	public static BriaVoipService get()
	{
		return (BriaVoipService)ControllersService.get();
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate(), pid = " + Process.myPid());

		EntryPointTracker.INSTANCE.track(TAG);

		mNotificationsHandler = BriaGraph.INSTANCE.getNotificationsHandler();

		mNotificationsHandler.createTemporaryStatus(this);
		ComponentLifecycle.INSTANCE.publishComponentState(4194320, 1);

		super.onCreate();
		ControllersService.setInstance(this);

		// The subscriber runs on the main thread, as onStartCommand does, so the readiness flag
		// flip and the queue drain cannot interleave with a command being queued.
		Disposable disposable = ControllerObservable.getObservable().observeOn(AndroidSchedulers.mainThread())
										.subscribe(__ -> {
											mControllerInitialized = true;

											// Observers are attached weakly, so the listener
											// fields below hold the strong references that keep
											// them alive until onDestroy nulls them.
											BriaGraph.INSTANCE.getPhoneCtrl().getObservable()
															  .attachWeakObserver(mPhoneListener);
											BriaGraph.INSTANCE.getCollaborationController().getObservable()
																  .attachWeakObserver(mCollabListener);
											BriaGraph.INSTANCE.getCallHeads().getObservable()
																  .attachWeakObserver(mCallHeadListener);

											mNotificationsHandler.notifyServiceAvailable();


											// Runs each queued task in insertion order and then
											// empties the queue, so a command is never run twice.
											mDisposables.add(Observable.fromIterable(mPendingCommands)
													.doOnComplete(() -> mPendingCommands.clear())
													.forEach(Runnable::run));
										},
												error -> Log.e(TAG, "onCreate: Controllers failed to create", error));
		mDisposables.add(disposable);

		Log.i(TAG, "Service created");
		ComponentLifecycle.INSTANCE.publishComponentState(4194320, 3);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		Log.d(TAG, intent == null ? "null" : intent.toURI());

		mNotificationsHandler.updateServiceNotification();


		// The task is built now but may run later, so it captures the intent and flags rather than
		// reading service state at queue time.
		Runnable startCommandTask = getStartCommandTask(intent, flags);
		Preconditions.checkNotNull(startCommandTask, "Commands must not be null");
		if (!mControllerInitialized)
		{
			mPendingCommands.add(startCommandTask);
		}
		else
		{
			startCommandTask.run();
		}

		// Missing settings count as restart enabled; for example, null settings on a build that is
		// not Good Dynamics yields START_STICKY.
		boolean restart = BriaGraph.INSTANCE.getSettings() == null ||
						  BriaGraph.INSTANCE.getSettings().getBool(ESetting.RestartOnCrash);

		return restart && !Utils.Build.isGoodDynamicsBuild(this) ? Service.START_STICKY :
				   Service.START_NOT_STICKY;
	}

	/**
	 * Stores the clicked call head's hash code under HASH_CODE and passes its view so the launch
	 * can use a reveal animation from it.
	 */
	private ICallHeadCtrlObserver	mCallHeadListener		= (hashCode, view) -> {
																Bundle bundle = new Bundle();
																bundle.putInt("HASH_CODE",
																		hashCode);
																showCallUi(
																		"INTENT_ACTION_CALL_HEAD_CLICKED",
																		bundle, view);
															};

	private ICollaborationObserver	mCollabListener			= new CollabObserverAdapter()
																{
																	@Override
																	public void onVccsConnectionChanged(boolean connected)
																	{
																		// Only a newly established connection with a
																		// monitored conference opens the call screen; a
																		// disconnect does nothing.
																		if (connected &&
																			null != BriaGraph.INSTANCE
																							 .getCollaborationController()
																							 .getMonitoredConference())
																			showCallUi("Collab connection state changed");
																	}
																};

	private IPhoneCtrlObserver		mPhoneListener			= new PhoneObserverAdapter()
																{
																	@Override
																	public void onPhoneStateChanged(EPhoneState state)
																	{
																		// Every non-idle state asks for the call UI, with
																		// shouldShowCall filtering repeats; returning to
																		// idle clears the pending transfer and add-call
																		// flags.
																		if (state != EPhoneState.eIdle)
																			showCallUi("CALL_ACT_ORIGIN_STATE_CHANGED");
																		else
																		{
																			BriaGraph.INSTANCE
																					 .getPhoneCtrl()
																					 .setAboutToTransfer(false);
																			BriaGraph.INSTANCE
																					 .getPhoneCtrl()
																					 .setAboutToAddCall(false);
																		}
																	}

																	@Override
																	public void onForceCallUi()
																	{
																		if (BriaGraph.INSTANCE.getPhoneCtrl()
																							  .getPhoneState() != EPhoneState.eIdle)
																			showCallUi("CALL_ACT_ORIGIN_FORCE_CALL_UI");
																	}

																	@Override
																	public void onIncomingCallUiNeeded()
																	{
																		if (BriaGraph.INSTANCE.getPhoneCtrl()
																							  .getPhoneState() != EPhoneState.eIdle)
																			showCallUi("CALL_ACT_ORIGIN_INCOMING_NEED");
																	}
																};


	private void handleNotificationActions(@Nullable Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		// String.valueOf turns a null action into the text "null", so the switch never throws and
		// unknown actions fall through to default.
		switch (String.valueOf(intent.getAction()))
		{
			case "NOTIFICATION_REPLY_ACTION":
			case "NOTIFICATION_MARK_AS_READ":
			case "NOTIFICATION_REPLY_ACTION_CHATROOM":
			case "NOTIFICATION_MARK_AS_READ_CHATROOM":
			case "NOTIFICATION_SNOOZE":
			case "NOTIFICATION_ANSWER_CALL":
			case "NOTIFICATION_DECLINE_CALL":
			case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
			case "NOTIFICATION_DECLINE_FILE_TRANSFER":
			case "NOTIFICATION_DISMISSED":
				mNotificationsHandler.handleActions(intent);
				break;
			default:
				break;
		}

	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy(), pid = " + Process.myPid());
		super.onDestroy();
		ComponentLifecycle.INSTANCE.publishComponentState(4194320, 4);

		// The null check covers a repeated onDestroy, since the field is cleared after disposal.
		if (mDisposables != null && !mDisposables.isDisposed())
		{
			mDisposables.dispose();
			mDisposables = null;
		}

		BriaGraph.INSTANCE.getPhoneCtrl().getObservable().detachObserver(mPhoneListener);
		BriaGraph.INSTANCE.getCollaborationController().getObservable().detachObserver(mCollabListener);
		BriaGraph.INSTANCE.getCallHeads().getObservable().detachObserver(mCallHeadListener);

		mPhoneListener = null;
		mCallHeadListener = null;
		mCollabListener = null;
		mPendingCommands.clear();

		stopForeground(true);

		// Clearing the flag makes later showCallUi calls log and return instead of touching
		// torn-down controllers.
		mControllerInitialized = false;
		ControllersService.setInstance(null);

		Log.i(TAG, "Sending service death broadcast");

		ComponentLifecycle.INSTANCE.publishComponentState(4194320, 6);
		ComponentLifecycle.INSTANCE.clear(4194320);
	}


	@Nullable
	private Runnable getStartCommandTask(Intent intent, int flags)
	{
		return () -> {
			// With a null intent the action stays empty, matches no case, and fails the
			// CALL_ACTION comparison, so only logging and the null-safe notification check happen.
			String action = "";
			Bundle extras = null;
			String intentSource = null;

			if (intent != null)
			{
				extras = intent.getExtras();
				action = String.valueOf(intent.getAction());
				intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
			}

			Log.d(TAG, "Start Command: intent = " + intent + "; flags = " + flags + "; source = " + intentSource);

			// Notification actions are handled before the action switch, independently of it, so a
			// notification intent is also checked against the cases below.
			handleNotificationActions(intent);

			switch (action)
			{
				case "migrate":
					Log.d("MigrateImport", "Received migrate request");
					BriaGraph.INSTANCE.getMigrateCtrl().migrateExport(intent);
					break;
				case "DND_STATE_CHANGED":
					showCallUi("DND_STATE_CHANGED");
					break;
				case "COMMAND_SHUT_DOWN":
					Log.i(TAG, "getStartCommandTask: Shut down requested");
					stopSelf();
					break;
				default:

					// The call action is package-specific, so it cannot be a constant case label;
					// matching intents are forwarded to MainActivity with their extras, data and a
					// new-task flag.
					final String CALL_ACTION = getPackageName() + ".action.CALL";
					if (CALL_ACTION.equals(action))
					{
						Intent uiActivity = new Intent(this, MainActivity.class);
						if (extras != null)
						{
							uiActivity.putExtras(extras);
						}
						uiActivity.setAction(CALL_ACTION);
						uiActivity.setData(intent != null ? intent.getData() : null);
						uiActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Log.d(TAG, "Starting activity: " + MainActivity.class);
						startActivity(uiActivity);
					}
			}
		};
	}


	private boolean shouldShowCall(@NonNull String source)
	{
		if (!mControllerInitialized)
		{
			return false;
		}

		// Order matters: the SuppressCallUI setting vetoes everything, then a VCCS connection with
		// no conference call returns true before any phone-call check.
		if (BriaGraph.INSTANCE.getSettings().getBool(ESetting.SuppressCallUI))
		{
			return false;
		}
		if (BriaGraph.INSTANCE.getCollaborationController().hasVccsConnection())
		{
			if (!BriaGraph.INSTANCE.getCollaborationController().hasConferenceCall())
			{
				// VCCS connected, show conference call even without phone calls
				return true;
			}
		}

		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		boolean isScreenOn = false;
		if (powerManager != null)
		{
			// Uses isScreenOn below API 23 and isInteractive from API 23 on; a missing
			// PowerManager leaves the screen treated as off.
			isScreenOn = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
						? powerManager.isScreenOn()
						: powerManager.isInteractive();
		}

		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		// A locked keyguard counts as screen off, so the incoming-call suppression below does not
		// apply and the call screen can open over the lock screen.
		if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode())
			isScreenOn = false;


		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		final EPhoneState newState = BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState();

		// Suppresses the activity for an incoming VoIP call on an unlocked, lit screen when
		// heads-up notifications are enabled (and, from API 26, the incoming-call channel is not
		// muted), except on EMUI or MIUI or when forced or opened from a call head.
		if (newState == EPhoneState.eIncomingVoipCall && isScreenOn
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O && BriaGraph.INSTANCE.getSettings()
												.getBool(ESetting.NotificationsUseHeadsUp))
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							&& BriaGraph.INSTANCE.getSettings()
										.getBool(ESetting.NotificationsUseHeadsUp)
							&& notificationManager != null &&
							notificationManager.getNotificationChannel("incoming_calls_channel_id_updated")
											   .getImportance() != NotificationManager.IMPORTANCE_NONE))
				&& !Utils.System.isEMUI(this) && !Utils.System.isMIUI(this)
				&& !"CALL_ACT_ORIGIN_FORCE_CALL_UI".equals(source)
				&& !"INTENT_ACTION_CALL_HEAD_CLICKED".equals(source))
		{
			// The state is still recorded, so a later event for the same incoming call does not
			// count as a new state.
			mPreviousState = newState;
			return false;
		}

		boolean isCall = BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0;
		// For example, previous eIdle, now eRinging, one call, source
		// CALL_ACT_ORIGIN_STATE_CHANGED gives isNewState true and the method returns true; a
		// second eRinging event from the same source gives false.
		boolean isNewState = newState != mPreviousState &&
							 (newState == EPhoneState.eIncomingVoipCall ||
							  newState == EPhoneState.eRinging);
		boolean isNotStateChanged = !"CALL_ACT_ORIGIN_STATE_CHANGED".equals(source);
		boolean isCollabState = "COLLABORATION_CALL_ORIGIN".equals(source);
		boolean isDndChanged =
				"DND_STATE_CHANGED".equals(source) &&
				BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0;


		if (newState == EPhoneState.eCallEnded || newState == EPhoneState.eIdle)
		{
			mPreviousState = EPhoneState.eIdle;
		}
		else
		{
			mPreviousState = newState;
		}

		// No UI without at least one call, except the VCCS case above; non-state-change sources
		// pass whenever a call exists.
		return isCall && (isNewState || isNotStateChanged || isDndChanged || isCollabState);
	}

	public void showCallUi(@NonNull String source)
	{
		showCallUi(source, null, null);
	}

	public void showCallUi(@NonNull String source, @Nullable Bundle bundle,
						   @Nullable View callHeadView)
	{
		if (!mControllerInitialized)
		{
			Log.e(TAG, "Cannot show call UI, controllers/observables not ready", new Exception("STACK"));
			return;
		}

		if (shouldShowCall(source))
		{
			if (bundle == null)
			{
				bundle = new Bundle();
			}

			// The origin extra is written into the caller's bundle, so a call-head bundle carries
			// both HASH_CODE and the origin.
			bundle.putString("CALL_ACTIVITY_ORIGIN", source);

			Intent intent = new Intent(this, CallActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("AVOID_WIZARD", true);
			intent.putExtras(bundle);

			// FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent and refreshes
			// its extras on each launch; the options bundle comes from the call head view, which
			// is null when only a source is given.
			PendingIntent pi = PendingIntent.getActivity(this, -1, intent,
													  PendingIntent.FLAG_UPDATE_CURRENT,
													  Orion.get().getRevealActivityBundle(callHeadView, false));

			// Sending is posted to the main looper, so the launch happens after this method
			// returns, even when called on the main thread.
			new Handler(Looper.getMainLooper()).post(() -> {
				try
				{
					pi.send(this, -1, intent);
				}
				catch (PendingIntent.CanceledException e)
				{
					Log.e(TAG, "showCallUi: Failed.", e);
				}
			});

			Log.i(TAG, "Starting call activity, origin is " + source);
		}
		else
		{
			Log.w(TAG, "State is idle, not showing call activity.");
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		Log.d(TAG, "BriaVoipService: onTaskRemoved (" + rootIntent + ")");

		// From API 26 on, task removal leaves calls and notifications untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			return;
		}

		// Below API 26, removing a task whose root intent is MAIN hangs up every active call and
		// cancels all notifications.
		if (rootIntent != null && Intent.ACTION_MAIN.equals(rootIntent.getAction()))
		{
			if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0)
			{
				BriaGraph.INSTANCE.getPhoneCtrl().hangupAll();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				stopForeground(true);
			}
			BriaGraph.INSTANCE.getNotificationManager().cancelAll();
		}
		Log.d(TAG, "onTaskRemoved done");
	}
}

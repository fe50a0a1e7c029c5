/*
 * Abstract base activity that hosts one coordinator screen inside its layout and relays the
 * Android lifecycle, results, permissions, key and back presses to a ScreenManager and to the
 * shared presenter manager. onCreate resolves the incoming intent and may hand off to another
 * activity; otherwise it inflates the subclass layout and synchronously shows the branded
 * coordinator screen in the main container. onStart passes the framework bundle to the screen
 * manager once and then drops it. doOnStopOperation and doOnDestroyOperation undo the start and
 * create work: they remove the keyboard listener, hide the coordinator and end the screen manager
 * lifecycle. Subclasses supply the layout, the branding and the coordinator descriptor, which is
 * computed once and cached; status and navigation bar colors are read from settings on every
 * start.
 */
package com.lanvino.common.uiframework.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.permission.PermissionsObservable;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;

import java.lang.ref.WeakReference;

import net.hockeyapp.android.LocaleManager;

/**
 * The layout from getLayoutResourceId must contain the activity_undo_action and
 * activity_container_main views, because onCreate looks both up and uses them without a null
 * check.
 */
public abstract class AbstractActivity extends AbstractLifecycleActivity implements IActivityActions, IPermissionExplanationCallback {	
	
	private static final String TAG = AbstractActivity.class.getSimpleName();
	/**
	 * Milliseconds allowed between back presses that the coordinator does not consume. Example:
	 * resume at t=0, press at t=5000 shows the toast, and a press at t=6500 (1500 after the last)
	 * leaves the activity.
	 */
	private static final int BACK_THRESHOLD = 3000;
	private ScreenManager mScreenManager;
	private ViewGroup mLayout, mCoordinatorContainer;	
	private IScreenEnum mCoordinatorDescriptor;
	/**
	 * Reset in onResume as well, so an unconsumed back press within 3000 ms of resuming leaves the
	 * activity at once, with no toast.
	 */
	private long mLastBackPressTime = System.currentTimeMillis();
	protected UndoActionHandler mUndoHandler;	
	/**
	 * Static but weak, so the stored activity can still be collected; getFocusedActivity then
	 * returns null.
	 */
	private static WeakReference<AbstractActivity> mFocusedActivity;
	/**
	 * Copy of the saved state plus a KEY_ORIGIN entry, built in onCreate. It is handed to the
	 * coordinator show and to onActivityStart, then set to null in onStart, so only the first
	 * start after creation receives it.
	 */
	private Bundle mFrameworkBundle;
	/**
	 * True when onCreate handed the intent to another activity. In that case nothing was set up,
	 * so doOnDestroyOperation skips its teardown.
	 */
	private boolean mWrongActivity;

	/**
	 * Forwards permission requests to the coordinator screen
	 */
	private IPermissionObserver mPermissionObserver = new IPermissionObserver() {
		@Override
		public void onPermissionRequest(String permission, int requestCode, String explanation) {
			Log.d(getName(), "onPermissionRequest() called on " + refId());
			// Attached in onResume and detached in onPause, so only a resumed activity forwards
			// requests. With no coordinator shown, the request is dropped.
			AbstractScreen coordinator = getCoordinatorScreen();
			if (coordinator != null)
				coordinator.requestPermission(permission, requestCode, explanation);
		}
	};

	public AbstractActivity() {
		// Created in the constructor and never reassigned, so the screen manager exists before
		// onCreate and after teardown.
		mScreenManager = new ScreenManager(this);
	}
	
	private PresenterManager getPresenterManager(){
		// Comes from the global graph and is shared across activities, so this activity forwards
		// events to it but does not own it.
		return BriaGraph.INSTANCE.getPresenterManager();
	}
	
	@NonNull
	private String getName() {
		return getClass().getSimpleName();
	}
	
	public AbstractScreen getCoordinatorScreen(){
		// Uses the same brand() mapping as the show in onCreate, so the lookup finds that screen.
		// Returns whatever the screen manager holds, which can be null before the show or after
		// the hide.
		IScreenEnum screenDescriptor = getScreenBranding().brand(getCoordinatorDescriptor());
		return mScreenManager.getScreen(screenDescriptor);
	}
	
	protected abstract @NonNull IScreenEnum determineCoordinatorDescriptor();

	@Override
	public ICoordinator getCoordinator(){
		// The coordinator screen must implement ICoordinator or this cast throws; a null screen
		// passes through as null.
		return (ICoordinator) getCoordinatorScreen();
	}
	
	public @NonNull IScreenEnum getCoordinatorDescriptor() {
		// Lazy cache: determineCoordinatorDescriptor runs once per instance, and a null result
		// throws instead of being stored.
		if(mCoordinatorDescriptor != null)
			return mCoordinatorDescriptor;
		
		mCoordinatorDescriptor = determineCoordinatorDescriptor();
		
		if(mCoordinatorDescriptor == null)
			throw new RuntimeException("determineDescriptor must return a value.");
		
		return mCoordinatorDescriptor;
	}


	public ScreenManager getNewScreenManager(){
		return mScreenManager;
	}

	public @Nullable UndoActionHandler getUndoAction(){		
		// Null until onCreate builds the handler, and also when onCreate returned early; otherwise
		// the result comes from bringToFront.
		return mUndoHandler == null ? null : mUndoHandler.bringToFront();		
	}
	
	protected void debug(String msg) {
		// Logs only in debug mode; String.valueOf turns a null message into the text "null".
		if(ClientConfig.get().isDebugMode())
			Log.d(getName(), String.valueOf(msg));
	}

	public @NonNull String refId() {
		// Hex form of hashCode, used in log lines to tell instances of the same activity class
		// apart.
		return Integer.toHexString(hashCode());
	}

	// -----------------------------------------------------------------------
	// activity life cycle, presenter mngmnt
	// -----------------------------------------------------------------------
	@SuppressWarnings("unchecked") @Override
	public <T extends View> T findViewById(@IdRes int id) {
		// Falls back to the screen manager, so views inside hosted screens are reachable through
		// the activity. The unchecked cast means a wrong T surfaces as a ClassCastException in the
		// caller.
		View view = super.findViewById(id);
		ScreenManager screenManager = getNewScreenManager();
		if(view == null && screenManager != null)
			view = screenManager.findViewById(id);
		return (T) view;
	}	
	
	@CallSuper @Override
	public void onCreate(Bundle savedInstanceState) {		
		Log.d(getName(), "onCreate() called on " + refId());
		super.onCreate(savedInstanceState);

		EntryPointTracker.INSTANCE.track(
				AbstractActivity.class.getSimpleName()
		);

		// A last recorded state of 4 or above makes the activity finish before any layout is
		// built, leaving mLayout null.
		int lifecycleState = ComponentLifecycle.INSTANCE.getLastState(1);
		if (lifecycleState >= 4) {
			Log.e(TAG, "AbstractActivity#onCreate: App is in " + ComponentLifecycle.stateName(lifecycleState) + " state, finishing...");
			finish();
			return;
		}

		// The resolver's intent is expected to carry an ACTIVITY_NAME extra; comparing it with
		// this class's simple name decides whether this instance is the right host.
		Intent intent = BriaGraph.INSTANCE.getActivityResolver().convertIntent(getIntent(), savedInstanceState, this);
		mWrongActivity = !intent.getStringExtra("ACTIVITY_NAME").equals(getClass().getSimpleName());

		// Hands off to the resolved activity and finishes this one without building a layout.
		// mWrongActivity makes the later destroy step skip the teardown.
		if (mWrongActivity) {
			debug("Wrong activity, moving to " + intent.getStringExtra("ACTIVITY_NAME"));
			Log.d(TAG, "Starting activity: " + intent);
			startActivity(intent);
			finish();
			return;
		}

		// From here on, the activity's own intent is used for logging and for the coordinator's
		// intent handler, not the converted one.
		Intent localIntent = getIntent();

		// Log the intent source, flags and action
		String intentSource = localIntent.getStringExtra("EXTRA_INTENT_SOURCE");
		debug(getName() + "Intent is " + localIntent + ", intent source is " + intentSource + ", intent flags are "
				+ Integer.toHexString(localIntent.getFlags()) + ", intent action is " + localIntent.getAction());

		GoodLibraryWrapper.startGdFragment(this);

		// Locale setup for the crash reporting library runs only when that library is enabled and
		// the FeatureCrashDialog setting is on.
		if (Utils.Build.isHockeyAppEnabled(this) && BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureCrashDialog)) {
			LocaleManager.initialize(this);
		}

		// Inflated with no parent; setContentView attaches it below.
		mLayout = (ViewGroup) View.inflate(this, getLayoutResourceId(), null);
		mUndoHandler = new UndoActionHandler((UndoActionView) mLayout.findViewById(R.id.activity_undo_action));

		setContentView(mLayout);

		// Branding is set before onActivityCreate and before the show, so the screen manager has
		// it when the coordinator is created.
		getNewScreenManager().setScreenBranding(getScreenBranding());
		getNewScreenManager().onActivityCreate(this, savedInstanceState);

		// A fresh bundle is created when there is no saved state, so KEY_ORIGIN can always be
		// stored. The copy in mFrameworkBundle keeps that entry for the show and for onStart.
		if (savedInstanceState == null)
			savedInstanceState = new Bundle(1);

		savedInstanceState.putString("KEY_ORIGIN", getName() + "#onCreate()-"+ "coordinator");
		mFrameworkBundle = new Bundle(savedInstanceState);

		mCoordinatorContainer = (ViewGroup) mLayout.findViewById(R.id.activity_container_main);

		boolean handled = false;
		IScreenEnum screenDescriptor = getScreenBranding().brand(getCoordinatorDescriptor());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Shown synchronously and filling the container, so the coordinator and its intent handler
		// can be queried on the next lines.
		getNewScreenManager().synchronousShow(screenDescriptor, mCoordinatorContainer, params, mFrameworkBundle);

		// A handled intent is flagged through ScreenManager; onNewIntent repeats the same steps
		// for later intents.
		if (getCoordinator() != null && getCoordinator().getIntentHandler() != null) {
			handled = getCoordinator().getIntentHandler().handle(localIntent);
			if (handled)
				ScreenManager.setHandledIntentFlag(localIntent);
		}
		Log.i(TAG, "Intent "  + localIntent + (handled ? "" : "not ") + "handled");

		Analytics.send("activity_created", "device_type", AndroidUtils.Screen.isTablet(this) ? "tablet" : "phone");
	}

	@CallSuper @Override
	protected void onStart() {
		Log.d(getName(), "onStart() called on " + refId());
		super.onStart();

		// mLayout is null when onCreate returned before inflating, or after destroy teardown, so
		// the start cannot continue.
		if(mLayout == null) {
			Log.e(TAG, "onStart: Something's wrong, missing layout.");
			finish();
			return;
		}

		// Runs on every start, so the colors reflect the settings current at that time.
		recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog);
		recolorNavigationBar();
		// Added here and removed in doOnStopOperation, so each start/stop pair registers the
		// listener exactly once.
		mLayout.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);

		getNewScreenManager().onActivityStart(this, mFrameworkBundle);
		// Cleared so that later restarts do not replay the creation state to the screen manager.
		mFrameworkBundle = null;
	}
	
	@CallSuper @Override
	protected void onResume() {
		Log.d(getName(), "onResume() called on " + refId());
		
		super.onResume();

		if (getCoordinator() != null) {
			Analytics.setCurrentScreen(this, getCoordinatorDescriptor().name(), getCoordinator().getClass().toString());
		}

		// Resetting the timer here starts the double-press window from the moment of resume.
		mLastBackPressTime = System.currentTimeMillis();
		PermissionHandler.attachObserver(mPermissionObserver);
		getNewScreenManager().onActivityResume(this);

		Log.d(TAG, "onResume() finished");
	}

	@CallSuper @Override
	protected void onRestart() {
		Log.d(getName(), "onRestart() called on " + refId());
		
		super.onRestart();
		getNewScreenManager().onActivityRestart(this);
	}

	@CallSuper @Override
	protected void onPause() {
		super.onPause();

		// Pauses the screen manager and detaches the permission observer; onResume does the
		// reverse.
		getNewScreenManager().onActivityPause(this);
		PermissionHandler.detachObserver(mPermissionObserver);
	}

	@CallSuper @Override
	public void doOnStopOperation() {
		debug("doOnStopOperation() called on " + refId());

		if (mLayout != null) {
			mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
		}

		// isFinishing() lets the screen manager tell a final stop from a temporary one.
		getNewScreenManager().onActivityStop(this, isFinishing());
	}

	@CallSuper @Override
	protected void onStop() {
		Log.d(getName(), "onStop() called on " + refId());		
		
		super.onStop();		
	}

	@CallSuper @Override
	public void doOnDestroyOperation() {
		
		debug("doOnDestroyOperation() called on " + refId());
		
		if(mWrongActivity) {
			debug("Not continuing with onDestroy()");
			return;
		}
		
		if(mUndoHandler != null)
			mUndoHandler.onDestroy();
		
		// Teardown runs only while the screen manager does not report itself destroyed;
		// endLifecycle below ends that lifecycle.
		boolean isActive = getNewScreenManager() != null && !getNewScreenManager().isDestroyed();
		
		if(isActive) {
			getNewScreenManager().onActivityDestroy(this, isFinishing());
			
			// The coordinator is hidden from its container before the lifecycle ends. Setting
			// mLayout to null afterwards makes any later onStart finish.
			if(getCoordinatorScreen() != null)
				getNewScreenManager().synchronousHide(getCoordinatorScreen(), mCoordinatorContainer);

			getNewScreenManager().endLifecycle();

			mLayout = null;
		}
	}
	
	@CallSuper @Override
	protected void onDestroy() {
		Log.d(getName(), "onDestroy() called on " + refId());
		
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outBundle, PersistableBundle persistentState) {
        // Neither persistable overload calls super, so nothing is saved to or restored from the
        // persistable bundles.
        Log.i(TAG, "onSaveInstanceState: Ignoring persistent state save...");
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.i(TAG, "onRestoreInstanceState: Ignoring persistent state restore...");
    }

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outBundle) {
		// The screen manager writes its state into the bundle before the framework adds its own.
		getNewScreenManager().onActivitySavingState(outBundle);
		super.onSaveInstanceState(outBundle);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		// use this activity's class loader so the saved state can be unparceled
		savedInstanceState.setClassLoader(getClassLoader());
		super.onRestoreInstanceState(savedInstanceState);
		// Screens restore only after super has restored the views, using the bundle set up with
		// this activity's class loader.
		getNewScreenManager().onActivityRestoringState(savedInstanceState);
	}

	// -----------------------------------------------------------------------
	// forward other events delegated by frameworks
	// -----------------------------------------------------------------------

	@CallSuper @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		debug("onActivityResult() called on " + refId() );

		super.onActivityResult(requestCode, resultCode, data);
		// Results go first to the screen manager, then to the shared presenter manager.
		getNewScreenManager().onActivityResult(this, requestCode, resultCode, data);
		getPresenterManager().onActivityResult(this, requestCode, resultCode, data);
	}

	@CallSuper @Override	
	protected void onNewIntent(Intent intent) {
		debug("onNewIntent() called on " + refId() );

		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent.
		setIntent(intent);
		boolean handled = false;
		if (getCoordinator() != null && getCoordinator().getIntentHandler() != null) {
			handled = getCoordinator().getIntentHandler().handle(intent);
			if (handled)
				ScreenManager.setHandledIntentFlag(intent);
		}
		Log.i(TAG, "Intent "  + intent + (handled ? "" : "not ") + "handled");
	}

	@CallSuper @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Analytics.send("key_pressed", "keycode", String.valueOf(keyCode));
		debug("onKeyDown() called on " + refId() );

		// Back keys bypass the coordinator here, so a single press is not handled twice; all other
		// keys are offered to the coordinator first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			debug("Not forwarding the BACK press, it's handled in #onBackPressed()");
			return super.onKeyDown(keyCode, event);
		}

		AbstractScreen coordinator = getCoordinatorScreen();
		boolean consumed = coordinator != null && coordinator.onKeyDown(keyCode, event);
		return consumed || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		Analytics.send("back_pressed");
		BIAnalytics.get().reportUIClick(getName());
		// With no coordinator, back falls straight to the default handling and the double-press
		// rule does not apply.
		if (getCoordinatorScreen() == null) {
			super.onBackPressed();
			return;
		}
		boolean consumed = getCoordinatorScreen().onBackPressed(false);

		if (!consumed) {
			// An unconsumed press outside the window only shows the toast; the next one inside the
			// window leaves. Either way the timestamp is updated.
			if (System.currentTimeMillis() - mLastBackPressTime > BACK_THRESHOLD) {
				Toast.makeText(this, getString(R.string.tPressAgainToExit), Toast.LENGTH_SHORT).show();
			}
			else {
				super.onBackPressed();
			}
			mLastBackPressTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onLowMemory() {
		Log.d(getName(), "onLowMemory() called");
		super.onLowMemory();
		Analytics.send("memory_low");
		LogUtils.logMemoryInfo(this);
		Log.d(TAG, "Low memory.. clearing overhead");
		getPresenterManager().onLowMemory();
	}
	
	@Override
	@CallSuper
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		debug("onRequestPermissionsResult() called on " + refId() );
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each requested permission is saved with the denied flag taken from the first grant
		// result. An empty result array saves nothing but is still forwarded.
		if (grantResults.length > 0) {
			for (String permission : permissions) {
				PermissionHandler.savePermissionSetting(this, permission, grantResults[0] == PackageManager.PERMISSION_DENIED,
						Settings.get(getApplicationContext()));
			}
		}
		// Forwarded to presenters, screens and then the global observable, in that order.
		getPresenterManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
		getNewScreenManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionsObservable.INSTANCE.notify(requestCode, permissions, grantResults);
	}
	
	@Override
	public void explanationDialogCancelled(int requestCode) {
		// Cancellation of the explanation dialog goes to presenters and then screens, the same
		// targets as permission results.
		getPresenterManager().explanationDialogCancelled(requestCode);
		getNewScreenManager().explanationDialogCancelled(requestCode);
	}


	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		debug("onPictureInPictureModeChanged() called with: isInPictureInPictureMode = [" + isInPictureInPictureMode + "], newConfig = [" + newConfig + "]");
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		// Screens are told after super has applied the mode change.
		getNewScreenManager().onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

		BIAnalytics.get().reportPiPModeChange(isInPictureInPictureMode);
	}

	@Override
	protected void onUserLeaveHint() {
		debug("onUserLeaveHint");
		super.onUserLeaveHint();
		getNewScreenManager().onUserLeaveHint();
	}

	@SuppressLint("NewApi")
	public void recolorStatusBar(@StringRes int titleResId, @DrawableRes int iconResId) {
		Coloring coloring = BriaGraph.INSTANCE.getColoring();

		// Setting choice: the call activity uses ColorCallNavBar and the wizard activity uses
		// ColorBrandDefault, with the wizard check applied last; every other activity uses
		// ColorNavBar.
		ESetting colorStatusESetting = ESetting.ColorNavBar;

		String callActivityName = getClass().getSimpleName();
		String callActivityClazz = ModuleClassFinder.instance.getCallActivityClass().getSimpleName();

		// NAVBAR COLOR of callScreens
		if(callActivityName.equals(callActivityClazz))
			colorStatusESetting = ESetting.ColorCallNavBar;

		String wizardActivityName = getClass().getSimpleName();
		String wizardActivityClazz = ModuleClassFinder.instance.getWizardActivityClass().getSimpleName();

		// Always use default color ColorBrandDefault for wizard dialog start screen
		if (wizardActivityName.equals(wizardActivityClazz))
			colorStatusESetting = ESetting.ColorBrandDefault;
	
		// The status bar gets the darkened color, while the task description below uses the
		// undarkened one.
		int color = Coloring.darkenColor(Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(colorStatusESetting)));

		getWindow().setStatusBarColor(color);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View view = getWindow().getDecorView();
			int contrastColor = Coloring.getContrastColor(color);
		
			// On M and later, a black contrast color means the bar is light, so dark status icons
			// are requested.
			if (contrastColor == Color.BLACK)
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			else
				view.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
		}
		
		String title = getString(titleResId);		
		int straigthColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(colorStatusESetting));
		int newColor = Coloring.getContrastColor(straigthColor);
		ActivityManager.TaskDescription descript;
		// Chromebooks get a title only. P and later take the icon resource directly. Older
		// versions need a bitmap, either decoded raw or tinted with the contrast color.
		if(Utils.System.isChromebook(getApplicationContext())) {
			descript = new ActivityManager.TaskDescription(title);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			descript = new ActivityManager.TaskDescription(title, iconResId, straigthColor);
		} else {
			Bitmap bm;
			if(Settings.get(getApplicationContext()).getBool(ESetting.UseRawLogoImages))
				bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), iconResId);
			else {
				// colorDrawable must return a BitmapDrawable here, or the cast throws.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) coloring.colorDrawable(getResources().getDrawable(iconResId), newColor);
				bm = bitmapDrawable.getBitmap();
			}
			descript = new ActivityManager.TaskDescription(title, bm, straigthColor);
		}
		setTaskDescription(descript);
	}

	private void recolorNavigationBar(){
		// Recolors the navigation bar only when FeatureRecolorNavigationBar is on, choosing the
		// setting the same way as the status bar and using its darkened color.
		if(Settings.get(getApplicationContext()).getBool(ESetting.FeatureRecolorNavigationBar)) {
			ESetting colorStatusESetting = ESetting.ColorNavBar;

			String callActivityName = getClass().getSimpleName();
			String callActivityClazz = ModuleClassFinder.instance.getCallActivityClass().getSimpleName();

			// NAVBAR COLOR of callScreens
			if(callActivityName.equals(callActivityClazz))
				colorStatusESetting = ESetting.ColorCallNavBar;

			String wizardActivityName = getClass().getSimpleName();
			String wizardActivityClazz = ModuleClassFinder.instance.getWizardActivityClass().getSimpleName();

			// Always use default color ColorBrandDefault for wizard dialog start screen
			if (wizardActivityName.equals(wizardActivityClazz))
				colorStatusESetting = ESetting.ColorBrandDefault;

      		int color = Coloring.darkenColor(Coloring.decodeColor(Settings.get(getApplicationContext()).getStr(colorStatusESetting)));
			getWindow().setNavigationBarColor(color);
		}
	}
	
	public static void setFocusedActivity(@NonNull AbstractActivity activity) {
		// Replaces any earlier reference; only the latest activity is kept.
		mFocusedActivity = new WeakReference<AbstractActivity>(activity);
	}
	
	public static @Nullable AbstractActivity getFocusedActivity() {
		if(mFocusedActivity == null)
			return null;
		
		return mFocusedActivity.get();
	}


	/**
	 * Handle root visibility to watch keyboard appearing / disappearing
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		// Remembers the last reported keyboard state, so the screen manager is told only about
		// changes, not about every layout pass.
		private boolean isKeyboardVisible = false;

		@Override
		public void onGlobalLayout() {
			// Skipped in picture-in-picture mode, where the small window would distort the height
			// comparison.
			if(AndroidUtils.isInPictureInPictureMode(AbstractActivity.this)) {
				return;
			}

			int statusHeight = AndroidUtils.getStatusBarHeight(AbstractActivity.this);
			int navigationBarHeight = AndroidUtils.getNavigationBarHeight(AbstractActivity.this);

			Rect r = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

			int usableScreenSize = r.height();
			// Example: root 2000, status bar 80, nav bar 120 gives 1800. A visible frame of 1100
			// gives a diff of 700, reported as keyboard open with 700; a frame of 1800 gives 0,
			// reported as closed.
			int screenHeight = mLayout.getRootView().getHeight() - (statusHeight + navigationBarHeight);

			// Any difference of 'screenHeight' and 'usableHeight' means there is a keyboard visible
			int heightDiff = screenHeight - usableScreenSize;

			if (heightDiff <= 0) {
				if (isKeyboardVisible) {
					getNewScreenManager().onSoftKeyboardClosed();
					isKeyboardVisible = false;
				}
			} else {
				if (!isKeyboardVisible) {
					getNewScreenManager().onSoftKeyboardOpen(heightDiff);
					isKeyboardVisible = true;
				}
			}
		}
	};

	// -----------------------------------------------------------------------
	// To override:
	// -----------------------------------------------------------------------
	protected @LayoutRes abstract int getLayoutResourceId();

	/**
	 * Used for both the screen manager and every brand() lookup, so it must map descriptors the
	 * same way each time.
	 */
	public @NonNull abstract IScreenBranding getScreenBranding();

	@Override
	public @NonNull abstract IActivityEnum getDescriptor();
}

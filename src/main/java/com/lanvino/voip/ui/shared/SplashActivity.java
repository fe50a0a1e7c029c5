/*
 * Runs the launch screen: it waits for the GD authorization when that build variant needs it, then
 * starts and binds the module's service and shows init progress until five steps are done. Init
 * progress is the sum of two step streams, from the controller/SIP initializer and the
 * main-activity dependencies. It updates a progress bar and a status text until the total reaches
 * five, then forwards to the saved next Intent or to Login, Wizard or Main. The mUnbind flag ties
 * the two exits together: onDestroy unbinds after a normal finish, but stops the service if the
 * splash dies before init completes.
 */
package com.lanvino.voip.ui.shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.startup.MainActivityDependencies;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.wizard.WizardActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as its own service connection and GD state listener, so bind/unbind calls and the wrapper's
 * callbacks all use this instance.
 */
public class SplashActivity extends Activity implements ServiceConnection, IGoodStateListenerWrapper
{
    private static final int SPLASH_NAME_POSITION_NONE = 0;
    private static final int SPLASH_NAME_POSITION_TOP = 1;
    private static final int SPLASH_NAME_POSITION_BOTTOM = 2;

    private static final String TAG = "SplashActivity";
    /**
     * Set only in finishSplash; onDestroy reads it to choose between unbinding and stopping the
     * service.
     */
    private boolean mUnbind;
    /**
     * Copy of the ORIGINAL_INTENT extra, set in startAllServices only when that extra passes
     * isPubliclyReachableActivity; null means finishSplash picks a destination itself.
     */
    private Intent mNextIntent;
    private Intent mServiceIntent;

    private ProgressBar mProgressBar;
    private TextView mProgressDisplayText;
    private boolean mTransientState;
    /**
     * Set when the launch extras carry an "xmppIm" event; finishSplash turns it into the
     * NOTIFICATION_UNREAD_IM action on MainActivity and clears it.
     */
    private boolean isXmppPush;

    /**
     * Subscription to the combined init steps, released in onDestroy so the callback stops
     * touching views of a destroyed activity.
     */
    private Disposable mProgressDisposable;
    /**
     * Guards onAuthorized so the init chain runs once per showGoodUi, which resets it to false.
     */
    private boolean mGoodAlreadyAuthorized;


    //****************************************************************************************
    // Override Methods
    //****************************************************************************************

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate() called on " + Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);

        EntryPointTracker.INSTANCE.track(TAG);

        // A late lifecycle state means the app is going down, so the splash closes before
        // inflating anything or starting services.
        int lastState = ComponentLifecycle.INSTANCE.getLastState(1);
        if (lastState >= 4)
        {
            Log.e(TAG, "SplashActivity#onCreate: App is in " + ComponentLifecycle.stateName(lastState) + " state, finishing...");
            finish();
            return;
        }

        Intent intent = this.getIntent();
        // An XMPP IM push is handed to PushMessageHelper right away; the flag keeps the fact for
        // routing once init finishes.
        if(intent != null && intent.getExtras() != null)        // should not be null but just to be sure
        {
            Bundle extras = intent.getExtras();
            if(extras.containsKey("event"))
            {
                if(extras.get("event").equals("xmppIm"))
                {
                    PushMessageHelper.consume(null, null, extras, this.getApplicationContext(), true);
                    isXmppPush = true;
                }
            }
        }
        setContentView(R.layout.activity_splash);

        mProgressDisplayText = findViewById(R.id.splash_progress_title);
        mProgressBar = findViewById(R.id.splash_progress_bar_controllers);

        mProgressBar.setMax(100);

        // GD builds defer everything until onAuthorized; other builds set the title and start init
        // immediately.
        if (Utils.Build.isGoodDynamicsBuild(this))
        {
            showGoodUi();
        }
        else
        {
            updateSplashTitle();
            afterGDIsAuthorized();
        }
    }

    private void subscribeInitSteps()
    {
        // combineLatest emits only after both sources have emitted at least once, and then on
        // every later emission from either, passing the current sum.
        Observable<Integer> initStepsObservable = Observable.combineLatest(
                ControllerAndSipStackInitializer.INSTANCE.getControllerInitStepsObservable(),
                MainActivityDependencies.INSTANCE.getStepsObservable(),
                (controllerSteps, mainSteps) -> controllerSteps + mainSteps
        );

        // Results are moved to the main thread because the callback updates the progress bar and
        // the text view.
        mProgressDisposable = initStepsObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(steps -> {
                    // Five steps in total make 100 percent; for example 3 steps gives floor(0.6 *
                    // 100) = 60, which falls in the "ready" text band below.
                    int progress = (int) Math.floor(((float) steps / 5) * 100);

                    setProgressCompat(progress);

                    // Bands by percentage: 1 step (20) shows tInitializingControllers, 2 or 3
                    // steps (40, 60) show tInitializingControllersReady, 4 or more show
                    // tInitializingSdk.
                    if (progress < 40) {
                        mProgressDisplayText.setText(R.string.tInitializingControllers);
                    } else if (progress < 70) {
                        mProgressDisplayText.setText(R.string.tInitializingControllersReady);
                    } else {
                        mProgressDisplayText.setText(R.string.tInitializingSdk);
                    }

                    // Completion is checked on the raw step count, not the rounded percentage.
                    if (steps >= 5) {
                        finishSplash();
                    }
                }, e -> CrashInDebug.with(TAG, e));
    }

    /**
     * The animated setProgress overload exists only from Android N; older versions jump straight
     * to the value.
     */
    private void setProgressCompat(int progress)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mProgressBar.setProgress(progress, true);
        }
        else
        {
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * Shows the app name above or below the logo depending on an integer resource: 0 leaves both
     * containers as the layout defines them, 1 shows the top one with a bold name, 2 shows the
     * bottom one.
     */
    private void updateSplashTitle()
    {
        RelativeLayout topSplashContainer = findViewById(R.id.splash_name_container_top);
        RelativeLayout bottomSplashContainer = findViewById(R.id.splash_name_container_bottom);
        TextView textAppName = findViewById(R.id.activity_splash_name_primary);

        int splashPos = getBaseContext().getResources().getInteger(R.integer.splash_app_name_positions);
        switch (splashPos)
        {
            case SPLASH_NAME_POSITION_NONE:
                break;
            case SPLASH_NAME_POSITION_TOP:
                topSplashContainer.setVisibility(View.VISIBLE);
                SpannableStringBuilder splashText = new SpannableStringBuilder(Utils.Build.getApplicationName(this));
                // The bold span covers the whole name, from index 0 to its length, so the entire
                // text is bold.
                splashText.setSpan(new StyleSpan(Typeface.BOLD), 0,Utils.Build.getApplicationName(this.getApplicationContext()).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textAppName.setText(splashText);
                break;
            case SPLASH_NAME_POSITION_BOTTOM:
                bottomSplashContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so the status bar, navigation bar and recents entry are re-branded
        // each time the activity becomes visible.
        recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog);
        recolorNavigationBar();
    }

    private void showGoodUi()
    {
        MdmUtils.applyGoodBranding(this, AndroidUtils.getDrawable(this, R.drawable.brand_logo));
        // Reset before the GD fragment starts so that the next onAuthorized callback is handled.
        mGoodAlreadyAuthorized = false;
        // Control resumes in onAuthorized once the library reports authorization.
        GoodLibraryWrapper.startGdFragment(this);
    }

    /**
     * Starts the module's service and binds to it, and keeps a relaunch Intent if the caller
     * passed one.
     */
    private void startAllServices()
    {
        Log.d(TAG, "startBriaService: Starting");

        // The service class is looked up at runtime; the same Intent is later used for stopService
        // in onDestroy.
        mServiceIntent = new Intent(this, ModuleClassFinder.instance.getServiceClass());
        mServiceIntent.putExtra("EXTRA_INTENT_SOURCE", "Intent source is: " + TAG);
        Intent originalIntent = getIntent().getParcelableExtra("ORIGINAL_INTENT");

        // A rejected ORIGINAL_INTENT leaves mNextIntent null, so finishSplash falls back to its
        // own destination choice.
        if(originalIntent != null && isPubliclyReachableActivity(originalIntent))
        {
            mNextIntent = new Intent(originalIntent);      //recreate it
            attachOnboardingExtra(getIntent());
            mTransientState = "ACTION_PREVIOUS_NOT_READY".equals(getIntent().getAction());
        }

        IncomingCallWakeLock.INSTANCE.releaseWakeLock();

        // Started as well as bound, so the service does not depend only on this binding to stay
        // alive.
        AndroidUtils.startServiceCompat(this, mServiceIntent, TAG);
        // BIND_AUTO_CREATE creates the service if needed; the binding is released in onDestroy
        // only after finishSplash set mUnbind.
        boolean bound = bindService(mServiceIntent, this, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "startBriaService: BINDING RESULT = " + bound);
    }

    // Only activities that other apps may start themselves are relaunched from here.
    private boolean isPubliclyReachableActivity(Intent intent)
    {
        // Resolves against the package manager with no flags; an Intent that resolves to nothing
        // is accepted here.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null || resolveInfo.activityInfo == null)
        {
            return true;
        }
        // Accepted when the target is exported or belongs to another package; a non-exported
        // activity inside this app is rejected.
        return resolveInfo.activityInfo.exported || !getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    // Passes the next Intent on to the service intent.
    private void attachOnboardingExtra(Intent intent)
    {
        if (intent == null)
        {
            CrashInDebug.with(TAG, "The Intent that started this Activity should not be null at this point.");
            return;
        }

        // Relies on mServiceIntent already being created, which startAllServices does before
        // calling this.
        if (mNextIntent != null && Intent.ACTION_VIEW.equals(mNextIntent.getAction()))     // Only ACTION_VIEW intents are attached.
        {
            mServiceIntent.putExtra("ORIGINAL_INTENT", mNextIntent);
        }
        else
        {
            LogUtils.debug(this, "attachOnboardingExtra(): Not attaching onboarding extra because the action is wrong: " + (mNextIntent == null ? "null" : mNextIntent.getAction()));
        }
    }

    //****************************************************************************************
    // ServiceConnection Methods
    //****************************************************************************************

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d(TAG, "onServiceConnected: " + name.toShortString() + " with Binder " + service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Losing the service ends the splash, since progress cannot complete without it.
        Log.d(TAG, "onServiceDisconnected: Disconnected!");
        finish();
    }

    //****************************************************************************************

    private void finishSplash()
    {
        // Called from the init subscription once five steps are reached; it routes to the next
        // screen, except when an ACTION_CALL still lacks CALL_PHONE permission.
        Log.d(TAG, "Finishing splash: Connected!");
        // Set before any return, so even the permission path unbinds instead of stopping the
        // service in onDestroy.
        mUnbind = true;

        // A null next Intent maps to the string "null", which never equals ACTION_CALL, so the
        // permission check is skipped.
        String action = mNextIntent == null ? "null" : mNextIntent.getAction();
        if (Objects.equals(action, Intent.ACTION_CALL)) {
            Log.i(TAG, "Finishing splash - action: ACTION_CALL ");

            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Finishing splash - Don't have permission for ACTION_CALL");

                // Request code 106 must match the check in onRequestPermissionsResult, which then
                // starts the Intent and finishes the activity.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                        106);
                return;
            }
        }

        Log.d(TAG, "Finishing splash: Going to next activity...");
        // With no caller Intent, the living-activities list picks the target: an open
        // LoginActivity wins, then WizardActivity, otherwise MainActivity.
        if (mNextIntent == null)
        {
            List<Activity> livingActivities = BriaGraph.INSTANCE.getLivingActivitiesTracker().getLivingActivities();

            if (ListUtils.firstOrNull(livingActivities, (it -> it instanceof LoginActivity)) != null)
            {
                Log.d(TAG, "Starting activity: " + LoginActivity.class);
                startActivity(new Intent(this, LoginActivity.class));
            }
            else if (ListUtils.firstOrNull(livingActivities, (it -> it instanceof WizardActivity)) != null)
            {
                Log.d(TAG, "Starting activity: " + WizardActivity.class);
                startActivity(new Intent(this, WizardActivity.class));
            }
            else
            {
                Log.d(TAG, "Starting activity: " + MainActivity.class);
                Intent mainActivity = new Intent(this, MainActivity.class);
                // Consumed once so a later finishSplash on the same instance does not repeat the
                // IM action.
                if(isXmppPush){
                    mainActivity.setAction("NOTIFICATION_UNREAD_IM");
                    isXmppPush = false;
                }

                startActivity(mainActivity);
            }
        }
        else
        {
            Log.d(TAG, "Starting activity: " + mNextIntent);
            startActivity(mNextIntent);
        }
        finish();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy: Destroying");
        super.onDestroy();

        // A splash destroyed before finishing init stops the service it started, while a completed
        // one just drops its binding.
        if(mUnbind)
        {
            Log.d(TAG, "onDestroy: Unbinding");
            unbindService(this);
        }
        else
        {
            Log.d(TAG, "onDestroy: Stopping service");
            // Null when onDestroy runs before startAllServices, for example after the early finish
            // in onCreate or while GD is still authorizing.
            if (mServiceIntent != null) {
                stopService(mServiceIntent);
            }
        }
        dispose(mProgressDisposable);
    }

    /**
     * Null-tolerant and skips already disposed subscriptions, so it can run even when
     * subscribeInitSteps never ran.
     */
    private void dispose(@Nullable Disposable disposable)
    {
       if (disposable != null && !disposable.isDisposed())
       {
           disposable.dispose();
       }
    }

    @Override
    public void onNullBinding(ComponentName name) {
        android.util.Log.i(TAG, "onNullBinding: " + name.toShortString());
    }




    //*************************************************************************************************
    // Good Dynamics Methods


    @Override
    public void onAuthorized()
    {
        Log.d(TAG, "GD: SplashActivity.onAuthorized() is called at the beginning");

        // Ignore repeated authorization callbacks.
        if (mGoodAlreadyAuthorized)
        {
            return;
        }
        // The flag is set before the heavier calls so a repeated callback arriving during them is
        // still ignored.
        mGoodAlreadyAuthorized = true;

        // Application-level setup runs first, then this activity's init steps and services.
        BriaApplication.getInstance().afterGDIsAuthorized();
        afterGDIsAuthorized();
    }

    private void afterGDIsAuthorized()
    {
        // The progress subscription is created before the services are started.
        subscribeInitSteps();
        Log.d(TAG, "GD: SplashActivity.onAuthorized() is called at the end");
        startAllServices();
    }

    @Override
    public void onLocked()
    {
        Log.d(TAG, "GD: SplashActivity.onLocked() called.");
    }

    @Override
    public void onUpdateConfig(Map<String, Object> config)
    {
        Log.d(TAG, "GD: SplashActivity.onUpdateConfig() called. Parameter: " + config);
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> policy)
    {
        Log.d(TAG, "GD: SplashActivity.onUpdatePolicy() called. Parameter: " + policy);
    }

    @Override
    public void onUpdateServices()
    {
        Log.d(TAG, "GD: SplashActivity.onUpdateServices() called.");
    }

    @Override
    public void onUpdateEntitlements()
    {
        Log.d(TAG, "GD: SplashActivity.onUpdateEntitlements() called.");
    }

    @Override
    public void onWiped()
    {
        Log.d(TAG, "GD: SplashActivity.onWiped() called.");
        // A wipe request clears all app data through MdmUtils; the activity is left running.
        MdmUtils.wipeAllData(this);
        Log.d(TAG, "GD: SplashActivity.onWiped() finished.");
    }


    //***************************************************************************


    // Starts the saved next Intent once the CALL_PHONE permission has been granted; the splash
    // finishes either way.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the CALL_PHONE request from finishSplash; the activity finishes whether or
        // not permission was granted.
        if (requestCode == 106)
        {
            // Only the first result is checked, matching the single permission requested.
            if (mNextIntent != null
                    && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                Log.d(TAG, "Starting activity: " + mNextIntent);
                startActivity(mNextIntent);
            }
            finish();
        }
    }

    public void recolorStatusBar(@StringRes int appName, @DrawableRes int appIcon)
    {
        // The status bar gets a darker shade of the brand color, while the recents entry keeps the
        // plain brand color.
        int brandColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault);
        int darkBrandColor = Coloring.darkenColor(brandColor);
        getWindow().setStatusBarColor(darkBrandColor);

        String activityName = getString(appName);
        ActivityManager.TaskDescription descr;
        int brandColorContrast = Coloring.getContrastColor(brandColor);

        // Three ways to build the task description: label only on Chromebooks, a resource id on
        // Android P and later, and a bitmap before P.
        if (Utils.System.isChromebook(getApplicationContext()))
        {
            // On Chromebooks no icon is passed.
            descr = new ActivityManager.TaskDescription(activityName);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)     // This version accepts just a drawable reference.
        {
            descr = new ActivityManager.TaskDescription(activityName, appIcon, brandColor);
        }
        else
        {
            // Before P the icon must be a Bitmap, so it is tinted in the brand's contrast color
            // and its bitmap is extracted.
            Drawable drawableIcon = getResources().getDrawable(appIcon);
            Drawable coloredIcon = colorDrawable(drawableIcon, brandColorContrast);
            Bitmap bitmapIcon = ((BitmapDrawable) coloredIcon).getBitmap();
            descr = new ActivityManager.TaskDescription(activityName, bitmapIcon, brandColor);
        }
        setTaskDescription(descr);
    }

    private void recolorNavigationBar()
    {
        // Recolored only outside GD builds and only when the FeatureRecolorNavigationBar setting
        // is on.
        if (!Utils.Build.isGoodDynamicsBuild(this) && Settings.get(this.getApplicationContext()).getBool(ESetting.FeatureRecolorNavigationBar))
        {
            int brandColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault);
            int darkBrandColor = Coloring.darkenColor(brandColor);
            getWindow().setNavigationBarColor(darkBrandColor);
        }
    }


    /**
     * Returns a tinted copy; bitmaps are redrawn into a new bitmap, and other drawables go to
     * colorUnknownDrawable.
     */
    public Drawable colorDrawable(Drawable drawable, int color)
    {
        final Drawable coloredDrawable;

        if (!(drawable instanceof BitmapDrawable))
        {
            coloredDrawable = colorUnknownDrawable(drawable, color);
        }
        else
        {
            Bitmap mutableBitmap = ((BitmapDrawable) drawable).getBitmap();
            // A fresh bitmap of the same size and config is drawn into, so the source bitmap,
            // which may be shared by other drawables, is left unchanged.
            Bitmap newBitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), mutableBitmap.getConfig());
            Paint p = new Paint();
            Canvas c = new Canvas(newBitmap);
            // SRC_ATOP paints the color only where the source is opaque, giving a single-color
            // silhouette that keeps the icon's transparency.
            p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            c.drawBitmap(mutableBitmap, 0, 0, p);
            coloredDrawable = new BitmapDrawable(getResources(), newBitmap);
        }

        return coloredDrawable;
    }

    /**
     * Tints drawables that are not bitmaps; when coloring fails it returns the input unchanged
     * instead of throwing.
     */
    public Drawable colorUnknownDrawable(Drawable drawable, int color)
    {
        if (drawable instanceof DrawableWrapper)
        {
            // Drawables of the wrapper type are tinted through DrawableCompat and then unwrapped
            // back to the underlying drawable.
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable, color);
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_ATOP);
            return DrawableCompat.unwrap(wrappedDrawable);
        }
        try
        {
            // A new instance from the constant state, made mutable, gets the filter so other
            // drawables built from the same resource keep their colors.
            Drawable coloredDrawable = drawable.getConstantState().newDrawable();
            coloredDrawable.mutate();
            coloredDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            return coloredDrawable;
        } catch (Exception e)
        {
            // Any exception, including a null drawable or a missing constant state, ends here and
            // the input is returned as is.
            if (drawable != null)
            {
                Log.d(TAG, "Failed to color unknown drawable: " + drawable.getClass().getSimpleName());
            }
            return drawable;
        }
    }
}

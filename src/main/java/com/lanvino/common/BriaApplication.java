/*
 * Sets up process-wide services when the app starts and tears them down again on request. onCreate
 * records the app component state and, unless this is the LeakCanary analyzer process, calls
 * afterGDIsAuthorized at once for builds where Utils.Build.isGoodDynamicsBuild is false; other
 * builds must call it themselves, and it runs only once. That method wires crash reporting,
 * settings, the controller and SIP stack, and a watcher on the living-activities tracker. die
 * works as a retried state machine: it finishes activities and stops the service, re-entering
 * itself from callbacks until nothing is alive, then destroys the framework on a computation
 * thread.
 */
package com.lanvino.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.IAccountsShutdownReadyListener;
import com.lanvino.common.controller.gooddynamics.GoodEventHandler;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.DevFlags;
import com.lanvino.common.modules.InitializerForSlowComponentsNeededEarly;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.NoncriticalComponentsInitializer;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.startup.MainActivityDependencies;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.AppClock;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogConfigurator;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.reactive.CustomSchedulers;
import com.google.firebase.FirebaseApp;
import com.squareup.leakcanary.LeakCanary;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Application subclass whose single instance is exposed through getInstance and whose die method
 * is the one path to a graceful shutdown.
 */
public class BriaApplication extends MultiDexApplication {
    private static final String TAG = "BriaApplication";

    /**
     * Assigned at the very start of onCreate, so getInstance returns null only before onCreate has
     * run.
     */
    private static BriaApplication mInstance;
    /**
     * Set by die and never cleared; once true, the living-activities observer turns "last activity
     * gone" into another die attempt.
     */
    private AtomicBoolean mIsShuttingDown = new AtomicBoolean(false);
    /**
     * Set only at the end of afterGDIsAuthorized, so it stays false while setup is running and in
     * the LeakCanary analyzer process.
     */
    private boolean briaAppInitComplete = false;

    /**
     * Passed to the accounts' prepareShutdown in die; when the accounts report they are ready,
     * settings are destroyed and the process exits.
     */
    private IAccountsShutdownReadyListener mAccountsShutdownReadyListener = new IAccountsShutdownReadyListener() {
        @Override
        public void onReadyToShutdown() {
            Log.d(TAG, "onReadyToShutdown - executing System.exit(0)");
            Settings.get(BriaApplication.this).destroy();
            System.exit(0);
        }
    };

    private Disposable mServiceLifecycleDisposable;
    private Disposable mStackManagerDisposable;

    /**
     * Kept in a field for the application's lifetime and attached in afterGDIsAuthorized.
     */
    private Consumer<List<Activity>> mLivingActivitiesObserver = new Consumer<List<Activity>>() {
        @Override
        public void accept(List<Activity> activities) throws Exception {
            // Does nothing until die has set the flag; then an empty list means every activity
            // finished by checkDestructionPreconditions is gone, so die is posted to the main
            // looper to retry the shutdown there.
            if(mIsShuttingDown.get() && activities.isEmpty()) {
                Log.d(TAG, "onActivityDestroyed: Last activity - destroying components...");
                new Handler(Looper.getMainLooper()).post(BriaApplication.this::die);
            }
        }
    };

    @Override
    public void onCreate() {
        AndroidLog.d(TAG, "BriaApplication.onCreate [start]");

        AndroidLog.i(TAG, "Initializing " + CustomSchedulers.class.getSimpleName());

        // Assigned before the LeakCanary check, so even the analyzer process has an instance.
        mInstance = this;
        // Publishes the first app state (component 1, state 1); afterGDIsAuthorized later
        // publishes state 3, which die requires.
        ComponentLifecycle.INSTANCE.publishComponentState(1, 1);

        super.onCreate();

        // In the analyzer process onCreate stops here, so none of the setup below runs and
        // briaAppInitComplete stays false.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(this, false);
        // Start application clock (AppClock)
        AppClock.start();

        // When this returns true, setup is deferred until some other caller invokes
        // afterGDIsAuthorized.
        if (!Utils.Build.isGoodDynamicsBuild(this)) {
            afterGDIsAuthorized();
        }

        Log.d(TAG, "BriaApplication.onCreate [end]");
    }

    public static BriaApplication getInstance() {
        return mInstance;
    }

    public boolean isBriaAppInitComplete() {
        return briaAppInitComplete;
    }

    public void afterGDIsAuthorized() {
        Log.d("BriaApp", "afterGDIsAuthorized is called");

        // Makes repeated calls harmless: the first completed call sets briaAppInitComplete and
        // every later call returns here.
        if (briaAppInitComplete) {
            Log.d("BriaApp", "afterGDIsAuthorized is already called - do not initialize twice");
            return;
        }

        registerComponentCallbacks(new BriaApplicationComponentCallbacks());

        // The graph must exist before the steps below, since initializeCrashReporting asks it for
        // the Crashlytics instance and later steps read the activities tracker and receivers from
        // it.
        BriaGraph.INSTANCE.initialize(this);

        Analytics.init(this);

        LogConfigurator.INSTANCE.applyBuildConfigurationAndSettings(this);
        initializeCrashReporting();
        initializeStorage();

        // Developer Specific Flags
        DevFlags.setUp();

        InitializerForSlowComponentsNeededEarly.initialize();

        // ClientConfig is initialized before the framework; checkDestructionPreconditions later
        // reads its debug mode to choose between throwing and logging.
        ClientConfig.get().init(this);
        initializeFramework();

        // Start tracking living Activities
        BriaGraph.INSTANCE.getLivingActivitiesTracker().track();

        // Register observer for if app is shutting down
        BriaGraph.INSTANCE.getLivingActivitiesTracker()
                .getObservable()
                .attachWeakObserver(mLivingActivitiesObserver);

        BriaGraph.INSTANCE.getAppLifetimeReceivers().register();

        // die proceeds with destruction only when the last app state is exactly 3; a die before
        // this point sees a lower state and ends the process with System.exit.
        ComponentLifecycle.INSTANCE.publishComponentState(1, 3);

        briaAppInitComplete = true;

        PushMessageHelper.saveExistingPushToken();
        Log.d("BriaApp", "afterGDIsAuthorized ended");
    }

    /**
     * Order matters here: pending crash records are checked before new handlers replace them, and
     * the native libraries load only after Crashlytics is set up.
     */
    private void initializeCrashReporting() {
        Log.d(TAG, "initializeCrashReporting [start]");

        boolean isCpcCrashHandlerEnabled = Utils.Build.isCpcCrashHandlerEnabled(this);
        if (isCpcCrashHandlerEnabled) {
            CpcExceptionHandler.checkIfCrashed(this);
        }

        boolean isNdkCrashHandlerEnabled = Utils.Build.isNdkCrashHandlerEnabled(this);
        if (isNdkCrashHandlerEnabled) {
            NativeCrashManager.initFromContext(this);

            if (NativeCrashManager.checkIfCrashed()) {
                NativeCrashManager.saveSystemLog(this);
            }
        }

        // First, init Crashlytics & save pending crashes
        boolean firebaseExists = (0 != getResources().getIdentifier("google_app_id", "string", getPackageName()));
        // firebaseExists is true only when the app_id string resource resolves to a nonzero id, so
        // with the resource missing both Crashlytics and Firebase are skipped.
        if (firebaseExists) {
            Log.d(TAG, "Initializing Crashlytics");


            BriaGraph.INSTANCE.getCrashlytics().sendPendingReports();
            CrashInDebug.INSTANCE.init(BriaGraph.INSTANCE.getCrashlytics());
        }

        if (firebaseExists) {
            Log.d(TAG, "Initializing Firebase");
            try {
                // A Firebase initialization failure is only logged; startup continues without it.
                FirebaseApp.initializeApp(this);
            }
            catch(Exception e) {
                Log.d(TAG, "Firebase init failed", e);
            }
        }

        // Load the CP native libraries, after Crashlytics is initialized.
        Utils.loadCPLibraries(this);

        if (Utils.Build.isHockeyAppEnabled(this)) {
            Log.d(TAG, "Initializing HockeyApp crash manager");
            // The crash description is fetched through the listener when a report is built, not
            // captured now.
            CrashManager.initialize(this, getString(R.string.app_hockeyapp_id), new CrashManagerListener() {
                @Override
                public String getDescription() {
                    return Utils.Build.getHockeyAppCrashDescription(BriaApplication.this);
                }
            });
        }

        if (isNdkCrashHandlerEnabled) {
            Log.d(TAG, "Initializing Breakpad crash manager");
            // Constants.loadFromContext must run first so that getHockeyAppStorageDir can give
            // Breakpad its directory.
            Constants.loadFromContext(this);
            NativeCrashHandler.setUpBreakpad(Constants.getHockeyAppStorageDir(this).getAbsolutePath());
        }


        // Registered last, after checkIfCrashed has already inspected any crash left by the
        // previous run.
        if (isCpcCrashHandlerEnabled) {
            CpcExceptionHandler.register(this);
        }

        Log.d(TAG, "initializeCrashReporting [end]");
    }

    private void initializeStorage() {
        GoodEventHandler.get();

        // Create the settings instance early.
        Settings.get(this);
    }

    private void initializeFramework() {
        ControllerAndSipStackInitializer.INSTANCE.initialize(this);
        MainActivityDependencies.INSTANCE.preload();

        // The RxJava error handler is installed each time the SIP stack manager observable emits;
        // an error from that observable is rethrown as a RuntimeException.
        mStackManagerDisposable = SipStackManagerInstanceObservable.getObservable()
                .subscribe(
                        stackManager -> initializeRxJavaErrorHandler(),
                        throwable -> {
                            throw new RuntimeException(throwable);
                        });
    }

    private void initializeRxJavaErrorHandler() {
        // Unwraps one level of UndeliverableException, logs a warning, then decides: IO and socket
        // errors, InterruptedException and TimeoutException are swallowed; NullPointerException,
        // IllegalArgumentException and IllegalStateException go to the current thread's uncaught
        // handler; anything else is also reported through Log.fail first. Example: an
        // UndeliverableException wrapping a SocketException is unwrapped, matches IOException and
        // returns.
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                e = e.getCause();
            }
            Log.w(TAG, "Undeliverable error received from Rx, not sure what to do", e);

            // Application can swallow IO exceptions of network exceptions
            if ((e instanceof IOException) || (e instanceof SocketException)) {
                return;
            }

            // Application can swallow InterruptedException
            if (e instanceof InterruptedException) {
                return;
            }

            if (e instanceof TimeoutException) {
                return;
            }

            if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                // that's likely a bug in the application.
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            if (e instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            Log.fail(TAG, "Failed to handle RxJava exception", e);
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        });
    }

    /** Initiates graceful shut-down of application, destroying all components */
    public void die() {
        Log.d(TAG, "BriaApplication.die [start]");
        // The flag goes up first so that activities finished below bring control back here through
        // the living-activities observer.
        mIsShuttingDown.set(true);
        BriaGraph.INSTANCE.getLivingActivitiesTracker().shutDown();

        // A false result means a retry has been scheduled (posted to the main thread, activities
        // finishing, or the service asked to stop), and that retry re-enters die.
        if (!checkDestructionPreconditions()) {
            // shutdown cannot progress (activity/service still running) - interrupt it
            return;
        }

        // die itself publishes 4 and later 6, so a repeat call after destruction began stops at
        // the first check; any state other than 3 below that ends the process.
        int appState = ComponentLifecycle.INSTANCE.getLastState(1);
        if (appState >= 4) {
            Log.w(TAG, "die: Not proceeding with 'destroy'. Component state is " + ComponentLifecycle.stateName(appState), new Exception());
            return;
        }
        if (appState != 3) {
            // weird application state
            CrashInDebug.with(TAG, "Got die, but in state " + ComponentLifecycle.stateName(appState));
            System.exit(0);
            return;
        }

        // Destruction preconditions satisfied - proceed with destruction of all non-Android components
        ComponentLifecycle.INSTANCE.publishComponentState(1, 4);

        Log.d(TAG, "die: Destroying singleton components");
        // Clear all the remote image content from memory
        RemoteBitmapUtils.clear(true);
        Log.d(TAG, "die: Destroyed singleton components");


        // Let the accounts prepare for shutdown.
        boolean willDestroyNativeComponents = BriaGraph.INSTANCE.getAccounts().prepareShutdown(mAccountsShutdownReadyListener, false);
        // destroyFramework is scheduled on RxJava's computation scheduler rather than on
        // CustomSchedulers, which are destroyed just before.
        CustomSchedulers.destroy();

        // Runs destroyFramework once off the main thread; on completion the main thread publishes
        // state 6, clears all lifecycle records and, if native components are to go, exits.
        Completable.fromAction(this::destroyFramework)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            // destroyFramework has run once on the computation thread by
                            // fromAction.
                            Log.i(TAG, "die: All components are now destroyed.");
                            ComponentLifecycle.INSTANCE.publishComponentState(1, 6);
                            ComponentLifecycle.INSTANCE.clearAll();
                            Log.d(TAG, "BriaApplication.die [end]");
                            if (willDestroyNativeComponents) {
                                Log.d(TAG, "die: Calling System.exit(0)");
                                Settings.get(this).destroy();
                                System.exit(0);
                            }
                        },
                        e -> Log.e(TAG, "Throwable " + e.getMessage())
                );

        // When prepareShutdown returned true this also exits right after subscribing, on the main
        // thread, without waiting for the asynchronous teardown.
        if (willDestroyNativeComponents) {
            // Explicitly killing the app.
            Log.d(TAG, "die: Calling System.exit(0)");
            Settings.get(this).destroy();
            System.exit(0);
        }
    }

    /**
     * The graph is shut down last because the earlier steps still reach through it, for example to
     * the app-lifetime receivers.
     */
    private void destroyFramework() {
        // Destroy the non-critical components.
        NoncriticalComponentsInitializer.INSTANCE.shutdown();
        // Unregister the broadcast receivers. 
        BriaGraph.INSTANCE.getAppLifetimeReceivers().unregister();
        ControllerAndSipStackInitializer.INSTANCE.destroy();

        // The stack-manager subscription is released before the graph shuts down, and the field
        // is then nulled.
        dispose(mStackManagerDisposable);
        mStackManagerDisposable = null;
        BriaGraph.INSTANCE.shutdown();
    }

    /**
     * Checks whether the shutdown can progress
     *
     * @return true when there are no components which make shutdown impossible
     */
    @SuppressLint("RxSubscribeOnError")
    @CheckResult
    private boolean checkDestructionPreconditions() {
        // Shutdown checks run only on the main thread; a call from elsewhere reposts die and
        // reports false, so the whole check restarts on the main thread.
        if (!AndroidUtils.isThisMainThread()) {
            Log.d(TAG, "die: Called from " + Thread.currentThread().getName() + ", posting to main thread");
            new Handler(Looper.getMainLooper()).post(this::die);
            return false;
        }
        Log.i(TAG, "die: Called from " + Thread.currentThread().getName());

        int unfinishedActivities = 0;
        // Each live activity is finished and counted; a null or already destroyed entry throws in
        // debug mode and is only logged otherwise.
        for (Activity activity : BriaGraph.INSTANCE.getLivingActivitiesTracker().getLivingActivities()) {
            final boolean isActivityStillAround = activity != null && !activity.isDestroyed();
            if (isActivityStillAround) {
                activity.finish();
                unfinishedActivities++;
            } else {
                if (ClientConfig.get().isDebugMode()) {
                    throw new IllegalStateException("How is this activity alive in this list?");
                }
                // Otherwise the entry is only logged.
                Log.e(TAG, "die: Activity is not living in 'living activities' - " + activity);
            }
        }


        // With any activity finished, shutdown waits; the observer calls die again once the
        // tracker's list is empty.
        if (unfinishedActivities > 0) {
            Log.i(TAG, "die: Finished some Activities, waiting for onDestroy() event");
            return false;
        }
        Log.i(TAG, "die: No activities to finish, proceeding with shut down");


        // The service's lifecycle is read under component key 4194320.
        long lastServiceState = ComponentLifecycle.INSTANCE.getLastState(4194320);
        // State 0 means the service has never been started
        boolean serviceVirgin = (lastServiceState == 0);

        // Example: state 0 means never started, so not alive; state 3 is alive; state 6 or above
        // is not alive and shutdown proceeds.
        boolean serviceAlive = !serviceVirgin && lastServiceState < 6;
        if (serviceAlive) {
            Log.i(TAG, "die: Service is alive, killing service...");

            // Ask the service to shut itself down.
            Intent commandShutDown = new Intent("COMMAND_SHUT_DOWN", null, this, ModuleClassFinder.instance.getServiceClass());
            // Sends the COMMAND_SHUT_DOWN action to the service class supplied by
            // ModuleClassFinder.
            startService(commandShutDown);

            // Wait for the service to be destroyed, then retry.
            dispose(mServiceLifecycleDisposable);
            // Waits on the main thread for the service to report state 6, disposes this
            // subscription, then calls die again.
            mServiceLifecycleDisposable = ComponentLifecycle.INSTANCE
                    .track(4194320)
                    .filter(e -> e.getState() == 6)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(e -> {
                        Log.i(TAG, "die: Service is now destroyed");
                        dispose(mServiceLifecycleDisposable);
                        die();
                    });

            return false;
        }

        Log.i(TAG, "die: Service is dead, proceeding with shutdown");
        return true;
    }

    /**
     * Accepts null and already disposed values, so callers need not check before releasing a
     * subscription.
     */
    private void dispose(@Nullable Disposable disposable) {
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}

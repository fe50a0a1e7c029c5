/*
 * Plays the system's part for a Robolectric start. start() launches the first activity and then
 * calls runUntil, which repeats step. Each step idles the main looper for one round and turns
 * queued service starts into ServiceControllers, kept by class name. It also destroys services
 * that stopped themselves, launches at most one queued activity and destroys the activities that
 * are finishing. The run ends after three quiet rounds in a row in which the condition holds, or
 * fails after TIMEOUT_MS. mActivities, in launch order, defines current(); mResumed marks the
 * activities that must pause and stop before they are destroyed.
 */
package com.lanvino.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.permission.PhoneStatePermissionObservable;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.wizard.WizardManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The system's part in a start under Robolectric, which records the activities and services the
 * app starts but runs none of them: it runs the main thread's messages, creates the services and
 * delivers their start commands, launches the activities, and destroys the finished ones and the
 * services that stopped themselves, until the app is quiet.
 */
public final class AppDevice {

    /**
     * Used both as the looper time idled per round and as the real sleep between rounds.
     */
    private static final long ROUND_MS = 20;
    /**
     * A wall-clock limit checked once a round in runUntil.
     */
    private static final long TIMEOUT_MS = 60_000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Launch order; destroyed controllers stay in the list, and current() skips them.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * Filled when an activity reaches resume; step removes an activity here to decide whether it
     * still needs pause and stop before destroy.
     */
    private final Set<Activity> mResumed = new HashSet<>();
    /**
     * Keyed by class name so that a second start of a service reuses its controller; insertion
     * order fixes the order in which self-stopped services are destroyed within a round.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    /**
     * Raised before each startCommand, so the first start id is 1 and ids keep rising across all
     * services.
     */
    private int mStartId;

    /** What the wizard's pages leave behind: the licence accepted, the permissions granted, the other pages answered. */
    public static void finishWizard() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions to the shadow application and also sets the permission
        // observable, since granting alone does not update it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PhoneStatePermissionObservable.setNewValue(true);
        Settings settings = Settings.get(app);
        settings.set(ESetting.EulaAccepted, true);
        settings.set(ESetting.DozeModeNeverShow, true);
        settings.set(ESetting.CallHeadNeverShow, true);
        settings.set(ESetting.DataCollectionScreenComplete, true);
        WizardManager.setWhatsNewComplete(app, settings);
    }

    /** Opens the manifest's launcher activity, as the home screen does, and returns the activity the start ends on. */
    public Activity start() {
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, which
        // is turned into a clear failure.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        if (launcher == null) {
            throw new AssertionError("The manifest names no launcher activity");
        }
        return start(launcher);
    }

    /** Starts the closed app with an intent another app sends (a call intent, say), resolved as the system does; returns the activity the start ends on. */
    public Activity start(Intent intent) {
        // The app binds only its service, whose onBind gives no binder; Robolectric then reports a
        // connection to the component named here (a device reports a null binding).
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, ModuleClassFinder.instance.getServiceClass()), null);
        launch(intent);
        // The start counts as done once the controllers exist and the top activity is no longer
        // the splash activity, and then three quiet rounds have passed.
        runUntil(() -> ControllerAndSipStackInitializer.controllersCreated && current() != null
                && current().getClass() != ModuleClassFinder.instance.getSplashActivityClass(), "the start");
        return current();
    }

    /** Delivers an intent another app sends to the running app, as the system does, and runs the app until it is quiet. */
    public void open(Intent intent) {
        launch(intent);
        // The condition is always true, so this waits only for three rounds in a row with no
        // change.
        runUntil(() -> true, "the intent " + intent);
    }

    /** The user leaves the app (home) and comes back to it: the activity on top pauses, stops, restarts and resumes. */
    public void leaveAndComeBack() {
        Activity top = current();
        // Only the controller of the top activity is driven; mResumed keeps it, since it ends
        // resumed again.
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get() == top) {
                controller.pause().stop().restart().resume();
            }
        }
    }

    /** Runs the app, rounds of ROUND_MS, until the condition holds and nothing more happens. */
    public void runUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int quietRounds = 0;
        // Example: a round that starts a service resets quietRounds to 0; the next three rounds
        // with no change and a true condition bring it to 3 and end the loop. So a run always
        // takes at least three rounds, about 60 ms of looper time plus the sleeps.
        while (quietRounds < 3) {
            boolean changed = step();
            quietRounds = !changed && condition.getAsBoolean() ? quietRounds + 1 : 0;
            // Checked after every round, so a condition that never holds fails after about 60 s,
            // with the top activity and its screens in the message.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " did not finish in " + TIMEOUT_MS + " ms; now at " + describe());
            }
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity on top: the last launched that is not finishing, or null. */
    public Activity current() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity activity = mActivities.get(i).get();
            // Finishing and destroyed activities are skipped, so the activity under a finishing
            // one becomes the top.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** The activity on top and the screens its coordinator shows, e.g. "WizardActivity [EULA, WIZARD_COORDINATOR]". */
    public String describe() {
        Activity activity = current();
        if (activity == null) {
            return "no activity";
        }
        // A TreeSet sorts the names, so the same screens always print in the same order.
        Set<String> screens = new TreeSet<>();
        if (activity instanceof AbstractActivity) {
            ICoordinator coordinator = ((AbstractActivity) activity).getCoordinator();
            if (coordinator != null) {
                for (IScreenEnum screen : coordinator.getVisibleScreens()) {
                    screens.add(screen.name());
                }
            }
        }
        return activity.getClass().getSimpleName() + " " + screens;
    }

    private boolean step() {
        // idleFor advances the looper clock by ROUND_MS and runs every message that falls due in
        // that window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ROUND_MS));
        boolean changed = false;

        Intent intent;
        // All queued service starts are handled in the same round.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            startService(intent);
            changed = true;
        }
        // A copy of the entries, since matching services are removed from mServices inside the
        // loop.
        for (Map.Entry<String, ServiceController<? extends Service>> service : new ArrayList<>(mServices.entrySet())) {
            if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                mServices.remove(service.getKey());
                service.getValue().destroy();
                changed = true;
            }
        }
        // One activity a round, so that the services an activity starts are created before the
        // next activity (one that the first starts at once, say), as on a device.
        if ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            launch(intent);
            changed = true;
        }
        // An activity that was resumed is first paused and stopped so its lifecycle runs in order.
        // One that finished in onCreate never entered mResumed and is destroyed directly.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                if (mResumed.remove(activity)) {
                    controller.pause().stop();
                }
                controller.destroy();
                changed = true;
            }
        }
        return changed;
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            // A service is created only on its first start; later starts only deliver another
            // start command, with the new intent.
            controller = Robolectric.buildService(load(name, Service.class), intent).create();
            mServices.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void launch(Intent intent) {
        // An explicit intent names its class; an implicit one is resolved through the package
        // manager.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
            // An intent that resolves to nothing or to another package is logged and dropped, and
            // nothing is launched.
            if (info == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("AppDevice: not an activity of the app, not opened: " + intent);
                return;
            }
            name = info.activityInfo.name;
        }
        // A living singleTask activity gets the intent through onNewIntent, as on a device.
        for (ActivityController<? extends Activity> living : mActivities) {
            Activity activity = living.get();
            if (activity.getClass().getName().equals(name) && !activity.isFinishing() && !activity.isDestroyed()
                    && launchMode(name) == ActivityInfo.LAUNCH_SINGLE_TASK) {
                living.newIntent(intent);
                return;
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(name, Activity.class), intent);
        mActivities.add(controller);
        // As on a device, an activity that finishes in onCreate is destroyed without being shown.
        controller.create();
        // Only activities that survived onCreate go on to start, postCreate, resume and become
        // visible, and only those enter mResumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            mResumed.add(controller.get());
        }
    }

    private int launchMode(String name) {
        try {
            return mApp.getPackageManager().getActivityInfo(new ComponentName(mApp, name), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // A name the manifest lacks stops the run as an AssertionError.
            throw new AssertionError("The manifest names no activity " + name, e);
        }
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            // asSubclass also fails, with a ClassCastException, when the named class is not of the
            // expected type.
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("The app names a class it lacks: " + name, e);
        }
    }
}

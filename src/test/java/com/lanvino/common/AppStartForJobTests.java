/*
 * Brings up the app's object graph and then the controller and SIP stack initializer, without any
 * activity, and blocks until the initializer's step count reaches SDK_INIT_STEPS.
 * registeredSipAccount builds on a started app: it creates an account through the graph's accounts
 * and waits for it to register. Both wait with waitFor. On each attempt waitFor runs the main
 * looper, checks the condition and sleeps 10 ms, for up to 1000 attempts, about 10 s of sleep,
 * before it fails.
 */
package com.lanvino.common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Starts the controllers and the SIP stack (the SDK stand-in) the way BriaApplication does, for the
 * tests of the app's jobs. Each job test class runs in a sandbox of its own (its own
 * instrumentedPackages entry), so BriaGraph's singletons are built once, for its one application.
 */
public final class AppStartForJobTests {

    /**
     * Static helpers only; no instances.
     */
    private AppStartForJobTests() {
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before either initializer runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        BriaGraph.INSTANCE.initialize(app);
        ControllerAndSipStackInitializer.INSTANCE.initialize(app);
        waitFor("the SIP stack to start",
                () -> ControllerAndSipStackInitializer.INSTANCE.getSdkInitStepsObservable().blockingFirst()
                        == ControllerAndSipStackInitializer.SDK_INIT_STEPS);
        return app;
    }

    /** A SIP account added the way the account screen adds one, once the SDK stand-in registered it. */
    public static Account registeredSipAccount(String user, String domain) {
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, user);
        template.set(EAccountSetting.Domain, domain);
        template.set(EAccountSetting.Password, "secret");
        IAccounts.CreateAccountResult result = BriaGraph.INSTANCE.getAccounts().createAccount(template);
        // A null error means creation succeeded and result.account is set.
        assertNull(result.error);
        // Returns only after the account's state is Registered; otherwise waitFor fails after its
        // attempts.
        waitFor(user + " to register", () -> result.account.getState() == ERegistrationState.Registered);
        return result.account;
    }

    /** Runs the main looper (where the SDK's events and the app's handlers run) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1000; i++) {
                // The looper is idled before the first check, so a condition that pending messages
                // make true returns without any sleep.
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
        fail("timed out waiting for " + what);
    }
}

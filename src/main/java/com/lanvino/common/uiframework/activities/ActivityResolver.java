package com.lanvino.common.uiframework.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import java.util.Objects;

/**
 * Handles Routing between screens. Detects the entrypoint intent and provides a converter
 * to instantiate the correct activity depending on readiness.
 */
public final class ActivityResolver {
    /**
     * Converted intent is based on class name.
     */
    public static final String ID_ACTIVITY_NAME = "ACTIVITY_NAME";
    /**
     * ID Based on original action.
     */
    public static final String ID_ORIGINAL_ACTION = "ORIGINAL_ACTION";
    /**
     * Converted intent has the old one in the extras.
     */
    public static final String ID_ORIGINAL_INTENT = "ORIGINAL_INTENT";
    /**
     * Setting this avoids wizard and login separate from settings
     */
    public static final String ID_AVOID_WIZARD = "AVOID_WIZARD";


    private static final String TAG = ActivityResolver.class.getSimpleName();

    /**
     * Set to the converted intent on action to notify the destination about conversion.
     */
    public static final String ACTION_PREVIOUS_NOT_READY = "ACTION_PREVIOUS_NOT_READY";


    private final ISettingsReader<ESetting> mSettings;
    private final IProvisioning mProvisioning;
    private final PhoneController mPhoneController;

    public ActivityResolver(ISettingsReader<ESetting> settings, IProvisioning provisioning, PhoneController phoneController) {
        mSettings = settings;
        mProvisioning = provisioning;
        mPhoneController = phoneController;
    }


    /**
     * @return Converted intent depending on ready state
     */
    public Intent convertIntent(@NonNull final Intent intent, @Nullable final Bundle bundle, @NonNull final Context context) {

        String finalActionName = intent.getAction();
        // Any of three sources turns the wizard off: the incoming intent's extra, the saved
        // bundle, or an active-call action. Once set, it is copied onto every converted intent, so
        // it survives later hops.
        boolean avoidWizard = intent.getBooleanExtra(ID_AVOID_WIZARD, false) || bundle != null && bundle.getBoolean(ID_AVOID_WIZARD) ||
                Objects.equals(finalActionName, "com.lanvino.voip.action.ACTIVE_CALL");
        final ControllersService service = ControllersService.get();
        Class<?> redirected;

        // With no controllers yet, nothing can be asked about wizard, login or calls, so the
        // target is always the splash screen, marked as not ready.
        if (service == null || !ControllerAndSipStackInitializer.controllersCreated) {
            redirected = ModuleClassFinder.instance.getSplashActivityClass();   //services need to start. Post to handler will restart here.
            finalActionName = ACTION_PREVIOUS_NOT_READY;
        } else {
            // A non-empty wizard list means setup is still incomplete. AVOID_WIZARD overrides it.
            final boolean needsWizard = !WizardManager.INSTANCE.get(context, mSettings).isEmpty() && !avoidWizard;

            Class<?> intentedActivity = null;
            try {
                // A null component makes getComponent() throw NullPointerException, which this
                // catch does not handle. Only an unknown class name falls back to the main
                // activity.
                final String fqClassName = intent.getComponent().getClassName();
                intentedActivity = Class.forName(fqClassName);
            } catch (ClassNotFoundException e) {
                intentedActivity = ModuleClassFinder.instance.getMainActivityClass();
                Log.e(TAG, "convertIntent: failed to resolve component class", e);
            }

            redirected = intentedActivity;
            final boolean provisioningEnabled = mSettings.getBool(ESetting.FeatureProvisioning);
            final boolean loggedIn = mProvisioning.getLoginState() == EProvisioningState.LoggedIn;
            final boolean hasCalls = mPhoneController.getCallCount() > 0;
            // Classes are compared by simple name, not by identity. The call screen counts only
            // while a call exists, so it can skip login during a live call.
            final boolean doingCallScreen = redirected.getSimpleName().equals(
                    ModuleClassFinder.instance.getCallActivityClass().getSimpleName()) && hasCalls;

            // The wizard takes priority over login. Login is forced only with provisioning on, the
            // user logged out, and no live call screen as the target.
            if (needsWizard) {
                redirected = ModuleClassFinder.instance.getWizardActivityClass();   //redirect to wizard...
                finalActionName = ACTION_PREVIOUS_NOT_READY;                          //...carry original intent...
            } else if (provisioningEnabled && !loggedIn && !doingCallScreen) {
                redirected = ModuleClassFinder.instance.getLoginActivityClass();    //...or to login...
                finalActionName = ACTION_PREVIOUS_NOT_READY;
            }

            // Screens left unfinished can still send a request for the main activity back to the
            // wizard or login. Matching is by a substring of the screen enum's class name.
            if (redirected.equals(ModuleClassFinder.instance.getMainActivityClass())) {
                final Optional<IScreenEnum> rootPlusOneScreen = BriaGraph.INSTANCE.getPresenterManager().getScreenWithUnfinishedBusiness();
                if (rootPlusOneScreen.getHasValue()) {
                    final IScreenEnum screenEnum = rootPlusOneScreen.getValue();
                    if (screenEnum.getClass().getSimpleName().contains("EWizardScreenList")) {
                        redirected = ModuleClassFinder.instance.getWizardActivityClass();   //redirect to wizard...
                        finalActionName = ACTION_PREVIOUS_NOT_READY;                          //...carry original intent...
                    } else if (screenEnum.getClass().getSimpleName().contains("ELoginScreenList")) {
                        redirected = ModuleClassFinder.instance.getLoginActivityClass();   //redirect to log in...
                        finalActionName = ACTION_PREVIOUS_NOT_READY;                          //...carry original intent...
                    }
                }
            }
        }

        final Intent newIntent = new Intent(context, redirected);
        // This changes the caller's own intent object. The same object may be stored below as the
        // original intent, so the stored copy no longer shows a launcher start.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            intent.removeCategory(Intent.CATEGORY_LAUNCHER); // this is used to know if app was started from outside of app, removing it from stored intent
        }

        newIntent.setAction(finalActionName);
        newIntent.putExtra(ID_AVOID_WIZARD, avoidWizard);
        newIntent.putExtra(ID_ACTIVITY_NAME, redirected.getSimpleName());

        // keeping previous chain in tact
        final Intent chainedIntent = intent.getParcelableExtra(ID_ORIGINAL_INTENT);
        // If the intent already carries an original, that original is passed on rather than the
        // intent itself. After several redirects (for example splash, then wizard, then main) the
        // first intent is still kept.
        final Intent origIntent = chainedIntent != null ? new Intent(chainedIntent) : intent;
        newIntent.putExtra(ID_ORIGINAL_ACTION, origIntent.getAction());
        newIntent.putExtra(ID_ORIGINAL_INTENT, origIntent);
        return newIntent;
    }
}

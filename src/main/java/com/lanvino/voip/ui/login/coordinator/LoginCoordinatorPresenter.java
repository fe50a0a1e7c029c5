/*
 * Decides which login step the coordinator screen shows and reports each decision as a
 * LoginCoordinatorEvents presenter event instead of navigating itself. determineFlow makes the
 * first choice from the login state, the import status and the feature settings.
 * onProvisioningStateChanged makes a similar choice whenever provisioning reports a new state,
 * which it hears only between onCreate and onDestroy. handleOnboardingUri turns an incoming link
 * into a login, a device registration or a sign-in trigger.
 */
package com.lanvino.voip.ui.login.coordinator;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.onboarding.OnboardingCtrl;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

public class LoginCoordinatorPresenter extends AbstractPresenter implements IProvisioningObserver
{
	private static final String TAG = "LoginCoordinatorPresenter";

	public enum LoginCoordinatorEvents implements IPresenterEventTypeEnum { TRANSITION_TO_NEXT_SCREEN, PROMPT_FOR_CREDENTIALS, PERFORM_IMPORT, PROMPT_FOR_USAGE_MODE, TRIGGER_ONBOARDING, DISPLAY_PROGRESS; }

	private ISettings<ESetting> getSettings()
	{
		return BriaGraph.INSTANCE.getSettings();
	}

	private MigrateCtrl getMigrateCtrl() { return BriaGraph.INSTANCE.getMigrateCtrl(); }

	private OnboardingCtrl getOnboardingCtrl() { return BriaGraph.INSTANCE.getOnboardingCtrl(); }

	private IProvisioning getProvisioning() { return BriaGraph.INSTANCE.getProvisioning(); }

	@Override
	@MainThread
	public void onCreate()
	{
		super.onCreate();

		// Registering here lets onProvisioningStateChanged fire events from creation on; onDestroy
		// undoes it before the base teardown.
		getProvisioning().attachObserver(this);
	}

	@Override
	@MainThread
	public void onDestroy()
	{
		getProvisioning().detachObserver(this);

		super.onDestroy();
	}

	/**
	 * The checks run in this order: logged in, then the provisioning-options dialog, then
	 * onboarding, then the credential prompt. For example, when logged out with
	 * FeatureProvisioningLoginOptions and ShowProvisioningLoginOptionsDialog both true, this fires
	 * PROMPT_FOR_USAGE_MODE even if FeatureOnboarding is on.
	 */
	void determineFlow()
	{

		if (isLoggedIn())
		{
			// An import that is already in progress also leads to the import screen, so a
			// restarted screen returns to it.
			if (getMigrateCtrl().isImportEligible() || getMigrateCtrl().isImportInProgress())
			{
				firePresenterEvent(LoginCoordinatorEvents.PERFORM_IMPORT);
			}
			else
			{
				firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN);
			}
		}
		else if (promptForProvisioningOptions())
		{
			firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_USAGE_MODE);
		}
		else if (isOnboardingFeature())
		{
			firePresenterEvent(LoginCoordinatorEvents.TRIGGER_ONBOARDING);
		}
		else
		{
			firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS);
		}
	}

	private boolean promptForProvisioningOptions()
	{
		// Both settings must be true; handleProvisioningOptionsResponse clears the second, so
		// after an answer this is false and determineFlow moves past the dialog.
		return getSettings().getBool(ESetting.FeatureProvisioningLoginOptions) && getSettings().getBool(ESetting.ShowProvisioningLoginOptionsDialog);
	}

	private boolean isOnboardingFeature()
	{
		return getSettings().getBool(ESetting.FeatureOnboarding);
	}

	void skipProvisioning()
	{
		firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN);
	}

	void handleProvisioningOptionsResponse(final boolean usingPUC)
	{
		getSettings().set(ESetting.FeatureProvisioning, usingPUC);
		getSettings().set(ESetting.ShowProvisioningLoginOptionsDialog, false);
	}

	/**
	 * Returns true when the URI was acted on. It returns false when the URI was rejected or lacked
	 * enough data, so the caller can keep an unused intent.
	 */
	boolean handleOnboardingUri(final Uri onboardingUri)
	{
		if (onboardingUri == null)
		{
			Log.i(TAG, "No URI supplied with ACTION_VIEW Intent. Not proceeding.");
			return false;
		}

		String scheme = onboardingUri.getScheme();
		// The scheme match ignores case, but the sign-in check further down compares the whole URI
		// string exactly.
		if (!getResources().getString(R.string.UrlSchemeToIntercept).equalsIgnoreCase(scheme))
		{
			Log.i(TAG, "ACTION_VIEW Intent does not carry URI with a scheme that we are set to intercept. Aborting.");
			return false;
		}

		String username = onboardingUri.getQueryParameter("username");
		String password = onboardingUri.getQueryParameter("password");
		String activationCode = onboardingUri.getQueryParameter("activationCode");
		String onboardingUrl = getSettings().getStr(ESetting.ProvisioningServerUrl);

		String signInUri =	getResources().getString(R.string.UrlSchemeToIntercept) + "://login";

		// Credentials in the query take precedence over an activation code; each value is checked
		// for null or empty with TextUtils.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
		{
			debug("[Onboarding] handleOnboardingUri(): Username and password present in the URI. Logging in.");
			getProvisioning().logIn(username, password, onboardingUrl, true);
			return true;
		}
		else if (!TextUtils.isEmpty(activationCode) && getSettings().getBool(ESetting.FeatureDeviceRegistration))
		{
			debug("[Onboarding] handleOnboardingUri(): Activation code present. Sending registration request.");
			getSettings().set(ESetting.ActivationCode, activationCode);
			getOnboardingCtrl().registerDevice();
			return true;
		}
		else if (signInUri.equals(onboardingUri.toString()))
		{
			debug("[Onboarding] handleOnboardingUri(): Handling the sign in trigger");
			String provisioningUsername = getSettings().getStr(ESetting.ProvisioningUsername);
			String provisioningPassword = getSettings().getStr(ESetting.ProvisioningPassword);

			// When the onboarding controller forces the login screen, the stored provisioning
			// credentials are not used.
			if (getOnboardingCtrl().forceLoginScreenOnCompletedOnboarding())
			{
				firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS);
			}
			else
			{
				getProvisioning().logIn(provisioningUsername, provisioningPassword, onboardingUrl, true);
			}

			return true;
		}
		else
		{
			debug("[Onboarding] handleOnboardingUri(): Insufficient number of parameters is not empty in order to proceed with onboarding.");
			return false;
		}
	}

	@Override
	public void onProvisioningError(final ProvisioningError value)
	{
	}

	/**
	 * Unlike determineFlow, the LoggedIn case checks only isImportEligible, not
	 * isImportInProgress. States other than LoggedIn, InProgress and LoggedOut fire nothing.
	 */
	@Override
	public void onProvisioningStateChanged()
	{
		EProvisioningState loginState = getProvisioning().getLoginState();
		debug("onProvisioningLoginStateChanged() called with: loginState = [" + loginState + "]");
		if (loginState == EProvisioningState.LoggedIn)
		{
			if (getMigrateCtrl().isImportEligible())
			{
				firePresenterEvent(LoginCoordinatorEvents.PERFORM_IMPORT);
			}
			else
			{
				firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN);
			}
		}
		else if (loginState == EProvisioningState.InProgress)
		{
			firePresenterEvent(LoginCoordinatorEvents.DISPLAY_PROGRESS);
		}
		else if (loginState == EProvisioningState.LoggedOut)
		{
			if (isOnboardingFeature())
			{
				firePresenterEvent(LoginCoordinatorEvents.TRIGGER_ONBOARDING);
			}
			else
			{
				firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS);
			}
		}
	}

	boolean isLoggedOut()
	{
		return getProvisioning().getLoginState() == EProvisioningState.LoggedOut;
	}

	boolean isLoggedIn()
	{
		return getProvisioning().getLoginState() == EProvisioningState.LoggedIn;
	}

	/**
	 * die() is handed to post as a lambda rather than called here; the screen's exit() finishes
	 * the activity right after this returns.
	 */
	void shutDown()
	{
		post(() -> ((BriaApplication) getContext().getApplicationContext()).die());
	}
}

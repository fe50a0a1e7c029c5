/*
 * Backs the login screen. It reads and writes provisioning settings, validates credentials, starts
 * the provisioning login, and turns provisioning callbacks into presenter events for the view.
 * onCreate attaches the presenter as a provisioning observer and builds the profile repository and
 * server list; onDestroy detaches it. Methods that use mMultiProfileRepository or mServers depend
 * on onCreate having run first. A login call validates input and stops at the first failure, may
 * force remember-me, stores a profile when stored profiles are available, and then hands off to
 * provisioning. Progress and errors come back through onProvisioningStateChanged and
 * onProvisioningError.
 */
package com.lanvino.voip.ui.login.authentication;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EProvisioningServer;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.multiprofile.MultiProfileRepository;

import java.util.List;
import java.util.Locale;

public class LoginScreenPresenter extends AbstractPresenter implements IProvisioningObserver {

    /**
     * Selectable provisioning servers read from settings, with Custom appended last when the
     * server URL element is enabled; null or empty means no selection list.
     */
    private List<EProvisioningServer> mServers;
    /**
     * Lazily filled two-entry array of the default primary and secondary URLs; its indexes are the
     * positions selectProvisioningUrl accepts.
     */
    private String[] mUrls;
    private MultiProfileRepository mMultiProfileRepository;

    /**
     * Keys passed to getVisibility and resolved through EGuiElement.getValue.
     */
    static final String PROVISIONING_REGISTER_ACCOUNT_VISIBILITY_KEY = "ProvRegisterAcct";
    static final String PROVISIONING_SKIP_VISIBILITY_KEY = "ProvSkipButton";
    static final String PROVISIONING_FORGOT_PASSWORD_VISIBILITY_KEY = "ForgotPassword";
    static final String PROVISIONING_FORGOT_USERNAME_VISIBILITY_KEY = "ForgotUsername";
    static final String PROVISIONING_REMEMBER_ME_VISIBILITY_KEY = "ProvRememberMe";
    static final String PROVISIONING_SERVER_URL_VISIBILITY_KEY = "ProvServerUrl";
    static final String PROVISIONING_PASSWORD_EYE_VISIBILITY_KEY = "ProvPasswordEye";


    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IProvisioning getProvisioning() {
        return BriaGraph.INSTANCE.getProvisioning();
    }

    private GuiVisibilityStore getGuiVisibilityStore() {
        return BriaGraph.INSTANCE.getGuiVisibilityStore();
    }

    @MainThread
    @Override
    public void onCreate() {
        super.onCreate();

        getProvisioning().attachObserver(this);
        mMultiProfileRepository = new MultiProfileRepository(getSettings());

        mServers = getSettings().getList(ESetting.ProvisioningServerSelection, EProvisioningServer.class);
        // Custom is appended only to a non-empty list with the server URL element Enabled, so an
        // empty list never gains a lone Custom entry.
        if (mServers != null && !mServers.isEmpty()) {
            if (getGuiVisibilityStore().getGuiVisibility(EGuiElement.ProvServerUrl) == EGuiVisibility.Enabled) {
                mServers.add(EProvisioningServer.Custom);
            }
        }
    }

    @MainThread
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the attach in onCreate so provisioning callbacks stop reaching a destroyed
        // presenter.
        getProvisioning().detachObserver(this);
    }


    public EGuiVisibility getVisibility(String key) {
        return getGuiVisibilityStore().getGuiVisibility(EGuiElement.getValue(key));
    }

    String getAccountRegistrationUrl() {
        // Trims the setting and substitutes the device language. Example: with language "fr", each
        // ${langCode} placeholder becomes "fr". The two getters below apply the same treatment.
        return getSettings().getStr(ESetting.ProvisioningRegisterUrl).trim().replace("${langCode}", Locale.getDefault().getLanguage());
    }

    String getForgottenUsernameUrl() {
        return getSettings().getStr(ESetting.ProvisioningUsernameUrl).trim().replace("${langCode}", Locale.getDefault().getLanguage());
    }

    @NonNull
    String getForgottenPasswordUrl() {
        return getSettings().getStr(ESetting.ProvisioningPasswordUrl).trim().replace("${langCode}", Locale.getDefault().getLanguage());
    }

    @NonNull
    String getSavedProvisioningUrl() {
        // Only the URL is trimmed; the saved username and password are returned exactly as stored.
        return getSettings().getStr(ESetting.ProvisioningServerUrl).trim();
    }

    @NonNull
    String getSavedUsername() {
        return getSettings().getStr(ESetting.ProvisioningUsername);
    }

    @NonNull
    String getSavedPassword() {
        return getSettings().getStr(ESetting.ProvisioningPassword);
    }

    boolean isRememberMeOn() {
        return getSettings().getBool(ESetting.ProvisioningRememberPassword);
    }

    String getVersionName() {
        return getString(R.string.tVersion) + " " + Utils.Build.getVersion(getContext());
    }

    boolean isTextBeingMasked() {
        return getSettings().getBool(ESetting.FeatureLoginTextMasking);
    }


    public enum LoginScreenEvents implements IPresenterEventTypeEnum {
        ERROR_NO_USERNAME, ERROR_NO_PASSWORD,
        ERROR_INCORRECT_USERNAME_OR_PASSWORD, ERROR_NO_URL,
        LOGIN_IN_PROGRESS, ERROR_PROVISIONING_FAILED,
        ERROR_NO_INTERNET_CONNECTION,
        SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE
    }


    public void login(@NonNull String url, @NonNull String username, @NonNull String password, boolean isRememberMe, boolean isDevLogin) {
        if (isLoginPossible(url, username, password)) {
            // Fired only after every validation check passes, before anything is saved or sent.
            firePresenterEvent(LoginScreenEvents.SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE);

            // Resets the login expiration to 0 before each attempt.
            getSettings().set(ESetting.ProvisioningLoginExpiration, 0);

            // Remember-me is forced on when the checkbox is hidden and auto-login is set, or when
            // the provisioning-once feature is enabled, overriding the value passed in.
            if (getVisibility(PROVISIONING_REMEMBER_ME_VISIBILITY_KEY) == EGuiVisibility.Hidden && getSettings().getBool(ESetting.ProvisioningAutoLogin)) {
                isRememberMe = true;
            }

            if (getSettings().getBool(ESetting.FeatureProvisioningOnce)) {
                isRememberMe = true;
            }

            // A dev login swaps the user's URL for a fixed development endpoint, and that endpoint
            // is both saved and used for the login.
            String loginUrl = isDevLogin ? "https://dev.provisioning.example/login" : url;
            // The profile keeps the password only when remember-me is in effect; otherwise it
            // stores null.
            saveProfileToSetting(loginUrl, username, isRememberMe ? password : null, isRememberMe);

            // Provisioning always receives the password, whatever the remember-me choice.
            getProvisioning().logIn(username, password, loginUrl, isRememberMe, isDevLogin);
        }
    }

    boolean isFeatureStoredProfilesAvailable() {
        // Debug mode turns stored profiles on regardless of the setting.
        return getSettings().getBool(ESetting.FeatureStoredProfiles) || ClientConfig.get().isDebugMode();
    }

    /**
     * Returns VISIBLE only when stored profiles are available and the repository already holds a
     * saved profile.
     */
    public int getLoginWithDifferentAccountVisibility() {
        if (!isFeatureStoredProfilesAvailable()) {
            return View.GONE;
        }

        if (!mMultiProfileRepository.hasSavedProfile()) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

    void saveProfileToSetting(String url, String username, String password, boolean savePassword) {
        // Does nothing when stored profiles are unavailable, so no profile is written.
        if (!isFeatureStoredProfilesAvailable()) {
            return;
        }

        ProfileInfo profile = new ProfileInfo();
        profile.serverUrl = url;
        profile.username = username;
        profile.password = password;
        profile.keepPassword = savePassword;
        mMultiProfileRepository.storeProfile(profile);
    }

    private boolean isLoginPossible(@NonNull String url, @NonNull String username, @NonNull String password) {
        // Checks run in this order: URL (trimmed), empty username, empty password, whitespace-only
        // credentials, then connectivity. Each failure fires exactly one event. Example: username
        // "  " with password "x" passes the emptiness checks but fails with
        // ERROR_INCORRECT_USERNAME_OR_PASSWORD.
        if (url.trim().isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_URL);
            return false;
        }
        if (username.isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_USERNAME);
            return false;
        }
        if (password.isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_PASSWORD);
            return false;
        }

        if (password.trim().isEmpty() || username.trim().isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_INCORRECT_USERNAME_OR_PASSWORD);
            return false;
        }

        // Only a connection type of NONE blocks the login; any other type passes.
        if (BriaGraph.INSTANCE.getNetworkModule().getConnectionType() == INetworkObserver.ENetworkType.NONE) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_INTERNET_CONNECTION);
            return false;
        }

        return true;
    }

    boolean canSendLog() {
        return Log.isLoggingEnabled();
    }

    /**
     * Specifies if two provisioning URLs are set up.
     * If so - user may have a possibility to select one of them
     *
     * @return flag
     */
    boolean multiUrlProvisioningSetup() {
        // Reads the current settings, whereas getAvailableProvisioningUrls reads the setting
        // defaults.
        return !TextUtils.isEmpty(getSettings().getStr(ESetting.ProvisioningServerUrlSecond));
    }

    String[] getAvailableProvisioningUrls() {
        // Set list of potential URLs
        if (mUrls == null) {
            // Built from setting defaults rather than current values, so selectProvisioningUrl
            // writing the current URL never changes this array.
            mUrls = new String[2];

            ISettingsReader reader = SettingDefaults.get(getContext());

            mUrls[0] = reader.getStr(ESetting.ProvisioningServerUrl);
            mUrls[1] = reader.getStr(ESetting.ProvisioningServerUrlSecond);
        }

        return mUrls;
    }

    boolean showProvisioningServersSelection() {
        return mServers != null && !mServers.isEmpty();
    }

    String[] getAvailableProvisioningServers() {
        if (mServers != null) {
            // Display names keep mServers' order, so a picker index maps straight back through
            // getSelectedProvisioningServerUrl.
            String[] servers = new String[mServers.size()];
            for (int i = 0; i < mServers.size(); i++) {
                servers[i] = mServers.get(i).getDisplayName();
            }
            return servers;
        }

        // Null when onCreate found no server list.
        return null;
    }

    String getSelectedProvisioningServerUrl(int position) {
        // When the list is non-empty, position must be a valid index into mServers.
        if (mServers != null && !mServers.isEmpty())
            return mServers.get(position).getUrl();
        else
            return "";
    }

    int getSelectedProvisioningServerPosition(@NonNull String serverUrl) {
        for (int i = 0; i < mServers.size(); i++) {
            // Case-insensitive URL match; the first matching server wins.
            if (serverUrl.equalsIgnoreCase(mServers.get(i).getUrl())) {
                return i;
            }
        }

        // Example: for servers A, B and Custom with a URL matching neither A nor B, this returns
        // 2, which is Custom. Without Custom it returns the last real server.
        return mServers.size() - 1; // Last entry (custom, when it was added)
    }

    void selectProvisioningUrl(int position) {
        // Position indexes mUrls, so getAvailableProvisioningUrls must have filled it first.
        getSettings().set(ESetting.ProvisioningServerUrl, mUrls[position]);
    }

    boolean isLoggingIn() {
        return getProvisioning().getLoginState() == EProvisioningState.InProgress;
    }

    void setLoginSkipped() {
        getProvisioning().skipLogin();
    }

    void rememberPassword(boolean remember) {
        getSettings().set(ESetting.ProvisioningRememberPassword, remember);
        // Turning remember-me off also clears the stored password; turning it on leaves the stored
        // password as it is.
        if (!remember) getSettings().set(ESetting.ProvisioningPassword, "");
    }

    @Override
    public void onProvisioningStateChanged() {
        final EProvisioningState loginState = getProvisioning().getLoginState();
        debug("onProvisioningStateChanged() called with: loginState = [" + loginState + "]");

        // Only the InProgress state produces an event; other states are just logged.
        if (loginState == EProvisioningState.InProgress) {
            firePresenterEvent(LoginScreenEvents.LOGIN_IN_PROGRESS);
        }
    }

    @Override
    public void onProvisioningError(final ProvisioningError error) {
        debug("onProvisioningError() called with: error = [" + error + "]");
        // Replaces the message according to the error kind before forwarding it; other kinds keep
        // their own message.
        switch (error.getError()) {
            case ErrorContactingServer:
                if (error.getReason() == ProvisioningError.EReason.NoNetwork) {
                    // The Wi-Fi-specific message is used only when both isWifiOnlyRegistration()
                    // and noWiFiConnectivity() return true.
                    if (isWifiOnlyRegistration() && noWiFiConnectivity())
                        error.setMessage(getString(R.string.tErrorContactingProvServerNoWiFiNetwork));
                    else
                        error.setMessage(getString(R.string.tErrorContactingProvServerNoNetwork));
                } else if (error.getReason() == ProvisioningError.EReason.Unauthorized) {
                    error.setMessage(getString(R.string.tProvVerifyUserOrPassword));
                } else {
                    error.setMessage(getString(R.string.tErrorContactingProvServer));
                }
                break;

            case ErrorProcessingResponse:
                error.setMessage(getString(R.string.tUnableToRetreiveData));
                break;

            default:
                break;
        }
        // Every provisioning error is forwarded, with the error object as the event data.
        firePresenterEvent(LoginScreenEvents.ERROR_PROVISIONING_FAILED, error);
    }

    public boolean shouldShowFingerprintDialog() {
        // Requires a saved password, the provisioning feature, the biometric setting, and device
        // fingerprint support; the checks stop at the first one that fails.
        if (TextUtils.isEmpty(getSavedPassword())) {
            return false;
        } else if (!getSettings().getBool(ESetting.FeatureProvisioning)) {
            return false;
        }

        return getSettings().getBool(ESetting.EnableBiometricAuthentication)
                && AndroidUtils.isWorkingWithFingerprintsPossible(getContext());
    }

    public void shutDown() {
        // The die() call runs inside the posted task rather than during this call.
        post(()-> {
            ((BriaApplication) getContext().getApplicationContext()).die();
        });
    }

    public Boolean isFeatureGenband() {
        // Reads through Settings.get on the context, unlike the rest of this class, which uses the
        // shared graph's settings.
        return Settings.get(getContext()).getBool(ESetting.FeatureGenband);
    }
}

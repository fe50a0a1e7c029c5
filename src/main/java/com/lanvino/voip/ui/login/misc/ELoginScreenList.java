/*
 * Lists the screens the login flow can show and pairs each constant with the AbstractScreen
 * subclass to open for it, so code holding an IScreenEnum can get that class through
 * getScreenClass. The constants are grouped into coordinator (parent) screens, login screens and
 * onboarding web views. A constant may also name a parent screen. Every constant reports
 * DefaultScreenSet.NONE as its screen set, because nothing changes mScreenSet after construction.
 */
package com.lanvino.voip.ui.login.misc;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.login.authentication.FingerprintAuthenticationScreen;
import com.lanvino.voip.ui.login.authentication.LoginScreen;
import com.lanvino.voip.ui.login.coordinator.AiratelLoginCoordinatorScreen;
import com.lanvino.voip.ui.login.coordinator.LoginCoordinatorScreen;
import com.lanvino.voip.ui.login.coordinator.LuckyMobileLoginCoordinatorScreen;
import com.lanvino.voip.ui.login.coordinator.UbefoneLoginCoordinatorScreen;
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreen;
import com.lanvino.voip.ui.login.onboarding.AiratelWebViewScreen;
import com.lanvino.voip.ui.login.onboarding.CircuitIDWebViewScreen;
import com.lanvino.voip.ui.login.onboarding.ClearcomWebViewScreen;
import com.lanvino.voip.ui.login.onboarding.LuckyMobileWebViewScreen;
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen;
import com.lanvino.voip.ui.login.onboarding.UbefoneWebViewScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.sendlog.SendLogScreen;
import com.lanvino.voip.ui.shared.migration.ImportScreen;

public enum ELoginScreenList implements IScreenEnum {
    //PARENT SCREENS
    LOGIN_PORTRAIT_COORDINATOR(LoginCoordinatorScreen.class),
    LUCKY_MOBILE_LOGIN_COORDINATOR(LuckyMobileLoginCoordinatorScreen.class),	
	UBEFONE_LOGIN_COORDINATOR(UbefoneLoginCoordinatorScreen.class),
        AIRATEL_LOGIN_COORDINATOR(AiratelLoginCoordinatorScreen.class),

    //LOGIN SCREENS
    LOGIN_SCREEN(LoginScreen.class),
    /**
     * This is the only constant given a parent. LOGIN_SCREEN must stay declared above it, because
     * Java rejects an enum constant argument that refers to a constant declared later.
     */
    LOGIN_ABOUT_SCREEN(AboutScreen.class, LOGIN_SCREEN),
    SEND_LOG(SendLogScreen.class),
    IMPORT_SCREEN(ImportScreen.class),
    PROFILE_LIST_SCREEN(ProfileListScreen.class),
    FINGERPRINT_AUTHENTICATION_SCREEN(FingerprintAuthenticationScreen.class),
 
    //ONBOARDING WEBVIEW
    ONBOARDING_SCREEN(OnboardingWebViewScreen.class),
        AIRATEL_ONBOARDING_SCREEN(AiratelWebViewScreen.class),
    LUCKYMOBILE_ONBOARDING_SCREEN(LuckyMobileWebViewScreen.class),
	UBEFONE_ONBOARDING_SCREEN(UbefoneWebViewScreen.class),
	CLEARCOM_ONBOARDING_SCREEN(ClearcomWebViewScreen.class), 
	CircuitID_ONBOARDING_SCREEN(CircuitIDWebViewScreen.class),
    ;

    private Class<? extends AbstractScreen> mClass;
    private IScreenEnum mParent;
    private IScreenSetEnum mScreenSet;

    ELoginScreenList(Class<? extends AbstractScreen> c) {
        // Every constant except LOGIN_ABOUT_SCREEN uses this single-argument form. It leaves the
        // parent null, so getParent returns null for those screens.
        this(c, null);
    }

    ELoginScreenList(Class<? extends AbstractScreen> c, ELoginScreenList parent) {
        mClass = c;
        mParent = parent;
        mScreenSet = DefaultScreenSet.NONE; // default value
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public String toString() {
        // Builds a readable label rather than the bare constant name, e.g. "Screen name: SEND_LOG
        // | Class: SendLogScreen". Use name() where the identifier alone is needed.
        return "Screen name: " + name() + " | Class: " + mClass.getSimpleName();
    }

    @Override
    @NonNull
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }
}

/*
 * Enumerates every wizard step and navigation command for the screen framework. Each constant
 * stores the screen class to instantiate, all share the NONE screen set and none has a parent. The
 * brand variants reuse the same screen classes under distinct constants, so the flow can tell the
 * two page sequences apart while showing identical pages.
 */
package com.lanvino.voip.ui.wizard.misc;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.shared.migration.ImportScreen;
import com.lanvino.voip.ui.wizard.screens.CallHeadScreen;
import com.lanvino.voip.ui.wizard.screens.DataCollectionScreen;
import com.lanvino.voip.ui.wizard.screens.DozeModeScreen;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;
import com.lanvino.voip.ui.wizard.screens.LocationServiceScreen;
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionIntroScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionPhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionScreen;
import com.lanvino.voip.ui.wizard.screens.WhatsNewScreen;
import com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen;

/**
 * Screens of the setup wizard, each mapped to the screen class the framework instantiates.
 * PAGE_NEXT and PAGE_KILL are no screens: the wizard coordinator reads them as "show the next
 * page" and "close the application".
 */
public enum EWizardScreenList implements IScreenEnum {
    //PARENT SCREEN
    WIZARD_COORDINATOR(WizardCoordinatorScreen.class),

    //WIZARD PAGES
    EULA(EulaScreen.class),
    PHONE_STATE(PhoneStateScreen.class),
    SUBSCRIPTION(SubscriptionScreen.class),
    SUBSCRIPTION_INTRO(SubscriptionIntroScreen.class),
    SUBSCRIPTION_PHONE_STATE(SubscriptionPhoneStateScreen.class),
    LOCATION_SERVICES(LocationServiceScreen.class),
    DOZE_MODE(DozeModeScreen.class),
    CALL_HEAD(CallHeadScreen.class),
    MICROPHONE_PERMISSION(MicrophonePermissionScreen.class),
    WHATS_NEW(WhatsNewScreen.class),
    IMPORT(ImportScreen.class),
    DATA_COLLECTION(DataCollectionScreen.class),

    //BRAND VARIANTS (WizardActivity swaps them in; they show the same pages)
    LUCKY_MOBILE_EULA(EulaScreen.class),
    LUCKY_MOBILE_PHONE_STATE(PhoneStateScreen.class),
    LUCKY_MOBILE_DOZE_MODE(DozeModeScreen.class),
    LUCKY_MOBILE_CALL_HEAD(CallHeadScreen.class),
    LUCKY_MOBILE_MICROPHONE_PERMISSION(MicrophonePermissionScreen.class),

    //NAVIGATION COMMANDS
    PAGE_NEXT(null),
    /**
     * A null class marks a command: getScreenClass returns null for both, so code that
     * instantiates screens must not be given these constants.
     */
    PAGE_KILL(null)
    ;

    private Class<? extends AbstractScreen> mClass;
    private IScreenSetEnum mScreenSet;

    /**
     * Every constant gets the same screen set; both fields are assigned only here.
     */
    EWizardScreenList(Class<? extends AbstractScreen> c) {
        mClass = c;
        mScreenSet = DefaultScreenSet.NONE;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        return null;
    }

    @Override
    public String toString() {
        // A null class prints as null: PAGE_KILL gives "Screen name: PAGE_KILL | Class: null", and
        // EULA gives "Screen name: EULA | Class: EulaScreen".
        return "Screen name: " + name() + " | Class: " + (mClass == null ? null : mClass.getSimpleName());
    }

    @Override
    @NonNull
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }
}

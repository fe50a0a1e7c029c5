/*
 * Hosts the login flow and supplies a screen-branding object that swaps default screen descriptors
 * for brand-specific ones. Only two descriptors are ever replaced: the onboarding screen and the
 * portrait login coordinator. Any other descriptor, or a build whose brand matches none of the
 * checks, gets the default back unchanged. Within each branch the brand checks run in a fixed
 * order, so the first match wins.
 */
package com.lanvino.voip.ui.login;

import android.support.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

/**
 * This activity is a "login activity" - it hosts the login screens, swapping in
 * brand-specific onboarding and login coordinator screens where needed.
 */
public class LoginActivity extends AbstractActivity {

    @NonNull
    @Override
    public IActivityEnum getDescriptor() {
        // Identifies this activity within the phone activity list.
        return EPhoneActivityList.LOGIN;
    }

    @NonNull
    @Override
    protected IScreenEnum determineCoordinatorDescriptor() {
        // Default coordinator for the activity; brand() below maps this same descriptor to a
        // brand-specific coordinator when one matches.
        return ELoginScreenList.LOGIN_PORTRAIT_COORDINATOR;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }


    @NonNull
    @Override
    public IScreenBranding getScreenBranding() {
        // A new branding object is built on every call from the shared graph's settings, and only
        // brand() is overridden.
        return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings()) {
            @NonNull
            @Override
            public IScreenEnum brand(@NonNull IScreenEnum defaultDescriptor) {
                // Identity comparison works here because the descriptors are enum constants.
                if (defaultDescriptor == ELoginScreenList.ONBOARDING_SCREEN) {
                    if (Utils.Brands.isBrand(getContext(), "Airatel")) {
                        return ELoginScreenList.AIRATEL_ONBOARDING_SCREEN;
                    } else if (Utils.Brands.isLuckyMobileBrand(getContext())) {
                        return ELoginScreenList.LUCKYMOBILE_ONBOARDING_SCREEN;
                    } else if (Utils.Brands.isBrand(getContext(), "Ubefone")) {
                        return ELoginScreenList.UBEFONE_ONBOARDING_SCREEN;
                    } else if (Utils.Brands.isClearcomBrand(getContext())) {
                        return ELoginScreenList.CLEARCOM_ONBOARDING_SCREEN;
                    } else if (Utils.Brands.isBrand(getContext(), "CircuitID")) {
                        return ELoginScreenList.CircuitID_ONBOARDING_SCREEN;
                    }
                } else if (defaultDescriptor == ELoginScreenList.LOGIN_PORTRAIT_COORDINATOR) {
                    if (Utils.Brands.isLuckyMobileBrand(getContext())) {
                        return ELoginScreenList.LUCKY_MOBILE_LOGIN_COORDINATOR;
                    } else if (Utils.Brands.isBrand(getContext(), "Airatel")) {
                        return ELoginScreenList.AIRATEL_LOGIN_COORDINATOR;
                    } else if (Utils.Brands.isBrand(getContext(), "Ubefone")) {
                        return ELoginScreenList.UBEFONE_LOGIN_COORDINATOR;
                    }
                }
                // Reached for unhandled descriptors and for brands with no override in the
                // matching branch.
                return defaultDescriptor;
            }
        };
    }
}

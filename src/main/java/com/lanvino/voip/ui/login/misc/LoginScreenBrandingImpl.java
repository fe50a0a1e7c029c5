/*
 * Supplies screen branding for the login flow. Its brand method hands back the same screen it
 * receives, so no login screen is ever swapped for a branded variant.
 */
package com.lanvino.voip.ui.login.misc;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;

public class LoginScreenBrandingImpl extends AbstractScreenBranding {

    public LoginScreenBrandingImpl(@NonNull final Context context,
                                   final ISettingsReader<ESetting> settingsReader) {
        super(context, settingsReader);
    }

    @Override
    @NonNull
    public IScreenEnum brand(@NonNull IScreenEnum screen) {
        return screen;
    }
}

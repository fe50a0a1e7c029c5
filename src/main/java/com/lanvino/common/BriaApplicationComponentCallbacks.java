/*
 * Forwards every configuration change to ConfigurationChangeNotifier. It raises
 * LocaleChangeNotifier only when the first locale of the new configuration differs from the one
 * seen last, which mLocale holds from construction on. Low-memory and trim-memory callbacks are
 * only logged.
 */
package com.lanvino.common;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;

import com.lanvino.common.ui.ConfigurationChangeNotifier;
import com.lanvino.common.ui.LocaleChangeNotifier;
import com.lanvino.common.util.Log;

import java.util.Locale;

/**
 * Passes the application's configuration changes on: every change to
 * {@link ConfigurationChangeNotifier}, and a change of the locale also to
 * {@link LocaleChangeNotifier}. Memory warnings are logged.
 */
public class BriaApplicationComponentCallbacks implements ComponentCallbacks2 {

    private static final String TAG = "BriaAppComponentCallbacks";

    /**
     * Starts at the default locale when the object is made, so the first configuration change is
     * compared with it rather than always counting as a locale change.
     */
    private Locale mLocale = Locale.getDefault();

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        ConfigurationChangeNotifier.INSTANCE.notify(newConfig);
        // From API 24 the first entry of the locale list is used; earlier releases only have the
        // single locale field.
        final Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? newConfig.getLocales().get(0) : newConfig.locale;
        if (mLocale != null && !mLocale.equals(locale)) {
            LocaleChangeNotifier.INSTANCE.notifyLocaleChanged();
        }
        // Stored after the check, so each call compares against the locale of the previous
        // configuration.
        mLocale = locale;
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory: " + level);
    }
}

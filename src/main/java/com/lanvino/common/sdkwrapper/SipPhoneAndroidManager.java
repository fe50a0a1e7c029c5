/*
 * Creates and shuts down the SDK's SipPhoneAndroid and sends its log, error and licensing events
 * to the app log. create keeps the Settings in a static field and builds the phone. The phone gets
 * the logging handler, an SDK log level taken from the MaxLogging and VerboseLogging settings, and
 * backgrounding and network-change support. A settings observer applies the level again whenever
 * either setting changes. destroy turns the managers off, ends the stack, removes the handler and
 * clears the static references.
 */
package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipPhoneHandler;
import com.rendator.sdk.pb.Phone;

import java.util.EnumSet;
import java.util.Set;

public final class SipPhoneAndroidManager {

    private static final String TAG = "SipPhoneAndroidManager";
    /**
     * Read by updateLoggingLevels; null before create and after destroy.
     */
    private static SipPhoneAndroid sipPhoneAndroid;
    private static Settings storage;
    /**
     * The static field keeps this observer reachable while it is attached through
     * attachWeakObserver.
     */
    private static ISettingsObserver mSettingsObserver = new ISettingsObserver() {
        @Override
        public void onSettingsChanged(Set<ESetting> changed) {
            updateLoggingLevels();
        }
    };

    private SipPhoneAndroidManager() {
    }

    public static SipPhoneAndroid create(@NonNull Context context, @NonNull Settings storage) {
        Log.d(TAG, "SipPhoneAndroidManager.create [start]");
        SipPhoneAndroidManager.storage = storage;

        Log.d(TAG, "About to create SipPhoneAndroid");
        // loggingHandler is declared further down, but as a static field it is set up when the
        // class loads, before create can run.
        SipPhoneAndroid ret = newInstance(context, loggingHandler);
        Log.d(TAG, "Created SipPhoneAndroid");

        Log.d(TAG, "SipPhoneAndroidManager.create [end]");
        return ret;
    }

    /**
     * Create an instance of SipPhoneAndroid and tell it to enable its various managers.
     */
    @SuppressLint("MissingPermission")
    private static SipPhoneAndroid newInstance(@NonNull Context context, @NonNull SipPhoneHandler handler) {
        // Creation of the sip stack
        SipPhoneAndroid sipPhoneAndroid = new SipPhoneAndroid(context, "", true);
        SipPhoneAndroidManager.sipPhoneAndroid = sipPhoneAndroid;
        Log.d(TAG, "SDK version = " + sipPhoneAndroid.getVersion());

        // SipPhone Handler initialization
        sipPhoneAndroid.addHandler(handler);

        sipPhoneAndroid.setLoggingEnabled(true);
        Log.d(TAG, "SipPhoneAndroidManager calls setLoggingEnabled(true)");

        // Only changes to these two settings notify the observer.
        storage.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.MaxLogging, ESetting.VerboseLogging));
        // Applies the current level now, because the observer fires only on later changes.
        updateLoggingLevels();

        Log.d(TAG, "Enabling Background Support");
        sipPhoneAndroid.enableBackgroundingSupport(sipPhoneAndroid.handle());

        Log.d(TAG, "Enabling the Network Manager");
        sipPhoneAndroid.enableNetworkChangeManager(sipPhoneAndroid.handle());

        return sipPhoneAndroid;
    }

    /**
     * MaxLogging wins even when VerboseLogging is also on and gives 5; VerboseLogging alone gives
     * 4; neither gives 3. Does nothing while no phone exists.
     */
    private static void updateLoggingLevels() {
        if (sipPhoneAndroid == null) {
            return;
        }

        if (storage.getBool(ESetting.MaxLogging)) {
            sipPhoneAndroid.setLogLevel(5);
            Log.d(TAG, "Sdk logging level - Max");
        } else if (storage.getBool(ESetting.VerboseLogging)) {
            sipPhoneAndroid.setLogLevel(4);
            Log.d(TAG, "Sdk logging level - Debug");
        } else {
            sipPhoneAndroid.setLogLevel(3);
            Log.d(TAG, "Sdk logging level - Info");
        }
    }

    /**
     * Turns the managers off and ends the stack before clearing the statics; after that,
     * updateLoggingLevels returns without effect.
     */
    public static void destroy(@NonNull SipPhoneAndroid sipPhoneAndroid) {
        Preconditions.checkArgument(sipPhoneAndroid != null, "Instance is null");

        Log.d(TAG, "Disabling Background Support");
        sipPhoneAndroid.disableBackgroundingSupport(sipPhoneAndroid.handle());

        Log.d(TAG, "Disabling the Network Manager");
        sipPhoneAndroid.disableNetworkChangeManager(sipPhoneAndroid.handle());

        Log.d(TAG, "Stopping the Sip Stack");
        sipPhoneAndroid.end();

        sipPhoneAndroid.removeHandler(loggingHandler);

        SipPhoneAndroidManager.sipPhoneAndroid = null;
        storage = null;
    }

    private static SipPhoneHandler loggingHandler = new SipPhoneHandler.SipPhoneHandlerAdapter() {
        @Override
        public void onErrorEvent(SipPhone phone,
                                 Phone.PhoneEvents.PhoneErrorEvent ev) {
            Log.w(TAG, ev.getSourceModule() + ": " + ev.getErrorText());
        }

        @Override
        public void onLogEvent(SipPhone phone,
                               Phone.PhoneEvents.PhoneLogEvent ev) {
            // Uses the same thresholds as updateLoggingLevels. With neither setting on, a level 4
            // event is dropped; with VerboseLogging it passes; with MaxLogging every level passes.
            boolean maxLogging = storage.getBool(ESetting.MaxLogging);
            boolean withinLogLevel = ev.getLevel() <= (storage.getBool(ESetting.VerboseLogging) ? 4 : 3);
            if (maxLogging || withinLogLevel) {
                String sdkMessage = ev.getLogMessage();
                String sdkModule = ev.getSubsystem().replace('\t', ' ').trim();
                String sdkFile = ev.getFile();
                // Example: subsystem "\tSIP " becomes "SIP", giving the tag "[SIP] [Foo.cpp,
                // 120]".
                String sdkTag = "[" + sdkModule + "] [" + sdkFile + ", " + ev.getLine() + "]";

                // Skip " <==" messages from EXTERNAL PhoneInterface.cpp unless max logging is on
                if (maxLogging ||
                        !(sdkModule.equals("EXTERNAL") && sdkFile.equals("PhoneInterface.cpp") && sdkMessage.contains(" <=="))) {
                    Log.logNative(ev.getLevel(), sdkTag, sdkMessage);
                }
            }
        }

        @Override
        public void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent ev) {
            Log.w(TAG, ev.getErrorText());
        }
    };
}

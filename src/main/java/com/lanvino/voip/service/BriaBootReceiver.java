/*
 * Handles boot broadcasts to decide whether to start the VoIP service. For a locked or full boot
 * it moves the settings shared preferences to the storage readable at that stage, reads
 * AutoStartOnBoot from there, then starts the service or, if the service already runs, tells the
 * license controller to switch storage. With auto-start off and this receiver reported as the
 * first call, the process exits.
 */
package com.lanvino.voip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.v4.os.BuildCompat;
import android.support.v4.os.UserManagerCompat;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class BriaBootReceiver extends BroadcastReceiver {

    private static final String TAG = "BriaBootReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "" + intent.toURI());
        EntryPointTracker.FirstCall firstCall = EntryPointTracker.INSTANCE.track("BriaBootReceiver");
        Log.d(TAG, "firstCall = " + firstCall);

        boolean startService = false;
        String action = intent.getAction();
        boolean isCompletedBoot;
        // A locked boot sets isCompletedBoot false; any action other than the two boot actions
        // leaves startService false, so nothing further happens.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            isCompletedBoot = false;
            startService = true;
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            isCompletedBoot = true;
            startService = true;
        } else {
            isCompletedBoot = true;
        }


        Log.i(TAG, "Received action: " + action);
        Log.i(TAG, "isUserUnlocked: " + UserManagerCompat.isUserUnlocked(context));

        if (startService) {
            Log.i(TAG, "BuildCompat.isAtLeastN(): " + BuildCompat.isAtLeastN() + ", unlocked: " + isCompletedBoot);
            Context readySharedPreferencesContext = switchSharedPreferences(context, isCompletedBoot);
            boolean autoStartOnBoot = getAutoStartOnBoot(readySharedPreferencesContext);
            Log.d(TAG, "AutoStartOnBoot = " + autoStartOnBoot);

            if (autoStartOnBoot) {
                if (BriaVoipService.get() == null) {
                    Log.d(TAG, "Starting services");
                    startService(context, isCompletedBoot);
                } else if (BuildCompat.isAtLeastN()) {
                    BriaGraph.INSTANCE.getLicenseController().switchStorage(isCompletedBoot);
                }
            } else {
                // Exits only when the tracker reports this receiver as the first call, so a
                // process already serving other components keeps running.
                if (firstCall == EntryPointTracker.FirstCall.Yes) {
                    Log.i(TAG, "AutoStartOnBoot is turned off. Exiting.");
                    System.exit(0);
                }
            }
        }
    }

    @CheckResult
    private Context switchSharedPreferences(Context context, boolean isCompletedBoot) {
        if (BuildCompat.isAtLeastN()) {
            Context fromContext = context.createDeviceProtectedStorageContext();
            Context toContext = context;

            if (!isCompletedBoot) {
                Context temp = fromContext;
                fromContext = toContext;
                toContext = temp;
            }

            boolean moveSharedPreferencesFrom = toContext.moveSharedPreferencesFrom(fromContext, "settings");
            if (!moveSharedPreferencesFrom) {
                Log.w(TAG, "Failed to move shared preferences.");
            }

            //use toContext
            return toContext;
        } else {
            return context;
        }
    }


    private boolean getAutoStartOnBoot(Context context) {
        // Builds for which isGoodDynamicsBuild returns true never auto-start.
        if (Utils.Build.isGoodDynamicsBuild(context)) {
            return false;
        }
        return Settings.get(context).getBool(ESetting.AutoStartOnBoot);
    }

    private void startService(@NonNull Context context, boolean isCompletedBoot) {
        final Intent serviceIntent = new Intent(context, ModuleClassFinder.instance.getServiceClass());
        serviceIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaBootReceiver intSrcThis=" + this);
        // DIRECT_BOOT_MODE carries isCompletedBoot: true for BOOT_COMPLETED, false for
        // LOCKED_BOOT_COMPLETED.
        serviceIntent.putExtra("DIRECT_BOOT_MODE", isCompletedBoot);

        AndroidUtils.startServiceCompat(context, serviceIntent, TAG);
    }

}

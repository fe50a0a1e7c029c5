/*
 * Offers the same key timers, started flag and feature checks, but all state is static, so one
 * handler, map and flag are shared process-wide by every caller. initialize() must run first, or
 * the timer methods hit null fields.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;

import java.util.HashMap;
import java.util.Map;

public class RemoteSyncUtilOld {
    private static boolean                isAlreadyStarted;
    private static Handler                handler;
    private static Map<String, Runnable>  runnables;

    public static void initialize(){
        handler   = new Handler(Looper.getMainLooper());
        runnables = new HashMap<>();
    }

    /**
     * Works as in the instance variant: putting the same key again leaves the earlier timeout
     * pending, and that timeout clears and cancels whatever runnable is then mapped to the key.
     */
    public static void setTimer(String flagKey){
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Runnable r = runnables.remove(flagKey);
                if(r != null){
                    handler.removeCallbacks(r);
                }
            }
        };
        runnables.put(flagKey, timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000);
    }

    /**
     * The reset is not tracked in runnables, so only removeAllRunnables can cancel it.
     */
    public static void setTimer(){
        Runnable resetRunnable = new Runnable() {
            @Override
            public void run() {
                isAlreadyStarted = false;
            }
        };
        isAlreadyStarted = true;
        handler.postDelayed(resetRunnable, 10000);
    }

    public static void removeTimer(String key){
        Runnable runnable = runnables.remove(key);
        if(runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public static boolean contains(String key){
        return runnables.containsKey(key);
    }

    /**
     * Clears every callback on the shared handler, including a pending started-flag reset.
     */
    public static void removeAllRunnables(){
        handler.removeCallbacksAndMessages(null);
        runnables.clear();
    }

    public static boolean isAlreadyStarted() {
        return isAlreadyStarted;
    }

    public static void setIsAlreadyStarted(boolean isAlreadyStarted) {
        RemoteSyncUtilOld.isAlreadyStarted = isAlreadyStarted;
    }

    public static boolean checkFeature() {
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureRemoteSync);
    }

    /**
     * Requires account-level RemoteSyncEnabled, with no push-notification fallback for XMPP
     * accounts. A null account returns false before the feature setting is read.
     */
    public static boolean remoteSyncEnabled(Account account) {
        return account !=  null &&
                account.getState() == ERegistrationState.Registered &&
                checkFeature() &&
                account.getBool(EAccountSetting.RemoteSyncEnabled);
    }
}

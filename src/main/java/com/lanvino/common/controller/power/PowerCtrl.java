/*
 * Logs the user out after a configured delay once the device starts charging, if the
 * LogoutWhenCharging setting is on, and tells observers about each power change.
 * setPowerConnectionState schedules or cancels the logout on a main-looper handler. The scheduled
 * runnable logs out, clears the scheduled flag and notifies observers again with a connected
 * state. destroy cancels any pending logout.
 */
package com.lanvino.common.controller.power;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

public class PowerCtrl {
    private final static String TAG = "PowerCtrl";

    public interface IObserver {
        void onPowerConnectionStateChanged(boolean isPowerConnected);
    }
    private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<>();

    private final IProvisioning mProvisioning;
    private final ISettingsReader<ESetting> mSettings;
    private Handler mHandler;
    /**
     * Runs on the main thread through mHandler. cancelLogout removes it by this same instance, so
     * the field must not be reassigned.
     */
    private Runnable mLogoutRunnable = new Runnable() {
        @Override
        public void run() {
            mProvisioning.logOut();
            mLogoutScheduled = false;
            notifyObserver(observer -> observer.onPowerConnectionStateChanged(true));
        }
    };
    private boolean mLogoutScheduled;

    public PowerCtrl(ISettingsReader<ESetting> settings, IProvisioning provisioning) {
        mHandler = new Handler(Looper.getMainLooper());
        mSettings = settings;
        mProvisioning = provisioning;
    }

    public void destroy() {
        cancelLogout();
    }

    public void setPowerConnectionState(boolean isPowerConnected) {
        // With the setting off, nothing is scheduled or cancelled here, but observers are still
        // notified below.
        if (mSettings.getBool(ESetting.LogoutWhenCharging)) {
            if (isPowerConnected) {
                // The interval setting is in seconds; for example, 30 becomes a 30000 ms delay.
                int delaySeconds = mSettings.getInt(ESetting.LogoutWhenChargingTimeInterval);
                int delayMilis = delaySeconds * 1000;
                mHandler.postDelayed(mLogoutRunnable, delayMilis);
                mLogoutScheduled = true;
                Log.d(TAG, "The device is charging");
            } else {
                cancelLogout();
                Log.d(TAG, "The device is not charging");
            }
        }
        notifyObserver(observer -> observer.onPowerConnectionStateChanged(isPowerConnected));
    }

    public boolean isLogoutScheduled() {
        return mLogoutScheduled;
    }

    public void cancelLogout() {
        mHandler.removeCallbacks(mLogoutRunnable);
        mLogoutScheduled = false;
    }

    private void notifyObserver(INotificationAction<IObserver> action) {
        mObservers.notifyObservers(action);
    }


    public IObservable<IObserver> getObservable() {
        return mObservers;
    }
}

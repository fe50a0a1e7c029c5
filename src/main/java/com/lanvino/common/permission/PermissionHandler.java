/*
 * Static helpers for runtime permissions: granted checks, a stored "never ask again" flag, and a
 * process-wide observer list. Only the two contacts permissions map to a setting,
 * ContactPermissionNeverAsk, so the flag functions do nothing or return false for other
 * permissions. savePermissionSetting records the flag after a request result, setPermissionSetting
 * clears it once the permission is granted, and isPermissionNeverAskChecked reads it back together
 * with the rationale state.
 */
package com.lanvino.common.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashSet;
import java.util.Set;

public class PermissionHandler {

    private static final String TAG = "PermissionHandler";

    /**
     * Static, so every caller in the process shares one observer list.
     */
    private static SyncObservableDelegate<IPermissionObserver> observers = new SyncObservableDelegate<>();

    @TargetApi(Build.VERSION_CODES.M)
    @CheckResult
    public static Set<String> checkMultiplePermissions(@NonNull Context context, Set<String> permissions) {
        // Collects the permissions not yet granted; an empty result means all of them are granted.
        final Set<String> filteredPermissions = new HashSet<>();
        for (String permission : permissions) {
            if (!PermissionHandler.checkPermission(context, permission)) {
                filteredPermissions.add(permission);
            }
        }
        return filteredPermissions;
    }

    @CheckResult
    public static boolean checkPermission(@NonNull Context context, @NonNull String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static void setPermissionSetting(@NonNull Context context, @NonNull String permission, @NonNull Settings settings) {
        final ESetting eSetting = matchPermissionWithSetting(permission);
        // Clears the never-ask flag only once the permission is granted; permissions without a
        // mapped setting are ignored.
        if (null != eSetting && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            settings.set(eSetting, false);
        }
    }

    public static void attachObserver(IPermissionObserver observer) {
        observers.attachWeakObserver(observer);
    }

    public static void detachObserver(IPermissionObserver observer) {
        observers.detachObserver(observer);
    }

    @SuppressLint({"RxLeakedSubscription", "RxSubscribeOnError"})
    public static void notify(final String permission, final int requestCode, final String extraKey) {
        // subscribeOn the main-thread scheduler makes the observer callbacks run on the Android
        // main thread, scheduled there rather than run inline in the caller.
        Completable.fromAction(() ->
                observers.notifyObserverUniqueClass((observer) ->
                        observer.onPermissionRequest(permission, requestCode, extraKey)))
                .subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    private static boolean isPermissionNeverAskCheckedSingle(AbstractActivity activity, final String permission) {
        boolean isEverAsked = false;
        boolean isNeverAskEnabled = false;
        ESetting eSetting = matchPermissionWithSetting(permission);
        if (null != eSetting) {
            isNeverAskEnabled = Settings.get(activity.getApplicationContext()).getBool(eSetting);
            // The rationale check is false both before the first request and after "don't ask
            // again", so the stored flag is needed to tell these cases apart.
            isEverAsked = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        // True only when both hold; for a permission without a mapped setting both stay false.
        return (isNeverAskEnabled && isEverAsked);
    }

    // Contact permissions are treated as one group: granting either one counts.
    public static boolean checkPermissionForGroup(AbstractActivity activity, final String permission) {
        // Any non-contacts permission returns false here, whether or not it is granted.
        if (permission.equals(Manifest.permission.WRITE_CONTACTS) || permission.equals(Manifest.permission.READ_CONTACTS)) {
            return (checkPermission(activity, Manifest.permission.WRITE_CONTACTS) ||
                    checkPermission(activity, Manifest.permission.READ_CONTACTS));
        }
        return false;
    }

    public static boolean isPermissionNeverAskChecked(AbstractActivity activity, final String permission) {
        if (permission.equals(Manifest.permission.WRITE_CONTACTS)|| permission.equals(Manifest.permission.READ_CONTACTS)) {
            // Both contacts permissions share one setting, so the two checks differ only in their
            // rationale state; either one being blocked is enough.
            return isPermissionNeverAskCheckedSingle(activity, Manifest.permission.WRITE_CONTACTS)
                    || isPermissionNeverAskCheckedSingle(activity, Manifest.permission.READ_CONTACTS);
        } else {
            return isPermissionNeverAskCheckedSingle(activity, permission);
        }
    }

    @Nullable
    private static ESetting matchPermissionWithSetting(String permission){
        ESetting eSetting = null;
        // Only the contacts permissions have a setting; every other string yields null.
        switch (permission) {
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.READ_CONTACTS:
                eSetting = ESetting.ContactPermissionNeverAsk;
                break;
        }
        return eSetting;
    }


    public static void savePermissionSetting(Activity activity, final String permission, boolean denied, @NonNull Settings settings){
        // For example, denied with no rationale to show stores true. Denied with a rationale
        // stores false, and a grant (denied false) always stores false, which clears the flag.
        boolean neverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && denied;
        final ESetting eSetting = matchPermissionWithSetting(permission);
        if(null != eSetting){
            settings.set(eSetting, neverAskAgain);
        }
    }

}

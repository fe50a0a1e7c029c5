/*
 * Static helpers for the SDK. getDeviceId builds and caches a device identifier by trying several
 * sources in turn, each of which turns its failures into null. Private helpers map SDK permission
 * codes to Android permission names and check granted permissions and file access. hasPermission
 * uses the context stored by init, so init must run before it.
 */
package com.rendator.sdk.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.RequiresPermission;
import android.telephony.TelephonyManager;

import com.rendator.sdk.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * Utilities functions for Android SDK.
 */
final class Utils {
    private Utils() { // no instantiations
    }

    private static final String LOG_TAG = "Utils";

    /**
     * Stores the context read by hasPermission; if init has not run, mContext is null and that
     * check throws.
     */
    public static void init(Context c) {
        mContext = c;
    }

    /**
     * Returns an ID for the local device, taken from the TelephonyManager device ID,
     * the ro.serialno system property or (before API 23) the WiFi MAC address.
     * The value is cached; an empty string is returned if none could be determined.
     * @param c
     * @return an ID for the local device
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getDeviceId(Context c) {
        // Once set, including to the empty fallback, the cached value is returned without retrying
        // sources or using c.
        if (deviceId == null) {
            deviceId = getTelephonyManagerDeviceId(c);

            if (deviceId == null)
                deviceId = getSystemPropertySerialNo();

            // The WiFi MAC address is only tried below API 23.
            if (deviceId == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                deviceId = getMacAddress(c);

            if (deviceId == null) {
                Log.e(LOG_TAG, "Failed to determine a unique device ID");
                deviceId = "";
            }
        }
        return deviceId;
    }

    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    private static String getTelephonyManagerDeviceId(Context c) {
        try {
            TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getDeviceId is called twice, once for the log and once for the result. A null
                // result passes on to the next source, and a SecurityException from a missing
                // permission is a RuntimeException, so it also yields null.
                Log.i(LOG_TAG, "Using instanceId from TelephonyManager.getDeviceId(): " + tm.getDeviceId());
                return tm.getDeviceId();
            }
        } catch (RuntimeException re) {
            // do nothing
        }
        return null;
    }

    private static String getSystemPropertySerialNo() {
        try {
            // ro.serialno is not a public value
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            String deviceSerialNo = (String)systemPropertiesClass
                    .getMethod("get", String.class)
                    .invoke(systemPropertiesClass, "ro.serialno");
            Log.i(LOG_TAG, "Using instanceId from SystemProperties ro.serialno: " + deviceSerialNo);
            return deviceSerialNo;
        } catch (ClassNotFoundException |
                NoSuchMethodException |
                InvocationTargetException |
                IllegalAccessException |
                RuntimeException re) {
            // do nothing
        }
        return null;
    }

    @RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
    private static String getMacAddress(Context c) {
        // android.permission.ACCESS_WIFI_STATE required for wifi
        try {
            WifiManager wm = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
            String macAddress;
            if (wm != null) {
                // A missing WifiManager or connection info yields null, as does any
                // RuntimeException.
                WifiInfo winfo = wm.getConnectionInfo();
                if (winfo != null) {
                    macAddress = winfo.getMacAddress();
                    Log.i(LOG_TAG, "Using instanceId from WifiManager mac address: " + macAddress);
                    return macAddress;
                }
            }
        } catch (RuntimeException re) {
            // do nothing
        }
        return null;
    }

    private static boolean hasPermission(String permission) {
        // Checks the permission for this process's own pid and uid.
        return
                mContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    private static boolean canReadFile(String path) {
        // Below KitKat this returns true without touching the file system; from KitKat on it asks
        // File.canRead.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || (new File(path)).canRead();
    }

    private static boolean canWriteFile(String path) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || (new File(path)).canWrite();
    }

    private static String getAndroidPermissionString(int permission) {
        // PermissionUnknown and any unmapped code fall through to an empty string.
        switch (permission) {
            case PermissionMicrophone:         return Manifest.permission.RECORD_AUDIO;
            case PermissionCamera:             return Manifest.permission.CAMERA;
            case PermissionReadFiles:          return Manifest.permission.READ_EXTERNAL_STORAGE;
            case PermissionWriteFiles:         return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case PermissionAndroidReadPhoneState:
                return Manifest.permission.READ_PHONE_STATE;
        }
        return "";
    }

    /**
     * Cached result of getDeviceId; null means not yet computed.
     */
    private static String deviceId;
    static Context mContext;
    public static final int PermissionUnknown = 0;
    public static final int PermissionMicrophone = 1;
    public static final int PermissionCamera = 2;
    public static final int PermissionReadFiles = 3;
    public static final int PermissionWriteFiles = 4;
    public static final int PermissionAndroidReadPhoneState = 5;
}

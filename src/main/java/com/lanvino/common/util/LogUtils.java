/*
 * Each method builds one multi-line block and logs it at info level under the tag LogUtils. Info
 * passes every minimum level LogConfigurator sets and also reaches the simplified log. Most of the
 * text comes from RemoteDebugUtils, while the camera, notification and settings blocks are built
 * here. The methods share no state and can be called in any order.
 */
package com.lanvino.common.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Writes facts about the application, the device and its state into the log, so a sent log
 * tells what it was recorded on.
 */
public final class LogUtils {

    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    /** A debug message tagged with the simple class name of the caller (or the tag given as a string). */
    public static void debug(@NonNull Object caller, String message) {
        // A String caller is used as the tag itself. Any other object gives its class's simple
        // name, which is empty for an anonymous class.
        Log.d(caller instanceof String ? (String) caller : caller.getClass().getSimpleName(), message);
    }

    /** Application, version, build and platform. */
    public static void logGeneralInfo(@NonNull Context context) {
        // The leading newline starts the block on its own line after the log prefix.
        Log.i(TAG, "\nGeneral Info:\n"
                + "Application: " + Utils.Build.getApplicationName(context) + " (" + Utils.Build.getBrandName(context) + ")\n"
                + "Version: " + Utils.Build.getFullVersion(context) + (Utils.Build.isDebug(context) ? " debug" : " release") + "\n"
                + "Build date: " + Utils.Build.getBuildDate(context) + " (" + Utils.Build.getBuildPlatform(context) + ")\n"
                + RemoteDebugUtils.getPlatformInfoString(context)
                + RemoteDebugUtils.getLicenseInfoString(context));
    }

    public static void logNetworkInfo(@NonNull Context context) {
        Log.i(TAG, RemoteDebugUtils.getNetworksInfoString(context)
                + RemoteDebugUtils.getNetworkInterfacesString()
                + RemoteDebugUtils.getWifiNetworkParametersString(context));
    }

    public static void logMemoryInfo(@NonNull Context context) {
        Log.i(TAG, RemoteDebugUtils.getMemoryInfoString(context));
    }

    public static void logProvisioningInfo(@NonNull ISettingsReader<ESetting> settings) {
        Log.i(TAG, RemoteDebugUtils.getProvisioningString(settings));
    }

    /** The codecs the SDK reports, once the SIP stack is up. */
    public static void logSdkCodecsInfo() {
        // Takes the first stack manager, waiting at most 100 ms on the calling thread. A timeout
        // or an error completes empty, so blockingGet returns null.
        final SipStackManager stackManager = SipStackManagerInstanceObservable.getObservable()
                .firstElement().timeout(100, TimeUnit.MILLISECONDS).onErrorComplete().blockingGet();
        if (stackManager == null) {
            Log.i(TAG, "SDK codecs: SIP stack not started");
            return;
        }
        Log.i(TAG, "SDK codecs: " + stackManager.getCallManager().getSdkCodecInfo());
    }

    /** Each camera: its facing and its Camera2 hardware level. */
    public static void logCamera2Info(@NonNull Context context) {
        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Without the camera service nothing is logged.
        if (manager == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder("\nCamera2 Info:\n");
        try {
            for (String id : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // Facing and hardware level are printed as the raw values of the characteristics,
                // or null when a value is missing.
                sb.append(String.format(Locale.US, "Camera %s: facing %s, hardware level %s\n", id,
                        characteristics.get(CameraCharacteristics.LENS_FACING),
                        characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)));
            }
        } catch (CameraAccessException | RuntimeException e) {
            // The lines gathered before the failure are still logged below.
            Log.w(TAG, "Cannot read the cameras", e);
        }
        Log.i(TAG, sb.toString());
    }

    /**
     * TargetApi only quiets lint. getNotificationChannels exists from API 26, so callers must
     * check the version first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void logNotificationChannelSettings(@NonNull Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder("\nNotification channels:\n");
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            sb.append(channel.getId()).append(" (").append(channel.getName()).append("): importance ")
                    .append(channel.getImportance()).append(", sound ").append(channel.getSound())
                    .append(", vibration ").append(channel.shouldVibrate()).append('\n');
        }
        Log.i(TAG, sb.toString());
    }

    /** Every setting and every account setting, except passwords and secrets. */
    public static void logSettingsToLog(@NonNull Context context, @NonNull ISettings<ESetting> settings, @NonNull List<Account> accounts) {
        final StringBuilder sb = new StringBuilder("\nSettings:\n");
        // Filtering is by name, case-insensitively: a setting whose name contains "password" or
        // "secret" in any case is left out.
        for (ESetting setting : ESetting.values()) {
            if (!isSecret(setting.name())) {
                sb.append(setting.name()).append(" = ").append(settings.getStr(setting)).append('\n');
            }
        }
        for (Account account : accounts) {
            // Each account gets a block headed by its nickname, filtered the same way.
            sb.append("\nAccount ").append(account.getNickname()).append(":\n");
            for (EAccountSetting setting : EAccountSetting.values()) {
                if (!isSecret(setting.name())) {
                    sb.append(setting.name()).append(" = ").append(account.getStr(setting)).append('\n');
                }
            }
        }
        Log.i(TAG, sb.toString());
    }

    private static boolean isSecret(String name) {
        // Locale.US keeps the lowercasing independent of the device language; under a Turkish
        // locale, for example, "I" would become a dotless i.
        final String lower = name.toLowerCase(Locale.US);
        return lower.contains("password") || lower.contains("secret");
    }
}

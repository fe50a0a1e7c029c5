/*
 * Static helpers in one class that cannot be instantiated, with nested groups for build facts,
 * brand tests, device and system queries, and text. Build facts come from the generated
 * BuildConfig constants and from string resources; brand tests compare against the build flavor.
 * The only shared state is the Device, made lazily under the class lock, and one boolean in a
 * private preferences file that setAutoSendLog writes and checkAutoSendLog reads.
 */
package com.lanvino.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.UserManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.device.Device;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * General helpers, with the facts about the build ({@link Build}), the brand ({@link Brands}), the
 * system ({@link System}) and text ({@link Text}). Build facts come from the BuildConfig of the app
 * (com.lanvino.voip) and of the common module.
 */
public final class Utils {

    private static final String TAG = "Utils";
    private static final String MOH_FILE = "hold.wav";
    private static final String ANNOUNCEMENT_FILE = "interrupt.wav";
    private static final String PREFERENCES = "utils";
    /**
     * Under this key, setAutoSendLog and checkAutoSendLog share one flag in the "utils"
     * preferences.
     */
    private static final String KEY_AUTO_SEND_LOG = "autoSendLog";

    @Nullable
    private static Device sDevice;

    private Utils() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        // equals runs only on a non-null a, so a null first argument cannot throw; beyond that,
        // equality is the class's own equals.
        return a == null ? b == null : a.equals(b);
    }

    @NonNull
    public static synchronized Device getDevice(@NonNull Context context) {
        // Made once from the application context, so the Device keeps no activity alive;
        // synchronized so that two threads asking first get the same instance.
        if (sDevice == null) {
            sDevice = new Device(context.getApplicationContext());
        }
        return sDevice;
    }

    /** Seconds since boot. */
    public static double getTimer() {
        // elapsedRealtime counts from boot, sleep included; dividing by 1000.0 keeps the fraction,
        // so 90500 ms gives 90.5.
        return SystemClock.elapsedRealtime() / 1000.0;
    }

    /**
     * The file that CallManager copies the music-on-hold sound into (hold.wav), or with
     * {@code announcement} the interruption announcement (interrupt.wav). While the user is locked
     * the files are in device protected storage.
     */
    @NonNull
    public static String getMoHFilePath(@NonNull Context context, boolean announcement) {
        final File dir;
        // On API 24 and later, credential-protected storage cannot be read until the user unlocks
        // the device after boot, so the device-protected files directory is used until then. The
        // path can therefore change once the user unlocks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && !UserManagerCompat.isUserUnlocked(context)) {
            dir = context.createDeviceProtectedStorageContext().getFilesDir();
        } else {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator + (announcement ? ANNOUNCEMENT_FILE : MOH_FILE);
    }

    /** The textual form of a raw IPv4 or IPv6 address, or null when the bytes are no address. */
    @Nullable
    public static String getIpAddressAsText(@Nullable byte[] rawAddress) {
        if (rawAddress == null) {
            return null;
        }
        try {
            return InetAddress.getByAddress(rawAddress).getHostAddress();
        } catch (UnknownHostException e) {
            Log.w(TAG, "getIpAddressAsText: " + e.getMessage());
            return null;
        }
    }

    /** The help page: the brand's web address, while web help is on; else "". */
    @NonNull
    public static String getHelpUrl(@NonNull Context context, @NonNull ISettingsReader<ESetting> settings) {
        // With web help off the result is "" rather than null.
        return settings.getBool(ESetting.FeatureWebHelp) ? settings.getStr(ESetting.WebUrl) : "";
    }

    /** Asks for the log to be sent on the next start (beta builds), or clears the request. */
    public static void setAutoSendLog(@NonNull Context context, boolean autoSend) {
        // apply writes to disk in the background; a read right after still sees the new value from
        // memory.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_SEND_LOG, autoSend).apply();
    }

    public static boolean checkAutoSendLog(@NonNull Context context) {
        // False when nothing was ever stored.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SEND_LOG, false);
    }

    /** Loads every native library packaged with the application. */
    public static void loadCPLibraries(@NonNull Context context) {
        final String dir = context.getApplicationInfo().nativeLibraryDir;
        // Only files named lib*.so are taken; a missing or unreadable directory gives null, and
        // then nothing is loaded.
        final File[] libraries = dir == null ? null : new File(dir).listFiles((d, name) -> name.startsWith("lib") && name.endsWith(".so"));
        if (libraries == null) {
            return;
        }
        for (File library : libraries) {
            final String name = library.getName();
            try {
                // The "lib" prefix and ".so" suffix are cut because loadLibrary takes the bare
                // name, so "libfoo.so" gives "foo". A library that fails is logged and the rest
                // still load, in the order listFiles returned them.
                java.lang.System.loadLibrary(name.substring(3, name.length() - 3));
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Cannot load " + name, e);
            }
        }
    }

    public static boolean fileExists(@Nullable String path) {
        // A null path gives false rather than an exception; deleteFile likewise gives false for
        // null or when nothing was deleted.
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(@Nullable String path) {
        return path != null && new File(path).delete();
    }

    /** Facts about this build of the application. */
    public static final class Build {

        private Build() {
        }

        public static boolean isDebug(@NonNull Context context) {
            return com.lanvino.voip.BuildConfig.DEBUG;
        }

        /** A build of the Good Dynamics flavor. */
        public static boolean isGoodDynamicsBuild(@NonNull Context context) {
            return com.lanvino.voip.BuildConfig.FLAVOR.toLowerCase(Locale.US).contains("good");
        }

        /** A build made for tablets (its module is a tablet one). */
        public static boolean isTabletBuild(@NonNull Context context) {
            return com.lanvino.voip.BuildConfig.MODULE_NAME.toLowerCase(Locale.US).contains("tablet");
        }

        /** Built outside the build server: the app has no revision number. */
        public static boolean isEclipse(@NonNull Context context) {
            // A revision of 0 or below means the build carried no revision number.
            return com.lanvino.voip.BuildConfig.SVN_VERSION <= 0;
        }

        /** The common module was built without a version (from the IDE). */
        public static boolean isEclipseBuild(@NonNull Context context) {
            // Both must hold: a version code of 0 or less and an empty version name.
            return com.lanvino.common.BuildConfig.VERSION_CODE <= 0 && TextUtils.isEmpty(com.lanvino.common.BuildConfig.VERSION_NAME);
        }

        /** HockeyApp is used when the build has an app id for it. */
        public static boolean isHockeyAppEnabled(@NonNull Context context) {
            // The id is a string resource; an empty one turns this crash reporting off.
            return !TextUtils.isEmpty(context.getString(R.string.app_hockeyapp_id));
        }

        /** The application's own crash handler is used when HockeyApp is not, except in debug builds. */
        public static boolean isCpcCrashHandlerEnabled(@NonNull Context context) {
            // A debug build gives false, and so does a release build with an id; only a release
            // build without an id gives true.
            return !isDebug(context) && !isHockeyAppEnabled(context);
        }

        /** Native crash dumps are handled in the same builds as the application's own crash handler. */
        public static boolean isNdkCrashHandlerEnabled(@NonNull Context context) {
            return isCpcCrashHandlerEnabled(context);
        }

        @NonNull
        public static String getApplicationName(@NonNull Context context) {
            return context.getString(R.string.app_name);
        }

        @NonNull
        public static String getLongApplicationName(@NonNull Context context) {
            return getApplicationName(context);
        }

        @NonNull
        public static String getAltApplicationName(@NonNull Context context) {
            return getApplicationName(context);
        }

        /** The brand is the build's flavor. */
        @NonNull
        public static String getBrandName(@NonNull Context context) {
            return com.lanvino.voip.BuildConfig.FLAVOR;
        }

        /** The brand without its variant suffix: "Bria-Beta" gives "Bria". */
        @NonNull
        public static String getBaseBrandName(@NonNull Context context) {
            final String brand = getBrandName(context);
            final int dash = brand.indexOf('-');
            // Cut only at the first dash, and only when the dash is not the first character:
            // "A-B-C" gives "A", while "-A" stays "-A".
            return dash > 0 ? brand.substring(0, dash) : brand;
        }

        /** The vendor is the organisation part of the application id: "com.example.app" gives "Example". */
        @NonNull
        public static String getVendorName(@NonNull Context context) {
            final String[] parts = com.lanvino.voip.BuildConfig.APPLICATION_ID.split("\\.");
            // The second dot-separated part is taken; an id without a dot uses its only part.
            final String vendor = parts.length > 1 ? parts[1] : parts[0];
            // Only the first letter is raised; an empty part is returned as it is.
            return vendor.isEmpty() ? vendor : Character.toUpperCase(vendor.charAt(0)) + vendor.substring(1);
        }

        @NonNull
        public static String getLongVendorName(@NonNull Context context) {
            return getVendorName(context);
        }

        @NonNull
        public static String getVersion(@NonNull Context context) {
            return com.lanvino.voip.BuildConfig.VERSION_NAME;
        }

        /** The first three parts of the version: "5.7.2.5" gives "5.7.2". */
        @NonNull
        public static String getThreeDigitVersion(@NonNull Context context) {
            final String[] parts = getVersion(context).split("\\.");
            // A version of three parts or fewer is returned whole, so "5.7" stays "5.7".
            return parts.length <= 3 ? getVersion(context) : parts[0] + '.' + parts[1] + '.' + parts[2];
        }

        @NonNull
        public static String getRevision(@NonNull Context context) {
            return String.valueOf(com.lanvino.voip.BuildConfig.SVN_VERSION);
        }

        /** Version and revision: "5.7.2.5 build 115816". */
        @NonNull
        public static String getFullVersion(@NonNull Context context) {
            return getVersion(context) + " build " + getRevision(context);
        }

        /**
         * The day the application package was built, "yyyy-MM-dd": the time stamp of the code in the
         * installed package, else the package file's own time.
         */
        @NonNull
        public static String getBuildDate(@NonNull Context context) {
            final String apk = context.getApplicationInfo().sourceDir;
            long time = 0;
            if (apk != null) {
                try (ZipFile zip = new ZipFile(apk)) {
                    ZipEntry dex = zip.getEntry("classes.dex");
                    if (dex != null) {
                        // getTime gives -1 when the entry holds no time; that, like a missing
                        // entry, leaves time at 0 or below, so the fallback below runs.
                        time = dex.getTime();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "getBuildDate: " + e.getMessage());
                }
                // Also reached when the package cannot be opened as a zip; lastModified gives 0
                // when the file cannot be read, and then the result is "".
                if (time <= 0) {
                    time = new File(apk).lastModified();
                }
            }
            // Formatted in the device's default time zone, with Locale.US digits.
            return time > 0 ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)) : "";
        }

        /** The processor architecture the application's native code runs as. */
        @NonNull
        public static String getBuildPlatform(@NonNull Context context) {
            // The list follows the bitness of this process, not of the device, so a 32-bit process
            // on a 64-bit device reports its 32-bit ABI.
            final String[] abis = isSdk64bit(context) ? android.os.Build.SUPPORTED_64_BIT_ABIS : android.os.Build.SUPPORTED_32_BIT_ABIS;
            // When that list is empty, the device's first supported ABI is used.
            return abis.length > 0 ? abis[0] : android.os.Build.SUPPORTED_ABIS[0];
        }

        /** The application (and the SDK it loads) runs as a 64-bit process. */
        public static boolean isSdk64bit(@NonNull Context context) {
            // Process.is64Bit needs API 23.
            return android.os.Process.is64Bit();
        }

        /** The description sent with a HockeyApp crash report. */
        @NonNull
        public static String getHockeyAppCrashDescription(@NonNull Context context) {
            final Device device = getDevice(context);
            // Four lines: name and full version, brand, device model, and Android release.
            return getApplicationName(context) + ' ' + getFullVersion(context) + '\n'
                    + "Brand: " + getBrandName(context) + '\n'
                    + "Device: " + device.getDeviceModelVerbose() + '\n'
                    + "Android " + device.getFirmwareVersion();
        }
    }

    /** Which brand this build is. */
    public static final class Brands {

        private Brands() {
        }

        public static boolean isBrand(@NonNull Context context, @NonNull String brand) {
            // Case is ignored, so a flavor "generic" still matches "Generic"; each brand test
            // below is this comparison with a fixed name.
            return brand.equalsIgnoreCase(Build.getBrandName(context));
        }

        public static boolean isGeneric(@NonNull Context context) {
            return isBrand(context, "Generic");
        }

        public static boolean isLuckyMobileBrand(@NonNull Context context) {
            return isBrand(context, "LuckyMobile");
        }

        public static boolean isPhytterBrand(@NonNull Context context) {
            return isBrand(context, "Phytter");
        }

        public static boolean isClearcomBrand(@NonNull Context context) {
            return isBrand(context, "Clearcom");
        }

        public static boolean isBriaTeamsBrand(@NonNull Context context) {
            return isBrand(context, "BriaTeams");
        }
    }

    /** Facts about the device and its system. */
    public static final class System {

        private System() {
        }

        public static boolean isChromebook(@NonNull Context context) {
            final PackageManager pm = context.getPackageManager();
            // Either of the two ARC features counts.
            return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
        }

        /** A device that can place cellular calls. */
        public static boolean isSmartPhoneDevice(@NonNull Context context) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }

        public static boolean isMIUI(@NonNull Context context) {
            // Decided by the manufacturer string alone, ignoring case; isEMUI works the same way,
            // accepting either of two names.
            return "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        }

        public static boolean isEMUI(@NonNull Context context) {
            return "huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) || "honor".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        }

        @NonNull
        public static String getPlatform(@NonNull Context context) {
            return "Android";
        }

        public static boolean is64Bit() {
            // Whether the device supports any 64-bit ABI, unlike Build.isSdk64bit, which asks
            // whether this process runs as 64-bit.
            return android.os.Build.SUPPORTED_64_BIT_ABIS.length > 0;
        }

        public static int getCPUCount() {
            return Runtime.getRuntime().availableProcessors();
        }

        /** Four cores or more. */
        public static boolean isVeryFastCPU() {
            // Counts the processors available to the runtime when called, so four cores give true.
            return getCPUCount() >= 4;
        }

        @NonNull
        public static String getDeviceManufacturerAndModel() {
            return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        }

        @SuppressLint("HardwareIds")
        @NonNull
        public static String getSystemSerialNumber() {
            return android.os.Build.SERIAL;
        }

        /** The hex SHA-1 of the device's Android id. */
        @SuppressLint("HardwareIds")
        @NonNull
        public static String getHashedDeviceId(@NonNull Context context) {
            // String.valueOf turns a null id into the text "null", which is then hashed like any
            // other id.
            final String id = String.valueOf(Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
            try {
                // SHA-1 gives 20 bytes, so the result has 40 lowercase hex digits.
                final byte[] hash = MessageDigest.getInstance("SHA-1").digest(id.getBytes(StandardCharsets.UTF_8));
                final StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    // %02x prints a negative byte as its unsigned value, so -1 becomes "ff", and
                    // pads small values, so 10 becomes "0a".
                    hex.append(String.format(Locale.US, "%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "getHashedDeviceId", e);
                // Without SHA-1 available, the id is returned unhashed.
                return id;
            }
        }

        /** Bytes of the data partition. */
        public static long getDataStorageTotal() {
            // Both queries read the partition that holds app data; StatFs getTotalBytes and
            // getAvailableBytes need API 18.
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        }

        /** Free bytes of the data partition. */
        public static long getDataStorageFree() {
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        }
    }

    /** Text helpers. */
    public static final class Text {

        private Text() {
        }

        /** "FeatureImPresence" gives "Feature Im Presence". */
        @NonNull
        public static String splitCamelCase(@NonNull String s) {
            // A space goes before an uppercase letter that follows a lowercase letter or a digit,
            // and before the last capital of a run when a lowercase letter comes next:
            // "HTTPServer" gives "HTTP Server", and "Sip2Go" gives "Sip2 Go".
            return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
        }

        @NonNull
        public static String repeatString(@NonNull String s, int count) {
            final StringBuilder builder = new StringBuilder();
            // A count of zero or less gives an empty string.
            for (int i = 0; i < count; i++) {
                builder.append(s);
            }
            return builder.toString();
        }

        /** {@code length} random hex digits. */
        @NonNull
        public static String makeRandomHex(int length) {
            final SecureRandom random = new SecureRandom();
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // Character.forDigit gives lowercase letters, so each digit is 0-9 or a-f; a
                // length of zero or less gives "".
                builder.append(Character.forDigit(random.nextInt(16), 16));
            }
            return builder.toString();
        }

        /**
         * The localized text for a SIP error (see {@link BriaSipError}), or the message as given
         * when there is none.
         */
        public static String getSIPErrorString(@NonNull Context context, int code, String message) {
            final String text = BriaSipError.getUserMsg(context, true, code, message);
            // When the looked-up text begins with BriaSipError.PREFIX, the caller's message is
            // returned instead.
            return text.startsWith(BriaSipError.PREFIX) ? message : text;
        }
    }
}

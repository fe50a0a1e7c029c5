/*
 * Gathers stateless static helpers, each a thin wrapper over one framework call, with SDK_INT
 * checks guarding the newer APIs. Nothing is shared between them except the TAG used for logging.
 * The nested Screen class decides tablet versus phone, and getDeviceType builds on it. Methods
 * that can fail either return a fallback (0, "", null or the given text) or log the error, except
 * loadContactThumbnail, which lets IOException through to the caller.
 */
package com.lanvino.common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Helpers for the Android framework: threads, resources, screens, activities and views.
 */
public final class AndroidUtils {

    private static final String TAG = "AndroidUtils";

    /** {@link #getDeviceType(Context)}: a tablet. */
    private static final int DEVICE_TYPE_TABLET = 1;
    /** {@link #getDeviceType(Context)}: a phone. */
    private static final int DEVICE_TYPE_PHONE = 2;
    /** {@link #getDeviceType(Context)}: a device with a small screen. */
    private static final int DEVICE_TYPE_SMALL = 3;

    private AndroidUtils() {
    }

    public static boolean isThisMainThread() {
        // True only on the main (UI) thread; on a background thread without a looper, myLooper is
        // null, which never equals the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /** Some activity can handle the intent. */
    public static boolean canHandleIntent(@NonNull Intent intent, @NonNull Context context) {
        // resolveActivity returns null when no installed activity matches, so checking first
        // avoids the ActivityNotFoundException that startActivity would throw.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isInMultiWindowMode(@Nullable Activity activity) {
        // Both modes exist only from API 24 (N); on older systems, or with a null activity, the
        // answer is false without calling into the activity.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    public static boolean isInPictureInPictureMode(@Nullable Activity activity) {
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode();
    }

    /** The activity exists and is neither finishing nor destroyed. */
    public static boolean isActivityLiving(@Nullable Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Starts the service, as a foreground service from Android 8 on, where a background start is refused. */
    public static void startServiceCompat(@NonNull Context context, @NonNull Intent intent, String tag) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // startForegroundService obliges the started service to call startForeground soon,
                // or the system stops it.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            Log.e(tag, "Cannot start service " + intent.getComponent(), e);
        }
    }

    @NonNull
    public static Locale getCurrentLocale(@NonNull Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a priority list; its first entry is the primary
            // locale, matching the single locale field used before.
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    public static int getStatusBarHeight(@NonNull Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(@NonNull Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        final Resources resources = context.getResources();
        // Looks the dimension up by name in the framework's own resources; a name the system does
        // not define gives id 0, and the method then returns 0 rather than throwing.
        final int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean isLandscape(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** 1 for a tablet, 3 for a small screen, 2 for any other phone. */
    public static int getDeviceType(@NonNull Context context) {
        // Tablet is tested first, so a device with smallestScreenWidthDp of 600 or more is 1
        // whatever its layout size; otherwise a SMALL layout gives 3, and normal, large or
        // undefined sizes give 2.
        if (Screen.isTablet(context)) {
            return DEVICE_TYPE_TABLET;
        }
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL ? DEVICE_TYPE_SMALL : DEVICE_TYPE_PHONE;
    }

    /** A text that names a string resource is replaced by that string; other text is returned as given. */
    public static String replaceStringResource(@NonNull Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Example: "tOk" returns the app's tOk string if the package defines one, otherwise "tOk"
        // itself; an ordinary sentence simply finds no resource.
        final int id = context.getResources().getIdentifier(text, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : text;
    }

    public static void copyTextToClipboard(@NonNull Context context, String text, String label) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null clipboard service leaves the clipboard untouched without error.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /**
     * Tints one compound drawable of the text view: position 0 is the start (left), 1 the top,
     * 2 the end (right) and 3 the bottom.
     */
    public static void setTintOnTextViewImage(@NonNull Context context, @NonNull TextView textView, int position, int color) {
        final Drawable[] drawables = textView.getCompoundDrawables();
        // An out-of-range position or an empty slot is a no-op.
        if (position < 0 || position >= drawables.length || drawables[position] == null) {
            return;
        }
        // mutate gives the wrapped drawable its own state, so the tint does not spread to other
        // views sharing the same drawable resource.
        final Drawable tinted = DrawableCompat.wrap(drawables[position]).mutate();
        DrawableCompat.setTint(tinted, color);
        drawables[position] = tinted;
        // Sets all four slots back at once, which also resets their bounds to intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /** The same padding on all four sides. */
    public static void setPadding(@NonNull View view, int padding) {
        view.setPadding(padding, padding, padding, padding);
    }

    public static void setHtml(@NonNull TextView textView, @NonNull String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The flag overload exists from API 24; FROM_HTML_MODE_LEGACY keeps the layout that
            // the one-argument call gave on older systems.
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(html));
        }
    }

    @NonNull
    public static InputStream openRawResource(@NonNull Context context, @RawRes int id) {
        return context.getResources().openRawResource(id);
    }

    /** The raw resource as UTF-8 text; empty when it cannot be read. */
    @NonNull
    public static String readRawResource(@NonNull Context context, @RawRes int id) {
        // try-with-resources closes the stream on every path, including the error return.
        try (InputStream in = openRawResource(context, id)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | Resources.NotFoundException e) {
            Log.e(TAG, "readRawResource", e);
            return "";
        }
    }

    /**
     * Decodes the contact photo at the URI; its width and height are stored in {@code size}.
     * Returns null when the URI holds no image.
     */
    @Nullable
    public static Bitmap loadContactThumbnail(@NonNull Context context, @NonNull String photoUri, @NonNull int[] size) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
            // openInputStream can return null when the provider has no stream; decodeStream
            // returns null for data that is not an image, and the size array is then left
            // unchanged.
            if (in == null) {
                return null;
            }
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            // An array shorter than two entries is not written.
            if (bitmap != null && size.length >= 2) {
                size[0] = bitmap.getWidth();
                size[1] = bitmap.getHeight();
            }
            return bitmap;
        }
    }

    /** The device has fingerprint hardware and at least one enrolled fingerprint. */
    public static boolean isWorkingWithFingerprintsPossible(@NonNull Context context) {
        final FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        // Hardware is checked first, so devices without a sensor never query enrolments.
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /** Draws the drawable into a new bitmap of the given size. */
    @NonNull
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable, int width, int height) {
        // A bitmap drawable is scaled with filtering instead of redrawn; other drawables, or one
        // with a null bitmap, are drawn onto a new ARGB_8888 canvas stretched to width by height.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The screen of the device. */
    public static final class Screen {

        /** Devices whose smallest screen width is at least this many dp are tablets. */
        private static final int TABLET_MIN_WIDTH_DP = 600;

        private Screen() {
        }

        public static boolean isTablet(@NonNull Context context) {
            // A smallest width of 600 dp or more counts as a tablet in both orientations, since
            // the smallest width does not change when the device rotates.
            return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
        }

        public static boolean isPhone(@NonNull Context context) {
            return !isTablet(context);
        }

        /** The full size of the display in pixels. */
        @NonNull
        public static Point getScreenSize(@NonNull Context context) {
            final Point size = new Point();
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                // getRealSize includes the system bars; the fallback display metrics may exclude
                // them, so the two paths can differ on the same device.
                windowManager.getDefaultDisplay().getRealSize(size);
            } else {
                final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                size.set(metrics.widthPixels, metrics.heightPixels);
            }
            return size;
        }
    }
}

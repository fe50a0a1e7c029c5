/*
 * Puts either a bundled drawable or a Glide-loaded image into an ImageView, and empties Glide's
 * caches. Every path leaves the view with some image.
 */
package com.lanvino.common.customelements.internal;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.ThreadExecutors;

/**
 * Images the brand delivers at run time (by address in a setting) instead of in the app.
 */
public final class RemoteBitmapUtils {

    private RemoteBitmapUtils() {
    }

    /**
     * Shows the image whose address the setting holds when run-time branding is on and the
     * setting is not empty; otherwise, and while loading or on failure, the app's own image.
     */
    public static void insertRuntimeBranded(@NonNull ImageView view, @NonNull ESetting addressSetting, @DrawableRes int defaultImage) {
        Settings settings = Settings.get(view.getContext());
        String address = settings.getStr(addressSetting);
        if (!settings.getBool(ESetting.FeatureRuntimeBranding) || TextUtils.isEmpty(address)) {
            view.setImageResource(defaultImage);
            return;
        }
        // into(view) ties the request to this view, so a later load into the same view replaces
        // it.
        Glide.with(view).load(address).placeholder(defaultImage).error(defaultImage).into(view);
    }

    /**
     * Drops the loaded images from memory (main thread only), and from the disk cache too if
     * asked.
     */
    public static void clear(boolean includeDisk) {
        // Uses the application context, so clearing works without any view.
        final Glide glide = Glide.get(BriaGraph.application);
        glide.clearMemory();
        if (includeDisk) {
            // Glide's disk clear must not run on the main thread, so it is handed to
            // scheduleHeavyWork; the memory clear above runs where it is called.
            ThreadExecutors.scheduleHeavyWork(glide::clearDiskCache);
        }
    }
}

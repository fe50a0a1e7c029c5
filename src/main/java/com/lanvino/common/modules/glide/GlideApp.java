/*
 * Static wrappers over Glide.with for a Context or an Activity. The private constructor keeps the
 * class from being instantiated, and callers get Glide's own RequestManager with no extra options.
 */
package com.lanvino.common.modules.glide;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry to Glide, written in the form Glide's annotation processor generates: it hands
 * out Glide's request managers.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static RequestManager with(@NonNull Context context) {
        return Glide.with(context);
    }

    @NonNull
    public static RequestManager with(@NonNull Activity activity) {
        return Glide.with(activity);
    }
}

/*
 * Turns a SIP status code and reason phrase into a user text by looking up string resources by a
 * built name, trying the phrase first and the code second.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The texts shown to the user for SIP errors. With branded errors on, the text comes from the
 * string resource tSipErr_REASON (the reason phrase in upper case, words joined by '_', such as
 * tSipErr_REQUEST_TIMEOUT) or else tSipErr_CODE (such as tSipErr_408).
 */
public final class BriaSipError {

    static final String PREFIX = "tSipErr_";

    private BriaSipError() {
    }

    /**
     * The user text for the error; "" when branded errors are off. When no resource has it, the
     * name of the resource that was looked for is returned (tSipErr_CODE).
     */
    @NonNull
    public static String getUserMsg(@NonNull Context context, boolean brandedErrors, int code, String message) {
        if (!brandedErrors) {
            return "";
        }
        if (!TextUtils.isEmpty(message)) {
            // Locale.US keeps upper-casing independent of the device language; each run of other
            // characters becomes one '_', so " Not-Found! " trims to "Not-Found!" and becomes
            // NOT_FOUND_.
            final String reason = message.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", "_");
            final String text = getString(context, PREFIX + reason);
            if (text != null) {
                return text;
            }
        }
        final String text = getString(context, PREFIX + code);
        return text != null ? text : PREFIX + code;
    }

    private static String getString(Context context, String name) {
        // getIdentifier returns 0 for a missing name, which is mapped here to null.
        final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}

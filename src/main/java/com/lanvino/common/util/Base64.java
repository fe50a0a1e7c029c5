/*
 * Wraps android.util.Base64 with NO_WRAP, which drops the line breaks that the default flags
 * insert every 76 characters.
 */
package com.lanvino.common.util;

import android.support.annotation.NonNull;

/**
 * Base64 (RFC 4648) encoding on one line, as HTTP basic authentication headers need it.
 */
public final class Base64 {

    private Base64() {
    }

    @NonNull
    public static String encodeBytes(@NonNull byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}

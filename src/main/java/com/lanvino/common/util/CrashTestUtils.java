/*
 * onCall returns false for every number except the crash test code on a debug build. For that code
 * it throws instead of returning, so the exception escapes to whoever asked about the number.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Crashes on purpose when a debug build dials the crash test code, to test crash reporting.
 */
public final class CrashTestUtils {

    /** Dialing this in a debug build throws an uncaught exception. */
    static final String CRASH_JAVA_CODE = "*#crash#";

    /**
     * No instances; the class only holds the static check.
     */
    private CrashTestUtils() {
    }

    /**
     * Handles the number when it is the crash test code of a debug build.
     *
     * @return true when the number was the test code (then no call is to be placed)
     */
    public static boolean onCall(@NonNull String number, @NonNull Context context) {
        // The number is trimmed, so spaces around the code still match, but the match is otherwise
        // exact and case-sensitive. A release build returns false even for the code.
        if (!Utils.Build.isDebug(context) || !CRASH_JAVA_CODE.equals(number.trim())) {
            return false;
        }
        throw new RuntimeException("Crash test dialed: " + number);
    }
}

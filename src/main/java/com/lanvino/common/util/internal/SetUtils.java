/*
 * Union and intersection that copy into a new HashSet before changing anything, so the callers'
 * sets stay as they were.
 */
package com.lanvino.common.util.internal;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Set algebra that leaves its arguments unchanged.
 */
public final class SetUtils {

    private SetUtils() {
    }

    /** A new set of the elements in either set. */
    @NonNull
    public static <T> Set<T> union(@NonNull Set<? extends T> a, @NonNull Set<? extends T> b) {
        // The result is a mutable HashSet, so any order that a or b had is lost.
        final Set<T> result = new HashSet<>(a);
        result.addAll(b);
        return result;
    }

    /** A new set of the elements in both sets. */
    @NonNull
    public static <T> Set<T> intersection(@NonNull Set<? extends T> a, @NonNull Set<? extends T> b) {
        final Set<T> result = new HashSet<>(a);
        // Membership is decided by b's contains, so b's own equality rules apply.
        result.retainAll(b);
        return result;
    }
}

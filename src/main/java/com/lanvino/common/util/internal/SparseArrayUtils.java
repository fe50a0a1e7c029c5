/*
 * Linear-scan helpers that treat a SparseArray as a collection of values. Items are matched with
 * equals, and null is equal only to null.
 */
package com.lanvino.common.util.internal;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@link SparseArray}, which has no collection methods of its own.
 */
public final class SparseArrayUtils {

    private SparseArrayUtils() {
    }

    /** The key of the first entry holding the item (compared with equals), or -1. */
    public static <T> int findKey(@NonNull SparseArray<T> array, T item) {
        // Indices run in ascending key order, so when several entries match, the smallest key is
        // returned.
        for (int i = 0; i < array.size(); i++) {
            final T value = array.valueAt(i);
            if (value == null ? item == null : value.equals(item)) {
                return array.keyAt(i);
            }
        }
        return -1;
    }

    /** Removes every entry holding the item (compared with equals). */
    public static <T> void removeItem(@NonNull SparseArray<T> array, T item) {
        // Walking backwards keeps the indices still to visit valid after each removeAt.
        for (int i = array.size() - 1; i >= 0; i--) {
            final T value = array.valueAt(i);
            if (value == null ? item == null : value.equals(item)) {
                array.removeAt(i);
            }
        }
    }

    /** Puts every entry of {@code from} into {@code to}, under the same keys. */
    public static <T> void addAll(@NonNull SparseArray<T> from, @NonNull SparseArray<T> to) {
        for (int i = 0; i < from.size(); i++) {
            // put overwrites, so a key present in both arrays ends up with from's value.
            to.put(from.keyAt(i), from.valueAt(i));
        }
    }

    /** The values in key order. */
    @NonNull
    public static <T> List<T> toList(@NonNull SparseArray<T> array) {
        // Index order is ascending key order, so the list is sorted by key, without the keys
        // themselves.
        final List<T> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }
}

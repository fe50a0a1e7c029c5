/*
 * A key-value map backed by a ConcurrentHashMap, so any thread may call it. save with a null value
 * deletes the key, and destroy only empties the map.
 */
package com.lanvino.common.uiframework.helpers;

import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide memory of screens for values that should outlive a screen instance (dialog
 * arguments and the like). Nothing valuable goes here: it lives only as long as the process.
 */
public class UiStorage {

    private final Map<String, Object> mValues = new ConcurrentHashMap<>();

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public void save(String key, @Nullable Object value) {
        // ConcurrentHashMap rejects null values, so null means delete; restore then returns null,
        // the same as for a key that was never saved.
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    @Nullable
    public Object restore(String key) {
        return mValues.get(key);
    }

    public void clear(String key) {
        mValues.remove(key);
    }

    public void clear() {
        mValues.clear();
    }

    public void destroy() {
        clear();
    }
}

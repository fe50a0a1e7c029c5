/*
 * An immutable pair of a selected row's identifier and its position. The position is an Optional
 * and is empty when the index is unknown, so a selection can still be kept by identifier alone.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.support.annotation.NonNull;

import com.lanvino.common.util.Optional;

/**
 * A selected item of a multi-select list: its unique identifier, and its position when known.
 */
final class RecyclerSelectedItem {

    @NonNull
    private final String mIdentifier;
    @NonNull
    private final Optional<Integer> mIndex;

    RecyclerSelectedItem(@NonNull String identifier, @NonNull Optional<Integer> index) {
        mIdentifier = identifier;
        mIndex = index;
    }

    @NonNull
    String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    Optional<Integer> getIndex() {
        return mIndex;
    }
}

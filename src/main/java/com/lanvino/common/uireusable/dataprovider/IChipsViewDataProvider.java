/*
 * A single lookup that maps a chip's identifier back to its item.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Finds the item a picker's chip stands for by the item's unique identifier.
 */
public interface IChipsViewDataProvider<DataType> {

    /**
     * Null when no item has that id.
     */
    @Nullable
    DataType getItemById(@NonNull String id);
}

package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.Nullable;

/**
 * The items a list shows, by position.
 */
public interface ISimpleDataProvider<DataType> {

    int getItemsCount();

    @Nullable
    DataType getItemAt(int position);

    /**
     * Releases what the provider holds; it gives no items afterwards.
     */
    void clean();
}

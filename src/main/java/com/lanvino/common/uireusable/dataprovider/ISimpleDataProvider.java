/*
 * Read access to a list's items by position, plus a clean-up call.
 */
package com.lanvino.common.uireusable.dataprovider;

/**
 * The items a list shows, by position.
 */
public interface ISimpleDataProvider<DataType> {

    int getItemsCount();

    DataType getItemAt(int position);

    /**
     * Releases what the provider holds; it gives no items afterwards.
     */
    void clean();
}

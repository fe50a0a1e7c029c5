/*
 * Extends the loading callbacks with notices for single-item changes, passing the affected
 * position for removals and updates.
 */
package com.lanvino.common.uireusable.dataprovider;

public interface IExtraFilterableDataProviderListener extends IFilterableDataProvider.DataProviderListener {
    void addedItem();
    void removedItem(Integer _position);
    void updatedItem(Integer _position);
}

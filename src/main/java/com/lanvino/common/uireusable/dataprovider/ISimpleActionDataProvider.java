package com.lanvino.common.uireusable.dataprovider;

/**
 * A provider whose items the user can act on.
 */
public interface ISimpleActionDataProvider {

    /**
     * Removes the item at the position (deletes what it stands for).
     */
    void removeActiveItem(int position);
}

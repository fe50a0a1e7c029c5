package com.lanvino.common.uireusable.dataprovider;

/**
 * Hears of changes to the items of a provider.
 */
public interface IDataChangeListener {

    /**
     * The item at the position changed.
     */
    void onItemChanged(int position);

    /**
     * Any number of items changed.
     */
    void onDataSetChanged();
}

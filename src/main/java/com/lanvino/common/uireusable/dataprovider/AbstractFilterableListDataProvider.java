/*
 * Keeps the list currently shown in mDisplayedData and serves counts and items from it under the
 * inherited mLock. The full and filtered results come from the two abstract methods, and filtering
 * always starts from a fresh full set. swapData replaces the shown list with a copy.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A filterable provider backed by a list: subclasses give the full list and the list filtered
 * by a query; both are built on the filter's worker thread.
 */
public abstract class AbstractFilterableListDataProvider<DataType>
        extends AbstractFilterableDataProvider<DataType, List<DataType>> {

    /**
     * Replaced whole, never changed in place, and read only under mLock.
     */
    @NonNull
    protected List<DataType> mDisplayedData = Collections.emptyList();
    private boolean mIsDestroyed;

    @Override
    public int getItemsCount() {
        synchronized (mLock) {
            return mDisplayedData.size();
        }
    }

    /**
     * Null for a position outside the list.
     */
    @Override
    public DataType getItemAt(int position) {
        synchronized (mLock) {
            // The range test and get() run under the same lock, so the size can't change between
            // them.
            return position >= 0 && position < mDisplayedData.size() ? mDisplayedData.get(position) : null;
        }
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public void clean() {
        synchronized (mLock) {
            mIsDestroyed = true;
            // After clean() the provider reports zero items and stays flagged as destroyed;
            // nothing here resets the flag.
            mDisplayedData = Collections.emptyList();
        }
    }

    @Override
    protected void swapData(@Nullable List<DataType> contents) {
        synchronized (mLock) {
            // Copies the list, so later changes to the caller's list don't show; null gives an
            // empty list.
            mDisplayedData = contents == null ? Collections.<DataType>emptyList() : new ArrayList<>(contents);
        }
    }

    @Override
    protected List<DataType> getFullResults() {
        return provideFullDataSet();
    }

    @Override
    protected List<DataType> getFilteredResults(@NonNull String constraint) {
        return provideFilteredDataSet(provideFullDataSet(), constraint);
    }

    @NonNull
    protected abstract List<DataType> provideFullDataSet();

    @NonNull
    protected abstract List<DataType> provideFilteredDataSet(@NonNull List<DataType> fullDataSet, @NonNull String query);
}

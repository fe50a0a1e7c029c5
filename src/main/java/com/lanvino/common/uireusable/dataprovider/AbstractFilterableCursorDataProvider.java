package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.util.Preconditions;

/**
 * Cursor-backed provider; all cursor access goes through mLock so a swap or close cannot happen
 * during a read.
 */
public abstract class AbstractFilterableCursorDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, Cursor> {

    @Nullable
    protected ContentResolver mContentResolver;
    @Nullable
    protected Cursor mDisplayedData;

    private boolean mIsDestroyed;

    public AbstractFilterableCursorDataProvider(Context context) {
        mContentResolver = context.getApplicationContext().getContentResolver();
    }

    @Override
    public int getItemsCount() {
        synchronized (mLock) {
            // A closed or missing cursor counts as empty, so reads after clean() or before the
            // first load return nothing instead of failing.
            if (mDisplayedData == null || mDisplayedData.isClosed()) {
                return 0;
            }
            return mDisplayedData.getCount();
        }
    }

    @Override
    public DataType getItemAt(int position) {
        // Negative positions fail fast; positions past the end return null instead of throwing.
        Preconditions.checkArgument(position >= 0, "Position must not be negative. Value: " + position);
        synchronized (mLock) {
            if (position >= getItemsCount()) {
                return null;
            }
            return constructDataObject(mDisplayedData, position);
        }
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    /**
     * Marks the provider destroyed, closes the cursor and drops the resolver; later loads get a
     * null resolver.
     */
    @Override
    public void clean() {
        synchronized (mLock) {
            mIsDestroyed = true;
            if (mDisplayedData != null && !mDisplayedData.isClosed()) {
                mDisplayedData.close();
            }
            mDisplayedData = null;
            mContentResolver = null;
        }
    }

    /**
     * The old cursor is closed before being replaced, so the provider owns every cursor passed
     * here and callers must not keep using the old one.
     */
    @Override
    protected void swapData(@Nullable Cursor cursor) {
        synchronized (mLock) {
            if (mDisplayedData != null) {
                mDisplayedData.close();
            }
            mDisplayedData = cursor;
        }
    }

    /**
     * Runs on the filter worker thread without taking mLock.
     */
    @Override
    protected Cursor getFullResults() {
        return provideFullDataSet(mContentResolver);
    }

    @Override
    protected Cursor getFilteredResults(@NonNull String query) {
        return provideFilteredDataSet(mContentResolver, query);
    }

    /**
     * Generates a Cursor for the whole available data set.
     * Implement this instead of {@link #getFullResults()}.
     *
     * @param contentResolver to use for building of the Cursor
     * @return cursor with the data set
     */
    @NonNull
    protected abstract Cursor provideFullDataSet(@NonNull ContentResolver contentResolver);

    /**
     * Generates a Cursor for a data set filtered by the given query.
     * Implement this instead of {@link #getFilteredResults(String)}.
     *
     * @param contentResolver to use for building of the Cursor
     * @param query           that the data needs to match
     * @return cursor with the data set
     */
    @NonNull
    protected abstract Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query);

    /**
     * Constructs the data object that a UI adapter would display.
     *
     * @param cursor   that contains all the needed information for building the data object
     * @param position of the item that this call should correspond to
     * @return non-null instance of the item at the requested position
     */
    @NonNull
    protected abstract DataType constructDataObject(@NonNull Cursor cursor, int position);
}

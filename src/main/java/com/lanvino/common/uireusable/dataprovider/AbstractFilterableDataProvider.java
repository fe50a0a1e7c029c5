package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Abstraction for generating and providing data sets.
 * Generation logic will run in a separate thread.
 *
 * @param <DataType>    type of the results
 * @param <BackingType> type of the data backing (such as cursor, list, iterator)
 */
public abstract class AbstractFilterableDataProvider<DataType, BackingType> implements IFilterableDataProvider<DataType> {

    /**
     * Filtering runs on the Filter worker thread; results are applied on the UI thread in
     * publishResults.
     */
    private static final String TAG = AbstractFilterableDataProvider.class.getSimpleName();

    protected final Object mLock = new Object();

    private SyncObservableDelegate<DataProviderListener> mObservers = new SyncObservableDelegate<>();
    protected boolean mDataLoading;

    private String mSearchQuery = "";

    /**
     * The search query is recorded on the worker thread, before results are published, so
     * getSearchQuery can show the new query while older data is still displayed.
     */
    private Filter mFilter = new Filter() {

        @WorkerThread
        @Override
        protected FilterResults performFiltering(@NonNull CharSequence constraint) {
            FilterResults results = new FilterResults();
            BackingType dataSet;
            // An empty or null constraint loads the full data set and clears the stored query.
            if (!TextUtils.isEmpty(constraint)) {
                mSearchQuery = constraint.toString();
                dataSet = getFilteredResults(constraint.toString());
            } else {
                mSearchQuery = "";
                dataSet = getFullResults();
            }
            results.values = dataSet;
            return results;
        }

        @UiThread
        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            BackingType dataSet = (BackingType) filterResults.values;
            // Data is swapped before loading is cleared and listeners notified, so listeners see
            // the new data and count.
            swapData(dataSet);
            mDataLoading = false;
            mObservers.notifyObservers(iDataProviderListener -> iDataProviderListener.onDataLoaded(isEmpty()));
        }
    };

    @Override
    public boolean isEmpty() {
        return getItemsCount() == 0;
    }

    @Override
    public boolean isDataLoading() {
        return mDataLoading;
    }

    @Override
    public void attachWeakListener(@NonNull DataProviderListener listener) {
        mObservers.attachWeakObserver(listener);
    }

    @Override
    public void detachWeakListener(@NonNull DataProviderListener listener) {
        mObservers.detachObserver(listener);
    }

    @Override
    @UiThread
    public void filterData(@NonNull CharSequence query) {
        // Listeners hear onDataLoading before the filter starts; every call ends in one
        // onDataLoaded from publishResults.
        mDataLoading = true;
        mObservers.notifyObservers(AbstractFilterableDataProvider.DataProviderListener::onDataLoading);
        mFilter.filter(query);
    }

    @Override
    public void refilter() {
        // Reruns the last query, e.g. after criteria change, without the caller tracking it.
        filterData(getSearchQuery());
    }

    /**
     * Calls getItemAt for every item, which builds each item, so it is costly on large sets.
     */
    public void dumpInfo(@NonNull String tag) {
        StringBuilder dump = new StringBuilder();
        dump.append("Object instance: ");
        dump.append(this.toString());

        dump.append("\nItems inside: ");
        int count = getItemsCount();
        if (count == 0) {
            dump.append("None");
        } else {
            for (int i = 0; i < count; i++) {
                dump.append("\n");
                dump.append(getItemAt(i));
            }
        }

        Log.d(tag, dump.toString());
    }

    @NonNull
    @Override
    public String getSearchQuery() {
        return mSearchQuery;
    }

    protected void fireOnDataLoaded(boolean isEmpty) {
        mObservers.notifyObservers(iDataProviderListener -> iDataProviderListener.onDataLoaded(isEmpty));
    }

    /**
     * Swaps the inner data of this object with the new data
     *
     * @param contents to be wrapped for display
     */
    protected abstract void swapData(@Nullable BackingType contents);

    /**
     * Returns an abstract data set that backs this object, without any constraints.
     *
     * @return the data set suiting the requirements
     */
    protected abstract BackingType getFullResults();

    /**
     * Returns an abstract data set that backs this object, filtered by a given constraint.
     *
     * @param constraint used for filtering the resulting data set
     * @return the data set suiting the requirements
     */
    protected abstract BackingType getFilteredResults(@NonNull String constraint);
}

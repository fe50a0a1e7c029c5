package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * Data provider whose contents can be narrowed by a text filter; loads run asynchronously and
 * report to weakly held listeners.
 */
public interface IFilterableDataProvider<DataType> extends ISimpleDataProvider<DataType> {
	
	public static interface DataProviderListener {
		/**
		 * Called from UI thread
		 */
		public void onDataLoading();
		
		/**
		 * Called from UI thread
		 * @param isCancelled - True if the data loading finished because it was cancelled
		 * which can occur if the filter text changes or if it is destroyed
		 */
		public void onDataLoaded(boolean isCancelled);
	}
	
	/**
	 * Must be called from UI thread
	 * @param filterText - A non-null string. You can send an empty string (no need to use "")
	 * to get the data which hasn't been filtered.
	 */
	@UiThread
	public void filterData(@NonNull CharSequence filterText);
	
	/**
	 * Returns true if there is nothing in this data provider. Must be thread safe.
	 */
	public boolean isEmpty();

	/**
	 * Must be called from UI thread
	 */
	@UiThread
	public void refilter();

	/**
	 * The listener is held weakly, so the caller must keep its own reference for callbacks to keep
	 * arriving.
	 */
	public void attachWeakListener(@NonNull DataProviderListener listener);

	/**
	 * Do not leak memory! Make sure you call this
	 * in a method which is guaranteed to be called for your listener, such as onDestroy.
	 */
	public void detachWeakListener(@NonNull DataProviderListener listener);
	
	public boolean isDestroyed();
	
	public boolean isDataLoading();
	
	@NonNull
	public String getSearchQuery();
	
}

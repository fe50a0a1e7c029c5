/*
 * Creates a filterable data provider on first access through the subclass factory, registers
 * itself on it as a weak listener, and passes the provider's loading and loaded callbacks on as
 * DATA_LOADING and DATA_LOADED presenter events while keeping a loading flag. initialize() goes
 * through getDataProvider(), so its first call builds the provider and starts a refilter;
 * refilter() does nothing before that. onDestroy() cleans the provider and drops it, so a later
 * getDataProvider() builds a new one.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.util.LogUtils;

public abstract class AbstractAdvancedPickerPresenter<DataType extends IdentifiableChipEntry>
        extends AbstractPickerPresenter<DataType> implements IFilterableDataProvider.DataProviderListener {
    @Nullable
    protected IFilterableDataProvider<DataType> mDataProvider;
    /**
     * Set by onDataLoading() and cleared by onDataLoaded(); false until the provider first reports
     * loading.
     */
    private boolean mIsDataLoading;

    @Override
    @NonNull
    public IFilterableDataProvider<DataType> getDataProvider() {
        // The listener is attached only when a provider is created, so each provider gets one
        // registration from this presenter.
        if (mDataProvider == null) {
            mDataProvider = createDataProvider();
            mDataProvider.attachWeakListener(this);
        }
        return mDataProvider;
    }

    @Override
    @MainThread
    public void onDestroy() {
        super.onDestroy();
        if (mDataProvider != null) {
            mDataProvider.clean();
            mDataProvider = null;
        }
    }

    protected abstract IFilterableDataProvider<DataType> createDataProvider();

    @Override
    public void initialize() {
        getDataProvider().refilter();
    }

    @Override
    public void onDataLoaded(boolean isEmpty) {
        LogUtils.debug(this, "onDataLoaded(): Data is empty: " + isEmpty);
        // The flag is cleared before DATA_LOADED is fired, so subscribers see false while handling
        // it.
        mIsDataLoading = false;
        firePresenterEvent(PickerPresenterEvents.DATA_LOADED, isEmpty);
    }

    @Override
    public void onDataLoading() {
        LogUtils.debug(this, "onDataLoading()");
        mIsDataLoading = true;
        firePresenterEvent(PickerPresenterEvents.DATA_LOADING);
    }

    public void refilter() {
        if (mDataProvider != null) {
            mDataProvider.refilter();
        }
    }

    public boolean isDataLoading() {
        return mIsDataLoading;
    }
}

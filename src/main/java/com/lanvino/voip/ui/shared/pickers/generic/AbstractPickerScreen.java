/*
 * Base picker screen that lists items from the presenter's data in a recycler, shows the user's
 * picks as chips in a searchable chips view, and hands the chosen chips to the presenter. onCreate
 * wires the adapter, chips view and letter index, then sets single or multi choice and restores
 * the selection from the bundle; onStart subscribes to the presenter and starts its first load.
 * Presenter events drive the UI: loading freezes the list behind a spinner, loaded shows the list
 * or an empty message, processed closes the progress dialog and calls the subclass hook.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.RecyclerSingleTouchListener;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.voip.R;
import com.seraphim.chips.Chip;
import com.seraphim.chips.ChipsListener;
import com.seraphim.chips.ChipsView;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * @param <Presenter> Presenter for data operations.
 * @param <DataType> Type of items in picker ({@link com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry}).
 */
public abstract class AbstractPickerScreen<Presenter extends AbstractPickerPresenter<DataType>, DataType extends IdentifiableChipEntry>
        extends AbstractScreen<Presenter> implements ChipsListener<DataType>, OnRecyclerItemClickListener {

    /**
     * Bundle key for a String array of item ids to preselect; restoreState() reads it only when
     * the bundle has no saved adapter state.
     */
    public static final String INITIALLY_SELECTED_IDS = "initially_selected_ids";

    /**
     * Bundle key for the selection cap: 1 switches to single choice, any value above 1 caps multi
     * choice, and 0 or less leaves multi choice without an adapter cap.
     */
    public static final String MAX_NUMBER_OF_CHOICES = "max_number_of_choices";

    private static final String TAG = "AbstractPickerScreen";

    /**
     * Keys under which onSaveState() stores the adapter's bundle and the typed chips text, read
     * back by restoreState().
     */
    private static final String ADAPTER_STATE = "PICKER_SCREEN_ADAPTER_STATE";

    private static final String CHIPS_VIEW_TEXT_STATE = "CHIPS_VIEW_TEXT_STATE";

    /**
     * Used when there is no bundle or it lacks MAX_NUMBER_OF_CHOICES, so multi choice defaults to
     * a cap of 20.
     */
    protected static final int STANDARD_LIMIT = 20;

    @InjectView(R.id.picker_screen_recycler_view)
    protected RecyclerView mRecyclerView;

    @InjectView(R.id.picker_screen_chips_view)
    protected ChipsView<DataType> mChipsView;

    @InjectView(R.id.picker_screen_text)
    protected TextView mText;

    @ColorView(fore = ESetting.ColorBrandTint)
    @InjectView(R.id.picker_progress_bar_fullscreen)
    protected ProgressBar mProgressBar;

    @ColorView(back = ESetting.ColorBrandTint, inv = true, tag = 9)
    @InjectView(R.id.picker_screen_index_letters)
    protected IndexLettersView mIndexLettersView;

    @InjectView(R.id.screen_toolbar_left_spinner)
    protected AppCompatSpinner mSpinner;

    /**
     * Built by the subclass in onCreate and null before then, which is why isInSingleChoiceMode()
     * checks it.
     */
    protected AbstractMultiSelectRecyclerAdapter<DataType, ?> mAdapter;

    /**
     * Not null once setBundle() has run, since it stores an empty Bundle in place of null.
     */
    protected Bundle mBundle;

    private ProgressDialog mProgressDialog;

    /**
     * Background job that turns the restored selection into chips; it is disposed before each new
     * load and in onStop().
     */
    private Disposable mLoadChipsBySelection;

    /**
     * Max number of allowed selections.
     */
    private int mMaximumNumberOfSelections = -1;

    /**
     * Timeout that dismisses the progress dialog. It is disposed on DATA_PROCESSED and in onStop().
     */
    private Disposable mDisposable;

    @Override
    @MainThread
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter has to exist before setChoiceMode() and restoreState() run below, since both
        // configure it.
        mAdapter = createAdapter();
        mAdapter.setOnItemClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnItemTouchListener(new RecyclerSingleTouchListener());
        mRecyclerView.setAdapter(mAdapter);

        mChipsView.setMode(ChipsView.Mode.ONLY_SUGGESTIONS);
        mChipsView.setHint(R.string.tSearch);
        mChipsView.setChipsListener(this);

        // Dragging along the letter strip converts the drag offset into a list position and jumps
        // the list there.
        mIndexLettersView.setDragListener((positionOffset) -> {
            final int indexForHeight = mIndexLettersView.getPositionForHeight(positionOffset);
            layoutManager.scrollToPosition(indexForHeight);
        });
        mIndexLettersView.setFinishedListener((tagLetterMap) -> {
            //Show index letters view once indexing is finished.
            mIndexLettersView.setVisibility(View.VISIBLE);
        });

        // Giving the message view a no-op click listener makes it clickable, so it consumes taps
        // instead of letting them fall through.
        mText.setOnClickListener((view) -> {
            //Drop clicks on the message
        });

        // Order matters: the selection mode and cap are set on the adapter before restoreState()
        // selects ids. All three read the same savedInstanceState, which therefore also carries
        // MAX_NUMBER_OF_CHOICES and INITIALLY_SELECTED_IDS.
        setChoiceMode(savedInstanceState);
        setBundle(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * Saved adapter state takes priority over INITIALLY_SELECTED_IDS, so a recreated screen keeps
     * the user's edits instead of reapplying the initial ids; in both cases the chips are rebuilt
     * from the adapter's selection in the background. A null bundle restores nothing.
     */
    private void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Try to restore initial or user prepared selected items.
            final Bundle savedAdapterState = savedInstanceState.getBundle(ADAPTER_STATE);

            if (savedAdapterState != null) {
                // Restoring previously stored state.
                mAdapter.restoreState(savedAdapterState);
                loadChipsBySelection();
            } else {
                if (savedInstanceState.containsKey(INITIALLY_SELECTED_IDS)) {
                    final String[] selectedIds = savedInstanceState.getStringArray(INITIALLY_SELECTED_IDS);
                    //Check if not null.
                    if (selectedIds != null) {
                        mAdapter.setSelectedIds(selectedIds);
                        loadChipsBySelection();
                    }
                }
            }

            if (savedInstanceState.containsKey(CHIPS_VIEW_TEXT_STATE)) {
                // Restoring typed text.
                mChipsView.setText(savedInstanceState.getString(CHIPS_VIEW_TEXT_STATE, ""));
            }
        }
    }

    //
    // ─── LIFECYCLE ──────────────────────────────────────────────────────────────────
    //

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        // Subscribing before initialize() means the events fired while the first load runs are
        // delivered to this screen.
        super.onStart(savedInstanceState);
        getPresenter().subscribe(this);
        getPresenter().initialize();
    }

    @MainThread
    @Override
    public void onSaveState(@NonNull Bundle outState) {

        // Adding adapter state.
        outState.putBundle(ADAPTER_STATE, mAdapter.saveState());

        // Adding entered text in the chips view.
        outState.putString(CHIPS_VIEW_TEXT_STATE, mChipsView.getText());

        super.onSaveState(outState);
    }

    @Override
    @MainThread
    public void onStop(boolean appBeingClosed) {
        super.onStop(appBeingClosed);
        // Presenter events stop while stopped, and the dialog timeout and chips load are cancelled
        // so their callbacks do not run against a stopped screen.
        getPresenter().unsubscribe();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        dispose(mLoadChipsBySelection);
    }

    @Override
    @MainThread
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);

        // Both listeners are cleared and indexing is stopped so the letter view no longer calls
        // back into this screen.
        mIndexLettersView.setFinishedListener(null);
        mIndexLettersView.stopIndexing();
        mIndexLettersView.setDragListener(null);

        //Keep the presenter across configuration changes.
        if (!getActivity().isChangingConfigurations()) {
            destroyPresenter();
        }
    }

    //
    // ─── PRESENTER ──────────────────────────────────────────────────────────────────
    //

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        final IPresenterEventTypeEnum eventType = event.getType();

        // While loading, the list's layout and scrolling stay frozen until DATA_LOADED, and the
        // letter strip is hidden until indexing finishes again.
        if (eventType == AbstractPickerPresenter.PickerPresenterEvents.DATA_LOADING) {
            debug("onPresenterEvent(): Data loading");
            mRecyclerView.setLayoutFrozen(true);
            showProgressView();
            mIndexLettersView.setVisibility(View.GONE);
        } else if (eventType == AbstractPickerPresenter.PickerPresenterEvents.DATA_LOADED) {
            // Refresh and show the list of items only once the data is loaded.
            debug("onPresenterEvent(): Data loaded");
            mAdapter.notifyDataChanged();
            mRecyclerView.setLayoutFrozen(false);
            // The payload is the provider's isEmpty flag, which chooses between showing the list
            // and showing the empty-state text.
            dismissProgressView((Boolean) event.getData());
            // Indexing restarts over the newly loaded provider; the finished listener set in
            // onCreate then makes the letter strip visible.
            mIndexLettersView.scheduleIndexing(((AbstractPickerPresenter<?>) getPresenter()).getDataProvider());
        } else if (event.getType() == AbstractPickerPresenter.PickerPresenterEvents.DATA_PROCESSED) {
            // The 5-second timeout is cancelled first so it cannot close the dialog and show a
            // failure toast after a result has arrived.
            dispose(mDisposable);
            dismissProgressDialog();
            onDataProcessed(event.getData());
        }
    }

    /**
     * Loads chips from a source for user's selection.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    private void loadChipsBySelection() {
        // Cancels any earlier load so its chips are not added on top of this one.
        dispose(mLoadChipsBySelection);

        final IChipsViewDataProvider<DataType> chipsDataProvider = getPresenter().getChipsDataProvider();
        // Ids are resolved on the computation scheduler and the chips are added on the main
        // thread. Example: selected ids [a, b, c] where the provider does not know b give chips
        // for a and c only.
        mLoadChipsBySelection = Single.fromCallable(() -> {
            final List<String> selectedIds = mAdapter.getSelectedIds();

            final List<DataType> chips = new ArrayList<DataType>();
            for (String id : selectedIds) {
                // Skip ids that the data provider doesn't know.
                final DataType entry = chipsDataProvider.getItemById(id);

                if (entry != null) {
                    chips.add(entry);
                }
            }

            return chips;
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((chips) -> {
                    // Detaching the listener while adding the chips.
                    mChipsView.setChipsListener(null);

                    // Populating previously selected chips.
                    for (DataType chip : chips) {
                        // Because the listener is detached, these additions do not reach
                        // onChipAdded(), which would clear the typed text that restoreState() puts
                        // back.
                        mChipsView.addChip(chip);
                    }

                    mChipsView.setChipsListener(AbstractPickerScreen.this);
                }, (throwable) -> CrashInDebug.with(TAG, throwable));
    }

    //
    // ─── ON ITEM CLICKED ────────────────────────────────────────────────────────────
    //

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(View view, int itemPosition) {
        // These guards drop taps that arrive while the adapter's data is missing or no longer
        // matches the list, such as position 5 when only 3 items remain; each one logs and
        // returns.
        if (mAdapter.getDataProvider() == null) {
            //The adapter has no data provider.
            return;
        }

        final int dataSize = mAdapter.getItemCount();

        if (dataSize == 0) {
            Log.w(TAG, "The index is " + itemPosition + " but size is 0. Possibly the data invalidation issue.");
            return;
        }

        if (0 > itemPosition || dataSize <= itemPosition) {
            final int maxIndex = dataSize - 1;
            Log.w(TAG, "The index [" + itemPosition + "] is out of bounds [0.." + maxIndex + "]. Possibly the data invalidation issue.");
            return;
        }

        final DataType item = mAdapter.getDataProvider().getItemAt(itemPosition);

        if (item == null) {
            Log.w(TAG, "The item by pos [" + itemPosition + "] is null! Possibly the data invalidation issue.");
            return;
        }

        // Single choice submits the tapped item at once, wrapped as the only chip in a list; multi
        // choice toggles that item's chip instead.
        if (isInSingleChoiceMode()) {
            processData(constructFakeList(item));
        } else {
            // Checking if Chip for such DataProvider's item already exists, if so - removing it
            final List<Chip<DataType>> chips = mChipsView.getChips();
            if (getPresenter().contains(chips, item)) {
                // Chips are matched by unique identifier rather than by reference, so the removal
                // does not depend on object identity.
                mChipsView.removeChipBy(item, (left, right) -> {
                    return left.getUniqueIdentifier().equals(right.getUniqueIdentifier());
                });
            } else {
                // With the cap reached the chip is not added: the row goes to selectByIndex() and
                // a toast is shown. Example: with a cap of 20 and 20 chips, the 21st tap is
                // refused; with no cap the limit is Integer.MAX_VALUE.
                if (mChipsView.getChips().size() == mMaximumNumberOfSelections) {
                    //Max number of selections reached.
                    mAdapter.selectByIndex(itemPosition);
                    toastShort(R.string.tMaxGCParticipantsReached);
                    return;
                }

                mChipsView.addChip(item);
            }
        }
    }

    /**
     * @return <code>true</code> for single choice, <code>false</code> for multi choice.
     */
    protected boolean isInSingleChoiceMode() {
        final AbstractMultiSelectRecyclerAdapter<?, ?> adapter = mAdapter;

        if (adapter == null) {
            // The menu is built in AbstractScreen.onCreate, before the adapter exists: Done stays
            // until setChoiceMode() knows the mode and removes it for single choice.
            return false;
        }

        return adapter.getSelectionMode() == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single;
    }

    /**
     * To be overriden by the picker based on type.
     *
     * @param arguments The arguments that might carry the information for the choice mode.
     * @return The maximum number of allowed Chips/selections.
     */
    protected int getMaximumNumberOfSelections(@Nullable Bundle arguments) {
        // A null bundle and a missing key both give STANDARD_LIMIT; subclasses can override this
        // to return a fixed cap.
        if (arguments == null) {
            return STANDARD_LIMIT;
        }

        return arguments.getInt(MAX_NUMBER_OF_CHOICES, STANDARD_LIMIT);
    }

    /**
     * @param savedInstanceState The arguments that might carry the information for the choice mode.
     */
    private void setChoiceMode(@Nullable Bundle savedInstanceState) {
        // Example: 1 gives single choice and removes Done; 5 gives multi choice capped at 5 in
        // both the adapter and onItemClick; 0 or less gives multi choice with no adapter cap and a
        // click cap of Integer.MAX_VALUE.
        final int maximumNumberOfSelections = getMaximumNumberOfSelections(savedInstanceState);

        if (maximumNumberOfSelections == 1) {
            mMaximumNumberOfSelections = maximumNumberOfSelections;
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
            getToolbar().getMenu().removeItem(R.id.picker_screen_menu_item_done);
        } else {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Multi);

            if (maximumNumberOfSelections > 0) {
                mMaximumNumberOfSelections = maximumNumberOfSelections;
                mAdapter.setMaximumNumberOfSelections(maximumNumberOfSelections);
            } else {
                mMaximumNumberOfSelections = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * @param chips The selected items
     */
    protected void processData(List<Chip<DataType>> chips) {
        //Show the progress before processing the data.
        showProgressDialog();
        // The presenter replies with DATA_PROCESSED, which closes the dialog and calls
        // onDataProcessed(); if no reply comes, the timeout closes it instead.
        getPresenter().processData(chips);
    }

    @NonNull
    private List<Chip<DataType>> constructFakeList(DataType chip) {
        final List<Chip<DataType>> chips = new ArrayList<>();
        // Single choice keeps no chip in the chips view, so one is built around the tapped item,
        // with null as its first argument.
        chips.add(new Chip<>(null, chip));
        return chips;
    }

    /**
     * @param data The data from the presenter.
     */
    protected abstract void onDataProcessed(@Nullable Object data);

    /**
     * INVISIBLE rather than GONE keeps the list's layout space while the progress bar shows.
     */
    private void showProgressView() {
        mRecyclerView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mText.setVisibility(View.GONE);
    }

    /**
     * For an empty result the message depends on the search text: with none typed the source has
     * no data, otherwise the filter found no matches. The list stays invisible in that case.
     */
    private void dismissProgressView(boolean isEmpty) {
        if (isEmpty) {
            if (TextUtils.isEmpty(mChipsView.getText())) {
                mText.setText(getNoDataString());
            } else {
                mText.setText(getNoMatchesFoundString());
            }
            mText.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    private void showProgressDialog() {
        // A new dialog and timeout are made only when no dialog is showing, so repeated submits
        // while waiting reuse the visible dialog and its timer.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.tPleaseWait));
            mProgressDialog.show();
            //After a timeout, dismiss the dialog and tell the user something went wrong.
            mDisposable = Completable.timer(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(() -> {
                dismissProgressDialog();
                toastLong(R.string.tSomethingWrongTryAgain);
            }, e -> {
                Log.e(TAG, "Throwable " + e.getMessage());
            });
        }
    }

    private void dismissProgressDialog() {
        // Does nothing if no dialog was ever created; the reference is kept so
        // showProgressDialog() can check whether one is showing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @StringRes
    protected abstract int getNoDataString();

    @StringRes
    protected int getNoMatchesFoundString() {
        return R.string.tNoMatchesFound;
    }

    protected void submitData() {
        final List<Chip<DataType>> chips = mChipsView.getChips();

        // The presenter decides what counts as no selection; when it does, a snackbar asks for a
        // choice and nothing is processed.
        if (getPresenter().noSelections(chips)) {
            Snackbar.make(getLayout(), R.string.tPleaseSelectAContact, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // It may be only one or more than one.
        processData(chips);
    }

    public void setBundle(@Nullable Bundle bundle) {
        mBundle = (bundle == null) ? new Bundle() : bundle;
    }

    //
    // ─── CHIPS LISTENER ─────────────────────────────────────────────────────────────
    //

    @Override
    public void onChipAdded(Chip<DataType> chip) {
        // Picking an item clears the search text so the next search starts empty; the check avoids
        // setting text that is already empty.
        if (!TextUtils.isEmpty(mChipsView.getText())) {
            mChipsView.setText("");
        }
    }

    @Override
    public void onChipDeleted(Chip<DataType> chip) {
        // Deselects the removed chip's row by unique id so the adapter's selection stays matched
        // to the chips; a chip without an entry is ignored.
        if (chip != null && chip.getEntry() != null) {
            mAdapter.deselectById(chip.getEntry().getUniqueIdentifier());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onTextChanged(CharSequence newText) {
        // Each text change re-filters the adapter's provider; if the adapter has no provider, the
        // change is only logged.
        final IFilterableDataProvider<DataType> filterableDataProvider = mAdapter.getAdvancedDataProvider();

        if (filterableDataProvider != null) {
            LogUtils.debug(this, "Filtering data by: " + newText);
            filterableDataProvider.filterData(newText);
        } else {
            LogUtils.debug(this, "Not filtering data. Data provider is null.");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action submits just like the Done menu item; returning false leaves
        // the action unconsumed, so the view still applies its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitData();
        }
        return false;
    }

    protected abstract AbstractMultiSelectRecyclerAdapter<DataType, ?> createAdapter();

    //
    // ─── MENU ITEM CLICKS ───────────────────────────────────────────────────────────
    //

    @Override
    public void updateMenuItems(@NonNull Menu menu, @Nullable String tag) {
        super.updateMenuItems(menu, tag);

        if (isInSingleChoiceMode()) {
            //Hide 'done' item in single choice mode.
            menu.removeItem(R.id.picker_screen_menu_item_done);
        }
    }

    @Override
    @MainThread
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the Done item is handled here; every other id goes to the base screen.
        switch (menuItem.getItemId()) {
            case R.id.picker_screen_menu_item_done:
                submitData();
                return true;
            default:
                return super.onMenuItemClick(menuItem);
        }
    }
}

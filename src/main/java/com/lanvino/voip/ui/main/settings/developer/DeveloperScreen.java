/*
 * Developer options screen that shows one of two lists in a RecyclerView wrapped in a multi-state
 * view, chosen by mRunningMode: a generated, presenter-owned list of iconized items, or a
 * searchable contact list. onCreate builds the shared list plumbing first and then the adapter for
 * the mode. onStart, onStop and updateMenuItems branch on the same mode, so it must not change
 * between them. The iconized list reads and reorders items through the presenter's data provider,
 * and the menu scrolls it, toggles selection keeping, opens search or moves to other developer
 * screens. In contact mode a data-provider listener drives the loading, empty and content states.
 */
package com.lanvino.voip.ui.main.settings.developer;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.kennyc.view.MultiStateView;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter;
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dialogs.FeatureSwitcherDialog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.shared.helpers.ElevatedSearchHandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Layout(R.layout.developer_screen)
@Menu(R.menu.developer_screen_menu)
public class DeveloperScreen extends AbstractScreen<DeveloperScreenPresenter> {

    /**
     * Values of mRunningMode; each selects which adapter onCreate installs and which branch the
     * lifecycle and menu methods take.
     */
    private static final int ICONIZED_LIST_ADAPTER = 0;
    private static final int CONTACT_LIST_ADAPTER = 1;

    /**
     * Source-only IntDef, so lint checks that only these two constants are assigned where
     * RunningMode is declared.
     */
    @IntDef({ICONIZED_LIST_ADAPTER, CONTACT_LIST_ADAPTER})
    @Retention(RetentionPolicy.SOURCE)
    @interface RunningMode {}

    private                     Button                              mBtnClickMe;
    @Nullable                   RecyclerView                        mRecyclerView;
                                IconizedListAdapter                 mAdapter;
    @Nullable private           AbstractRecyclerAdapter             mContactsAdapter;
    @Nullable private           RecyclerView.LayoutManager          mLayoutManager;
    @Nullable private           ElevatedSearchHandler               mElevatedSearchHandler;
    @Nullable private           MultiStateViewHelper                mMultiStateHelper;
    @Nullable private           ContactDataProvider                 mContactDataProvider;
    @Nullable private           IndexLettersView                    mScroller;
    /**
     * Reacts to the contact provider: loading switches the view to the loading state, and a
     * finished load refreshes the adapter before choosing empty or content, without reading the
     * success flag. It is attached only in initContactList and uses mContactsAdapter, which is set
     * there.
     */
    private                     IFilterableDataProvider.DataProviderListener mDataProviderListener = new IFilterableDataProvider.DataProviderListener() {
        @Override
        public void onDataLoading() {
            switchToLoadingState();
        }
        @Override
        public void onDataLoaded(boolean success) {
            mContactsAdapter.notifyDataChanged();
            switchToLoadedState();
        }
    };
    /**
     * Read in onCreate, onStart, onStop and updateMenuItems; it starts in iconized mode and no
     * shown code reassigns it.
     */
    private                     @RunningMode int                    mRunningMode                    = ICONIZED_LIST_ADAPTER;


    @Override @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtnClickMe = (Button) mLayout.findViewById(R.id.developer_screen_btn_click_me);
        mBtnClickMe.setOnClickListener((v) -> btnClickMeClicked());
        // The helper wraps the inflated layout and supplies the RecyclerView and index scroller
        // used by both modes, so it must exist before either init method runs.
        mMultiStateHelper = new MultiStateViewHelper(getLayout());
        mRecyclerView = mMultiStateHelper.getRecyclerView();
        mScroller = mMultiStateHelper.getIndexLettersView();
        mRecyclerView.setHasFixedSize(true);
        // One vertical, non-reversed layout manager is shared by tap scrolling, the menu up and
        // down items and the index scroller.
        mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Created in every mode, since the contact list attaches its text watcher to it and the
        // search menu item opens it.
        mElevatedSearchHandler = new ElevatedSearchHandler(getActivity(), this);
        switch (mRunningMode) {
            case ICONIZED_LIST_ADAPTER: initIconizedList(); break;
            case CONTACT_LIST_ADAPTER: initContactList(); break;
        }
    }

    @Override @MainThread
    public void onStart(@Nullable Bundle inArgs) {
        super.onStart(inArgs);
        switch (mRunningMode) {
            case ICONIZED_LIST_ADAPTER: break;
            case CONTACT_LIST_ADAPTER: {
                // Each start triggers a fresh filter on the contact provider; the listener then
                // moves the view through the loading and loaded states.
                mContactDataProvider.filterData("");
            } break;
        }
    }

    @Override @MainThread
    public void onStop(boolean activityDying) {
        super.onStop(activityDying);
        switch (mRunningMode) {
            // Cleans up only the adapter that the current mode created; the other adapter field is
            // still null.
            case ICONIZED_LIST_ADAPTER: mAdapter.cleanup(); break;
            case CONTACT_LIST_ADAPTER: mContactsAdapter.cleanup(); break;
        }
        // A shown undo action is hidden on stop; a missing or already hidden one is left alone.
        if (getUndoAction() != null && !getUndoAction().isHidden()) {
            getUndoAction().hide(true);
        }
    }

    private void initIconizedList() {
        // The presenter fills its list before the adapter is given the provider, so the first bind
        // sees all items.
        getPresenter().initData();
        mAdapter = new IconizedListAdapter();
        mAdapter.setOnItemClickListener((itemView, position) -> {
            // Position 0 is the item the presenter relabelled for the benchmark, so tapping it
            // runs the benchmark; any other tap scrolls toward the item two rows further down,
            // e.g. tapping row 5 targets row 7.
            if (position == 0) {
                getPresenter().doSettingsBenchmark();
            } else {
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null, position + 2);
            }
        });
        mAdapter.setOnItemLongClickListener((itemView, position) -> {
            IconizedListItem listItem = getPresenter().getDataProvider().getItemAt(position);
            // The move needs position + 2 to be a valid index with at least one item after it;
            // with 10 items a long press at 6 moves (9 > 9 is false) while one at 7 is ignored.
            if (position + 3 > getPresenter().getDataProvider().getItemsCount() - 1) {
                return;
            }
            // Removing first shifts later items up by one, so inserting at position + 2 lands the
            // item two rows lower: from 4 it goes to 6 while the former 5 and 6 become 4 and 5.
            // The adapter is told the same move.
            getPresenter().removeItemAt(position);
            getPresenter().addItemAt(position + 2, listItem);
            mAdapter.notifyItemMoved(position, position + 2);
        });
        mAdapter.setIconColor(ICON_COLOR);
        // Coloured icons and icon visibility are each chosen at random on every creation, each
        // with a chance of about one half.
        mAdapter.setUseColoredIcons(Math.random() > FIFTY_PERCENT);
        mAdapter.setDataProvider(getPresenter().getDataProvider());
        mAdapter.setShowIcons(Math.random() > FIFTY_PERCENT);
        mRecyclerView.setAdapter(mAdapter);
        // The drag fraction is mapped to an item index by flooring fraction times count, e.g. 0.5
        // over 400 items scrolls to item 200.
        mScroller.setDragListener((percent) -> mLayoutManager.scrollToPosition(
                (int) Math.floor(percent * getPresenter().getDataProvider().getItemsCount()))
        );
        // VIEW_STATE_CONTENT is set here and in switchToLoadedState.
        mMultiStateHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    private void initContactList() {
        getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_size);
        // The contact adapter is bound to the same RecyclerView and layout manager that the
        // iconized mode would use.
        mContactsAdapter = new ContactSearchListAdapter(mRecyclerView, null);
        mContactDataProvider = new ContactDataProvider(getActivity(), BriaGraph.INSTANCE.getContactsDB());
        mContactDataProvider.attachWeakListener(mDataProviderListener);

        mContactsAdapter.setDataProvider(mContactDataProvider);
        mRecyclerView.setAdapter(mContactsAdapter);

        // add watcher to the input edit text (ET will be used as a field for entering search query)
        // apply filtering according to the text entered
        mElevatedSearchHandler.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change refilters with the whole current query, not just the changed
                // characters.
                mContactDataProvider.filterData(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override @MainThread
    public boolean onMenuItemClick(MenuItem item) {
        // Up and down share one handler keyed by the item id; every branch still goes on to the
        // superclass handler, whose result is returned.
        switch (item.getItemId()) {
            case (R.id.developer_screen_menu_down):
            case (R.id.developer_screen_menu_up): {
                moveLayoutManager(item.getItemId());
            } break;
            case (R.id.developer_screen_menu_settings): mCoordinator.flow().goTo(EScreenList.DEVELOPER_SETTINGS); break;
            case (R.id.developer_screen_menu_settings_viewer): mCoordinator.flow().goTo(EScreenList.DEV_SETTINGS_VIEWER); break;
            case (R.id.developer_screen_menu_features): new FeatureSwitcherDialog(getActivity()).show(); break;
            case (R.id.developer_screen_menu_search): {
                // Opening is skipped when search is already open.
                if (!mElevatedSearchHandler.isOpen()) {
                    mElevatedSearchHandler.open();
                }
            } break;
            case (R.id.developer_screen_menu_keep_selection): {
                // Flips keep-selection on the iconized adapter and asks for the options menu to be
                // rebuilt so updateMenuItems can swap the keep and remove selection items.
                mAdapter.setKeepSelection(!mAdapter.getKeepSelection());
                getActivity().invalidateOptionsMenu();
            }
        }
        return super.onMenuItemClick(item);
    }

    /**
     * @param direction direction according to which the layout manager will be scrolled
     * @see com.lanvino.voip.R.id#developer_screen_menu_up
     * @see com.lanvino.voip.R.id#developer_screen_menu_down
     */
    private void moveLayoutManager(@IdRes int direction) {
        // The adapter position of the first attached child is the starting point, so each jump is
        // relative to what is on screen.
        View firstVisible = mRecyclerView.getChildAt(0);
        int pos = mRecyclerView.getChildAdapterPosition(firstVisible);
        // Up and down move three items; any other id gives -1, which the clamp below turns into 0.
        if (direction == R.id.developer_screen_menu_up) {
            pos -= 3;
        } else if (direction == R.id.developer_screen_menu_down) {
            pos += 3;
        } else {
            pos = -1;
        }
        // Clamps into 0..count-1: with 400 items, down from 398 gives 401 and becomes 399, and up
        // from 1 gives -2 and becomes 0.
        if (pos >= 0) {
            pos = pos >= getPresenter().getDataProvider().getItemsCount()
                    ? getPresenter().getDataProvider().getItemsCount() - 1
                    : pos;
        } else {
            // scrolling past the top goes to the first item
            pos = 0;
        }
        // With an empty list the clamp yields -1 or 0, both out of range, so nothing scrolls.
        if (pos < 0 || pos >= getPresenter().getDataProvider().getItemsCount()) {
            return;
        }
        mLayoutManager.smoothScrollToPosition(mRecyclerView, null, pos);
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, @Nullable String codeName) {
        super.updateMenuItems(menu, codeName);
        // Only items valid for the current mode remain: iconized mode drops search and shows
        // whichever of keep or remove selection applies, while contact mode drops both selection
        // items.
        switch (mRunningMode) {
            case ICONIZED_LIST_ADAPTER: {
                menu.removeItem(R.id.developer_screen_menu_search);
                // Before the adapter exists keep-selection counts as off, so the keep item stays
                // and the remove item is dropped.
                if (mAdapter != null && mAdapter.getKeepSelection()) {
                    menu.removeItem(R.id.developer_screen_menu_keep_selection);
                } else {
                    menu.removeItem(R.id.developer_screen_menu_remove_selection);
                }
            } break;
            case CONTACT_LIST_ADAPTER: {
                menu.removeItem(R.id.developer_screen_menu_keep_selection);
                menu.removeItem(R.id.developer_screen_menu_remove_selection);
            } break;
        }
    }

    private void switchToLoadingState() {
        mMultiStateHelper.getMultiStateView().setViewState(3);
    }

    private void switchToLoadedState() {
        // Nothing changes while the adapter has no provider.
        if (mContactsAdapter.getDataProvider() == null) {
            return;
        }
        // empty state when there is nothing to show, content state otherwise
        boolean isEmpty = mContactsAdapter.getDataProvider().getItemsCount() == 0;
        mMultiStateHelper.getMultiStateView().setViewState(isEmpty ? MultiStateView.VIEW_STATE_EMPTY : MultiStateView.VIEW_STATE_CONTENT);
    }

    @Override @NonNull
    public Class<? extends DeveloperScreenPresenter> getPresenterClass() {
        return DeveloperScreenPresenter.class;
    }

    @Override @Nullable
    public String getTitle() {
        return getString(R.string.tDeveloperOptions);
    }

    /**
     * ARGB tint passed to the iconized adapter, and the threshold compared with Math.random() for
     * its random options.
     */
    public static final int ICON_COLOR       = 0xFF323232;
    public static final double FIFTY_PERCENT = 0.5;

    /**
     * Letters the presenter draws from to prefix generated item names.
     */
    final static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private void btnClickMeClicked() {
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {

    }
}

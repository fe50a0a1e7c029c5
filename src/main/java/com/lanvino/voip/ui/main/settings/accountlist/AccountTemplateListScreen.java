/*
 * Shows the account template list, lets the user search it, and starts account creation from a
 * picked template. The screen wires an adapter to the presenter's data provider, subscribes while
 * resumed, and turns each presenter event into the matching adapter notification. A click is
 * checked by the presenter first; a rejection is shown as a toast, otherwise the template name is
 * either published as a result or passed on to the account details screen.
 */
package com.lanvino.voip.ui.main.settings.accountlist;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AccountTemplateListAdapter;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.account_template_list_screen_p)
@Menu(R.menu.account_template_list_menu)
public class AccountTemplateListScreen extends AbstractScreen<AccountTemplateListPresenter>
        implements OnRecyclerItemClickListener {
    private static final String SEARCH_VIEW_STATE = "SEARCH_VIEW_STATE";

    @InjectView(R.id.account_templates_list)
    private RecyclerView mList;
    @InjectView(R.id.account_template_list_screen_search_view)
    private CustomSearchView mSearchView;

    @InjectView(R.id.account_templates_list_screen_no_provider)
    private TextView mNoProvider;

    private AccountTemplateListAdapter mAdapter;

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter reads the presenter's SortedList through the data provider, so the range
        // events handled in onPresenterEvent must reach it to keep its positions in step.
        mAdapter = new AccountTemplateListAdapter(new int[]{R.layout.account_template_item_p, R.layout.account_template_header_p}, getPresenter().getSettings());
        mAdapter.setDataProvider(getPresenter().getDataProvider());
        mAdapter.setOnItemClickListener(this);

        mList.setLayoutManager(new PatchedLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mList.setAdapter(mAdapter);

        // Restores the search view from the nested bundle written in onSaveState; on a fresh start
        // the state is null.
        initSearchView(savedInstanceState == null ? null : savedInstanceState.getBundle(SEARCH_VIEW_STATE));
    }

    @Override
    @MainThread
    public void onResume() {
        super.onResume();

        // Subscribing triggers the presenter's reload in onSubscribe; the unsubscribe in onPause
        // is its counterpart.
        getPresenter().subscribe(this);
    }

    @Override
    @MainThread
    public void onPause(boolean finishing) {
        super.onPause(finishing);

        getPresenter().unsubscribe();
    }

    @Override
    public void onSaveState(@NonNull Bundle outState) {
        super.onSaveState(outState);
        outState.putBundle(SEARCH_VIEW_STATE, mSearchView.saveState());
    }

    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);

        // Only when the screen is finishing is the search view closed and its handler dropped, so
        // typing can no longer reach the presenter.
        if(finishing) {
            mSearchView.close();
            mSearchView.setEventHandler(null);
        }
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // Each event type fixes its data type, a boolean for LIST_RELOADED and an int pair for the
        // item events, and the casts below rely on that.
        final AccountTemplateListPresenter.Events type = (AccountTemplateListPresenter.Events) event.getType();
        switch (type) {
            case ITSP_LOADING_FAILED:
                Toast.makeText(getActivity(), R.string.tAccTemplates_ITSPFailed, Toast.LENGTH_LONG).show();
                break;
            case LIST_RELOADED:
                mAdapter.notifyDataChanged();
                // True means a search hid every ITSP provider, which shows the no-provider text.
                updateVisibity(((boolean) event.getData()));
                break;
            case LIST_ITEMS_ADDED:
                int range[] = (int[]) event.getData();
                mAdapter.notifyDataInserted(range[0], range[1]);
                break;
            case LIST_ITEMS_MOVED:
                int move[] = (int[]) event.getData();
                mAdapter.notifyDataMoved(move[0], move[1]);
                break;
            case LIST_ITEMS_REMOVED:
                int remove[] = (int[]) event.getData();
                mAdapter.notifyDataRemoved(remove[0], remove[1]);
                break;
            case LIST_ITEMS_UPDATED:
                int update[] = (int[]) event.getData();
                mAdapter.notifyDataChanged(update[0], update[1]);
                break;
        }
    }

    private void updateVisibity(boolean visible) {
        // INVISIBLE rather than GONE keeps the text's space in the layout while hidden.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        mNoProvider.setVisibility(visibility);
    }

    @Override
    public void onItemClick(View caller, int position) {
        // A null result means the selection is allowed.
        String errorMsg = getPresenter().verifySelection(position);

        if (errorMsg != null) {
            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("mode", "create");
            // The raw template name, not the display text, is passed so the receiver can look the
            // template up.
            bundle.putString("template", getPresenter().getDataProvider().getItemAt(position).templateName);

            // A caller waiting for a result gets the bundle; otherwise the bundle goes to the
            // account details screen.
            if (shouldPublishResult()) {
                publishResult(bundle);
            } else {
                mCoordinator.flow(bundle).goTo(EScreenList.ACCOUNT_DETAILS);
            }

            if (isInsideDialog()) {
                dismissScreenHolderDialog();
            }
        }
    }

    @NonNull
    @Override
    public Class<? extends AccountTemplateListPresenter> getPresenterClass() {
        return AccountTemplateListPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tAccountTypes);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.account_template_list_menu_search) {
            mSearchView.open(true);
            return true;
        }

        return super.onMenuItemClick(item);
    }

    /**
     * Only searchFor acts: each search text goes straight to the presenter, which rebuilds the
     * list. The retry count and filter are reset before the saved state is restored, so any
     * restored search text starts from a cleared filter.
     */
    private void initSearchView(Bundle state) {
        mSearchView.setEventHandler(new CustomSearchView.EventHandler() {
            @Override
            public void onOpened() {

            }

            @Override
            public void searchFor(String searchString) {
                getPresenter().filterBy(searchString);
            }

            @Override
            public void onClear() {

            }

            @Override
            public void onClosed() {

            }
        });
        // An interval of 0 asks the search view not to wait between typing and searchFor.
        mSearchView.setDelayedSearchInterval(0);

        getPresenter().resetRetryCount();
        getPresenter().resetFilter();
        mSearchView.restoreState(state);
    }
}

/*
 * Shows the accounts in a RecyclerView whose adapter reads straight from the presenter's data
 * provider. Presenter events become adapter notifications, toasts or an undo bar. onCreate wires
 * the adapter; onStart subscribes to presenter events, and onStop unsubscribes and drops any
 * pending undo. A tap opens a details dialog keyed by account id. A long press opens a popup menu
 * whose actions are keyed by list position. The add button opens the template list, and its reply
 * opens the details dialog.
 */
package com.lanvino.voip.ui.main.settings.accountlist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Consumer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.adapters.AccountListAdapter;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.account_list_screen_v2)
public class AccountListScreen extends AbstractScreen<AccountListPresenter> implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener,
AccountListAdapter.OnAccountSwitchClickedListener, UndoActionView.UndoActionListener {
    
    /**
     * Two distinct ids that createDialog uses to choose which dialog to build.
     */
    private final static int DIALOG_ACCOUNT_DETAILS = 13631489 + 1;
    private final static int DIALOG_ACCOUNT_DEBUG_INFO = 13631489 + 2;
    /**
     * How long the undo bar stays up after a delete, in milliseconds.
     */
    private final static int DELETE_UNDO_DURATION = 4000; // 4sec

    @InjectView(R.id.account_list_accounts)
    private RecyclerView mList;
    
    @InjectView(R.id.account_list_no_accounts)
    private TextView mNoAccounts;
    
    @Clickable
    @ColorView(back = ESetting.ColorBrandDefault)
    @InjectView(R.id.account_list_add_account)
    private FloatingActionButton mAddAccount;

    /**
     * Built in onCreate; every other method here assumes it exists.
     */
    private AccountListAdapter mAdapter;

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter gets this screen as its switch listener, so account toggles reach
        // onAccountSwitchClicked.
        mAdapter = new AccountListAdapter(R.layout.account_list_item_p, this);
        // The adapter reads the presenter's provider directly, so the positions in presenter
        // events index the same items the list shows.
        mAdapter.setDataProvider(getPresenter().getDataProvider());
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mList.setAdapter(mAdapter);
        
        // Sets the initial empty-list and add-button visibility before any event arrives.
        updateNoAccountsView();
        updateAddButtonView();
    }
    
    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Presenter events reach onPresenterEvent only between this call and unsubscribe in
        // onStop.
        getPresenter().subscribe(this);
    }
    
    @MainThread
    @Override
    public void onResume() {
        super.onResume();
        if(isVisible()) {
            // Reloads only when the screen is visible.
            getPresenter().getDataProvider().reload(true);
        }
    }
    
    @MainThread
    @Override
    public void onPause(boolean isFinishing) {
        super.onPause(isFinishing);
        updateNoAccountsView();
        invalidateMenu();
        // Detaching the undo bar listener keeps undo or hide callbacks from reaching this screen
        // while it is paused.
        if(getUndoAction() != null) {
            getUndoAction().setListener(null);
        }
    }
    
    @MainThread
    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        // Dropping the pending undo on stop makes a delete final once the screen stops.
        getPresenter().forgetUndoAccount();
        getPresenter().unsubscribe();
    }
    
    @MainThread
    @Override
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);
        // Destroying the presenter runs its onDestroy, which detaches observers and disposes its
        // subscription.
        destroyPresenter();
    }
    
    @Override
    public void onPresenterEvent(@NonNull PresenterEvent pe) {
        // Every event this presenter sends uses AccountListPresenter.Events, so the cast holds.
        AccountListPresenter.Events event = (AccountListPresenter.Events)pe.getType();
        switch (event) {
            case ACCOUNTS_ADDED:
                int[] added = (int[])pe.getData();
                for(int pos: added) {
                    // Each added position is reported as its own insertion.
                    mAdapter.notifyItemInserted(pos);
                }
                updateNoAccountsView();
                break;
            case ACCOUNTS_CHANGED:
            case ACCOUNT_PRIMARY_CHANGED:
                int[] changed = (int[])pe.getData();
                for(int pos: changed) {
                    mAdapter.notifyItemChanged(pos);
                }    
                break;
            case ACCOUNTS_REMOVED:
                int[] removed = (int[])pe.getData();
                // A removal refreshes the whole adapter instead of removing single positions; an
                // empty array skips the refresh but still updates the empty view.
                if(removed.length > 0) {
                    mAdapter.notifyDataChanged();
                }
                updateNoAccountsView();    
                break;
            case ACCOUNTS_INVALIDATED:
                mAdapter.notifyDataChanged();
                updateNoAccountsView();
                // The click listeners are set again in a posted task, which runs after this
                // refresh call has returned.
                post( () -> {
                    mAdapter.setOnItemClickListener(this);
                    mAdapter.setOnItemLongClickListener(this);
                });
                break;
            case ACCOUNT_DELETE_SUCCESS:
                if(getUndoAction() != null) {
                    int placement = AndroidUtils.getDeviceType(getActivity()) == 1 ? 2 : 1;
                    // Shows the presenter's message for DELETE_UNDO_DURATION with this screen as
                    // listener. onUndoClicked then reverts the delete, and onUndoHidden makes it
                    // final.
                    getUndoAction().setButtonText(R.string.undo_action)
                            .setDuration(DELETE_UNDO_DURATION)
                            .setMessageText((String)pe.getData())
                            .setListener(this)
                            .show(placement);
                }
                break;
            case ACCOUNT_DELETE_FAILURE:
                Toast.makeText(getActivity(), (String)pe.getData(), Toast.LENGTH_LONG).show();
                break;
            case ACCOUNT_ENABLE_FAILURE:
                Toast.makeText(getActivity(),(String)pe.getData(), Toast.LENGTH_LONG).show();
                break;
        }
    }
    
    private void updateNoAccountsView() {
        // A missing provider or zero items shows the empty text and hides the list. The menu is
        // invalidated in both branches.
        if(mAdapter.getDataProvider() == null || mAdapter.getDataProvider().getItemsCount() == 0) {
            mNoAccounts.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            invalidateMenu();
        } else {
            mNoAccounts.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);   
            invalidateMenu();
        }
    }
    
    @SuppressLint("RestrictedApi")
    private void updateAddButtonView() {
        if( getPresenter().shouldShowAddButton() ) {
            mAddAccount.setVisibility(View.VISIBLE);
        } else {
            mAddAccount.setVisibility(View.GONE);
        }
    }
    
    @MainThread
    @Override
    public void onClick(@NonNull View v) {
        super.onClick(v);
        switch(v.getId()) {
            case R.id.account_list_add_account:
                // Opens the template list as a for-result screen; its reply arrives in
                // onNewMessage.
                showScreenForResult(EScreenList.ACCOUNT_TEMPLATES_LIST);
                break;
        }
    }
    
    @Override
    public void onItemClick(View v, int position) {
        // An item is looked up by position; a missing provider or item shows a toast and does
        // nothing more.
        final AccountListItemData item = mAdapter.getDataProvider() == null ? null : mAdapter.getDataProvider().getItemAt(position);
        if(item == null) {
            Toast.makeText(getActivity(), "Report a bug for this case", Toast.LENGTH_SHORT).show();
            return;
        }
        // Details are keyed by the item's account id, not its position.
        if(getPresenter().showAccountDetails(item.id)) {
            Bundle data = new Bundle();
            data.putString("mode", "edit");
            data.putInt("account", item.id);
            
            showDialog(DIALOG_ACCOUNT_DETAILS, data);
        }
    }
    
    @Override
    public void onItemLongClick(View v, int position) {
        // The menu opens only when at least one entry would remain. PopupMenuAdjuster then removes
        // each entry whose check fails, using the same three checks.
        if( getPresenter().canSetAsPrimary(position) || getPresenter().canDeleteAccount(position) || Utils.Build.isDebug(getActivity()) ) {
            Consumer<Menu> adjuster = new PopupMenuAdjuster(position);
            PopupMenu.OnMenuItemClickListener clickHandler = new PopupMenuClickHandler(position);
            showPopupMenu(R.menu.account_operations, v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, adjuster, clickHandler);
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int dialogId, @Nullable Bundle data) {
        switch (dialogId) {
            case DIALOG_ACCOUNT_DETAILS:
                return ScreenHolderDialog.createDialog(getActivity(), 4, false).putScreen(EScreenList.ACCOUNT_DETAILS, data);
            case DIALOG_ACCOUNT_DEBUG_INFO:
                // Without the "index" bundle, the debug dialog case falls through to the
                // superclass.
                if(data != null) {
                    int pos = data.getInt("index");
                    return new AlertDialog.Builder(getActivity()).setTitle("Account debug info")
                            .setMessage(getPresenter().getAccountDebugInfo(pos))
                            .setPositiveButton(R.string.tOk, null)
                            .setCancelable(true)
                            .create();                    
                }
                break;
        }
        return super.createDialog(dialogId, data);
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum popupScreen, @NonNull Bundle data) {
        ScreenHolderDialog dialog;
        if(popupScreen == EScreenList.ACCOUNT_TEMPLATES_LIST) {
            dialog =  ScreenHolderDialog.builder(getActivity())
                    .screen(popupScreen)
                    .style(4)
                    .bundle(data)
                    .build();
        } else {
            dialog = super.createDialogForResult(popupScreen, data);
        }
        return dialog;
    }

    @Override
    public void onNewMessage(@NonNull Bundle msg, @NonNull IScreenEnum sender) {
        // The template list's reply bundle is passed unchanged as the arguments of the details
        // dialog.
        if(sender == EScreenList.ACCOUNT_TEMPLATES_LIST) {
            showDialog(DIALOG_ACCOUNT_DETAILS, msg);
        }
        super.onNewMessage(msg, sender);
    }

    @Override
    public void onUndoClicked() {
        getPresenter().revertUndoAccount();
    }
    
    @Override
    public void onUndoHidden() {
        // Once the undo bar hides, the deleted account is forgotten, so the delete can no longer
        // be reverted.
        getPresenter().forgetUndoAccount();     
        updateNoAccountsView();
        invalidateMenu();
    }
    
    @Override
    public void onAccountSwitchClicked(int accountId, boolean isChecked) {
        // The adapter supplies an account id, not a position, and the presenter looks the account
        // up directly by that id.
        getPresenter().setAccountEnabled(accountId, isChecked);
    }

    /**
     * Holds the long-pressed position and checks each condition again while the menu is being
     * built.
     */
    private class PopupMenuAdjuster implements Consumer<Menu> {
        private final int mIndex;
        private PopupMenuAdjuster(int index) {
            mIndex = index;
        }

        @Override
        public void accept(Menu menu) {
            if(!getPresenter().canSetAsPrimary(mIndex)) {
                menu.removeItem(R.id.account_option_set_primary);
            }
            if(!getPresenter().canDeleteAccount(mIndex)) {
                menu.removeItem(R.id.account_option_delete);
            }
            if(!Utils.Build.isDebug(getActivity())) {
                menu.removeItem(R.id.account_option_debug_info);
            }
        }
    }
    
    /**
     * Acts on the position captured at long press; the presenter resolves it to an account only
     * when an item is chosen. Returns true for the three known items and false otherwise.
     */
    private class PopupMenuClickHandler implements PopupMenu.OnMenuItemClickListener {
        private final int mIndex;
        private PopupMenuClickHandler(int index) {
            mIndex = index;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if(item.getItemId() == R.id.account_option_set_primary) {
                getPresenter().setPrimary(mIndex);
                return true;
            }
            if(item.getItemId() == R.id.account_option_delete) {
                getPresenter().deleteAccount(mIndex);
                return true;
            }
            if(item.getItemId() == R.id.account_option_debug_info) {
                Bundle data = new Bundle();
                // The position travels in the bundle to createDialog, which asks the presenter for
                // that row's debug text.
                data.putInt("index", mIndex);
                showDialog(DIALOG_ACCOUNT_DEBUG_INFO, data);
                return true;
            }
            
            return false;
        }

    }
    
    @Override
    public String getTitle() {
        // The title comes from the activity's string resources.
        return getActivity().getString(R.string.tAccounts);
    }
    
    @NonNull
    @Override
    public Class<? extends AccountListPresenter> getPresenterClass() {
        return AccountListPresenter.class;
    }


}

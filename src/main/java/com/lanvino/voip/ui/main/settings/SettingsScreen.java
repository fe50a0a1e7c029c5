/*
 * Shows the settings list in a RecyclerView and turns each tapped row into navigation: another
 * screen, a web view, a help dialog or a logout. The presenter supplies the list's data provider.
 * The screen listens for presenter events only between onStart and onStop, and redraws the list
 * when the item set changes. The adapter is built in onCreate, so state restore, clicks and events
 * all rely on onCreate having run first. In tablet mode the list keeps a single selected row,
 * which TabletListSelectionHelper keeps in step after restores, list changes and help requests.
 */
package com.lanvino.voip.ui.main.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CustomWebTab;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.shared.helpers.TabletListSelectionHelper;

@Layout(R.layout.settings_screen_p)
@Menu(R.menu.menu_settings)
public class SettingsScreen extends AbstractScreen<SettingsScreenPresenter> implements OnRecyclerItemClickListener {
    public static final String TAG = "SettingsScreen";

    /**
     * Key for the adapter's own nested Bundle inside the screen state; onSaveState writes it and
     * onRestoreState reads it back.
     */
    private static final String ADAPTER_STATE = "settings_screen_adapter_state";
    /**
     * Only the key's presence in a message matters to onNewMessage; its value is never read.
     */
    public static final String HELP_SELECTED_MSG = "help_selected";

    @InjectView(R.id.settings_screen_list)
    private RecyclerView mListView;
    private IconizedListAdapter mAdapter;

    private final TabletListSelectionHelper mTabletListSelectionHelper;
    /**
     * String.hashCode is fixed for a given string, so every instance gets the same dialog id, and
     * createDialog can match it after the screen is recreated.
     */
    private final int mGoodHelpDialogId;

    public SettingsScreen() {
        mTabletListSelectionHelper = new TabletListSelectionHelper();
        mGoodHelpDialogId = "GOOD_HELP_DIALOG".hashCode();
    }

    @Override
    @NonNull
    public Class<? extends SettingsScreenPresenter> getPresenterClass() {
        return SettingsScreenPresenter.class;
    }

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tSettings);
    }
    @Override
    @MainThread
    public void onCreate(@Nullable final Bundle state) {
        super.onCreate(state);

        mAdapter = new IconizedListAdapter();
        mAdapter.setUseColoredIcons(false);

        mAdapter.setDataProvider(getPresenter().getSettingsItemListDataProvider());
        mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setShowIcons(true);
        // Phones keep the adapter's default selection mode; only tablets highlight one row at a
        // time.
        if (isInTabletMode()) {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
        }
        mAdapter.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // state is null on a fresh start, so the helper must cope with having no saved flags.
        mTabletListSelectionHelper.checkForFlags(state);
        updateToolbarMenuVisibility();
    }

    @Override
    @MainThread
    public void onRestoreState(@NonNull final Bundle state) {
        super.onRestoreState(state);
        final Bundle bundle = state.getBundle(ADAPTER_STATE);
        // With no saved adapter state, nothing is restored and the tablet selection is left as it
        // is.
        if (bundle != null) {
            mAdapter.restoreState(bundle);
            if (isInTabletMode()) {
                // The selection is reapplied after the restore so the highlighted row matches the
                // restored adapter state.
                mTabletListSelectionHelper.updateSelection(mListView, mAdapter, this);
            }
        }
    }

    @Override
    @MainThread
    public void onSaveState(@NonNull final Bundle outState) {
        super.onSaveState(outState);
        outState.putBundle(ADAPTER_STATE, mAdapter.saveState());
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle state) {
        super.onStart(state);
        // Paired with unsubscribe in onStop, so onPresenterEvent only fires while the screen is
        // started.
        getPresenter().subscribe(this);
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing) {
        getPresenter().unsubscribe();
        super.onStop(isFinishing);
    }

    @Override
    @MainThread
    public void onDestroy(final boolean isFinishing) {
        mTabletListSelectionHelper.destroy();
        super.onDestroy(isFinishing);
    }

    @Override
    public void onItemClick(View view, int position) {
        // With no provider the tap is only logged. A row id that is neither a settings enum nor a
        // CustomWebTab is ignored without any message.
        if(mAdapter.getDataProvider() != null) {
            Object id = mAdapter.getDataProvider().getItemAt(position).id;
            if (id instanceof SettingsScreenPresenter.ESettingsListItem) {
                switch ((SettingsScreenPresenter.ESettingsListItem) id) {
                    case About:
                        mCoordinator.flow().goTo(EScreenList.ABOUT_SCREEN);
                        break;
                    case Developer:
                        mCoordinator.flow().goTo(EScreenList.DEVELOPER_SCREEN);
                        break;
                    case Accounts:
                        mCoordinator.flow().goTo(EScreenList.ACCOUNT_LIST);
                        break;
                    case Advanced:
                        mCoordinator.flow().goTo(EScreenList.ADVANCED);
                        break;
                    case HelpDesk:
                        mCoordinator.flow().goTo(EScreenList.HELP_DESK);
                        break;
                    case Preferences:
                        mCoordinator.flow().goTo(EScreenList.PREFERENCES);
                        break;
                    case Premium:
                        mCoordinator.flow().goTo(EScreenList.PREMIUM_FEATURES);
                        break;
                    case Help:
                        // If the help URL is null or empty, the tap does nothing.
                        final String helpUrl = Utils.getHelpUrl(getActivity(), BriaGraph.INSTANCE.getSettings());
                        if (!TextUtils.isEmpty(helpUrl)) {
                            if (Utils.Build.isGoodDynamicsBuild(getActivity())) {
                                // The URL is stored under the dialog's persistence key so
                                // createDialog can read it back with the same id; the Bundle is
                                // sized for that one entry.
                                Bundle bundle = new Bundle(1);
                                bundle.putString(getDialogPersistenceKey(mGoodHelpDialogId), helpUrl);
                                showDialog(mGoodHelpDialogId, bundle);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("webview_url", helpUrl);
                                bundle.putString("webview_title", getString(R.string.tHelp));
                                // setParent changes a shared enum constant, so the web view's
                                // parent becomes Settings for every later use of WEBVIEW too.
                                EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
                                mCoordinator.flow(bundle).goTo(EScreenList.WEBVIEW);
                            }
                        }

                        break;
                    case Broadworks:
                        mCoordinator.flow().goTo(EScreenList.BROADWORKS);
                        break;
                    // The braces keep this bundle local. Without them it would be in scope for the
                    // rest of the switch, and the declaration in ExtraItem would fail to compile.
                    case UpdateEmergencyAddress: {
                        Bundle bundle = new Bundle();
                        bundle.putString("webview_url", getPresenter().getUpdateEmergencyAddressUrl());
                        bundle.putString("webview_title", getString(R.string.tUpdateEmergencyAddress));
                        EScreenList.EMERGENCY_WEBVIEW.setParent(EScreenList.SETTINGS);
                        mCoordinator.flow(bundle).goTo(EScreenList.EMERGENCY_WEBVIEW);
                    }
                    break;
                    case Logout:
                        // Logout goes ahead here only when the presenter asks for no warning.
                        if (getPresenter().showLogoutWarning()) {
                            throw new IllegalStateException("Don't show dialogs like this");
                        }
                        getPresenter().logout();
                        break;
                    case ExtraItem:
                        Bundle bundle = new Bundle();
                        bundle.putString("webview_url", getPresenter().getExtraItemUrl());
                        bundle.putString("webview_title", getPresenter().getExtraItemName());
                        EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
                        mCoordinator.flow(bundle).goTo(EScreenList.WEBVIEW);
                        break;
                    case Announcements:
                        // A different name is needed because the bundle declared in ExtraItem is
                        // still in scope for the rest of the switch. This case passes no title,
                        // unlike the other web views.
                        Bundle b = new Bundle();
                        b.putString("webview_url", getPresenter().getSsmLink());
                        mCoordinator.flow(b).goTo(EScreenList.SSM_WEBVIEW);
                        break;
                    case CollabSettings:
                        mCoordinator.flow().goTo(EScreenList.COLLAB_SETTINGS);
                        break;
                    default:
                        // Reached by any ESettingsListItem constant that has no case above.
                        throw new IllegalStateException("Not associated with any item");
                }
            } else if (id instanceof CustomWebTab) {
                // Tabs supplied as list items open in the ordinary web view with their own URL and
                // title.
                CustomWebTab tab = (CustomWebTab) id;

                Bundle bundle = new Bundle();
                bundle.putString("webview_url", tab.url);
                bundle.putString("webview_title", tab.title);
                EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
                mCoordinator.flow(bundle).goTo(EScreenList.WEBVIEW);
            }
        } else {
            Log.e(TAG, "onItemClick: Data provider is null!");
        }
    }

    private void logoutOnConfirm(DialogInterface dialog, int which) {
        getPresenter().logout();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onPresenterEvent(@NonNull final PresenterEvent event) {
        // Every other event type is ignored.
        if (SettingsScreenPresenter.Events.ITEM_LIST_CHANGED == event.getType()) {
            mAdapter.notifyDataChanged();
            if (isInTabletMode()) {
                // After the data changes, the selection is reapplied so the highlighted row still
                // matches an item in the new list.
                mTabletListSelectionHelper.updateSelection(mListView, mAdapter, this);
            }
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int id, @Nullable Bundle bundle) {
        if (mGoodHelpDialogId == id) {
            // With no bundle the URL is null, and that null is passed straight to the handler.
            final String url = bundle != null ? bundle.getString(getDialogPersistenceKey(id)) : null;
            try {
                return AppKineticsHandler.createDialogForBrowserHandler(getActivity(), url);
            } catch (NoGoodServiceAppFoundException e) {
                return AppKineticsHandler.createNotFoundErrorDialog(getActivity());
            }
        }
        // Every other dialog id is left to the base screen.
        return super.createDialog(id, bundle);
    }

    public void selectHelp() {
        // The index stays -1 when the list has no Help row, and then nothing is selected. For
        // example, Help at row 3 gives index 3.
        int index = -1;
        for (int i = 0; i < getPresenter().getSettingsItemListDataProvider().getItemsCount(); i++) {
            if (mAdapter.getDataProvider().getItemAt(i).id == SettingsScreenPresenter.ESettingsListItem.Help) {
                index = i;
                break;
            }
        }

        // If Help is already the selected row, nothing is done, so it is not selected or opened
        // again.
        if (index != -1 && mAdapter.getSelectedIndex() != index) {
            mAdapter.setSelectedIndex(index);
            // The helper performs the selection as if the row had been chosen, passing this screen
            // as the listener; the last argument is 0.
            mTabletListSelectionHelper.select(mListView, mAdapter, this, index, 0);
        }
    }

    @Override
    public void onNewMessage(@NonNull Bundle bundle, @NonNull IScreenEnum where) {
        if (bundle.containsKey(HELP_SELECTED_MSG)) {
            selectHelp();
        }
        // The base class still handles every message, including help requests, after the Help row
        // is selected.
        super.onNewMessage(bundle, where);
    }

    private void updateToolbarMenuVisibility() {
        // On tablets the menu inflated from menu_settings is cleared, so the toolbar shows no
        // settings actions. Phones keep it.
        if (AndroidUtils.Screen.isTablet(getActivity())) {
            getToolbar().getMenu().clear();
        }
    }
}

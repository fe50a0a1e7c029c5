/*
 * Shows, as a dialog, the action list for one phone number, together with an account row for
 * switching accounts. onCreate hands the config Bundle (account id, number, contact name and type
 * under the KEY_ constants) to the presenter and binds an adapter to the presenter's data
 * provider. onStart and onStop subscribe and unsubscribe the presenter, and onDestroy destroys it.
 * Presenter events drive the UI: REFRESH_SCREEN redraws, while the other events navigate or toast
 * and then close the holder dialog. Changing the account goes through the account select screen
 * and reapplies the stored config with the new id.
 */
package com.lanvino.voip.ui.main.contacts;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;

@Layout(R.layout.phone_number_action)
public class PhoneNumberActionsScreen<Presenter extends PhoneNumberActionsPresenter> extends AbstractScreen<Presenter>
        implements OnRecyclerItemClickListener {
    private static final String TAG = "PhoneNumberActionsScreen";
    public static final String KEY_SELECTED_ACCOUNT = "KEY_SELECTED_ACCOUNT";
    public static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    public static final String KEY_CONTACT_NAME = "KEY_CONTACT_NAME";
    public static final String KEY_CONTACT_TYPE = "KEY_CONTACT_TYPE";

    @InjectView(R.id.phone_number_action_list)
    protected RecyclerView mRecyclerView;

    @InjectView(R.id.phone_number_action_account_title)
    private ViewGroup mAccountChooser;
    @Clickable
    @InjectView(R.id.phone_number_action_account_change)
    private ImageView mAccountChange;
    @Clickable
    @InjectView(R.id.phone_number_action_account_name)
    private TextView mAccountName;

    @Nullable
    private Bundle mConfig;

    @Nullable
    private IconizedListAdapter mAdapter;


    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // The cast assumes only this presenter's Events are delivered here.
        PhoneNumberActionsPresenter.Events e = (PhoneNumberActionsPresenter.Events) event.getType();

        Log.i(TAG, "Presenter Event: " + e.name());

        switch (e) {
            case REFRESH_SCREEN: {
                refreshUi();

                break;
            }
            case SHOW_DIALER: {
                // The bundle built by the presenter already holds the number under the dialer's
                // key.
                mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.DIALER);
                dismissScreenHolderDialog();

                break;
            }
            case SHOW_INFO:
                // The message may be an empty string when the presenter had no context.
                toastLong((String) event.getData());
                dismissScreenHolderDialog();

                break;
            case DISMISS_DIALOG: {
                dismissScreenHolderDialog();

                break;
            }
            case GO_TO_CHAT: {
                // Go to new conversation with provided Account & SMS Number
                mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.CONVERSATION);
                dismissScreenHolderDialog();

                break;
            }
        }
    }

    @NonNull
    @Override
    public Class<Presenter> getPresenterClass() {
        // The double cast is needed because a class literal cannot carry the type parameter.
        // Subclasses therefore still get the base presenter class.
        return (Class<Presenter>) (Class) PhoneNumberActionsPresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is applied before the adapter exists. The list is shown reliably once onStart
        // subscribes, because onSubscribe rebuilds it and fires REFRESH_SCREEN.
        applyScreenConfig(savedInstanceState);

        mAdapter = new IconizedListAdapter();
        mAdapter.setDataProvider(((PhoneNumberActionsPresenter) getPresenter()).getListDataProvider());
        mAdapter.setShowIcons(true);
        mAdapter.setUseColoredIcons(true);
        mAdapter.setIconColor(Color.GRAY);
        mAdapter.setIconPadding(getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setOnItemClickListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
    }

    protected void applyScreenConfig(@Nullable Bundle config) {
        if (config != null) {
            // -1 marks a missing id, which the presenter turns into the primary account.
            int selectedAccountID = config.getInt(KEY_SELECTED_ACCOUNT, -1);
            PhoneNumber phoneNumber = config.getParcelable(KEY_PHONE_NUMBER);
            Contact.Type contactType = (Contact.Type) config.getSerializable(KEY_CONTACT_TYPE);
            String contactDisplayName = config.getString(KEY_CONTACT_NAME, null);

            ((PhoneNumberActionsPresenter) getPresenter()).setConfiguration(
                    selectedAccountID, phoneNumber, contactDisplayName, contactType);

            // Kept so an account change can re-apply the whole config with a new id. It is stored
            // only when non-null, so a screen without config ignores account selection results.
            mConfig = config;
        }
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        ((PhoneNumberActionsPresenter) getPresenter()).subscribe(this);
    }

    @MainThread
    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        ((PhoneNumberActionsPresenter) getPresenter()).unsubscribe();
    }

    @MainThread
    @Override
    public void onDestroy(boolean finishing) {
        super.onDestroy(finishing);
        destroyPresenter();
    }

    @Override
    public String getTitle() {
        return getString(R.string.tEmptyString);
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        if (view.getId() == R.id.phone_number_action_account_change) {
            Bundle b = new Bundle(2);
            b.putInt("ACCOUNT_ID",
                    mConfig != null ? mConfig.getInt(KEY_SELECTED_ACCOUNT, -1) : -1);
            b.putInt("ACCOUNT_FILTER", AccountSelectScreen.FILTER_SIP_ACTIVE);
            showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, b);
        }
    }

    @MainThread
    @Override
    public void onNewMessage(@NonNull Bundle output, @NonNull IScreenEnum fromScreen) {
        super.onNewMessage(output, fromScreen);
        if (fromScreen == EScreenList.ACCOUNT_SELECT && mConfig != null) {
            int selectedAccountID = output.getInt("ACCOUNT_ID", -1);
            // Overwrites the id in the stored bundle, then reapplies it. This calls
            // setConfiguration again, which resolves the account and rebuilds the list.
            mConfig.putInt(KEY_SELECTED_ACCOUNT, selectedAccountID);
            applyScreenConfig(mConfig);//internally applies reloaded mConfig and updates data
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // Every row click is reported under the same label, whatever action it triggers.
        BIAnalytics.get().reportUIClick("Dial-from-Contact-details");
        ((PhoneNumberActionsPresenter) getPresenter()).onActionSelected(position);
    }

    private void refreshUi() {
        if (mAdapter != null) {
            mAdapter.notifyDataChanged();
        }

        // The account row is always visible; only the change button depends on there being more
        // than one active SIP account.
        mAccountChooser.setVisibility(View.VISIBLE);
        mAccountChange.setVisibility(((PhoneNumberActionsPresenter) getPresenter()).isAccountPickerVisible() ? View.VISIBLE : View.GONE);
        mAccountName.setText(((PhoneNumberActionsPresenter) getPresenter()).getActiveAccountName());
    }
}

/*
 * Shows the presenter's settings rows in a RecyclerView, with a progress bar until the first
 * SETTINGS_LOADED event. The screen subscribes to the presenter in onStart and unsubscribes in
 * onStop. A click on a Boolean row, or on its toggle, flips the setting; a click on any other row
 * opens a dialog whose EditText uses the presenter's input type and whose Save button hands the
 * text to saveSettingValue. Presenter events refresh the whole list or a single row, and the
 * list's scroll state is kept in the saved-state Bundle.
 */
package com.lanvino.voip.ui.main.settings.developer.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.developer.settings.list.DevSettingsAdapter;
import com.lanvino.voip.ui.main.settings.developer.settings.list.DevSettingsAdapterItem;

@Layout(R.layout.developer_settings_screen)
public final class DeveloperSettingsScreen extends AbstractScreen<DeveloperSettingsPresenter>
        implements DevSettingsAdapter.OnToggleClickListener, OnRecyclerItemClickListener {

    private static final String TAG = "DeveloperSettingsScreen";

    private static final String KEY_LIST_STATE = "KEY_LIST_STATE";
    /**
     * Key in the dialog arguments holding the position of the row being edited.
     */
    private static final String KEY_ITEM_CLICKED = "KEY_ITEM_CLICKED";

    /**
     * Dialog id compared in createDialog to pick the value-editing dialog.
     */
    private static final int DIALOG_VALUE_CHANGE = 0x00D00001;

    @InjectView(R.id.developer_settings_progress) private ProgressBar mProgressBar;
    @InjectView(R.id.developer_settings_list) private RecyclerView mList;

    private DevSettingsAdapter mListAdapter;

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // Events of any other enum are logged with a stack trace and ignored.
        if (!(event.getType() instanceof DeveloperSettingsPresenter.Events)) {
            Log.e(TAG, "onPresenterEvent: " + event,
                    new IllegalArgumentException("Event type unknown: " + event.getType()));
            return;
        }

        final DeveloperSettingsPresenter.Events presenterEvent = (DeveloperSettingsPresenter.Events) event.getType();
        switch (presenterEvent) {
            case SETTINGS_LOADED:
                // Shows the list only after the first load, and also after clean fires the same
                // event.
                mListAdapter.notifyDataChanged();
                mProgressBar.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                break;
            case SETTING_CHANGED:
                // The event data is the boxed row position set by the presenter.
                mListAdapter.notifyDataChanged((Integer) event.getData());
                break;
        }
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListAdapter = new DevSettingsAdapter(R.layout.developer_setting_item);
        // The adapter reads its rows straight from the presenter, which implements the data
        // provider.
        mListAdapter.setDataProvider(getPresenter());
        mListAdapter.setOnItemClickListener(this);
        mListAdapter.setOnToggleClickListener(this);

        mList.setLayoutManager(new PatchedLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mList.setHasFixedSize(true);
        mList.setAdapter(mListAdapter);
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Paired with the unsubscribe in onStop, so each visible period gets one subscription.
        getPresenter().subscribe(this);
    }

    @MainThread
    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @Nullable
    @Override
    protected Dialog createDialog(int id, @Nullable Bundle args) {
        if (id != DIALOG_VALUE_CHANGE) {
            return super.createDialog(id, args);
        } else if (args == null) {
            // With no arguments there is no row position, so no dialog is built.
            return null;
        }

        // onItemClick sets this key; the default of -1 would make getItemAt fail.
        final int itemIndex = args.getInt(KEY_ITEM_CLICKED, -1);
        final DevSettingsAdapterItem item = getPresenter().getItemAt(itemIndex);

        final AppCompatEditText editText = new AppCompatEditText(getActivity());
        editText.setInputType(getPresenter().getInputType(itemIndex));
        editText.setHint(item.getSettingName());
        editText.setText(item.getCurrentValue());
        AndroidUtils.setPadding(editText, getResources().getDimensionPixelSize(R.dimen.spacing_normal));

        return new AlertDialog.Builder(getActivity())
                .setTitle("Change value for " + item.getSettingName())
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.tSave, (dialog, which) -> getPresenter().saveSettingValue(itemIndex, editText.getText().toString()))
                .setCancelable(true)
                .create();
    }

    @MainThread
    @Override
    public void onRestoreState(@NonNull Bundle state) {
        super.onRestoreState(state);
        // The layout manager restores its scroll position only when a saved state exists.
        Parcelable listState = state.getParcelable(KEY_LIST_STATE);
        if (listState != null) {
            mList.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @MainThread
    @Override
    public void onSaveState(@NonNull Bundle outState) {
        // The list's scroll state is stored before the superclass saves its own state.
        Parcelable listState = mList.getLayoutManager().onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, listState);
        super.onSaveState(outState);
    }

    @Override
    public void onItemToggleClicked(int position, @NonNull ESetting setting) {
        getPresenter().toggleSetting(position);
    }

    @Override
    public void onItemClick(View v, int position) {
        // Boolean rows get no dialog; a click flips them just as the toggle does.
        if (getPresenter().isItemClickable(position)) {
            Bundle args = new Bundle(1);
            args.putInt(KEY_ITEM_CLICKED, position);
            showDialog(DIALOG_VALUE_CHANGE, args);
        } else {
            getPresenter().toggleSetting(position);
        }
    }

    @NonNull
    @Override
    public Class<? extends DeveloperSettingsPresenter> getPresenterClass() {
        return DeveloperSettingsPresenter.class;
    }

    @Nullable
    @Override
    public String getTitle() {
        return "Developer Settings";
    }
}

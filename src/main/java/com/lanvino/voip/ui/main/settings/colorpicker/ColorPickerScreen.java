/*
 * Hosts the list of theme colors. onCreate binds the adapter to the presenter's live data
 * provider, and a tap opens the single color picker in a dialog, passing the color's current value
 * and the enum name of its setting. The picker's result comes back through onNewMessage and is
 * saved by the presenter. The reset menu item asks for confirmation before the presenter restores
 * the defaults. Between onStart and onStop the screen is subscribed to presenter events, and
 * COLORS_CHANGED redraws the list and recolors the status bar.
 */
package com.lanvino.voip.ui.main.settings.colorpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.color_picker_screen_v2)
@Menu(R.menu.color_picker_screen_menu)
public class ColorPickerScreen extends AbstractScreen<ColorPickerPresenter> implements OnRecyclerItemClickListener{

    public static final String TAG = "ColorPickerScreen";

    /**
     * Dialog id derived from a constant string, matched in createDialog to build the reset
     * confirmation.
     */
    private static final int COLOR_PICKER_CONFIRM_DIALOG = "COLOR_PICKER_CONFIRM_DIALOG".hashCode();

    private ColorPickerListAdapter mAdapter;

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {

        RecyclerView recyclerView = mLayout.findViewById(R.id.color_picker_screen_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ColorPickerListAdapter();
        // The adapter reads rows straight from the presenter's provider, so it needs no copy of
        // the data and picks up each rebuilt list.
        mAdapter.setDataProvider(getPresenter().getDataProvider());
        mAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mAdapter);

        super.onCreate(savedInstanceState);
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Subscribed only while started; unsubscribe in onStop balances this call.
        getPresenter().subscribe(this);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        if (event.getType() == ColorPickerPresenter.Events.COLORS_CHANGED) {
            // The adapter re-reads the provider, which now returns the rebuilt list.
            mAdapter.notifyDataChanged();
            getActivity().recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog);
        }
    }

    @Override
    @MainThread
    public void onStop(boolean finalStop) {
        super.onStop(finalStop);
        getPresenter().unsubscribe();
    }

    @Override
    @NonNull
    public Class<? extends ColorPickerPresenter> getPresenterClass() {
        return ColorPickerPresenter.class;

    }

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tSelectColors);
    }

    @MainThread
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.miResetColors) {
            Bundle args = new Bundle();
            showDialog(COLOR_PICKER_CONFIRM_DIALOG, args);
            return true;
        } else {
            return super.onMenuItemClick(item);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Guards taps that arrive while the adapter has no provider set.
        if (mAdapter.getDataProvider() == null) {
            debug("There is no data provider available at #onItemClick()");
            return;
        }
        Bundle args = new Bundle();
        BriaColor color = mAdapter.getDataProvider().getItemAt(position);
        // These keys are read back in onNewMessage, so both places must use the same strings.
        args.putInt("SingleColorPickerPresenter.Color", color.getValue());
        // The setting is passed by enum name so that ESetting.valueOf can restore it from the
        // result.
        args.putString("SingleColorPickerPresenter.Setting", color.getColorSetting().name());
        showScreenForResult(EScreenList.SINGLE_COLOR_PICKER, args);
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screenId, @NonNull Bundle args) {
        // Only the single color picker is hosted in a dialog here. Other screens fall through to
        // the default handling.
        if (screenId == EScreenList.SINGLE_COLOR_PICKER) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(screenId)
                    .style(8)
                    .bundle(args)
                    .build();
        } else {
            return super.createDialogForResult(screenId, args);
        }
    }

    @Override
    public void onNewMessage(@NonNull Bundle args, @NonNull IScreenEnum onScreen) {
        super.onNewMessage(args, onScreen);
        if (onScreen == EScreenList.SINGLE_COLOR_PICKER) {
            // A missing key gives a null setting, which makes valueOf throw, and a missing color
            // reads as 0.
            String setting = args.getString("SingleColorPickerPresenter.Setting");
            int color = args.getInt("SingleColorPickerPresenter.Color");
            // Saving can write more than one setting, and any resulting change comes back through
            // the presenter's settings observer and COLORS_CHANGED.
            getPresenter().saveColor(ESetting.valueOf(setting), color);
        }
    }

    @Override
    protected @Nullable
    Dialog createDialog(int dialogId, @Nullable Bundle args) {
        if (dialogId == COLOR_PICKER_CONFIRM_DIALOG) {

            String title = getString(R.string.tResetColorTitle);
            String message = getString(R.string.tResetColorMessage);

            // Cancel only closes the dialog. OK resets every color in one transaction.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.tOk,
                            (dialog, which) -> getPresenter().resetColorsToDefaultValues())
                    .setCancelable(true)
                    .create();
        } else {
            return super.createDialog(dialogId, args);
        }
    }
}

/*
 * Settings screen for a collaboration conference that edits the participant PIN requirement, the
 * moderation mode and the allowed overrun minutes. On resume it asks the presenter to fetch the
 * configuration and shows a progress bar until SETTINGS_LOADED arrives. User edits then change the
 * cached ConferenceConfig in place through a checkbox, two single-choice dialogs and a PIN entry
 * screen opened for a result, and each change redraws the views from that object. The OK menu item
 * sends the object to the presenter to save; success leaves the screen, and failure shows the form
 * again.
 */
package com.lanvino.voip.ui.main.settings.collaboration;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.collaboration_settings_screen)
@Menu(R.menu.collab_settings_menu)
public class CollabSettingsScreen extends AbstractScreen<CollabSettingsPresenter>
        implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "CollabSettingsScreen";
    private static final String KEY_CONFERENCE_CONFIG = "KEY_CONFERENCE_CONFIG";

    @InjectView(R.id.collab_settings_main_container)
    private ViewGroup mContainer;

    @InjectView(R.id.collab_settings_require_pin_checkbox)
    private CheckBox mRequirePinCheckbox;

    @Clickable
    @InjectView(R.id.collab_settings_require_pin_label)
    private TextView mRequirePinLabel;

    @Clickable
    @InjectView(R.id.collab_settings_pin_entry_container)
    private ViewGroup mParticipantPinButton;

    @InjectView(R.id.collab_settings_pin_entry_text)
    private TextView mParticipantPinText;

    @Clickable
    @InjectView(R.id.collab_settings_conference_moderation)
    private ViewGroup mConferenceModerationButton;

    @InjectView(R.id.collab_settings_conference_moderation_text)
    private TextView mConferenceModerationDescription;

    @Clickable
    @InjectView(R.id.collab_settings_overrun_time)
    private ViewGroup mOverrunButton;

    @InjectView(R.id.collab_settings_overrun_minutes)
    private TextView mOverrunMinutes;

    @ColorView(fore = ESetting.ColorBrandTint)
    @InjectView(R.id.collab_settings_progress_bar)
    private ProgressBar mProgressBar;

    /**
     * Dialog ids passed to showDialog and matched again in createDialog; they only need to be
     * distinct from each other.
     */
    private static final int DIALOG_CONFERENCE_MODERATION = 13631489;
    private static final int DIALOG_CONFERENCE_OVERRUN = 13631490;

    /**
     * Working copy of the configuration that every edit changes in place; null until the first
     * load finishes, and several handlers leave the screen if it is still null.
     */
    private @Nullable ConferenceConfig mLastConfig;

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // Events from other presenter types are ignored; only this presenter's four events are
        // handled.
        if (!(event.getType() instanceof CollabSettingsPresenter.Events))
            return;

        CollabSettingsPresenter.Events type = (CollabSettingsPresenter.Events) event.getType();

        switch (type) {
            case SETTINGS_LOADED:
                mLastConfig = (ConferenceConfig) event.getData();
                refreshConfigItems();
                break;

            case SETTINGS_SAVED:
                toastLong(R.string.tCollab_SettingsSavedNotice);
                // After a successful save the screen closes, so the progress view shown during
                // saving is never hidden here.
                getCoordinator().flow().goUp();
                break;

            case SETTINGS_SAVE_FAILED:
                toastLong(R.string.tCollab_SettingsSaveFailedNotice);
                Log.e(TAG, type.name(), (Throwable) event.getData());
                // A failed save keeps the edited config and shows the form again so the user can
                // retry.
                changeProgressVisibility(false);
                break;

            case SETTINGS_LOAD_FAILED:
                toastLong(R.string.tCollab_Error_NetworkError);
                Log.e(TAG, type.name(), (Throwable) event.getData());
                // Without a loaded configuration there is nothing to edit, so a load failure
                // closes the screen.
                getCoordinator().flow().goUp();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRequirePinCheckbox.setOnCheckedChangeListener(this);
        recolorButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress stays visible while no config is cached or a request is still running, e.g.
        // when returning to the screen during a save.
        changeProgressVisibility(mLastConfig == null || getPresenter().isWaiting());

        // A config restored from saved state or kept from an earlier resume is shown directly, so
        // pending edits are not replaced by a fresh fetch.
        if (mLastConfig == null)
            getPresenter().fetchSettings();
        else
            refreshConfigItems();

        getPresenter().subscribe(this);
    }

    private void changeProgressVisibility(boolean show) {
        if (show) {
            mContainer.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveState(@NonNull Bundle state) {
        // Stores the edited config so it survives state loss; onRestoreState reads it back under
        // the same key.
        if (mLastConfig != null)
            state.putParcelable(KEY_CONFERENCE_CONFIG, mLastConfig);

        super.onSaveState(state);
    }

    @Override
    public void onRestoreState(@NonNull Bundle state) {
        super.onRestoreState(state);

        ConferenceConfig restored = (ConferenceConfig) state.getParcelable(KEY_CONFERENCE_CONFIG);
        if (restored != null)
            mLastConfig = restored;
    }

    @SuppressLint("RxSubscribeOnError")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.collab_settings_menu_ok) {

            // Saving needs a loaded config, and skipping while isWaiting is true stops a second
            // save from being queued behind a running fetch or save.
            if (mLastConfig != null && !getPresenter().isWaiting()) {
                getPresenter().saveSettings(mLastConfig);
                changeProgressVisibility(true);
                toastLong(R.string.tCollab_SettingsSavingWait);
            }

            return true;
        } else {
            return super.onMenuItemClick(item);
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.collab_settings_require_pin_label:
                // The label acts as a second tap target for the checkbox; flipping it goes through
                // onCheckedChanged like a direct tap.
                mRequirePinCheckbox.setChecked(!mRequirePinCheckbox.isChecked());
                break;

            case R.id.collab_settings_conference_moderation:
                showDialog(DIALOG_CONFERENCE_MODERATION);
                break;

            case R.id.collab_settings_overrun_time:
                showDialog(DIALOG_CONFERENCE_OVERRUN);
                break;

            case R.id.collab_settings_pin_entry_container:
                if (mLastConfig != null) {
                    Bundle bundle = new Bundle();
                    // The placeholder text put in by onCheckedChanged is sent to the PIN screen as
                    // an empty field, so the user does not edit the placeholder itself.
                    bundle.putString(
                            "edit_box_pin_text",
                            mLastConfig.getParticipantPin().contains(getString(R.string.tEmptyPreference))
                                    ? ""
                                    : mLastConfig.getParticipantPin());

                    bundle.putInt("pin_entry_mode", 1);
                    showScreenForResult(EScreenList.PIN_ENTRY, bundle);
                }
                break;

            default:
                Log.w(TAG, "Unknown button clicked: " + v.toString());
                break;
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int dialogId, @Nullable Bundle args) {
        switch (dialogId) {
            case DIALOG_CONFERENCE_MODERATION: {
                String[] choices = {
                        getString(R.string.tCollab_ConferenceModerationUnmoderated),
                        getString(R.string.tCollab_ConferenceModerationOverrun),
                };

                // Choice index 1 means moderated and index 0 unmoderated, which matches
                // getModerationSelection and getShortModerationText.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tCollab_ConferenceModerationHeader)
                        .setSingleChoiceItems(choices, getModerationSelection(), (dialog, which) -> {
                            if (mLastConfig != null)
                                mLastConfig.setModerated(which == 1);

                            // Dismissing triggers onDialogDismissed, which redraws the views, so
                            // the overrun row appears or hides with the new moderation mode.
                            dialog.dismiss();
                        })
                        .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> dialog.dismiss())
                        .create();
            }

            case DIALOG_CONFERENCE_OVERRUN: {
                final int[] minutes = {0, 1, 5, 10, 15, 30};
                String[] choices = new String[minutes.length];

                for (int i = 0; i < minutes.length; ++i) {
                    if (minutes[i] == 0)
                        choices[i] = getString(R.string.tCollab_AllowOverrunMinutesZero);
                    else if (minutes[i] == 1)
                        choices[i] = getString(R.string.tCollab_AllowOverrunMinute, minutes[i]);
                    else
                        choices[i] = getString(R.string.tCollab_AllowOverrunMinutes, minutes[i]);
                }

                // Picks the largest listed value not above the current setting, e.g. 7 minutes
                // gives index 2 (5 minutes) and 45 gives index 5 (30); values below 0 fall back to
                // index 0.
                int curMinutes = mLastConfig == null ? 0 : mLastConfig.getOverrunMinutes();
                int selected = 0;
                for (int i = 0; i < minutes.length; ++i) {
                    if (minutes[i] <= curMinutes)
                        selected = i;
                }

                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tCollab_ConferenceModerationHeaderEnd)
                        .setSingleChoiceItems(choices, selected, (dialog, which) -> {
                            if (mLastConfig != null)
                                mLastConfig.setOverrunMinutes(minutes[which]);

                            dialog.dismiss();
                        })
                        .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> dialog.dismiss())
                        .create();
            }
        }

        return super.createDialog(dialogId, args);
    }

    @Override
    public void onDialogDismissed(int dialogId, @Nullable Object data, @NonNull DialogInterface dialogInterface) {
        super.onDialogDismissed(dialogId, data, dialogInterface);
        // Runs after either choice dialog closes, whether a choice was made or it was cancelled,
        // so the summary texts always match mLastConfig.
        refreshConfigItems();
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screen, @NonNull Bundle extraBundle) {
        // Only the PIN entry screen is hosted in a ScreenHolderDialog built here; other screens
        // use the parent's handling.
        if (screen == EScreenList.PIN_ENTRY) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(screen)
                    .style(-1)
                    .bundle(extraBundle)
                    .build();
        } else {
            return super.createDialogForResult(screen, extraBundle);
        }
    }

    @Override
    public void onNewMessage(@NonNull Bundle msg, @NonNull IScreenEnum fromScreen) {
        super.onNewMessage(msg, fromScreen);

        if (fromScreen == EScreenList.PIN_ENTRY) {
            // The PIN is applied only when the entry screen reports a PIN and returns non-empty
            // text; an empty result leaves the current PIN unchanged.
            if (msg.getBoolean("pin_entered")) {
                String pin = msg.getString("edit_box_pin_result");
                if (!TextUtils.isEmpty(pin)) {
                    if (mLastConfig != null)
                        mLastConfig.setParticipantPin(pin);
                    refreshConfigItems();
                }
            }
        }
    }

    /**
     * Gives each tappable view a brand-colored background drawable and reuses the old background's
     * bounds, or an empty Rect when the view had none.
     */
    private void recolorButtons() {
        View[] buttons = {
                mRequirePinCheckbox,
                mConferenceModerationButton,
                mOverrunButton,
                mParticipantPinButton,
                mRequirePinLabel,
        };

        @ColorInt int color = getPresenter().getBrandColor();

        for (View btn : buttons) {
            ViewCompat.setBackground(btn, Coloring.createBackgroundDrawable(0, color,
                    btn.getBackground() == null ? new Rect() : btn.getBackground().copyBounds()));
        }
    }

    private int getModerationSelection() {
        return mLastConfig != null && mLastConfig.isModerated() ? 1 : 0;
    }

    private String getShortModerationText() {
        final int[] textIds = {
                R.string.tCollab_ConferenceModerationUnmoderated,
                R.string.tCollab_ConferenceModerationOverrun,
        };
        // The array order must match the choices in the moderation dialog, because the same 0 or 1
        // index selects both.
        return getString(textIds[getModerationSelection()]);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.collab_settings_require_pin_checkbox:
                // A checkbox change before the config has loaded cannot be applied, so the screen
                // is closed instead.
                if (mLastConfig == null) {
                    getCoordinator().flow().goUp();
                    return;
                }

                // With no moderator PIN, checking stores the empty-preference placeholder so the
                // participant PIN becomes non-empty and the checkbox stays checked after refresh;
                // unchecking clears it. With a moderator PIN, checking copies that PIN and
                // unchecking clears it.
                if (mLastConfig.getModeratorPin().isEmpty())
                    mLastConfig.setParticipantPin(isChecked && mLastConfig.getParticipantPin().isEmpty() ? getString(R.string.tEmptyPreference) : "");
                else
                    mLastConfig.setParticipantPin(isChecked ? mLastConfig.getModeratorPin() : "");

                refreshConfigItems();
                break;
        }
    }

    private void refreshConfigItems() {
        if (mLastConfig == null) {
            getCoordinator().flow().goUp();
            return;
        }

        changeProgressVisibility(false);

        // Whether a PIN is required is not stored as a separate flag; it follows from the
        // participant PIN being non-empty.
        boolean requirePin = !TextUtils.isEmpty(mLastConfig.getParticipantPin());
        // The listener is removed while the box is set from code; otherwise setChecked would call
        // onCheckedChanged and rewrite the participant PIN during a redraw.
        mRequirePinCheckbox.setOnCheckedChangeListener(null);
        mRequirePinCheckbox.setChecked(requirePin);
        mRequirePinCheckbox.setOnCheckedChangeListener(this);
        mParticipantPinButton.setVisibility(requirePin ? View.VISIBLE : View.GONE);
        mParticipantPinText.setText(mLastConfig.getParticipantPin());
        mConferenceModerationDescription.setText(getShortModerationText());
        // The overrun row is shown only for moderated conferences, but the overrun value stays in
        // the config either way.
        mOverrunButton.setVisibility(mLastConfig.isModerated() ? View.VISIBLE : View.GONE);
        // Uses separate strings for zero, one and more minutes, the same three cases used for the
        // overrun dialog labels.
        if (mLastConfig.getOverrunMinutes() == 0)
            mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinutesZero));
        else if (mLastConfig.getOverrunMinutes() == 1)
            mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinute, mLastConfig.getOverrunMinutes()));
        else
            mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinutes, mLastConfig.getOverrunMinutes()));
    }

    @Override
    public void onPause(boolean isFinishing) {
        super.onPause(isFinishing);
        // Stops presenter events from reaching the screen while it is paused; onResume subscribes
        // again.
        getPresenter().unsubscribe();
    }

    @Override
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);
        // Detaches this screen from the checkbox before the presenter is destroyed, so a late
        // check change cannot reach onCheckedChanged.
        mRequirePinCheckbox.setOnCheckedChangeListener(null);
        destroyPresenter();
    }

    @NonNull
    @Override
    public Class<? extends CollabSettingsPresenter> getPresenterClass() {
        return CollabSettingsPresenter.class;
    }

    @Override
    @Nullable
    public String getTitle() {
        return getString(R.string.tCollabConferenceSettings);
    }
}

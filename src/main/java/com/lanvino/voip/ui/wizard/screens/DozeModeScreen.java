/*
 * Wizard step that asks the user to exempt the app from battery optimisation. The right button
 * sends the system request with code 1. If no activity handles it, the request is wrapped in an
 * app chooser instead. Only a result of -1 stores the checkbox state and advances; any other
 * result leaves the user on this screen to try again. The left button skips the step, and the
 * checkbox dims the right button.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.DozeModePresenter;

@Layout(R.layout.wizard_permission_layout)
public class DozeModeScreen<Presenter extends DozeModePresenter> extends AbstractPermissionScreen<Presenter> {

    private static final String TAG = "DozeModeScreen";
    /**
     * -1 is the same value as Activity.RESULT_OK.
     */
    private static final int DOZE_RESULT_OK = -1;

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Class<Presenter> getPresenterClass() {
        return (Class<Presenter>) DozeModePresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("BatteryLife")
    @TargetApi(Build.VERSION_CODES.M)
    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.wizard_button_right) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            // Single-top and clear-top keep repeated taps from stacking more copies of the
            // settings activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // resolveActivity returns null when no installed activity handles this action; the
            // chooser path is then used with the same request code.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivityForResult(intent, 1);
            } else {
                Log.i(TAG, "onClick: request doze permission using chooser");
                getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.tIntentAppChooserTitle)), 1);
            }

        } else if (id == R.id.wizard_button_left) {
            // Skipping saves the checkbox state and advances without asking.
            getPresenter().storeNeverShowScreen(mCheckBox.isChecked());
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        } else if (id == R.id.wizard_dont_ask_again) {
            // Checked disables and fades the right button, so only the skip path is left.
            updateButtonState(mRightButton, mCheckBox.isChecked());
        }
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
    }

    @MainThread
    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
    }

    @MainThread
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (requestCode == 1) {
            // A cancel or refusal does nothing, so the screen stays and can be retried.
            if (resultCode == DOZE_RESULT_OK) {
                getPresenter().storeNeverShowScreen(mCheckBox.isChecked());
                getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
            }
        }
    }

    /**
     * set true disables the button at faded alpha; false enables it at full alpha.
     */
    private void updateButtonState(Button button, boolean set) {
        if (set) {
            button.setEnabled(false);
            button.setAlpha(Companion.getFADED_ALPHA());
        } else {
            button.setEnabled(true);
            button.setAlpha(Companion.getFULL_ALPHA());
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent aEvent) {

    }
}

/*
 * Location permission wizard page: the right button starts the system request, whose answer comes
 * back through onRequestPermissionsResult. The left button and any answer both store the
 * don't-ask-again box and advance. Checking the box disables the right button through
 * fadeRightButton.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.Manifest;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.LocationServicePresenter;

/**
 * Wizard step that asks for the device location; the right button asks the system, the left one
 * skips. Either way the wizard moves on once the user has answered.
 */
@Layout(R.layout.wizard_permission_layout)
public class LocationServiceScreen<Presenter extends LocationServicePresenter> extends AbstractPermissionScreen<Presenter> {

    private static final int REQUEST_CODE = 102;

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Class<Presenter> getPresenterClass() {
        return (Class<Presenter>) LocationServicePresenter.class;
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.wizard_button_right) {
            // The wizard does not move here; it waits for the system's answer in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        } else if (id == R.id.wizard_button_left) {
            // Whether the screen should be skipped from now on is taken from the check box and
            // stored before leaving.
            getPresenter().storeNeverShowScreen(mCheckBox.isChecked());
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        } else if (id == R.id.wizard_dont_ask_again) {
            // This runs with the box already toggled, so checking it fades and disables the right
            // button.
            fadeRightButton(mCheckBox.isChecked());
        }
    }

    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not checked, so a grant and a denial both advance; an empty permissions
        // array, as from a cancelled request, leaves the page open.
        if (requestCode == REQUEST_CODE && permissions.length > 0 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            getPresenter().storeNeverShowScreen(mCheckBox.isChecked());
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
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

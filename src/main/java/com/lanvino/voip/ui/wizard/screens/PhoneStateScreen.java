/*
 * Wizard step for the READ_PHONE_STATE runtime permission, which cannot be skipped: declining goes
 * to PAGE_KILL. The right button goes one of three ways. If Android wants a rationale, it shows a
 * non-cancelable dialog whose OK sends the request. Otherwise, if the presenter reports the
 * permission was already presented, it shows a toast, opens the app's system settings and finishes
 * the activity. If neither holds, it requests the permission directly. A grant is published,
 * registers the onboarding device and advances; a denial is recorded through the presenter.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lanvino.common.permission.PhoneStatePermissionObservable;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.PhoneStatePresenter;

@Layout(R.layout.wizard_permission_layout)
public class PhoneStateScreen<Presenter extends PhoneStatePresenter> extends AbstractPermissionScreen<Presenter> {

    /**
     * Dialog id passed to showDialog and matched in createDialog.
     */
    private static final int DIALOG = 13631590;

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This step has no "don't ask again" option, so the checkbox is hidden.
        mCheckBox.setVisibility(View.GONE);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Class<Presenter> getPresenterClass() {
        return (Class<Presenter>) PhoneStatePresenter.class;
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.wizard_button_right) {
            // The rationale check comes first. Only when the system says no rationale is needed
            // does the presenter's flag choose between the settings route and a direct request.
            if (shouldShowPermissionRationale()) {
                showDialog(DIALOG);
            } else if (getPresenter().permissionPresented()) {
                toastLong(getString(R.string.tPleaseAllowPhoneState));
                propagateToSettingsActivity();
            } else {
                // Code 101 is not checked in onRequestPermissionsResult, which matches on the
                // permission name instead.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            }
        } else if (id == R.id.wizard_button_left) {
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_KILL);
        }
    }

    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both arrays are empty when a request is interrupted, so the length checks keep the index
        // 0 reads from throwing.
        if (grantResults.length > 0 && permissions.length > 0 && Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Tells listeners of the phone-state observable that the permission is now held,
                // before the device is registered.
                PhoneStatePermissionObservable.setNewValue(true);
                getPresenter().registerOnboardingDevice();
                getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
            } else {
                // Records the denial so the presenter has it on the next tap.
                getPresenter().storeRequestPermission();
            }
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int dialodId, @Nullable Bundle args) {
        switch (dialodId) {
            case DIALOG:
                // setCancelable(false) leaves OK as the only way out, and OK always sends the
                // system request.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tPhonePermission)
                        .setMessage(LocalString.getExtStr(getActivity(), R.string.tPhoneStateDescription))
                        .setCancelable(false)
                        .setPositiveButton(R.string.tOk, (dialog, which) ->
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 101))
                        .create();
            default:
                // Any other id is handled by the base screen.
                return super.createDialog(dialodId, args);
        }
    }

    private boolean shouldShowPermissionRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE);
    }

    private void propagateToSettingsActivity() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        getActivity().startActivity(intent);
        // The activity is finished after settings open, so the user comes back to a fresh start
        // rather than to this screen.
        getActivity().finish();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent aEvent) {

    }
}

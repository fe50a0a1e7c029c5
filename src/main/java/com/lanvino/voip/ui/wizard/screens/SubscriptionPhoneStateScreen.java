/*
 * Standalone phone-state permission step with its own layout. It has the same three-way request
 * flow as the wizard's phone-state screen: rationale dialog, app settings, or a direct request
 * with code 101. It extends AbstractScreen directly, declares its own annotated views, and fills
 * the description from the presenter. A grant publishes the permission, registers the onboarding
 * device and advances; a denial is stored. The left button goes to PAGE_KILL, and every back press
 * returns true, so the buttons are the only way on.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.PhoneStatePermissionObservable;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.SubscriptionPhoneStatePresenter;

@Layout(R.layout.subscription_phone_state_layout)
public class SubscriptionPhoneStateScreen extends AbstractScreen<SubscriptionPhoneStatePresenter> {

    /**
     * Dialog id used by showDialog and createDialog on this screen; it differs from the wizard
     * phone-state screen's id.
     */
    private static final int DIALOG = 13631591;
    /**
     * The views carry layout ids and ESetting colour keys. Only mDescription is used directly in
     * this class; the buttons are reached through onClick by view id.
     */
    @InjectView(R.id.wizard_title)
    @ColorView(fore = ESetting.ColorWhite, inv = true)
    protected TextView mTitle;
    @InjectView(R.id.wizard_small_logo)
    @ColorView(fore = ESetting.ColorWhite, tag = 9)
    private ImageView mSmallLogo;
    @InjectView(R.id.wizard_logo)
    @ColorView(fore = ESetting.ColorWhite, tag = 9)
    private ImageView mLogo;
    @InjectView(R.id.wizard_desc)
    private TextView mDescription;
    @InjectView(R.id.wizard_button_container)
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    protected RelativeLayout mButtonContainer;
    @InjectView(R.id.wizard_button_left)
    @ColorView(fore = ESetting.ColorSegControl, tag = 9)
    @Clickable
    private Button mLeftButton;
    @InjectView(R.id.wizard_button_right)
    @ColorView(fore = ESetting.ColorSegControl, tag = 9)
    @Clickable
    private Button mRightButton;

    @NonNull
    @Override
    public Class<? extends SubscriptionPhoneStatePresenter> getPresenterClass() {
        // The return type is a wildcard, so no unchecked cast is needed here.
        return SubscriptionPhoneStatePresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the description text is set from the presenter; nothing in this class sets the
        // title, logos or button labels.
        mDescription.setText(getPresenter().getDescription());
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.wizard_button_right) {
            // Rationale comes first. After that, the presenter's flag decides whether to send the
            // user to settings or ask directly.
            if (shouldShowPermissionRationale()) {
                showDialog(DIALOG);
            } else if (getPresenter().permissionPresented()) {
                toastLong(getString(R.string.tPleaseAllowPhoneState));
                propagateToSettingsActivity();
            } else {
                // Request code 101 is ignored on return; the result is matched by the permission
                // name.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            }
        } else if (id == R.id.wizard_button_left) {
            // Declining has no skip path here; it goes to PAGE_KILL.
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_KILL);
        }
    }

    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length checks guard against the empty arrays sent when a request is interrupted.
        if (grantResults.length > 0 && permissions.length > 0 && Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Sets the shared phone-state value to true before registering the device and
                // advancing.
                PhoneStatePermissionObservable.setNewValue(true);
                getPresenter().registerOnboardingDevice();
                getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
            } else {
                // A denial is stored so that a later tap can take the settings route.
                getPresenter().storeRequestPermission();
            }
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int dialodId, @Nullable Bundle args) {
        switch (dialodId) {
            case DIALOG:
                // Non-cancelable, so dismissing the dialog always leads to the system permission
                // request.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tPhonePermission)
                        .setMessage(LocalString.getExtStr(getActivity(), R.string.tPhoneStateDescription))
                        .setCancelable(false)
                        .setPositiveButton(R.string.tOk, (dialog, which) ->
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 101))
                        .create();
            default:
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
        // Finishing the activity after opening settings means the user does not return to this
        // screen.
        getActivity().finish();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @MainThread
    @Override
    public boolean onBackPressed(boolean guiOnly) {
        // Returns true for every call, whatever guiOnly is, and navigates nowhere itself.
        return true;
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent aEvent) {

    }
}

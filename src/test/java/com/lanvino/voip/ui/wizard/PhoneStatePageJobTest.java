/*
 * Walks a fresh wizard past the EULA to the phone-state page, has the right button request
 * READ_PHONE_STATE, plays the user granting it, and checks that the wizard then leaves that page.
 */
package com.lanvino.voip.ui.wizard;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lanvino.common.AppDevice;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

// A sandbox of its own: the app's singletons live as long as the process.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.wizardphonestate")
public class PhoneStatePageJobTest {

    @Test
    public void grantingThePhoneStatePermissionMovesToTheNextPage() {
        AppDevice device = new AppDevice();
        WizardActivity wizard = (WizardActivity) device.start();
        // The first right-button press accepts the EULA, as WizardPagesJobTest shows, and the wait
        // below then expects the phone-state page.
        wizard.findViewById(R.id.wizard_button_right).performClick();
        device.runUntil(() -> wizard.getCoordinator().getVisibleScreens().contains(EWizardScreenList.PHONE_STATE), "the phone-state page");

        wizard.findViewById(R.id.wizard_button_right).performClick();
        // Robolectric records the request instead of showing a dialog; the last request must ask
        // for exactly this one permission.
        PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // The user allows it: the system grants it and reports the result to the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted in the shadow application first, so any check made while this
        // result is handled already finds it granted.
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The wait ends when either another activity has replaced the wizard or the page is no
        // longer shown.
        device.runUntil(() -> device.current() != wizard
                || !wizard.getCoordinator().getVisibleScreens().contains(EWizardScreenList.PHONE_STATE), "the page after it");
    }
}

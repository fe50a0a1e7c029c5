/*
 * Follows a fresh install through the wizard: the first right-button press accepts the EULA,
 * records it in settings and stays in WizardActivity. After the other pages are marked done,
 * stepping forward ends on the module's main activity, which must not be finishing.
 */
package com.lanvino.voip.ui.wizard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A sandbox of its own: the app's singletons live as long as the process.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.wizard.pages")
public class WizardPagesJobTest {

    @Test
    public void acceptingTheEulaMovesOnAndTheLastPageOpensTheMainActivity() {
        AppDevice device = new AppDevice();
        WizardActivity wizard = (WizardActivity) device.start();

        wizard.findViewById(R.id.wizard_button_right).performClick();
        device.runUntil(() -> !wizard.getCoordinator().getVisibleScreens().contains(EWizardScreenList.EULA), "the next page");
        assertTrue(BriaGraph.INSTANCE.getSettings().getBool(ESetting.EulaAccepted));
        assertTrue(device.current() == wizard);

        // The other pages answered, each moves on as its own button does.
        AppDevice.finishWizard();
        // Each pass that still finds the wizard current asks its flow for the next page, one step
        // per pass, until another activity takes over.
        device.runUntil(() -> {
            Activity current = device.current();
            if (current == wizard) {
                wizard.getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
            }
            return current != wizard;
        }, "the last page");
        // The expected class comes from ModuleClassFinder, not from MainActivity directly;
        // describe() supplies the failure message.
        assertTrue(device.describe(), device.current().getClass() == ModuleClassFinder.instance.getMainActivityClass());
        assertFalse(device.current().isFinishing());
    }
}

/*
 * Checks that a start with nothing set up opens WizardActivity, with only the wizard's coordinator
 * and the EULA page visible.
 */
package com.lanvino.voip.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvino.common.AppDevice;
import com.lanvino.voip.ui.wizard.WizardActivity;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;
import java.util.HashSet;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.cleaninstall")
public class StartFromCleanInstallTest {

    @Test
    public void aCleanInstallStartsOnTheWizardsFirstPage() {
        // No finishWizard call comes first, so the start sees the state of a clean install.
        Activity activity = new AppDevice().start();

        assertTrue("ended on " + activity, activity instanceof WizardActivity);
        // Compared as sets, so the order of getVisibleScreens doesn't matter, but any extra
        // visible screen fails.
        assertEquals(EnumSet.of(EWizardScreenList.WIZARD_COORDINATOR, EWizardScreenList.EULA),
                new HashSet<>(((WizardActivity) activity).getCoordinator().getVisibleScreens()));
    }
}

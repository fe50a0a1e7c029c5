/*
 * Checks the rating prompt. The app's launch counter is seeded to one below the prompt threshold,
 * and the package manager gets an activity that resolves market-scheme view intents. The app is
 * then started once. The test waits for the rating dialog, answers it through the rater screen's
 * buttons, and checks the intent that was started and that the dialog closed.
 */
package com.lanvino.voip.ui.main.applicationrater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.lanvino.common.AppDevice;
import com.lanvino.common.modules.store.GoodReviewDriver;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * At the tenth start the main screen asks for a rating; "I am" enjoying it, then "Rate it", opens
 * the app's page in the store and closes the dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.applicationrater")
public class ApplicationRaterJobTest {

    @Test
    public void theTenthStartAsksForARatingWhoseRateButtonOpensTheStore() {
        AppDevice.finishWizard();
        Application app = RuntimeEnvironment.getApplication();
        // nine earlier starts, and a device with an app store
        app.getSharedPreferences("good_review", Context.MODE_PRIVATE).edit()
                .putInt("launches", GoodReviewDriver.LAUNCHES_BEFORE_PROMPT - 1).commit();
        ComponentName store = new ComponentName("com.example.store", "com.example.store.DetailsActivity");
        // The filter matches ACTION_VIEW with the default category and the market scheme, so the
        // rate button's intent resolves to the registered store activity.
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, details);

        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        // The wait needs a dialog that is actually showing, not just created.
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the rating prompt");
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The buttons are found in the rater screen's layout, taken from the screen manager, not
        // in the dialog's window.
        View rater = main.getNewScreenManager().getScreen(EScreenList.APPLICATION_RATER_SCREEN).getLayout();

        rater.findViewById(R.id.btn_are_you_enjoying_yes_i_am).performClick();
        rater.findViewById(R.id.btn_rate_five_star).performClick();
        // peekNextStartedActivity reads the started intent without removing it from Robolectric's
        // queue.
        Intent opened = shadowOf(app).peekNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), opened.getDataString());
        // The store page must open in a new task.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(prompt.isShowing());
    }
}

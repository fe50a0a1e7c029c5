/*
 * Opens the about screen and waits until one of its list rows shows the version name, the word
 * build and the SVN version from BuildConfig. shows lays the list out by hand on every check. It
 * then looks in each row either at the row itself, when that row is a TextView, or at its
 * about_item_id child.
 */
package com.lanvino.voip.ui.main.settings.about;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.BuildConfig;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.aboutversion")
public class AboutVersionJobTest {

    @Test
    public void theAboutScreenShowsTheBuildsVersion() {
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();

        main.getCoordinator().flow().goTo(EScreenList.ABOUT_SCREEN);
        device.runUntil(() -> screens.getScreen(EScreenList.ABOUT_SCREEN) != null, "goTo(ABOUT_SCREEN)");

        AbstractScreen about = screens.getScreen(EScreenList.ABOUT_SCREEN);
        RecyclerView recycler = about.getLayout().findViewById(R.id.about_screen_recycler);
        // A row only has to contain this text, so it may hold more around it.
        String expected = BuildConfig.VERSION_NAME + " build " + BuildConfig.SVN_VERSION;
        // Checked again until a row shows the text, since the list may fill only after the screen
        // appears.
        device.runUntil(() -> shows(recycler, expected), "the version in the about list");
    }

    private static boolean shows(RecyclerView recycler, String text) {
        // Measuring and laying out on every check lets rows bound since the last pass appear as
        // children; the exact 1080 by 20000 size leaves room for many rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View item = recycler.getChildAt(i);
            // A row may be the TextView itself.
            if (item instanceof TextView && ((TextView) item).getText().toString().contains(text)) {
                return true;
            }
            // A row may also hold the text in its about_item_id child; rows without that child
            // give null and are skipped.
            TextView inner = item.findViewById(R.id.about_item_id);
            if (inner != null && inner.getText().toString().contains(text)) {
                return true;
            }
        }
        // No row holds the text yet.
        return false;
    }
}

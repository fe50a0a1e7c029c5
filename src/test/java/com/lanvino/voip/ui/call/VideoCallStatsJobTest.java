/*
 * Checks that video call statistics report a frame rate. The test starts the app licensed and with
 * the video feature bought, turns video on for a registered account, and places a video call. It
 * waits until the call is confirmed with active video media. It then opens the statistics screen
 * through the call screen's popup menu and polls that screen's presenter for a frame-rate row with
 * the expected value. tearDown clears both the licence and the purchase.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.PopupMenu;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.StoreBillingStandIn;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.shared.callstats.CallStatsPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * During a video call, the call statistics opened from the call screen's menu show the video
 * stream, its frame rate too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.videocallstats")
public class VideoCallStatsJobTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
        // The purchase is keyed by the billing item's enum name, the same key the test set it
        // under.
        StoreBillingStandIn.setPurchased(EBillingItem.VideoFeature.name(), false);
    }

    @Test
    public void videoCallStatisticsShowTheVideoFrameRate() throws Exception {
        StoreLicensingStandIn.setLicensed(true);
        StoreBillingStandIn.setPurchased(EBillingItem.VideoFeature.name(), true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        device.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        // Video is switched on in an account transaction, which is applied to the account through
        // the accounts controller.
        AccountData.Transaction video = alice.getData().getTransaction();
        video.set(EAccountSetting.VideoEnabled, true);
        BriaGraph.INSTANCE.getAccounts().updateAccount(alice, video);
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();

        // assertTrue requires the phone controller to accept the video call request.
        assertTrue(phone.callVideo("2009", alice.getNickname(), false));
        // All three conditions are checked on the only call: the call screen is open, the call is
        // confirmed and the video media is active. Only then is the menu opened.
        device.runUntil(() -> device.current() instanceof CallActivity && phone.getCallCount() == 1
                && phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED
                && phone.getCallListCopy().get(0).getVideoMediaStatus() == EMediaStatus.ACTIVE, "the video call to connect");
        AbstractActivity callActivity = (AbstractActivity) device.current();
        AbstractScreen call = callActivity.getNewScreenManager().getScreen(ECallScreenList.CALL);
        call.getLayout().findViewById(R.id.menu_button).performClick();
        // As in the transfer test, the menu is reached through AbstractScreen's private popup
        // field after the menu button has opened it.
        Field popup = AbstractScreen.class.getDeclaredField("mPopupMenu");
        popup.setAccessible(true);
        assertTrue(((PopupMenu) popup.get(call)).getMenu().performIdentifierAction(R.id.call_option_call_stats, 0));

        // The row title is read from the app's string resource, so the match follows the resource
        // text.
        String framesPerSecond = RuntimeEnvironment.getApplication().getString(R.string.tCSFramesPerSecond);
        device.runUntil(() -> {
            // The statistics screen may not exist yet right after the menu action, hence the null
            // check. The presenter's items are read again on every poll.
            AbstractScreen stats = callActivity.getNewScreenManager().getScreen(ECallScreenList.CALL_STATS);
            // Titles are trimmed before comparing, and the value must be exactly the text with two
            // decimals.
            return stats != null && ((CallStatsPresenter) stats.getPresenter()).getItems().stream()
                    .anyMatch(item -> item.title.trim().equals(framesPerSecond) && "30.00".equals(item.value));
        }, "the statistics to show the video frame rate");
    }
}

/*
 * Drives the dialer's quick start menu for a licensed user whose collaboration settings and
 * provisioning login are written before start. The test first copies the conference link, then
 * schedules the conference through a registered calendar activity, then starts the conference and
 * checks the bridge call, host status and hangup. Finally it enables developer mode from the
 * dialer and uses Call Back. The private helper tap opens quick start fresh for each item and
 * clicks that item's row. Every tap waits for the previous quick start screen to close, so the
 * four items must be used one after another on the same screen manager.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A user with the provisioned collaboration login has a conference of their own: quick start
 * copies its link, schedules it with its invitation and starts it, calling its bridge as host;
 * that call is the conference's call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.quickstartconference")
public class QuickStartConferenceJobTest {

    @After
    public void tearDown() {
        // Undoes the licensing flag and the developer mode that the test turns on by typing the
        // code on the dialer.
        StoreLicensingStandIn.setLicensed(false);
        ClientConfig.get().allowDevMode(false);
    }

    @Test
    public void quickStartCopiesSchedulesAndStartsTheUsersOwnConference() throws InterruptedException {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.get(app);
        settings.set(ESetting.FeatureCollaboration, true);
        settings.set(ESetting.VccsUrl, "wss://collab.example.org/join");
        settings.set(ESetting.ProvisioningUsername, "alice");
        settings.set(ESetting.ProvisioningPassword, "secret");
        // A calendar app takes the scheduled conference.
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "org.example.calendar";
        calendar.activityInfo.name = "org.example.calendar.Insert";
        // Registers an activity for the calendar insert intent, so that the schedule item's intent
        // resolves and its start is recorded for the checks below.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), calendar);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        AppStartForJobTests.registeredSipAccount("alice", "example.org");
        // The XMPP helper is shared with XmppBuddyJobTest; both accounts are alice on example.org.
        connectedXmppAccount("alice", "example.org");
        ScreenManager screens = main.getNewScreenManager();
        PhoneCoordinatorScreen tabs = (PhoneCoordinatorScreen) main.getCoordinator();
        // The coordinator's flow navigates to the dialer directly, and the tap helper needs the
        // dialer's layout visible.
        tabs.flow().goTo(EScreenList.DIALER);
        device.runUntil(() -> tabs.getVisibleScreens().contains(EScreenList.DIALER), "the dialer");

        tap(device, screens, QuickStartDataProvider.EQuickStartItem.CopyConferenceLinkToClipboard);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        AppStartForJobTests.waitFor("the link on the clipboard", clipboard::hasPrimaryClip);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("https://collab.example.org/join/"));
        String bridge = link.substring(link.lastIndexOf('/') + 1);

        tap(device, screens, QuickStartDataProvider.EQuickStartItem.ScheduleCollabConference);
        AppStartForJobTests.waitFor("the calendar event", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The event description must match exactly: the fixed prefix followed by the link read
        // from the clipboard.
        assertEquals("Join the conference: " + link, shadowOf(app).getNextStartedActivity().getStringExtra("description"));

        // Starts within 4 s of the controller's making count as a double tap.
        Thread.sleep(4100);
        tap(device, screens, QuickStartDataProvider.EQuickStartItem.StartCollabConference);
        CollaborationController controller = BriaGraph.INSTANCE.getCollaborationController();
        // The active call may be null or not yet the bridge call while the start is in progress,
        // so the condition checks both null and the remote user with its domain.
        device.runUntil(() -> {
            CallData call = BriaGraph.INSTANCE.getPhoneCtrl().getActiveCall();
            return call != null && (bridge + "@collab.example.org").equals(call.getRemoteUserWithDomain());
        }, "the call to the bridge");
        // The conference is read from the controller only after the bridge call exists; alice, as
        // host, is its first participant and a moderator.
        SimpleVccsConference conference = controller.getMonitoredConference();
        assertTrue(conference.isHost());
        ParticipantStatus host = conference.getDetails().getParticipiants().get(0);
        assertEquals("alice", host.getDisplayName());
        assertTrue(host.getIsModerator());

        // The host's bridge call is the conference's call: its chat is joined, and its hangup leaves it.
        assertEquals(BriaGraph.INSTANCE.getPhoneCtrl().getActiveCall(), controller.getConferenceCall());
        // The hangup button lives on the call activity's call screen, so the test waits until that
        // activity is current as well as for the chat info.
        device.runUntil(() -> controller.getConferenceChatInfo() != null && device.current() instanceof CallActivity, "the conference's chat");
        ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.CALL)
                .getLayout().findViewById(R.id.call_screen_hangup).performClick();
        // Both the call count and the foreground activity are awaited, so the dialer screen used
        // next is back in front.
        device.runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() == 0 && !(device.current() instanceof CallActivity),
                "the call to end and its screen to close");
        assertTrue(conference.isUnsubscribed());

        // In developer mode (*#dev# typed on the dialer) Call Back calls the typed number and
        // closes quick start; no "Unknown QuickStart item" throw after the call keeps it open.
        View dialer = screens.getScreen(EScreenList.DIALER).getLayout();
        ((EditText) dialer.findViewById(R.id.dialer_edit)).setText("*#dev#");
        // Typing the code turns debug mode on at once, so this is asserted without a wait.
        assertTrue(ClientConfig.get().isDebugMode());
        // The digits are typed after the code, and Call Back is expected to dial them: 2001 at
        // example.org.
        for (int id : new int[] {R.id.dialer_button_2, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_1}) {
            dialer.findViewById(id).performClick();
        }
        tap(device, screens, QuickStartDataProvider.EQuickStartItem.CallBack);
        device.runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() == 1
                && screens.getScreen(EScreenList.QUICK_START) == null, "the call back and quick start to close");
        // After the earlier hangup this is the only call, so index 0 is the callback.
        assertEquals("sip:2001@example.org", BriaGraph.INSTANCE.getPhoneCtrl().getCallListCopy().get(0).getRemoteUri());
    }

    /** Opens quick start from the dialer's quick menu button and taps the item's row. */
    private static void tap(AppDevice device, ScreenManager screens, QuickStartDataProvider.EQuickStartItem item) {
        // Waiting for any previous quick start to close ensures that the screen found after the
        // click is the new one.
        device.runUntil(() -> screens.getScreen(EScreenList.QUICK_START) == null, "the last quick start to close");
        screens.getScreen(EScreenList.DIALER).getLayout().findViewById(R.id.dialer_button_vm).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.QUICK_START) != null, "quick start");
        QuickStartScreen quickStart = (QuickStartScreen) screens.getScreen(EScreenList.QUICK_START);
        QuickStartDataProvider items = (QuickStartDataProvider) quickStart.getPresenter().getQuickStartItemDataProvider();
        // The position is the index of the first data provider entry whose id is the requested
        // item.
        int position = 0;
        while (items.getItemAt(position).id != item) {
            position++;
        }
        RecyclerView rows = quickStart.getLayout().findViewById(R.id.quick_start_list);
        // The position is copied into a local that is never reassigned, so the lambdas below can
        // capture it.
        int row = position;
        // A view holder exists only once the recycler has laid out that row.
        device.runUntil(() -> rows.findViewHolderForAdapterPosition(row) != null, item + "'s row");
        ViewGroup container = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.recycler_item_container);
        // The tap lands on the row's content, the first child of the recycler's item container.
        container.getChildAt(0).performClick();
    }
}

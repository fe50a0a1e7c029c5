/*
 * Drives the whole app through AppDevice. A guest with SIP and XMPP accounts opens a link to a
 * PIN-guarded conference hosted through hostConference, types the PIN on the PIN screen, and ends
 * on the call screen in a call to the conference's bridge. The test then checks that
 * CollaborationController ties both the call and the group chat room to the monitored conference.
 * Finally it presses the call screen's hangup and waits until no call and no call screen remain.
 */
package com.lanvino.common.controller.collaboration;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.im.v2.Jid;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A guest's call to the bridge of the conference it joined is the conference's call: the
 * conference's chat is joined, and the call screen's hangup leaves the conference and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.conferencecall")
public class ConferenceCallJobTest {

    // The controller holds its observers weakly.
    private CollabObserverAdapter observer;

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void bridgeCallIsTheConferencesCallAndItsHangupLeavesTheConference() throws InterruptedException {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        // The started activity's screen manager is where the PIN screen is looked up later.
        ScreenManager screens = ((AbstractActivity) device.start()).getNewScreenManager();
        AppStartForJobTests.registeredSipAccount("alice", "example.org");
        connectedXmppAccount("alice", "example.org");
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureCollaboration, true);
        CollaborationController controller = BriaGraph.INSTANCE.getCollaborationController();
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        // The conference is hosted with bridge 5678 and PIN 2468, which the button presses below
        // type in.
        JoinConferenceJobTest.hostConference("dave", "Dave", "5678", "2468");

        // A copy-on-write list, because callbacks may arrive on other threads while runUntil
        // checks it.
        List<String> events = new CopyOnWriteArrayList<>();
        observer = new CollabObserverAdapter() {
            @Override
            public void onCollabChatStarted() {
                events.add("chat started");
            }
        };
        controller.getObservable().attachWeakObserver(observer);

        // Starts within 4 s of the controller's making count as a double tap.
        Thread.sleep(4100);
        // 4100 ms of sleep clears the 4000 ms double-tap window with 100 ms to spare.
        assertTrue(controller.startCollaboration(Uri.parse("https://collab.example.org/join/5678")));
        // runUntil advances the device until the PIN screen appears, since the hosted conference
        // has a PIN.
        device.runUntil(() -> screens.getScreen(EScreenList.PIN_ENTRY) != null, "the PIN request");
        // The guest types dave's PIN on the PIN screen's keypad.
        View pinPad = screens.getScreen(EScreenList.PIN_ENTRY).getLayout();
        // The digits 2, 4, 6 and 8 give the host's PIN 2468, and the check button submits it.
        for (int button : new int[] {R.id.pin_button_2, R.id.pin_button_4, R.id.pin_button_6, R.id.pin_button_8, R.id.pin_button_check}) {
            pinPad.findViewById(button).performClick();
        }
        // The wait needs three things at once: the call activity in front, an active call, and the
        // chat-started callback.
        device.runUntil(() -> device.current() instanceof CallActivity && phone.getActiveCall() != null
                && events.contains("chat started"), "the bridge call and the conference's chat");

        CallData call = phone.getActiveCall();
        // The bridge call goes to the bridge number at the collaboration host taken from the link.
        assertEquals("5678@collab.example.org", call.getRemoteUserWithDomain());
        assertTrue(controller.isConferenceCall(call));
        assertEquals(call, controller.getConferenceCall());
        String room = controller.getConferenceChatInfo().getChatRoomJid();
        // The room address is the word conference, then the monitored conference's handle, then
        // the conference subdomain of the collaboration host.
        assertEquals("conference" + controller.getMonitoredConference().getHandle() + "@conference.collab.example.org", room);
        // The room stored in the chat repository has the collaboration group chat type.
        assertEquals(ChatType.GROUPCHAT_COLLAB.getTypeId(), BriaGraph.INSTANCE.getCHAT_REPO().getChatRoomByJid(Jid.Companion.fromString(room)).getType());

        ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.CALL)
                .getLayout().findViewById(R.id.call_screen_hangup).performClick();
        // Hangup is pressed on the call screen of the activity now in front. The wait needs both
        // the call count at zero and the call activity gone.
        device.runUntil(() -> phone.getCallCount() == 0 && !(device.current() instanceof CallActivity),
                "the call to end and its screen to close");
        // Leaving may either clear the monitored conference or leave it unsubscribed, and both
        // pass.
        assertTrue(controller.getMonitoredConference() == null || controller.getMonitoredConference().isUnsubscribed());
    }
}

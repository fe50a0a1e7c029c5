/*
 * Starts the app licensed with collaboration on and has another user host a conference through the
 * SDK's VCCS account and conference APIs. It then opens a link to that conference and waits until
 * the observer has collected two participant names. hostConference is shared with the PIN and
 * conference-call tests. The last conference change seen must name the bridge and mark this client
 * as a guest.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import android.support.annotation.NonNull;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.pb.VccsAccount;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A link to a conference another user hosts joins it as a guest, and its state and participants reach the observers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.joinconference")
public class JoinConferenceJobTest {

    // The controller holds its observers weakly.
    private CollabObserverAdapter observer;

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    /** A user of the phone hosts a conference on the collaboration server, guarded by the PIN given ("" for none). */
    static void hostConference(String user, String name, String bridge, String pin) {
        // Takes the SIP phone from the first value of the stack observable, blocking until one is
        // emitted, so the app must already be started.
        SipPhone phone = SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone();
        SipVccsAccountApi accounts = SipVccsAccountApi.get(phone);
        // Create returns a handle for a new collaboration account, and every later account call
        // takes that handle.
        int host = accounts.Create();
        VccsAccount.VccsAccountSettings settings = new VccsAccount.VccsAccountSettings();
        // The host connects to the same collaboration server that the guests' links name.
        settings.webSocketUrl = "wss://collab.example.org/join";
        settings.userName = user;
        settings.displayName = name;
        accounts.ConfigureDefaultAccountSettings(host, settings);
        accounts.Enable(host);
        // Subscribing the host to the bridge number with the PIN sets up the conference that the
        // guest tests join.
        SipVccsConferenceApi.get(phone).subscribe(host, bridge, pin);
    }

    @Test
    public void linkToAHostedConferenceJoinsItAsGuest() throws InterruptedException {
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureCollaboration, true);
        CollaborationController controller = BriaGraph.INSTANCE.getCollaborationController();

        // Carol hosts conference 4321 on the collaboration server.
        hostConference("carol", "Carol", "4321", "");

        // Copy-on-write lists, because observer callbacks and waitFor's polling may run on
        // different threads.
        List<SimpleVccsConference> conferences = new CopyOnWriteArrayList<>();
        List<String> participants = new CopyOnWriteArrayList<>();
        observer = new CollabObserverAdapter() {
            @Override
            public void onConferenceChanged(@NonNull SimpleVccsConference conference) {
                conferences.add(conference);
            }

            @Override
            public void onNewParticipantList(@NonNull List<ParticipantStatus> list) {
                for (ParticipantStatus participant : list) {
                    participants.add(participant.getDisplayName());
                }
            }
        };
        controller.getObservable().attachWeakObserver(observer);

        // Starts within 4 s of the controller's making count as a double tap.
        Thread.sleep(4100);
        assertTrue(controller.startCollaboration(Uri.parse("https://collab.example.org/join/4321")));
        // Two participants appear once the guest has joined, and the host is first in the list, as
        // the next line checks.
        AppStartForJobTests.waitFor("the conference's participants", () -> participants.size() == 2);
        assertEquals("Carol", participants.get(0));
        // The most recent conference change is the one taken as the joined state.
        SimpleVccsConference joined = conferences.get(conferences.size() - 1);
        assertEquals("4321", joined.getBridgeSip());
        // The conference was joined through a link, so it is not marked as hosted by this client.
        assertFalse(joined.isHost());
        // The guest's join leaves the controller with a live VCCS connection.
        assertTrue(controller.hasVccsConnection());
    }
}

/*
 * Joins a PIN-guarded conference as a guest. Opening the link raises onPinRequired. A wrong PIN
 * raises onPinSubscriptionFailed and adds no participants, and the right PIN raises
 * onPinSubscriptionSuccess and the participant list. The observer writes each callback into events
 * as text so the waits can look for it. At the end the test waits for an active call to the bridge
 * at the collaboration host.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import android.support.annotation.NonNull;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A guest's link to a conference its host guarded with a PIN asks for the PIN; only the right one
 * joins it, and the guest then calls the conference's bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.joinpinconference")
public class JoinPinConferenceJobTest {

    // The controller holds its observers weakly.
    private CollabObserverAdapter observer;

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void linkToAPinConferenceJoinsWithTheRightPin() throws InterruptedException {
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        AppStartForJobTests.registeredSipAccount("alice", "example.org");
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureCollaboration, true);
        CollaborationController controller = BriaGraph.INSTANCE.getCollaborationController();

        // Dave hosts conference 5678 with PIN 2468.
        JoinConferenceJobTest.hostConference("dave", "Dave", "5678", "2468");

        List<String> events = new CopyOnWriteArrayList<>();
        List<String> participants = new CopyOnWriteArrayList<>();
        observer = new CollabObserverAdapter() {
            @Override
            public void onPinRequired() {
                events.add("pin required");
            }

            @Override
            public void onPinSubscriptionFailed(@NonNull String pin) {
                events.add("refused " + pin);
            }

            @Override
            public void onPinSubscriptionSuccess(@NonNull String pin) {
                events.add("joined " + pin);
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
        assertTrue(controller.startCollaboration(Uri.parse("https://collab.example.org/join/5678")));
        // startCollaboration returns true before any PIN is given; the PIN request arrives later
        // through the observer.
        AppStartForJobTests.waitFor("the PIN request", () -> events.contains("pin required"));

        // 1357 is not the host's 2468, so it is refused and events records the refused PIN.
        controller.sendPinAuthentication("1357");
        AppStartForJobTests.waitFor("the wrong PIN's refusal", () -> events.contains("refused 1357"));
        // No participant list arrives for a refused PIN.
        assertTrue(participants.isEmpty());

        controller.sendPinAuthentication("2468");
        // The right PIN brings two participants, and the host is first in the list.
        AppStartForJobTests.waitFor("the conference's participants", () -> participants.size() == 2);
        assertEquals("Dave", participants.get(0));
        // The success event is recorded last, after the PIN request and the refusal.
        assertEquals("joined 2468", events.get(events.size() - 1));

        // The bridge call starts without any further call from the test. waitFor polls until the
        // active call's remote user is the bridge number at the collaboration host.
        AppStartForJobTests.waitFor("the call to the bridge", () -> {
            CallData call = BriaGraph.INSTANCE.getPhoneCtrl().getActiveCall();
            return call != null && "5678@collab.example.org".equals(call.getRemoteUserWithDomain());
        });
        // After the PIN join the controller keeps a live VCCS connection.
        assertTrue(controller.hasVccsConnection());
    }
}

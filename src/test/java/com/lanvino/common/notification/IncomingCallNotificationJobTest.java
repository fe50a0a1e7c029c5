/*
 * Runs a full app start in its own job sandbox, registers account bob, and has a RemoteParty on
 * the app's SIP stack call him twice. Each time, action() waits for the notification on the
 * incoming-call channel, checks its title and two actions, and hands the saved intent of the
 * wanted action to BriaVoipService.onStartCommand. The test then waits on PhoneController's call
 * list and on the notification's removal. The licensing flag is turned on for the test and reset
 * afterwards.
 */
package com.lanvino.common.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.R;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.voip.service.BriaVoipService;
import com.rendator.sdk.RemoteParty;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A call from a party outside this phone to one of its accounts rings as the incoming-call notification;
 * its Answer action connects the call and its Decline action ends it, both through the VoIP service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.incomingcallnotification")
public class IncomingCallNotificationJobTest {

    /**
     * Set by the test before action() or incomingCallNotification() use it for resources and the
     * notification manager.
     */
    private Application mApp;

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void incomingCallIsAnsweredAndDeclinedFromItsNotification() {
        StoreLicensingStandIn.setLicensed(true);
        mApp = AppStartForJobTests.start();
        AppStartForJobTests.registeredSipAccount("bob", "example.com");
        // alice is built on the SIP phone of the stack manager the app publishes; blockingFirst
        // waits until one exists.
        RemoteParty alice = new RemoteParty(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone(), "sip:alice@example.net");
        // The service is created but not started, so intents reach it only through the explicit
        // onStartCommand calls below.
        BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();

        assertEquals(true, alice.call("sip:bob@example.com"));
        service.onStartCommand(action(R.string.tAnswer), 0, 1);
        AppStartForJobTests.waitFor("the call to connect", () -> phone.getCallCount() == 1
                && phone.getCallListCopy().stream().allMatch(call -> call.getCallState() == ECallStates.STATE_CONFIRMED));
        // Waiting for this one to go keeps the second call's notification from being mixed up with
        // it, since incomingCallNotification() returns the first match on the channel.
        AppStartForJobTests.waitFor("the notification to go (a second after it was posted)", () -> incomingCallNotification() == null);
        // Ends the answered call so that the second call starts from an empty call list.
        phone.hangupAll();
        AppStartForJobTests.waitFor("the call to end", () -> phone.getCallCount() == 0);

        assertEquals(true, alice.call("sip:bob@example.com"));
        service.onStartCommand(action(R.string.tDecline), 0, 2);
        AppStartForJobTests.waitFor("the declined call to end", () -> phone.getCallCount() == 0);
        AppStartForJobTests.waitFor("the notification to go (a second after it was posted)", () -> incomingCallNotification() == null);
    }

    /** Waits for the incoming-call notification and gives the intent of its action with that title. */
    private Intent action(int title) {
        AppStartForJobTests.waitFor("the incoming-call notification", () -> incomingCallNotification() != null);
        Notification notification = incomingCallNotification();
        assertEquals(mApp.getString(R.string.tIncomingCall), notification.extras.getString(Notification.EXTRA_TITLE));
        // Exactly two actions; the loop below picks one by its title, not by its position.
        assertEquals(2, notification.actions.length);
        for (Notification.Action action : notification.actions) {
            if (mApp.getString(title).contentEquals(action.title)) {
                // The saved intent is the one the PendingIntent wraps, which is what the service
                // gets when the action is tapped.
                return shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        // Fails the test when no action's title matches the requested string.
        throw new AssertionError("no action " + mApp.getString(title));
    }

    private Notification incomingCallNotification() {
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Matching on the channel id keeps other notifications posted during the start from
            // being picked; the method gives the first match, or null.
            if (NotificationHelper.INCOMING_CALL_CHANNEL_ID.equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }
}

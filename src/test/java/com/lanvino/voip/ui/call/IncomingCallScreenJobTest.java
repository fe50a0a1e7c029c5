/*
 * Simulates a call from outside with a RemoteParty on the app's SIP phone, and follows it from the
 * notification to the call screen and then to the call head. runUntil waits for each condition.
 * The two helpers read Robolectric's shadow notification manager and window manager, because the
 * notification and the call head belong to no activity.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.notification.NotificationHelper;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.rendator.sdk.RemoteParty;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A call from outside rings on the call screen, which shows the caller and the call's state with
 * hang-up enabled; once the call screen is left, the call's head shows over other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.incomingcallscreen")
public class IncomingCallScreenJobTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void ringingCallShowsItsCallerAndItsHeadShowsOnceTheCallScreenIsLeft() throws Exception {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        Application app = RuntimeEnvironment.getApplication();
        // the overlay permission granted and the call heads on, as the wizard's call head page leaves them
        ShadowSettings.setCanDrawOverlays(true);
        Settings.get(app).set(ESetting.UseCallHeads, true);
        AppDevice device = new AppDevice();
        device.start();
        AppStartForJobTests.registeredSipAccount("bob", "example.com");
        // The caller alice is built on the SIP phone from the observable's first value, and she
        // calls the account registered for bob.
        RemoteParty alice = new RemoteParty(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone(), "sip:alice@example.net");

        assertTrue(alice.call("sip:bob@example.com"));
        // with the screen on, the call rings as a notification; a tap on it opens the call screen
        device.runUntil(() -> incomingCallNotification(app) != null, "the incoming-call notification");
        // Sending the notification's content intent stands in for the user's tap.
        incomingCallNotification(app).contentIntent.send();
        device.runUntil(() -> device.current() instanceof CallActivity, "the call screen");
        View call = ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.CALL).getLayout();
        // The caller is shown without the sip: scheme, and the state line holds the incoming-call
        // text.
        assertEquals("alice@example.net", ((TextView) call.findViewById(R.id.call_screen_display_name)).getText().toString());
        assertEquals(app.getString(R.string.tIncomingCallFrom), ((TextView) call.findViewById(R.id.call_screen_call_state)).getText().toString());
        assertTrue(call.findViewById(R.id.call_screen_hangup).isEnabled());
        // No call head shows while the call screen is in front.
        assertEquals(0, visibleCallHeads(app));

        // back twice leaves the call screen
        device.current().onBackPressed();
        device.current().onBackPressed();
        // Waits until the call screen is gone and exactly one call head is visible.
        device.runUntil(() -> !(device.current() instanceof CallActivity) && visibleCallHeads(app) == 1, "the call head over the app");
    }

    private static Notification incomingCallNotification(Application app) {
        // Scans every posted notification and returns the first one on the incoming-call channel,
        // or null while none is posted.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (NotificationHelper.INCOMING_CALL_CHANNEL_ID.equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }

    private static int visibleCallHeads(Application app) {
        // Counts views added through the window manager that hold a call-head photo and are
        // visible themselves, so a hidden head does not count.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int count = 0;
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.call_head_item_photo) != null && view.getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }
}

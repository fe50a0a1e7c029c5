/*
 * Sends a series of intents at the app within one test, so each step starts from the state the
 * previous one left. Once an account is registered, each call intent must bring up the call screen
 * with one call to the expected SIP address. The hangUp helper checks that call and ends it with
 * the hang-up button. The calls placed leave dynamic launcher shortcuts, filtered by their action,
 * and one of them is opened to call again. The test ends with a start-chat intent and a denied
 * call permission, neither of which may place a call or leave the main activity.
 */
package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.ActivityResolver;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.shared.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Call intents from other apps and the app's own call action: one that starts the closed app puts
 * its number in the dialer (no account yet); with an account, CALL places the call, an empty number
 * places none, the app's own &lt;package&gt;.action.CALL places it as a broadcast and as an
 * activity intent; the calls give one launcher shortcut per party, and a shortcut calls its party;
 * a start-chat intent without extras leaves the app running; a call the splash holds for the call
 * permission is dropped, and the splash closes, when the user denies the permission.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.callintents")
public class CallIntentJobTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void callIntentsPlaceTheirCallsAndTheCallsBecomeShortcuts() {
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        Application app = RuntimeEnvironment.getApplication();
        // the user let the app take calls from other apps
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        AbstractActivity main = (AbstractActivity) device.start(call(Intent.ACTION_CALL, "tel:+1 (604) 555-2001"));
        EditText field = main.getNewScreenManager().getScreen(EScreenList.DIALER).getLayout().findViewById(R.id.dialer_edit);
        // stripSeparators removes spaces, parentheses and dashes, so the check holds however the
        // dialer formats the field.
        assertEquals("+16045552001", PhoneNumberUtils.stripSeparators(field.getText().toString()));

        AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        // The dashed number becomes a SIP address of its digits at the account's domain, so it is
        // dialed as 6045552004.
        device.open(call(Intent.ACTION_CALL, "tel:604-555-2004"));
        hangUp(device, phone, "sip:6045552004@example.com");
        // A tel URI carrying only a query places no call, and the count is checked at once without
        // a wait.
        device.open(call(Intent.ACTION_CALL, "tel:?dial"));
        assertEquals(0, phone.getCallCount());

        // The app's own action name is built from the package name at run time.
        String ownCall = app.getPackageName() + ".action.CALL";
        // A broadcast is not opened through device.open, so the test first waits for the call to
        // appear and only then hands over to hangUp.
        app.sendBroadcast(call(ownCall, "tel:2006"));
        device.runUntil(() -> phone.getCallCount() == 1, "the broadcast call");
        hangUp(device, phone, "sip:2006@example.com");
        // The same action, this time as an activity intent.
        device.open(call(ownCall, "tel:2007"));
        hangUp(device, phone, "sip:2007@example.com");

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Four calls went to three parties, one number twice, so exactly one shortcut per party
        // means three.
        device.runUntil(() -> callShortcuts(shortcuts).size() == 3, "a shortcut for each of the three parties");
        for (ShortcutInfo shortcut : callShortcuts(shortcuts)) {
            // The shortcut is chosen by the number in its data URI, and hangUp then checks that it
            // called the same SIP address as before.
            if (shortcut.getIntent().getData().toString().contains("6045552004")) {
                device.open(shortcut.getIntent());
            }
        }
        hangUp(device, phone, "sip:6045552004@example.com");

        // a start-chat intent without its extras leaves the app where it is
        device.open(new Intent("com.lanvino.voip.action.START_CHAT").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(device.describe(), device.current() instanceof MainActivity);

        // a call intent that the resolver hands to the splash (as the closed app's does) while the
        // user denies the call permission the splash asks for: no call, and the splash closes
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // A call intent is wrapped as the original intent of the splash's not-ready action, the
        // shape the resolver hands over.
        device.open(new Intent(app, SplashActivity.class).setAction(ActivityResolver.ACTION_PREVIOUS_NOT_READY)
                .putExtra(ActivityResolver.ID_ORIGINAL_INTENT, call(Intent.ACTION_CALL, "tel:2008")));
        Activity splash = device.current();
        // The splash must have asked for the permission with this request code. Robolectric shows
        // no permission dialog, so the test delivers the denial for the same code itself.
        assertEquals(106, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(106, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The condition already holds, so this step only passes through runUntil once before the
        // checks.
        device.runUntil(() -> true, "the denied call permission");
        assertEquals(0, phone.getCallCount());
        assertTrue(device.describe(), device.current() instanceof MainActivity);
    }

    private static Intent call(String action, String uri) {
        // Every intent gets NEW_TASK, which Android requires when an activity is started from
        // outside an activity, such as from the application.
        return new Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The call placed goes to the address; the call screen's hang-up button ends it. */
    private static void hangUp(AppDevice device, PhoneController phone, String address) {
        device.runUntil(() -> device.current() instanceof CallActivity, "the call screen for " + address);
        // hangUp requires exactly one call and that its remote URI equals the address.
        assertEquals(1, phone.getCallCount());
        assertEquals(address, phone.getCallListCopy().get(0).getRemoteUri());
        ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.CALL)
                .getLayout().findViewById(R.id.call_screen_hangup).performClick();
        // Both the empty call list and the closed call screen are awaited, and then the main
        // activity must be current.
        device.runUntil(() -> phone.getCallCount() == 0 && !(device.current() instanceof CallActivity), "the call to end");
        assertTrue(device.current() instanceof MainActivity);
    }

    private static List<ShortcutInfo> callShortcuts(ShortcutManager shortcuts) {
        List<ShortcutInfo> calls = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            // Only dynamic shortcuts with the call action are kept; any other shortcut the app
            // publishes is left out of the count.
            if ("FAST_SHORTCUT_ACTION_CALL".equals(shortcut.getIntent().getAction())) {
                calls.add(shortcut);
            }
        }
        return calls;
    }
}

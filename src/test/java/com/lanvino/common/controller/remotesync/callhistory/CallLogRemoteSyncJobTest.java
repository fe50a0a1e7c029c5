/*
 * Checks call-history sync in both directions against one sync server. A second sync client on the
 * app's SIP phone plays another device of alice's account: it connects to SYNC_URL and uploads a
 * missed call. Turning on the app's call-history sync with the same URL makes the app fetch that
 * call into its call log. A call then logged locally with sync requested is expected to receive
 * the next server id. The licence flag is static, so it is set at the start and cleared in
 * tearDown.
 */
package com.lanvino.common.controller.remotesync.callhistory;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;
import com.rendator.sdk.pb.WebSocketSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * With call-history sync set up, the app fetches the calls another device of the account put on the
 * sync server, and a call logged here goes to the server, which gives it its server id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.calllogremotesync")
public class CallLogRemoteSyncJobTest {

    /**
     * Given to both the other device and the app's settings, so both sides talk to the same
     * server.
     */
    private static final String SYNC_URL = "wss://sync.example.org/history";

    @After
    public void tearDown() {
        // The licence flag is static, so it is cleared even when the test fails part way through.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void callsOfAnotherDeviceAreStoredAndALoggedCallIsSynced() {
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        AppStartForJobTests.registeredSipAccount("alice", "example.com");
        CallLogApi callLog = BriaGraph.INSTANCE.getCallLogApi();

        // Another device of alice's missed a call from 2002 and put it on the sync server.
        SipRemoteSync otherDevice = SipRemoteSyncApi.get(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone())
                .Create(new SipRemoteSyncHandler.SipRemoteSyncAdapter());
        Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
        settings.webSocketSettings = new WebSocketSettings();
        settings.webSocketSettings.webSocketURL = SYNC_URL;
        // The account URI must match the SIP account registered above for the app to fetch this
        // item.
        settings.accounts = Collections.singletonList("sip:alice@example.com");
        otherDevice.ConfigureSettings(settings);
        otherDevice.Connect();
        Remotesync.RemoteSyncItem missed = new Remotesync.RemoteSyncItem();
        // The id this item has on the other device.
        missed.clientID = "17";
        missed.account = "sip:alice@example.com";
        missed.itemType = 3;
        missed.state = otherDevice.SetCallHistoryTypeBitsHelper(3, 0);
        // A fixed client timestamp.
        missed.clientTimestamp = 1000;
        missed.from = "sip:2002@example.com";
        missed.to = "sip:alice@example.com";
        missed.callHistory = new Remotesync.RemoteSyncCallHistory();
        missed.callHistory.remoteName = "Carol";
        // After this call, missed.serverID is read as the server's id for the item; the asserts
        // below compare the fetched entry with it.
        otherDevice.syncItem(missed);

        // Sync is turned on only after the item is on the server, so the app's first fetch already
        // finds it.
        BriaGraph.INSTANCE.getSettings().set(ESetting.UseCallHistoryStrettoSync, true);
        BriaGraph.INSTANCE.getSettings().set(ESetting.CallHistoryStrettoSyncUrl, SYNC_URL);
        // Fetching runs in the background, so the test polls until the log holds exactly one
        // entry.
        AppStartForJobTests.waitFor("the other device's call", () -> callLog.getAll().blockingFirst().size() == 1);
        CallLogEntity fetched = callLog.getAll().blockingFirst().get(0);
        assertEquals("2002", fetched.getNumber());
        assertEquals(CallType.MISSED, fetched.getCallType());
        assertEquals("Carol", fetched.getRemoteName());
        assertEquals("alice", fetched.getAccountUsername());
        assertEquals(missed.serverID, fetched.getServerId());

        // A call that exists only on this device, given account and remote domains that match the
        // synced account.
        CallLogEntity dialled = new CallLogEntity();
        dialled.setNumber("2001");
        dialled.setCallType(CallType.OUTGOING);
        dialled.setAccountUsername("alice");
        dialled.setAccountDomain("example.com");
        dialled.setRemoteDomain("example.com");
        // put with true stores the call and returns its local row id. That id is used below to
        // read back the server id.
        long id = callLog.put(dialled, true).blockingGet();
        // A server id of 0 means the server has not yet answered for this call.
        AppStartForJobTests.waitFor("the logged call's server id", () -> callLog.get(id).blockingGet().getServerId() != 0);
        // The server hands out ids in sequence: if the fetched call got N, this call is expected
        // to get N + 1.
        assertEquals(missed.serverID + 1, callLog.get(id).blockingGet().getServerId());
    }
}

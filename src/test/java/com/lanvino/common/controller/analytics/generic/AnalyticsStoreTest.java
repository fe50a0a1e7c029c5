/*
 * Checks the analytics store and report template under Robolectric. Calls and counters are written
 * into the AnalyticsDatabaseHelper singleton and read back per user. The report template is parsed
 * from a raw resource into an AnalyticsTreeNode tree, and its call block is copied. Every test
 * uses the one helper taken when the test object is made, and tearDown destroys that instance
 * after each test.
 */
package com.lanvino.common.controller.analytics.generic;

import android.app.Application;

import com.lanvino.common.R;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Analytics events are kept per user between reports, and the report template is shaped from them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsStoreTest {
	/**
	 * JUnit makes a new test object for each test method, so this initialiser asks getInstance
	 * once per test with that test's application.
	 */
	private final AnalyticsDatabaseHelper db = AnalyticsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		AnalyticsDatabaseHelper.destroyInstance();
	}

	/**
	 * Builds a call record with three string fields and incoming set to the boolean true; the
	 * first test reads incoming back as the string "true", so values come back as strings.
	 */
	private static AnalyticsDO call(String user, String account, String duration) {
		AnalyticsDO call = new AnalyticsDO();
		call.setValue("userName", user);
		call.setValue("accountId", account);
		call.setValue("callDuration", duration);
		call.setValue("incoming", true);
		return call;
	}

	@Test
	public void callsAreStoredPerUserOldestFirstAndLimited() {
		// Two calls go in for one user and one for another; the durations 10 and 30 tell the first
		// user's two calls apart when they are read back.
		db.insertCall(call("alice", "work", "10"));
		db.insertCall(call("bob", "home", "20"));
		db.insertCall(call("alice", "work", "30"));

		// With limit 1 only one of the user's two calls comes back, and the duration 10 check
		// shows it is the older one. The basic row carries an id that getCallDO uses to fetch the
		// full record.
		List<AnalyticsDO> calls = db.getCallsBasicForUser("alice", 1);
		assertEquals(1, calls.size());
		AnalyticsDO full = db.getCallDO(calls.get(0).getValue("id"));
		assertEquals("10", full.getValue("callDuration"));
		assertEquals("true", full.getValue("incoming"));

		// Deleting by user name leaves the other user's single call, so the delete is scoped to
		// that user.
		db.deleteAllUserCalls("alice");
		assertTrue(db.getCallsBasicForUser("alice", 100).isEmpty());
		assertEquals(1, db.getCallsBasicForUser("bob", 100).size());
	}

	@Test
	public void countersGrowFromZeroAndResetKeepsTheAccounts() {
		// No counter row exists before these calls, so the increments start from zero: two
		// incoming IMs give 2 and one failed registration gives 1.
		db.incAccountIncomingIMs("work", "alice");
		db.incAccountIncomingIMs("work", "alice");
		db.incAccountFailedRegs("work", "alice");
		db.incMiscDataValue("numCrashes");
		db.incMiscDataValue("numCrashes");

		assertEquals("2", db.getAccountDO("work", "alice").getValue("incomingIMs"));
		assertEquals("1", db.getAccountDO("work", "alice").getValue("failedRegistrations"));
		// getValueFromDB reads the misc table's value column with a name selection, showing that
		// incMiscDataValue keeps the counter there under its name.
		assertEquals("2", db.getValueFromDB("misc", "value", "name=?", new String[]{"numCrashes"}));
		// A misc name that was never set reads as an empty string, not null.
		assertEquals("", db.getMiscDataValue("installationDate"));

		// resetUserAccData zeroes the counters but keeps the account row, so the nickname is still
		// listed and incomingIMs reads "0" rather than empty.
		db.resetUserAccData("alice");
		assertEquals(Arrays.asList("work"), db.getAllAccountNicknamesForUser("alice"));
		assertEquals("0", db.getAccountDO("work", "alice").getValue("incomingIMs"));
		db.deleteUserAccount("work", "alice");
		assertTrue(db.getAllAccountNicknamesForUser("alice").isEmpty());
	}

	@Test
	public void templateCallBlockIsDuplicatedPerCallKeepingItsCdataFlag() throws Exception {
		// A SAX reader drives AnalyticsXmlHandler over the bundled template, and the handler
		// builds the tree that getReportTree returns.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		AnalyticsXmlHandler handler = new AnalyticsXmlHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.analytics_report_template)));
		AnalyticsTreeNode root = handler.getReportTree();

		// Template nodes are found by their template value; the call block is the call element
		// that holds a vqm_report child.
		AnalyticsTreeNode call = root.findNodeByTemplateValue("#6:CallInfo_ActivityData");
		assertNotNull(call);
		assertEquals("call", call.getElementName());
		assertEquals("#5:vqmReport", call.getChildByName("vqm_report").getTemplateData());
		// The flag is set before duplicating, so the copy's check shows that CDATA marking is
		// carried into the copy.
		call.getChildByName("vqm_report").setIsCDATA(true);

		// After duplication the parent holds two call nodes, with the original first and the copy
		// second.
		call.duplicateInParent();
		List<AnalyticsTreeNode> calls = call.getParent().getChildren();
		assertEquals(2, calls.size());
		assertTrue(calls.get(1).getChildByName("vqm_report").isCDATA());
		// Removing a node from the copy leaves the original's node in place, so the copy has its
		// own children rather than shared ones.
		calls.get(1).findNodeByTemplateValue("#5:bluetoothDevice").removeFromParent();
		assertNull(calls.get(1).findNodeByTemplateValue("#5:bluetoothDevice"));
		assertNotNull(call.findNodeByTemplateValue("#5:bluetoothDevice"));
	}
}

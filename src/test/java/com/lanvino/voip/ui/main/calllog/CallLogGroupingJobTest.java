/*
 * Starts the app with six call log entries already stored, opens the call log list, and checks how
 * its presenter groups calls by number and which groups the missed and conference filters keep.
 * Each check first waits with runUntil for the presenter's item count, then reads the groups
 * through groups() as "number xN" strings. The test ends by filling the blocked list with ten
 * provisioned numbers and checking that blocking a log entry from its menu still adds an eleventh.
 */
package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.phone.CallBlockingHelper;
import com.lanvino.common.controller.phone.CallBlockingItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.calllog")
public class CallLogGroupingJobTest {

    @Test
    public void adjacentCallsOfOneNumberGroupAndTheFiltersPickTheirTypes() {
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        // Dates run from newest (6000) to oldest (1000), and the order asserted below follows
        // them. blockingGet waits until the entries are stored, so the screen opened next loads
        // all six.
        BriaGraph.INSTANCE.getCallLogApi().putAll(List.of(
                entry("100", CallType.OUTGOING, 6000),
                entry("100", CallType.INCOMING, 5000),
                entry("200", CallType.MISSED, 4000),
                entry("300", CallType.BLOCKED, 3000),
                entry("100", CallType.OUTGOING, 2000),
                entry("400", CallType.CONFERENCE, 1000)), true).blockingGet();

        ScreenManager screens = main.getNewScreenManager();
        main.getCoordinator().flow().goTo(EScreenList.CALL_LOG_LIST);
        device.runUntil(() -> screens.getScreen(EScreenList.CALL_LOG_LIST) != null, "goTo(CALL_LOG_LIST)");
        // The cast needs the screen to exist, which the wait on the line above ensures.
        CallLogListPresenter log = (CallLogListPresenter) ((CallLogListScreen) screens.getScreen(EScreenList.CALL_LOG_LIST)).getPresenter();

        // only neighbours group: the last call to 100 follows other numbers and starts a group of its own
        device.runUntil(() -> log.getItemsCount() == 5, "the grouped call log");
        // Traced by date: 6000 and 5000 are both 100, giving "100 x2"; 4000 (200) and 3000 (300)
        // follow; 2000 is 100 again but not next to the first two, so it forms a new group; 1000
        // (400) makes five.
        assertEquals(List.of("100 x2", "200 x1", "300 x1", "100 x1", "400 x1"), groups(log));

        // missed calls list the blocked ones with them
        log.setFilterType(CallLogFilterType.MISSED);
        // The count reaches 2 only once the filtered list is built, so the wait must come before
        // the groups are read.
        device.runUntil(() -> log.getItemsCount() == 2, "the missed filter");
        assertEquals(List.of("200 x1", "300 x1"), groups(log));

        // Of the six entries, only the CONFERENCE one at date 1000 is kept.
        log.setFilterType(CallLogFilterType.CONFERENCE);
        device.runUntil(() -> log.getItemsCount() == 1, "the conference filter");
        assertEquals(List.of("400 x1"), groups(log));

        // ten numbers blocked by provisioning leave the user free to block one from the log
        CallBlockingHelper blocking = BriaGraph.INSTANCE.getCallBlockerHelper();
        // Adds the numbers "900" to "909"; each add must return true, so all ten go in.
        for (int i = 0; i < 10; i++) {
            assertTrue(blocking.addCallBlockingItem(new CallBlockingItem("90" + i, true)));
        }
        // The conference filter is still set, so position 0 is the only group that filter left in
        // the list.
        log.onMenuBlockAction(0);
        // Ten provisioned numbers plus the one blocked from the log give eleven.
        assertEquals(11, blocking.getBlockedCallList().size());
    }

    /**
     * The date is a plain long, and the list orders entries by it.
     */
    private static CallLogEntity entry(String number, CallType type, long date) {
        CallLogEntity entity = new CallLogEntity();
        entity.setNumber(number);
        entity.setCallType(type);
        entity.setDate(date);
        // read, so the unread missed call does not switch the log to its missed filter
        entity.setUnread(false);
        return entity;
    }

    /**
     * Builds one "number xN" string per presenter item, where N is the size of that group's item
     * list; it fails with a ClassCastException if any item is not a CallLogGroupItem.
     */
    private static List<String> groups(CallLogListPresenter log) {
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < log.getItemsCount(); i++) {
            CallLogGroupItem group = (CallLogGroupItem) log.getItemAt(i);
            groups.add(group.getNumber() + " x" + group.getItems().size());
        }
        return groups;
    }
}

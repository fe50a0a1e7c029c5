/*
 * Builds a small nested state chart before each test and uses a log of entry and exit actions to
 * check the order in which dispatch leaves and enters states. Each state logs "+name" on entry and
 * "-name" on exit, so the log traces the path taken. A guard reads a flag the test can flip. One
 * transition waits on a TimedEvent that fires on another thread, which is why the log is
 * synchronized.
 */
package com.lanvino.common.util.statecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A registration-like chart: Unregistered, and Active holding Trying, Registered{Success, Refreshing}, TryingToUnregister, Unregistering. */
public class StatechartTest {

    /**
     * Login and Logout get ids that no Status used here shares, so each transition matches only
     * the event it was built for.
     */
    static class Login extends Event { Login() { super(201); } }
    static class Logout extends Event { Logout() { super(202); } }
    static class Status extends Event { Status(int status) { super(status); } }

    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * The flag is an array so the guard lambda can capture it while the test changes its value
     * between dispatches.
     */
    private final boolean[] connectionValid = {true};
    private final Metadata data = new Metadata() {};
    private Statechart chart;

    private Action record(String what) {
        return (d, p) -> log.add(what);
    }

    private SimpleState simple(String name, HierarchicalState parent) {
        // The entry and exit actions log the name with + and -; the slot between them stays null.
        return new SimpleState(null, name, parent, record("+" + name), null, record("-" + name));
    }

    private HierarchicalState composite(String name, HierarchicalState parent) {
        return new HierarchicalState(null, name, parent, record("+" + name), null, record("-" + name));
    }

    @Before
    public void setUp() throws StatechartException {
        chart = new Statechart(null, "test", true);
        // Starting the chart follows this pseudostate to Unregistered, which is why the log opens
        // with "+Unregistered".
        PseudoState start = new PseudoState(null, "Start", chart, PseudoState.PSEUDOSTATE_START);
        SimpleState unregistered = simple("Unregistered", chart);
        HierarchicalState active = composite("Active", chart);
        SimpleState trying = simple("Trying", active);
        SimpleState tryingToUnregister = simple("TryingToUnregister", active);
        SimpleState unregistering = simple("Unregistering", active);
        HierarchicalState registered = composite("Registered", active);
        // Entering Registered from outside goes through its own start pseudostate to Success.
        PseudoState registeredStart = new PseudoState(null, "RegisteredStart", registered, PseudoState.PSEUDOSTATE_START);
        SimpleState success = simple("Success", registered);
        SimpleState refreshing = simple("Refreshing", registered);

        new Transition(start, unregistered);
        // Login is taken only while the guard returns true; otherwise the event is refused and the
        // state stays as it was.
        new Transition(unregistered, trying, new Login(), (d, p) -> connectionValid[0]);
        new SelfTransition(trying, new Status(4), null);
        // Because it is declared on Active, this transition applies to every substate that has no
        // status-5 transition of its own.
        new Transition(active, unregistering, new Status(5));
        new Transition(trying, registered, new Status(1));
        new Transition(registeredStart, success);
        new Transition(success, refreshing, new Status(7));
        new Transition(registered, tryingToUnregister, new Logout());
        new Transition(registered, trying, new Status(5));
        // Fires 100 ms after TryingToUnregister is entered, unless the state is left first.
        new Transition(tryingToUnregister, unregistered, new TimedEvent(100L));
        new Transition(unregistering, unregistered, new Status(3));
        chart.start(data, null);
    }

    @After
    public void tearDown() {
        chart.shutdown();
    }

    @Test
    public void transitionsLeaveAndEnterStatesInOrder() {
        assertEquals(List.of("+Unregistered"), log);
        log.clear();

        assertTrue(chart.dispatch(data, new Login(), null));
        assertTrue(chart.dispatch(data, new Status(4), null));
        assertTrue(chart.dispatch(data, new Status(1), null));
        // Exits come before entries, and a composite is entered before its substate, so Login
        // gives -Unregistered, +Active, +Trying.
        assertEquals(List.of("-Unregistered", "+Active", "+Trying", "-Trying", "+Trying",
                "-Trying", "+Registered", "+Success"), log);
        log.clear();

        // Registered's own transition for status 5 wins over the one of Active; Logout is
        // Registered's, taken from the substate Refreshing.
        assertTrue(chart.dispatch(data, new Status(7), null));
        assertTrue(chart.dispatch(data, new Status(5), null));
        // Leaving Registered from Refreshing exits the substate first, and Active is not exited
        // because Trying lies inside it.
        assertEquals(List.of("-Success", "+Refreshing", "-Refreshing", "-Registered", "+Trying"), log);
        log.clear();

        // Active's transition applies in Trying; an event with another id triggers nothing.
        assertFalse(chart.dispatch(data, new Status(6), null));
        assertTrue(chart.dispatch(data, new Status(5), null));
        assertTrue(chart.dispatch(data, new Status(3), null));
        // Status 3 from Unregistering also leaves Active, because Unregistered lies outside it.
        assertEquals(List.of("-Trying", "+Unregistering", "-Unregistering", "-Active", "+Unregistered"), log);
    }

    @Test
    public void guardThatRefusesKeepsTheState() {
        connectionValid[0] = false;
        log.clear();
        assertFalse(chart.dispatch(data, new Login(), null));
        // Unregistered has no status transitions, and Active's transitions do not apply outside
        // Active, so status 1 is refused as well.
        assertFalse(chart.dispatch(data, new Status(1), null));
        assertEquals(List.of(), log);

        connectionValid[0] = true;
        assertTrue(chart.dispatch(data, new Login(), null));
        assertEquals(List.of("-Unregistered", "+Active", "+Trying"), log);
    }

    @Test
    public void timedEventFiresOnlyWhileItsStateLasts() throws InterruptedException {
        chart.dispatch(data, new Login(), null);
        chart.dispatch(data, new Status(1), null);
        chart.dispatch(data, new Logout(), null);
        // Left before its time: the timer of TryingToUnregister must not fire.
        chart.dispatch(data, new Status(5), null);
        // The wait is three times the delay; if the timer had fired, "+Unregistered" would be the
        // last entry.
        Thread.sleep(300);
        assertEquals("+Unregistering", log.get(log.size() - 1));

        chart.dispatch(data, new Status(3), null);
        chart.dispatch(data, new Login(), null);
        chart.dispatch(data, new Status(1), null);
        log.clear();
        chart.dispatch(data, new Logout(), null);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds for the timer's transition instead of sleeping a fixed
        // time.
        while (!log.contains("+Unregistered") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(List.of("-Success", "-Registered", "+TryingToUnregister",
                "-TryingToUnregister", "-Active", "+Unregistered"), log);
    }
}

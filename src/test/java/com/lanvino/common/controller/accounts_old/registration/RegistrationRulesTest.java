/*
 * Checks two rules of the older registration charts with no SDK or device. A transition fires only
 * for an event of the same class that carries the same status it was built with. ValidConnection
 * admits a login only on a network type the account may use. The chart is assembled by hand from a
 * start pseudo state, simple states and transitions, then started, dispatched to and shut down in
 * a finally block.
 */
package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusFailedEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusUnregisteringEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusWaitingToRegisterEvent;
import com.lanvino.common.controller.accounts_old.registration.guard.ValidConnection;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.controller.accounts_old.registration.param.SipEventWrapper;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.PseudoState;
import com.lanvino.common.util.statecharts.SimpleState;
import com.lanvino.common.util.statecharts.Statechart;
import com.lanvino.common.util.statecharts.StatechartException;
import com.lanvino.common.util.statecharts.Transition;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the registration statecharts rest on: which SDK status triggers which transition, and which login the guard lets through. */
public class RegistrationRulesTest {

    /**
     * Anonymous Metadata with no members of its own, passed to every start, dispatch and check
     * call.
     */
    private final Metadata mData = new Metadata() {};

    /**
     * Only the status varies between events; the other three constructor arguments stay fixed.
     */
    private static AccountStatusChangedEvent sdk(int status) {
        return new AccountStatusChangedEvent(status, 0, 2, 0);
    }

    /** TryingToRegister's own transitions for the Unregistering and WaitingToRegister statuses, as the SIP and XMPP charts build them. */
    private Statechart tryingToRegister(SimpleState[] targets) throws StatechartException {
        // The start pseudo state leads straight to TryingToRegister, so once started the chart
        // waits there for one of the two status events.
        Statechart chart = new Statechart(null, "test", true);
        PseudoState start = new PseudoState(null, "Start", chart, PseudoState.PSEUDOSTATE_START);
        SimpleState trying = new SimpleState(null, "TryingToRegister", chart, null, null, null);
        // targets is filled for the caller and must have length 2: index 0 is reached on
        // Unregistering, index 1 on WaitingToRegister.
        targets[0] = new SimpleState(null, "UnregisteringSdk", chart, null, null, null);
        targets[1] = new SimpleState(null, "FailedWaiting", chart, null, null, null);
        new Transition(start, trying);
        new Transition(trying, targets[0], new AccountStatusUnregisteringEvent(Account.AccountStatus_Unregistering));
        new Transition(trying, targets[1], new AccountStatusWaitingToRegisterEvent(Account.AccountStatus_WaitingToRegister));
        chart.start(mData, null);
        return chart;
    }

    @Test
    public void sdkStatusEventsTriggerTheTransitionsBuiltWithTheirStatus() throws StatechartException {
        SimpleState[] targets = new SimpleState[2];
        Statechart chart = tryingToRegister(targets);
        try {
            // The WaitingToRegister status made into another event class triggers nothing; as a WaitingToRegister event it does.
            assertFalse(chart.dispatch(mData, new AccountStatusFailedEvent(sdk(Account.AccountStatus_WaitingToRegister)), null));
            // Even the right event class carrying a different status triggers nothing, so the
            // status must match as well as the class.
            assertFalse(chart.dispatch(mData, new AccountStatusUnregisteringEvent(sdk(Account.AccountStatus_WaitingToRegister)), null));
            // dispatch returns true when a transition fired, which moves the chart out of
            // TryingToRegister.
            assertTrue(chart.dispatch(mData, new AccountStatusWaitingToRegisterEvent(sdk(Account.AccountStatus_WaitingToRegister)), null));
        } finally {
            chart.shutdown();
        }

        // A new chart is built because the previous one has left TryingToRegister and been shut
        // down.
        chart = tryingToRegister(targets);
        try {
            assertTrue(chart.dispatch(mData, new AccountStatusUnregisteringEvent(sdk(Account.AccountStatus_Unregistering)), null));
        } finally {
            chart.shutdown();
        }
    }

    @Test
    public void loginNeedsAConnectionTheAccountMayUse() {
        // The constructor flag decides whether MOBILE is allowed; with false only WIFI passes, and
        // NONE fails in any case.
        ValidConnection no3g = new ValidConnection(false);
        assertTrue(no3g.check(mData, new EventWrapperParam(ENetworkType.WIFI, 201, 0, 0, "")));
        assertFalse(no3g.check(mData, new EventWrapperParam(ENetworkType.MOBILE, 201, 0, 0, "")));
        assertFalse(no3g.check(mData, new EventWrapperParam(ENetworkType.NONE, 201, 0, 0, "")));
        assertTrue(new ValidConnection(true).check(mData, new EventWrapperParam(ENetworkType.MOBILE, 201, 0, 0, "")));
        // A status of the SDK is no login.
        assertFalse(new ValidConnection(true).check(mData, new SipEventWrapper(sdk(Account.AccountStatus_Registering))));
    }
}

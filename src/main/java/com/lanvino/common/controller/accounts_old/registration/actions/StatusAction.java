/*
 * Base of the entry actions that change the account's status: each subclass passes its status and
 * the event parameter to report. report stores the status on the statechart's account first and
 * fires the change after, so a listener that reads the account already sees the new value.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.controller.accounts_old.registration.param.SipEventWrapper;
import com.lanvino.common.controller.accounts_old.registration.param.XmppEventWrapper;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * An action that puts a status on the statechart's account and reports it. A status the SDK
 * reported goes on with its status, reason, code and text; one the app's own event (start, login,
 * logout, a timeout) led to is reported as a plain success.
 */
abstract class StatusAction implements Action {

    /**
     * Set once by the constructor and shared by every call to report.
     */
    final RegStatechartBase mStatechart;

    StatusAction(RegStatechartBase statechart) {
        mStatechart = statechart;
    }

    void report(EAccountStatus status, Parameter param) {
        mStatechart.getAccount().setAccountStatus(status);
        // Both SDK wrappers extend EventWrapperParam, which the cast relies on; a plain
        // EventWrapperParam, such as a login's, or null goes to the else branch.
        if (param instanceof SipEventWrapper || param instanceof XmppEventWrapper) {
            EventWrapperParam sdk = (EventWrapperParam) param;
            mStatechart.fireStatusChange(status, sdk.getStatus(), sdk.getReason(), sdk.getCode(), sdk.getText());
        } else {
            // Fixed values: status 0, reason 0, code 200 and a null text.
            mStatechart.fireStatusChange(status, 0, 0, 200, null);
        }
    }
}

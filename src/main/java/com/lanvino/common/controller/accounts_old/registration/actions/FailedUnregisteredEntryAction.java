/*
 * Entry action that stores RegistrationFailed on the account and fires the status change through
 * StatusAction.report, passing the event parameter along so a failure the SDK reported carries the
 * SDK's status, reason, code and text.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import android.content.Context;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering FailedUnregistered: the registration failed and the account is not registered; reports the failure with the SDK's code and text.
 */
public class FailedUnregisteredEntryAction extends StatusAction {

    public FailedUnregisteredEntryAction(Context context, RegStatechartBase statechart) {
        super(statechart);
    }

    @Override
    public void execute(Metadata data, Parameter param) {
        // A parameter that is not a SIP or XMPP wrapper makes report send the fixed values.
        report(EAccountStatus.RegistrationFailed, param);
    }
}

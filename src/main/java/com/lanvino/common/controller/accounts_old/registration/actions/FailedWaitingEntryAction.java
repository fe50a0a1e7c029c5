/*
 * Entry action that stores RegistrationFailed on the account and announces it through the report
 * step of StatusAction, with the SDK's status, reason, code and text when the event came from the
 * SDK.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering FailedWaiting: the registration failed and the SDK waits before it retries; reports the failure.
 */
public class FailedWaitingEntryAction extends StatusAction {

    public FailedWaitingEntryAction(RegStatechartBase statechart) {
        super(statechart);
    }

    @Override
    public void execute(Metadata data, Parameter param) {
        report(EAccountStatus.RegistrationFailed, param);
    }
}

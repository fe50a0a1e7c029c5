/*
 * Entry action that stores Registered on the statechart's account and fires the status change,
 * forwarding the SDK's status, reason, code and text when the parameter is an SDK event wrapper.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering SuccessRegistered: the SDK registered the account (again, after a refresh or a failure); reports Registered.
 */
public class SuccessRegisteredEntryAction extends StatusAction {

    public SuccessRegisteredEntryAction(RegStatechartBase statechart) {
        super(statechart);
    }

    @Override
    public void execute(Metadata data, Parameter param) {
        report(EAccountStatus.Registered, param);
    }
}

/*
 * Entry action that stores Unregistered on the account and fires the status change, with the SDK's
 * values when an SDK event caused the entry and the fixed values otherwise.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering Unregistered (at start, after logout or when the SDK unregistered the account): reports Unregistered.
 */
public class UnregisteredEntryAction extends StatusAction {

    public UnregisteredEntryAction(RegStatechartBase statechart) {
        super(statechart);
    }

    @Override
    public void execute(Metadata data, Parameter param) {
        report(EAccountStatus.Unregistered, param);
    }
}

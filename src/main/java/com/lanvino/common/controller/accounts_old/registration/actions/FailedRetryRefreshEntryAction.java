/*
 * Entry action that records TryingToRegister on the statechart's account and announces it, through
 * the shared report step of StatusAction; it keeps no state beyond the statechart passed in.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering FailedRetryRefresh: the SDK registers a failed account again; reports TryingToRegister.
 */
public class FailedRetryRefreshEntryAction extends StatusAction {

    public FailedRetryRefreshEntryAction(RegStatechartBase statechart) {
        super(statechart);
    }

    @Override
    public void execute(Metadata data, Parameter param) {
        // The event parameter is handed on unchanged, so an SDK event wrapper sends the SDK's
        // values, while any other parameter sends the fixed ones.
        report(EAccountStatus.TryingToRegister, param);
    }
}

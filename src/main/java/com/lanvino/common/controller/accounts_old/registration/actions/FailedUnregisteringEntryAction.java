/*
 * Entry action that stores RegistrationFailed on the account and fires the status change,
 * forwarding the SDK's values when the parameter is an SDK event wrapper.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import android.content.Context;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering FailedUnregistering: a registration in force was lost and the SDK unregisters the account; reports it as failed.
 */
public class FailedUnregisteringEntryAction extends StatusAction {

    public FailedUnregisteringEntryAction(Context context, RegStatechartBase statechart) {
        super(statechart);
    }

    @Override
    public void execute(Metadata data, Parameter param) {
        // Listeners get the same status here as on entering FailedUnregistered, so the two states
        // are not told apart by the status alone.
        report(EAccountStatus.RegistrationFailed, param);
    }
}

/*
 * Entry action that reports TryingToRegister on every entry and then, when the parameter carries a
 * connection, asks the RegContext metadata to enable the SDK account.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.RegContext;
import com.lanvino.common.controller.accounts_old.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering TryingToRegister: on a login the SDK account is enabled (built first if the account has
 * none), which starts its registration; each entry reports TryingToRegister.
 */
public class TryingToRegisterEntryAction extends StatusAction {

    public TryingToRegisterEntryAction(RegStatechartBase statechart) {
        super(statechart);
    }

    @Override
    public void execute(Metadata data, Parameter param) {
        // The status is stored and announced before enabling starts, so listeners see
        // TryingToRegister ahead of any status the SDK reports after that.
        report(EAccountStatus.TryingToRegister, param);
        // SDK event wrappers are built without a connection, so an entry caused by an SDK event
        // only reports; a null parameter fails the instanceof test.
        if (param instanceof EventWrapperParam && ((EventWrapperParam) param).getConnection() != null) {
            ((RegContext) data).enableSdkAccount();
        }
    }
}

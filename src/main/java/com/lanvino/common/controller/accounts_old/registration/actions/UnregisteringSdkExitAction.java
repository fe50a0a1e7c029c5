/*
 * Exit action that writes one debug log line when the state is left; it keeps no state and does
 * not touch the account.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Leaving UnregisteringSdk.
 */
public class UnregisteringSdkExitAction implements Action {

    private static final String LOG_TAG = "UnregisteringSdkExitAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "SDK account unregistering done");
    }
}

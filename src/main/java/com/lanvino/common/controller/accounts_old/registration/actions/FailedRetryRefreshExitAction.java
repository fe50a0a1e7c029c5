/*
 * Exit action that only writes a debug log line when the statechart leaves its state; it keeps no
 * state, needs no constructor arguments and touches neither the account nor the parameter.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Leaving FailedRetryRefresh: the retry registered, failed again or the account logs out.
 */
public class FailedRetryRefreshExitAction implements Action {

    private static final String LOG_TAG = "FailedRetryRefreshExitAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "retry ended");
    }
}

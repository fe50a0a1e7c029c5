/*
 * Exit action that writes one debug log line when the state is left; it has no constructor
 * arguments, holds no state and leaves the account as it was.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Leaving FailedWaiting: the SDK retries the registration or the account logs out.
 */
public class FailedWaitingExitAction implements Action {

    private static final String LOG_TAG = "FailedWaitingExitAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "waiting ended");
    }
}

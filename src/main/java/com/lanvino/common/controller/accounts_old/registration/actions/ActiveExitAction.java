/*
 * Exit action of Active, run as the statechart leaves that state. It logs and reads neither the
 * registration context nor the event parameter.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Leaving Active: the account is back to unregistered.
 */
public class ActiveExitAction implements Action {

    private static final String LOG_TAG = "ActiveExitAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "registration no longer active");
    }
}

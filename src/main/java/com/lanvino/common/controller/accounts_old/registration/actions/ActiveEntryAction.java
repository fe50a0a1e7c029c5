/*
 * Entry action of the statechart's Active state. It only writes a debug line and ignores both the
 * context and the parameter it is given.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering Active: the account has logged in and its registration runs.
 */
public class ActiveEntryAction implements Action {

    private static final String LOG_TAG = "ActiveEntryAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "registration active");
    }
}

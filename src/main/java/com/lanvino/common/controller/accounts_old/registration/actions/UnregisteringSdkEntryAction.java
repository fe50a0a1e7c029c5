/*
 * Entry action that only writes a debug log line; it reports no status, so the account keeps its
 * previous status until another entry action reports one.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering UnregisteringSdk: the SDK unregisters the account; Unregistered follows when it is done.
 */
public class UnregisteringSdkEntryAction implements Action {

    private static final String LOG_TAG = "UnregisteringSdkEntryAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "SDK account unregistering");
    }
}

/*
 * Entry action that only writes a debug log line; it reports no status, so the account keeps the
 * status it had before the refresh began.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering SuccessRefreshing: the SDK refreshes a registration that stays in force meanwhile.
 */
public class SuccessRefreshingEntryAction implements Action {

    private static final String LOG_TAG = "SuccessRefreshingEntryAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "refreshing registration");
    }
}

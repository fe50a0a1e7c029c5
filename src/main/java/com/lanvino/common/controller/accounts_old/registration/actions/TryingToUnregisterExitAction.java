/*
 * Exit action that writes one debug log line whichever way the state is left; it keeps no state
 * and changes nothing on the account or its status.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Leaving TryingToUnregister: the SDK started unregistering, or it did not within the timeout.
 */
public class TryingToUnregisterExitAction implements Action {

    private static final String LOG_TAG = "TryingToUnregisterExitAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "leaving TryingToUnregister");
    }
}

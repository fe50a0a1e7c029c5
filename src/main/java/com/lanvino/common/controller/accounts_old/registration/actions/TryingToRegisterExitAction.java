/*
 * Exit action that writes one debug log line when the state is left; it holds no state, has no
 * constructor arguments and does not touch the account.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Leaving TryingToRegister: the SDK answered the registration or the account logs out.
 */
public class TryingToRegisterExitAction implements Action {

    private static final String LOG_TAG = "TryingToRegisterExitAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        Log.d(LOG_TAG, "leaving TryingToRegister");
    }
}

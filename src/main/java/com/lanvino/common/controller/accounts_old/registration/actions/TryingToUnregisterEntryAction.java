/*
 * Entry action that logs the logout and disables the SDK account through the RegContext metadata;
 * it reports no status of its own.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.registration.RegContext;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering TryingToUnregister on a logout: disables the SDK account, which unregisters it.
 */
public class TryingToUnregisterEntryAction implements Action {

    private static final String LOG_TAG = "TryingToUnregisterEntryAction";

    @Override
    public void execute(Metadata data, Parameter param) {
        // The cast to RegContext is unconditional, so the metadata must be one on every entry.
        Log.d(LOG_TAG, "logout - disabling the SDK account");
        ((RegContext) data).disableSdkAccount();
    }
}

/*
 * Entry action that copies the transport type of a SIP status event onto the account held by the
 * RegContext metadata; it sets no status and fires no status change.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.controller.accounts_old.registration.RegContext;
import com.lanvino.common.controller.accounts_old.registration.param.SipEventWrapper;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Entering Registered: keeps on the account the SIP transport the SDK registered over.
 */
public class RegisteredEntryAction implements Action {

    @Override
    public void execute(Metadata data, Parameter param) {
        // Only a SIP wrapper carries a transport, so an XMPP or app event leaves the account's
        // previous transport; the RegContext cast runs only inside this branch.
        if (param instanceof SipEventWrapper) {
            ((RegContext) data).getAccount().setActualTransportType(((SipEventWrapper) param).getTransportType());
        }
    }
}

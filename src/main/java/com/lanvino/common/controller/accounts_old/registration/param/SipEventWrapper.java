/*
 * Builds the parameter from a SIP status event: the base gets the status, reason and signaling
 * code, the text is always empty, and the transport type is kept for RegisteredEntryAction to copy
 * onto the account.
 */
package com.lanvino.common.controller.accounts_old.registration.param;

import com.rendator.sdk.pb.Account;

/**
 * A SIP account status event of the SDK as the parameter of the statechart event it triggers;
 * it also tells the transport the registration uses.
 */
public class SipEventWrapper extends EventWrapperParam {

    private final int mTransportType;

    public SipEventWrapper(Account.AccountEvents.AccountStatusChangedEvent event) {
        super(event.getAccountStatus(), event.getAccountReason(), event.getSignalingStatusCode(), "");
        mTransportType = event.getTransportType();
    }

    public int getTransportType() {
        return mTransportType;
    }
}

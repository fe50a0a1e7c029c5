/*
 * Builds the parameter from an XMPP status event, with reason always 0, code and text from the
 * event's error fields, and no connection.
 */
package com.lanvino.common.controller.accounts_old.registration.param;

import com.rendator.sdk.pb.Xmpp;

/**
 * An XMPP account status event of the SDK as the parameter of the statechart event it triggers.
 */
public class XmppEventWrapper extends EventWrapperParam {

    public XmppEventWrapper(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        super(event.getAccountStatus(), 0, event.errorStatusCode, event.errorText);
    }
}

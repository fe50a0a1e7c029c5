/*
 * Guard that reads the connection from an EventWrapperParam and checks it against the 3G flag
 * fixed at construction.
 */
package com.lanvino.common.controller.accounts_old.registration.guard;

import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.statecharts.Guard;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * Lets a login through only over a data connection the account may use: none never, the cell
 * network only when 3G use is allowed, any other connection always.
 */
public class ValidConnection implements Guard {

    private final boolean mAllow3g;

    public ValidConnection(boolean allow3g) {
        mAllow3g = allow3g;
    }

    @Override
    public boolean check(Metadata data, Parameter param) {
        // Any other parameter type, and null, fails the guard.
        if (!(param instanceof EventWrapperParam)) {
            return false;
        }
        INetworkObserver.ENetworkType connection = ((EventWrapperParam) param).getConnection();
        // SDK event wrappers carry a null connection, so they never pass.
        if (connection == null || connection == INetworkObserver.ENetworkType.NONE) {
            return false;
        }
        // MOBILE with mAllow3g false gives false || false, so false; MOBILE with it true passes;
        // every other non-NONE type passes without reading the flag.
        return connection != INetworkObserver.ENetworkType.MOBILE || mAllow3g;
    }
}

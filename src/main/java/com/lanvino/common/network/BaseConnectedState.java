/*
 * Base for states with a data connection. onEnter marks the state alive through the superclass and
 * then calls the subclass's updateNetworkParams, whose results arrive through the two
 * INetworkParams setters into mIpAddr and mNetworkIfcName.
 */
package com.lanvino.common.network;

/**
 * A state with a data connection: on entry it looks up the local IP address, which the lookup
 * stores through INetworkParams.
 */
public abstract class BaseConnectedState extends BaseConnectivityState implements INetworkParams {

    /**
     * Empty until a lookup sets it.
     */
    protected String mIpAddr = "";

    protected String mNetworkIfcName = "";

    @Override
    public boolean onEnter() {
        super.onEnter();
        updateNetworkParams();
        return true;
    }

    protected abstract void updateNetworkParams();

    @Override
    public void setIPAddress(String ipAddress) {
        mIpAddr = ipAddress;
    }

    @Override
    public void setNetworkIfcName(String networkIfcName) {
        mNetworkIfcName = networkIfcName;
    }
}

/*
 * Setter pair through which the IP address lookup reports its result; BaseConnectedState
 * implements it.
 */
package com.lanvino.common.network;

/**
 * Receives the local IP address and the name of its interface from
 * NetworkModule.getLocalIpAddress.
 */
public interface INetworkParams {

    void setIPAddress(String ipAddress);

    void setNetworkIfcName(String networkIfcName);
}

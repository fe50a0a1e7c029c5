/*
 * Plain holder for one interface's details, with ipAddresses starting empty. getIp and getIpv6
 * pick from that list by whether an address contains a colon.
 */
package com.lanvino.common.network;

import java.util.ArrayList;
import java.util.List;

/**
 * What NetworkModule found of one network interface that is up.
 */
public class NetworkData {

    public String name;
    public String displayName;
    /** Upper-case text, without IPv6 scope. */
    public List<String> ipAddresses = new ArrayList<>();
    public boolean isIpv4;
    public boolean isIpv6;
    public boolean isVirtual;
    public boolean isP2P;
    public String parentInterface;
    public List<String> subInterfaces = new ArrayList<>();
    /** The interface's own description. */
    public String toString;

    /** The first IPv4 address, or the first address when the interface has none. */
    public String getIp() {
        for (String address : ipAddresses) {
            if (!address.contains(":")) {
                return address;
            }
        }
        // With no IPv4 address this falls back to the first IPv6 one, and gives null for an empty
        // list.
        return ipAddresses.isEmpty() ? null : ipAddresses.get(0);
    }

    /** The first IPv6 address, or null. */
    public String getIpv6() {
        for (String address : ipAddresses) {
            if (address.contains(":")) {
                return address;
            }
        }
        return null;
    }
}

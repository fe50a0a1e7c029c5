/*
 * Splits an address once, at its first "@": "ann@host@x" gives Address "ann" and Domain "host@x",
 * and null is treated as "" so both fields come out empty.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

/**
 * An address split at its "@": Address is the user part (the whole address when it has no "@"),
 * Domain the part after it ("" when there is none).
 */
public class SplittedAddress {
    public final String Address;
    public final String Domain;

    public SplittedAddress(String address) {
        String value = address == null ? "" : address;
        int at = value.indexOf('@');
        Address = at < 0 ? value : value.substring(0, at);
        Domain = at < 0 ? "" : value.substring(at + 1);
    }

    public boolean hasDomain() {
        return !TextUtils.isEmpty(Domain);
    }
}

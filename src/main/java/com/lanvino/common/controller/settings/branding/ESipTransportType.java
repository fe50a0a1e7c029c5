/*
 * Maps each SIP transport to the integer the SIP stack uses and back, so settings keep the enum
 * while the stack gets numbers 0 to 3.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipTransportType
{
    AUTO(0), UDP(1), TCP(2), TLS(3);

    private final int mSdkValue;

    ESipTransportType(int sdkValue)
    {
        mSdkValue = sdkValue;
    }

    /** The transport as the SIP stack's account settings take it. */
    public int mapToSdkValue()
    {
        return mSdkValue;
    }

    /** The transport of a SIP stack value; an unknown value gives AUTO. */
    public static ESipTransportType mapFromSdkValue(int sdkValue)
    {
        for (ESipTransportType type : values())
        {
            // Linear search over the constants; e.g. 2 gives TCP, while 7 matches none and falls
            // through to AUTO.
            if (type.mSdkValue == sdkValue) return type;
        }
        return AUTO;
    }
}

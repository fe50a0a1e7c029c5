/*
 * Immutable pair of an event type string and a result code, either success or one of two lockout
 * errors. Both are fixed at construction.
 */
package com.lanvino.common.controller.gooddynamics;

/**
 * An event the device-management container reported: its type and result code.
 */
public class GoodEvent
{
    public enum EGoodResultCode
    {
        SUCCESS,
        ERROR_IDLE_LOCKOUT,
        ERROR_REMOTE_LOCKOUT
    }

    private final String mType;
    private final EGoodResultCode mCode;

    public GoodEvent(String type, EGoodResultCode code)
    {
        mType = type;
        mCode = code;
    }

    public String getType()
    {
        return mType;
    }

    public EGoodResultCode getCode()
    {
        return mCode;
    }
}

/*
 * Maps the SDK's integer rating to constants and back: getSdkValue gives the number, and
 * fromSdkValue scans the four constants for it.
 */
package com.lanvino.common.controller.phone;

/**
 * Call quality as the SDK rates it in the conversation statistics (callQuality).
 */
public enum CallQuality {
    Unknown(0),
    Good(1),
    Fair(2),
    Poor(3);

    private final int mSdkValue;

    CallQuality(int sdkValue) {
        mSdkValue = sdkValue;
    }

    public int getSdkValue() {
        return mSdkValue;
    }

    public static CallQuality fromSdkValue(int sdkValue) {
        for (CallQuality quality : values()) {
            if (quality.mSdkValue == sdkValue) {
                return quality;
            }
        }
        // Any value without a constant, for example 7, maps to Unknown, the same result as 0.
        return Unknown;
    }
}

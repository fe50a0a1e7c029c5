/*
 * Maps each status name to its numeric SIP code, read through getCode.
 */
package com.lanvino.common.sip;

/**
 * SIP response status codes (RFC 3261, section 21) that the application acts on.
 */
public enum EStandardSipStatus {
    /**
     * 1xx codes are provisional: 180 and 183 arrive while the call is still being set up.
     */
    SC_TRYING(100),
    SC_RINGING(180),
    SC_PROGRESS(183),
    SC_OK(200),
    SC_MULTIPLE_CHOICES(300),
    SC_MOVED_TEMPORARILY(302),
    /**
     * 4xx codes are failures of this particular request.
     */
    SC_BAD_REQUEST(400),
    SC_NOT_FOUND(404),
    SC_REQUEST_TIMEOUT(408),
    SC_GONE(410),
    SC_UNSUPPORTED_MEDIA_TYPE(415),
    SC_BUSY_HERE(486),
    SC_REQUEST_TERMINATED(487),
    SC_NOT_ACCEPTABLE_HERE(488),
    /**
     * 6xx codes are global failures that other destinations will not change.
     */
    SC_BUSY_EVERYWHERE(600),
    SC_DECLINE(603);

    private final int mCode;

    EStandardSipStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}

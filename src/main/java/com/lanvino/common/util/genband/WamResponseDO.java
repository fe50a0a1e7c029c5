/*
 * Immutable pair that WamClient.post returns; SingleStageDialingWamClient reads the status first
 * and parses the body only on a 200 answer.
 */
package com.lanvino.common.util.genband;

/** HTTP status and body of a WAM server's answer. */
public class WamResponseDO {

    private final int mHttpStatusCode;
    private final String mResponseBody;

    public WamResponseDO(int httpStatusCode, String responseBody) {
        mHttpStatusCode = httpStatusCode;
        mResponseBody = responseBody;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public String getResponseBody() {
        return mResponseBody;
    }
}

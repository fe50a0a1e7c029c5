/*
 * Package-private fields that HttpRequestManager reads; callers get instances through
 * HttpRequestManager.newGetParams.
 */
package com.lanvino.common.util.http;

/**
 * What the HttpRequestManager fetches: a URL, with GET, at a priority.
 */
public class HttpRequestParams {

    final String mUrl;
    final ERequestPriority mPriority;

    HttpRequestParams(String url, ERequestPriority priority) {
        mUrl = url;
        mPriority = priority;
    }
}

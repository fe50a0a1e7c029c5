/*
 * Maps the app's request priorities onto Volley's; PageRequest.getPriority hands mVolleyPriority
 * to the queue, so only that value matters to ordering.
 */
package com.lanvino.common.util.http;

import com.android.volley.Request;

/**
 * How soon the HttpRequestManager's queue runs a request.
 */
public enum ERequestPriority {
    /** A page the user is looking at. */
    UIForeground(Request.Priority.IMMEDIATE);

    final Request.Priority mVolleyPriority;

    ERequestPriority(Request.Priority volleyPriority) {
        mVolleyPriority = volleyPriority;
    }
}

/*
 * PageRequest posts onRedirect to the main looper when the final URL differs.
 */
package com.lanvino.common.util.http;

/**
 * Told, on the main thread, the URL a request of the HttpRequestManager was redirected to.
 */
public interface RedirectHandler {

    void onRedirect(String url);
}

/*
 * Callbacks follow a page load from its start through progress to finish or error. Two of them let
 * the listener take over a navigation or supply HTTP credentials.
 */
package com.lanvino.common.ui.webview;

import android.support.annotation.Nullable;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Hears what a {@link CpcWebView} loads.
 */
public interface IWebViewListener {

    void onPageStarted(String url);

    void onPageFinished(String url, String title);

    void onPageLoadProgress(int progress);

    /**
     * @return true if the error was handled
     */
    boolean onPageError();

    void onRedirect(String url);

    /**
     * @return true if the listener loads the address itself
     */
    boolean shouldOverrideUrlLoading(String url);

    /**
     * The credentials for a page that asks for HTTP authentication, or null for none.
     */
    @Nullable
    HttpRequestParams handleHTTPAuth(String url);
}

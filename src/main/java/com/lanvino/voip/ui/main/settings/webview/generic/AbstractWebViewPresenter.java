/*
 * Presenter behind the settings web pages: its web view client turns each page's start and finish
 * into LOADING_STARTED and LOADING_FINISHED events for the subscribed screen, and loadLink hands a
 * link to the view only after it passes the emptiness and URL checks.
 */
package com.lanvino.voip.ui.main.settings.webview.generic;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

/**
 * Presenter of the embedded web pages: it loads the link a screen was opened with and tells the
 * screen when a page starts and finishes loading. It is not abstract, so the plain web view screen
 * uses it as it is; subclasses give their own WebViewClient.
 */
public class AbstractWebViewPresenter extends AbstractPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		LOADING_STARTED,
		LOADING_FINISHED
	}

	/**
	 * Reports the start and the end of each page load to the screen.
	 */
	public abstract class AbstractCpcWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Being an inner, non-static class, the client fires through the presenter that
			// created it, so each presenter's page loads reach only that presenter's listeners.
			firePresenterEvent(Events.LOADING_STARTED);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			firePresenterEvent(Events.LOADING_FINISHED);
		}
	}

	/**
	 * An empty anonymous subclass, since the client class is abstract; it is created once per
	 * presenter and returned by getWebViewClient unless a subclass overrides that method.
	 */
	private final WebViewClient mDefaultWebViewClient = new AbstractCpcWebViewClient() {};

	@Nullable
	public WebViewClient getWebViewClient() {
		return mDefaultWebViewClient;
	}

	/**
	 * Loads the link in the view; an empty or malformed link is not loaded and gives false.
	 */
	public boolean loadLink(@NonNull WebView webView, @Nullable String link) {
		// For example an empty string, or text with no recognised scheme, returns false, and the
		// view keeps whatever it already showed.
		if (TextUtils.isEmpty(link) || !URLUtil.isValidUrl(link)) {
			return false;
		}
		webView.loadUrl(link);
		return true;
	}
}

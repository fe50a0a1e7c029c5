/*
 * Listens to a WebView that shows the emergency address update page. The page URL comes from the
 * UpdateEmergencyAddressUrl setting, passed through LocalString branding. Links using the
 * luckymobile scheme become CLOSE_WEBVIEW or RESTART presenter events, which the subscribed screen
 * acts on. The remaining page callbacks do nothing.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.net.Uri;
import android.support.annotation.MainThread;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.http.HttpRequestParams;

public class UpdateEmergencyWebViewPresenter extends AbstractPresenter implements IWebViewListener {
	private static final String TAG = UpdateEmergencyWebViewPresenter.class.getSimpleName();
	private final static String RESTART = "restart";
	private final static String CLOSE_WEBVIEW = "close";
	private final static String WEBVIEW_SCHEME = "luckymobile";
	
	
	public enum Events implements IPresenterEventTypeEnum	{
		CLOSE_WEBVIEW,
		RESTART
	}
	
	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@MainThread
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Read by the screen in its onCreate to start the first load.
	 */
	String getUrlToLoad(){
		return LocalString.getBrandedString(getContext(),BriaGraph.INSTANCE.getSettings().getStr(ESetting.UpdateEmergencyAddressUrl));
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		/**
		 * if link strict with luckymobile:// scheme, then we need to override loading url
		 * and interpret parameter depending on context.
		 */
		Uri mUri = Uri.parse(url);
		if (mUri != null) {
			String scheme = mUri.getScheme();
			// The scheme must equal "luckymobile" exactly. Any other scheme, a null scheme, or a
			// luckymobile link naming neither keyword falls through to return false.
			if (scheme != null && scheme.equals(WEBVIEW_SCHEME)) {
				if (url.contains(CLOSE_WEBVIEW)) {
					firePresenterEvent(Events.CLOSE_WEBVIEW);
					return true;
				}
				else if (url.contains(RESTART)) {
					firePresenterEvent(Events.RESTART);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onRedirect(String url) {
	}

	@Override
	public void onPageStarted(String url) {
	}

	@Override
	public void onPageFinished(String url, String title) {
	}

	@Override
	public void onPageLoadProgress(int progress) {
	}

	@Override
	public HttpRequestParams handleHTTPAuth(String url) {
		return null;
	}

	@Override
	public boolean onPageError() {
		return true;
	}
}

/*
 * Supplies a WebViewClient that keeps every clicked link out of the WebView, handing http and
 * https links to an external ACTION_VIEW activity. It also marks the SSM announcement as read
 * through the controller taken from the BriaGraph singleton.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewPresenter;

public class SsmWebViewPresenter extends AbstractWebViewPresenter {
	
	public WebViewClient mWebViewClient = new AbstractWebViewPresenter.AbstractCpcWebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// non-http links are swallowed, http links open externally
			if( !url.startsWith("http") )
				return true;

			// The "http" prefix test also admits https URLs. Both branches return true, so the
			// WebView itself never navigates to a clicked link.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(i);
			return true;
		}
	};

	private SsmController getSsmController() {
		return BriaGraph.INSTANCE.getSsmController();
	}

	@Nullable
	@Override
	public WebViewClient getWebViewClient() {
		return mWebViewClient;
	}

	public void markMessageAsRead() {
		getSsmController().setAnnouncementRead(true);
	}
}

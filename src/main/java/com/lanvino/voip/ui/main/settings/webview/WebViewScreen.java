/*
 * Generic settings web page screen: the bundle it is handled with carries the page title under
 * TITLE, which is stored, shown through updateTitle and then returned by getTitle, while the base
 * screen and the plain presenter do the loading.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewPresenter;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewScreen;

/**
 * Shows a web page (help, custom tabs, extra items) inside settings; the title comes with the link.
 */
@Layout(R.layout.webview_screen)
public class WebViewScreen extends AbstractWebViewScreen<AbstractWebViewPresenter> {

	@Override
	public String getTitle() {
		return mWebViewTitle;
	}

	@Override
	protected void handle(@Nullable Bundle data) {
		if (data != null) {
			// An absent key gives an empty title instead of null; a null bundle leaves the earlier
			// title in place.
			mWebViewTitle = data.getString(TITLE, "");
			updateTitle();
		}
		super.handle(data);
	}

	@NonNull
	@Override
	public Class<AbstractWebViewPresenter> getPresenterClass() {
		return AbstractWebViewPresenter.class;
	}
}

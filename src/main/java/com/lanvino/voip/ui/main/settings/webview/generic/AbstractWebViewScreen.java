/*
 * Base screen for presenter-driven web views. onCreate adds a hidden progress spinner to the
 * toolbar and enables JavaScript, mixed content in compatibility mode and third-party cookies. It
 * then installs the presenter's WebViewClient when one is provided and loads the bundle's link
 * through the presenter; onNewConfig repeats only that load. Between onStart and onStop, loading
 * events show and hide the spinner. The current URL and title survive in saved state, and back
 * presses walk the page history first.
 */
package com.lanvino.voip.ui.main.settings.webview.generic;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

public abstract class AbstractWebViewScreen<Presenter extends AbstractWebViewPresenter> extends AbstractScreen<Presenter> {
	
	/**
	 * Bundle key whose string value handle() passes to the presenter as the link to load.
	 */
	public static final String LINK_TO_OPEN = "webview_url";
	
	public static final String USERNAME = "webview_username";
	public static final String PASSWORD = "webview_password";
	/**
	 * Also reused as the saved-state key for mWebViewTitle.
	 */
	public static final String TITLE = "webview_title";
	
	private final static String CURRENT_PAGE_KEY = "web_view_current_page";

	@InjectView(R.id.webview_screen_main_webview) protected WebView mWebView;
	/**
	 * Created in code rather than injected. When there is no toolbar it stays detached, so
	 * visibility changes on it then have no visible effect.
	 */
	protected ProgressBar mProgressBar;
	
	protected String mWebViewTitle = "";

	@SuppressLint("SetJavaScriptEnabled")
	@MainThread
	@Override
	public void onCreate(@Nullable Bundle data) {
		super.onCreate(data);
		setupProgressView();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		// Applies to this WebView only.
		CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
		if (getPresenter().getWebViewClient() != null) {
			mWebView.setWebViewClient(getPresenter().getWebViewClient());
		}
		// Runs after the client is set so that the initial load already goes through it.
		handle(data);
	}

	@MainThread
	@Override
	public void onNewConfig(@Nullable Bundle data) {
		super.onNewConfig(data);
		handle(data);
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle data) {
		super.onStart(data);
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onRestoreState(@NonNull Bundle state) {
		super.onRestoreState(state);
		// Null when nothing was saved under the key, for example when the WebView had no URL at
		// save time; in that case no page is reloaded.
		String url = state.getString(CURRENT_PAGE_KEY);
		mWebViewTitle = state.getString(TITLE);
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@MainThread
	@Override
	public void onSaveState(@NonNull Bundle outState) {
		outState.putString(CURRENT_PAGE_KEY, mWebView.getUrl());
		outState.putString(TITLE, mWebViewTitle);
		super.onSaveState(outState);
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		getPresenter().unsubscribe();
	}

	@MainThread
	@Override
	public boolean onBackPressed(boolean forConfigChange) {
		if(mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		// Reached with a null WebView or an empty history, leaving the decision to the base
		// screen.
		return super.onBackPressed(forConfigChange);
	}
	
	private void setupProgressView() {
		mProgressBar = new ProgressBar(getActivity());
		int sizeDimension = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_size_smaller);
		// Square spinner pinned to the top end of the toolbar.
		mProgressBar.setLayoutParams(new Toolbar.LayoutParams(sizeDimension, sizeDimension, Gravity.TOP | Gravity.END));
		int paddingDimension = getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_small);
		mProgressBar.setPadding(paddingDimension, 0, paddingDimension, 0);
		int color = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandDefault));
		mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
		if (getToolbar() != null) { // toolbar can be null
			getToolbar().addView(mProgressBar);
		}
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// Every event delivered here is cast to AbstractWebViewPresenter.Events, and only the two
		// loading events change the spinner.
		AbstractWebViewPresenter.Events type = (AbstractWebViewPresenter.Events) event.getType();
		switch (type) {
		case LOADING_STARTED:
			mProgressBar.setVisibility(View.VISIBLE);
			break;
		case LOADING_FINISHED:
			mProgressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	protected void handle(@Nullable Bundle data){
		if (data != null) {
			// A bundle without the key passes an empty string. Whenever loadLink reports false a
			// short toast is shown, and a null bundle loads nothing.
			String linkToLoad = data.getString(AbstractWebViewScreen.LINK_TO_OPEN, "");
			if( !getPresenter().loadLink(mWebView, linkToLoad) )
				Toast.makeText(getActivity(), "Invalid URL provided", Toast.LENGTH_SHORT).show();
		}
	}
}

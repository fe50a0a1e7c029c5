/*
 * Shows the emergency address update page in a CpcWebView and turns the presenter's events into
 * navigation. onCreate wires the presenter in as the web view listener before loading its URL.
 * onStart and onStop subscribe and unsubscribe the screen for presenter events, and onDestroy
 * destroys the presenter. RESTART and a plain back press both lead to the settings screen, while
 * CLOSE_WEBVIEW steps back in the flow.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.ui.webview.CpcWebView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.update_emergency_web_view_screen)
public class UpdateEmergencyWebViewScreen<Presenter extends UpdateEmergencyWebViewPresenter> extends AbstractScreen<Presenter> {

	@InjectView(R.id.update_emergency_web_view_screen_web_view)
	CpcWebView mWebView;
	
	@Override
	public String getTitle() {
		return "";
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// Registered before loadUrl so the presenter's link handling covers the very first page.
		mWebView.setWebViewListener(getPresenter());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Passing true also drops disk-cached files, so the page is fetched fresh each time the
		// screen is created.
		mWebView.clearCache(true);
		mWebView.loadUrl(getPresenter().getUrlToLoad());
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle data) {
		super.onStart(data);
		getPresenter().subscribe(this);
	}
	
	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		getPresenter().unsubscribe();
	}

	@MainThread
	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		destroyPresenter();
	}

	@MainThread
	@Override
	public boolean onBackPressed(boolean forConfigChange) {
		if (forConfigChange) {
			return super.onBackPressed(forConfigChange); // don't intercept config change
		}
		
		// Web history is not walked back here: every user back press leaves for settings and is
		// reported as handled.
		mCoordinator.flow().goTo(EScreenList.SETTINGS);
			
		return true;
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// Events of other types are ignored.
		if (event.getType() instanceof UpdateEmergencyWebViewPresenter.Events) {
			UpdateEmergencyWebViewPresenter.Events type = (UpdateEmergencyWebViewPresenter.Events) event.getType();
			switch (type) {
				case CLOSE_WEBVIEW:
					mCoordinator.flow().goBack();
					break;
				case RESTART:
					mCoordinator.flow().goTo(EScreenList.SETTINGS);
					break;
			}
		}
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked") // we know that we have to finally deal with this class
	public Class<Presenter> getPresenterClass() {
		return (Class<Presenter>) UpdateEmergencyWebViewPresenter.class;
	}
}

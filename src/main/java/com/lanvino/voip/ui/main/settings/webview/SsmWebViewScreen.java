/*
 * Settings screen that shows the announcements page in the shared web view layout and asks its
 * presenter to mark the message read each time it is created; its title comes from a string
 * resource, not from the opening link.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewScreen;

/**
 * Shows the announcements page; opening it marks the announcement as read.
 */
@Layout(R.layout.webview_screen)
public class SsmWebViewScreen extends AbstractWebViewScreen<SsmWebViewPresenter> {

	@Override
	public String getTitle() {
		return getString(R.string.tAnnouncements);
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle data) {
		super.onCreate(data);
		// Called after super.onCreate, once per creation of the screen, so a recreated screen
		// marks the message again.
		getPresenter().markMessageAsRead();
	}

	@NonNull
	@Override
	public Class<SsmWebViewPresenter> getPresenterClass() {
		return SsmWebViewPresenter.class;
	}
}

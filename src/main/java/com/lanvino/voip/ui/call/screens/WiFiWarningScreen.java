/*
 * The message is set in code when the screen is created rather than taken from the layout, and
 * presenter events change nothing here.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.WiFiWarningPresenter;

/**
 * Warns that the phone is not on Wi-Fi; OK stores the "don't show again" box and closes the dialog.
 */
@Layout(R.layout.wifi_warning_screen)
public class WiFiWarningScreen<Presenter extends WiFiWarningPresenter> extends AbstractScreen<Presenter> {

	@InjectView(R.id.wifi_warning_text) private TextView mText;
	@InjectView(R.id.wifi_warning_dont_show_again) private CheckBox mDontShowAgain;
	@InjectView(R.id.wifi_warning_ok) @Clickable private Button mOk;

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The warning string is passed through LocalString.getBrandedString with the activity
		// before it is shown, replacing any text the layout had.
		mText.setText(LocalString.getBrandedString(getActivity(), getString(R.string.tWiFiWarning)));
	}

	@MainThread
	@Override
	public void onClick(@NonNull View view) {
		super.onClick(view);
		// Only OK records the checkbox and closes the dialog; any other click reaches super and
		// nothing more. If the dialog is closed some other way, the box is not saved.
		if (view.getId() == R.id.wifi_warning_ok) {
			getPresenter().dontShowDialogAgain(mDontShowAgain.isChecked());
			dismissScreenHolderDialog();
		}
	}

	/**
	 * Empty: no presenter event changes this dialog.
	 */
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
	}

	@Override
	public String getTitle() {
		return getString(R.string.tNotConnectedToWiFi);
	}

	@NonNull
	@Override
	public Class<Presenter> getPresenterClass() {
		// Always returns the base presenter class, even when Presenter names a subclass; a screen
		// bound to a subclass must override this.
		return (Class<Presenter>) WiFiWarningPresenter.class;
	}
}

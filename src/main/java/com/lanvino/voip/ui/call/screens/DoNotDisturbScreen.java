/*
 * Holds no state of its own: the checkbox is read only at click time, and every decision is handed
 * to the presenter.
 */
package com.lanvino.voip.ui.call.screens;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.DoNotDisturbPresenter;

/**
 * Tells that Do Not Disturb needs notification policy access: the settings button opens the system
 * screen that grants it. Either button stores the "don't show again" box and closes the dialog.
 */
@Layout(R.layout.do_not_disturb_screen)
public class DoNotDisturbScreen<Presenter extends DoNotDisturbPresenter> extends AbstractScreen<Presenter> {

	@InjectView(R.id.do_not_disturb_dont_show_again) private CheckBox mDontShowAgain;
	/**
	 * Clicks from both buttons arrive in onClick, which tells them apart by view id.
	 */
	@InjectView(R.id.do_not_disturb_settings) @Clickable private Button mSettings;
	@InjectView(R.id.do_not_disturb_cancel) @Clickable private Button mCancel;

	@MainThread
	@Override
	public void onClick(@NonNull View view) {
		super.onClick(view);
		// Saved before the id check, so the box's state is kept whether the user picks settings or
		// cancel.
		getPresenter().dontShowDnDDialogAgain(mDontShowAgain.isChecked());
		if (view.getId() == R.id.do_not_disturb_settings) {
			getPresenter().showDnDSettingsActivity();
		}
		dismissScreenHolderDialog();
	}

	/**
	 * Empty: no presenter event changes this dialog.
	 */
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
	}

	@Override
	public String getTitle() {
		return getString(R.string.tDoNotDisturb);
	}

	@NonNull
	@Override
	public Class<Presenter> getPresenterClass() {
		// Always returns the base presenter class, even when Presenter is bound to a subclass; a
		// screen that binds a subclass must override this.
		return (Class<Presenter>) DoNotDisturbPresenter.class;
	}
}

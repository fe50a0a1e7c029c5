/*
 * Backs a do-not-disturb prompt: opens the system screen for notification policy access and saves
 * the dialog's checkbox into the DoNotDisturbDialogShow setting.
 */
package com.lanvino.voip.ui.call.presenters;

import android.content.Intent;
import android.support.annotation.MainThread;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

public class DoNotDisturbPresenter extends AbstractPresenter {

	private ISettings<ESetting> getSettings() { return BriaGraph.INSTANCE.getSettings();}

	@MainThread
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	public void showDnDSettingsActivity()
	{
		// Opens Android's notification policy access screen using the presenter's context.
		Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
		getContext().startActivity(intent);
	}

	public void dontShowDnDDialogAgain(boolean checked)
	{
		// The checkbox value is written directly into the setting.
		getSettings().set(ESetting.DoNotDisturbDialogShow, checked);
	}

}

/*
 * Persists the choice from the Wi-Fi warning dialog's checkbox into the WiFiWarningDialogShow
 * setting. It keeps no state of its own and registers no settings observer.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.MainThread;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

public class WiFiWarningPresenter extends AbstractPresenter {
	private ISettings<ESetting>		getSettings()				 	 { return BriaGraph.INSTANCE.getSettings(); }

	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void dontShowDialogAgain(boolean aCheck){
		// The inverse of the checkbox value is stored in WiFiWarningDialogShow.
		getSettings().set(ESetting.WiFiWarningDialogShow, Boolean.valueOf(!aCheck));
	}
}

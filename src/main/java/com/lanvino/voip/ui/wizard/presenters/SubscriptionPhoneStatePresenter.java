/*
 * Gives the subscription flow's phone state step the same description text, permission flag and
 * device registration as PhoneStatePresenter, but without page labels or icons. Both presenters
 * read and write PhoneStateRequestPermission, so a request marked in either flow is seen by the
 * other.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.onboarding.OnboardingCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

public class SubscriptionPhoneStatePresenter extends AbstractPresenter {
	
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}
	
	private OnboardingCtrl getOnboardingCtrl() {
		return BriaGraph.INSTANCE.getOnboardingCtrl();
	}
	
	public String getDescription(){
		return LocalString.getExtStr(getContext(), R.string.tPhoneStateDescription);
	}
	
	/**
	 * Sets the flag that permissionPresented returns; nothing here clears it once it is true.
	 */
	public void storeRequestPermission() {
		getSettings().set(ESetting.PhoneStateRequestPermission, true);
	}
	
	public boolean permissionPresented() {
		return getSettings().getBool(ESetting.PhoneStateRequestPermission);
	}
	
	public void registerOnboardingDevice() {
		getOnboardingCtrl().registerDevice();
	}
	
}

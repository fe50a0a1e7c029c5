/*
 * Backs the phone permission wizard page, supplying its text, its Decline and Show labels and its
 * icons. It keeps a PhoneStateRequestPermission flag in settings so the page can tell whether the
 * permission request has already been shown. It also passes device registration on to the
 * onboarding controller.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.onboarding.OnboardingCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

public class PhoneStatePresenter extends AbstractPermissionPresenter {
	
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}
	
	private OnboardingCtrl getOnboardingCtrl() {
		return BriaGraph.INSTANCE.getOnboardingCtrl();
	}
	
	@Override
	public String getTittle(){
		return getString(R.string.tPhonePermission);
	}
	
	@Override
	public String getDescription(){
		return LocalString.getExtStr(getContext(), R.string.tPhoneStateDescription);
	}
	
	@Override
	public String getLabelLeft(){
		return getString(R.string.tDecline);
	}
	
	@Override
	public String getLabelRight(){
		return getString(R.string.tShow);
	}
	
	/**
	 * Marks the permission request as presented. permissionPresented reads this same key back, so
	 * the two methods must stay in step.
	 */
	public void storeRequestPermission() {
		getSettings().set(ESetting.PhoneStateRequestPermission, true);
	}
	
	/**
	 * Reads the flag that storeRequestPermission sets; nothing in this presenter resets it.
	 */
	public boolean permissionPresented() {
		return getSettings().getBool(ESetting.PhoneStateRequestPermission);
	}
	
	/**
	 * Registration is handed to the controller, and this presenter keeps no record of it, so each
	 * call reaches the controller again.
	 */
	public void registerOnboardingDevice() {
		getOnboardingCtrl().registerDevice();
	}

	@Override
	public int getLogo(){
		return R.drawable.ic_wizard_phoneid;
	}
	
	@Override
	public int getSmallLogo(){
		return R.drawable.ic_wizard_small_phoneid;
	}
}

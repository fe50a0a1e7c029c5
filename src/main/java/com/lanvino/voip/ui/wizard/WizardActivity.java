/*
 * Hosts the setup wizard screens inside the shared activity framework, reporting itself as the
 * WIZARD activity, naming WIZARD_COORDINATOR as its coordinator screen and supplying the wizard
 * container layout. Screen requests go through the branding object returned here, which swaps five
 * wizard screens for branded variants when the brand check passes and hands every other screen
 * back unchanged.
 */
package com.lanvino.voip.ui.wizard;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

public class WizardActivity extends AbstractActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@NonNull
	@Override
	public IActivityEnum getDescriptor() {
		return EPhoneActivityList.WIZARD;
	}
	
	@NonNull
	@Override
	public IScreenBranding getScreenBranding() {
		// A new branding object is built on each call, and it reads the application context each
		// time brand runs rather than keeping a result from when it was created.
		return new IScreenBranding() {
			@Override
			public IScreenEnum brand(@NonNull IScreenEnum screen) {

				// Each check compares enum constants by reference. For example, PHONE_STATE
				// becomes LUCKY_MOBILE_PHONE_STATE only when the brand check is true; on any other
				// brand it falls through to the final return.
				if (screen == EWizardScreenList.PHONE_STATE && Utils.Brands.isLuckyMobileBrand(getApplicationContext())) {
					return EWizardScreenList.LUCKY_MOBILE_PHONE_STATE;
				}
				if (screen == EWizardScreenList.EULA && Utils.Brands.isLuckyMobileBrand(getApplicationContext())) {
					return EWizardScreenList.LUCKY_MOBILE_EULA;
				}
				if (screen == EWizardScreenList.DOZE_MODE && Utils.Brands.isLuckyMobileBrand(getApplicationContext())) {
					return EWizardScreenList.LUCKY_MOBILE_DOZE_MODE;
				}
				if (screen == EWizardScreenList.CALL_HEAD && Utils.Brands.isLuckyMobileBrand(getApplicationContext())) {
					return EWizardScreenList.LUCKY_MOBILE_CALL_HEAD;
				}
				if (screen == EWizardScreenList.MICROPHONE_PERMISSION && Utils.Brands.isLuckyMobileBrand(getApplicationContext())) {
					return EWizardScreenList.LUCKY_MOBILE_MICROPHONE_PERMISSION;
				}

				// Screens with no branded variant are returned as given, and that includes screens
				// that are already branded variants.
				return screen;
			}
		};
	}

	@NonNull
	@Override
	protected IScreenEnum determineCoordinatorDescriptor() {
		return EWizardScreenList.WIZARD_COORDINATOR;
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		if (getDescriptor() != EPhoneActivityList.WIZARD) {
			outState.putBoolean("AVOID_WIZARD", true);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.wizard_activity_containter;
	}
}

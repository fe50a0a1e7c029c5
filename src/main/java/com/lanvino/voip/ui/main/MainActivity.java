/*
 * Supplies the framework's base activity with what it needs to host the main UI: its activity
 * descriptor, a branding object built from the app settings, the wrapper layout and the
 * coordinator screen, which is chosen by whether the device counts as a phone.
 */
package com.lanvino.voip.ui.main;

import android.support.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

// Main activity of the app. It is responsible for differentiating UI for phones and tablets
public class MainActivity extends AbstractActivity {
	
	@Override
	@NonNull
	public IActivityEnum getDescriptor() {
		return EPhoneActivityList.MAIN;
	}
	
	@Override
	@NonNull
	public IScreenBranding getScreenBranding() {
		// A new branding object is built on every call, reading the current settings from the
		// shared graph.
		return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
	}
	
	
	@Override
	@NonNull
	protected IScreenEnum determineCoordinatorDescriptor() {
		
		// Only a phone gets the portrait coordinator; any other device falls through to the tablet
		// coordinator.
		if (AndroidUtils.Screen.isPhone(this)) {
			return EScreenList.PHONE_PORTRAIT_COORDINATOR;
		} else {
			return EScreenList.TABLET_COORDINATOR;
		}
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_layout_wrapper_v2;
	}
}

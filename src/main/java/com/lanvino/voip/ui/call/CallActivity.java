/*
 * Hosts the call screens: it reports its activity descriptor, layout and branding, and picks which
 * coordinator screen to show. The choice depends on the current window mode and device form
 * factor. Restored instance state is handed to the screen manager, which rebuilds the screens from
 * the saved bundle.
 */
package com.lanvino.voip.ui.call;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;

public class CallActivity extends AbstractActivity {

	public static final String ACTION_KILL_CALL_ACTIVITY = "ACTION_KILL_CALL_ACTIVITY";

	@Override
	public @NonNull IActivityEnum getDescriptor() {
		return EPhoneActivityList.CALL;
	}

	@Override
	public @NonNull IScreenBranding getScreenBranding() {
		// A fresh branding object is built on each call, reading settings from the shared
		// BriaGraph instance at that moment.
		return new CallScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		// Saved screen state goes straight to the screen manager so it can restore the screens
		// that were showing before recreation.
		getNewScreenManager().onActivityRestoringState(savedInstanceState);
	}

	@Override
	protected @NonNull
	@RequiresApi(api = Build.VERSION_CODES.N) IScreenEnum determineCoordinatorDescriptor() {
		boolean isInPiP = AndroidUtils.isInPictureInPictureMode(this);
		if (isInPiP) {
			return ECallScreenList.CALL_COORDINATOR_PIP;
		} else {
			if (AndroidUtils.Screen.isPhone(this))
				return ECallScreenList.CALL_COORDINATOR_PHONE;
			else
				return ECallScreenList.CALL_COORDINATOR_TABLET;
		}
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_layout_wrapper_v2;
	}
}

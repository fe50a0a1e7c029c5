/*
 * Handles one extra presenter event on top of the inherited tablet coordinator; everything else,
 * navigation included, stays with the base class.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallTabletCoordinatorPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The tablet call coordinator for Genband accounts. A call mode request from the presenter opens
 * the call mode screen with the request's bundle.
 */
@Layout(R.layout.call_activity_coordinator_v2)
public class GenbandCallTabletCoordinatorScreen extends CallTabletCoordinatorScreen<GenbandCallTabletCoordinatorPresenter> {

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// super runs first, so the inherited handling still applies to every event.
		super.onPresenterEvent(event);
		if (event.getType() == GenbandCallTabletCoordinatorPresenter.Events.FIRE_TO_CALL_MODE_SCREEN) {
			Bundle data = (Bundle) event.getData();
			// A missing Bundle drops the request without notice. The Bundle goes to
			// showScreenForResult directly rather than through goTo, so none of goTo's added flags
			// are present.
			if (data != null)
				showScreenForResult(EScreenList.GENBAND_CALL_MODE_SCREEN, 8, data);
		}
	}

	@NonNull
	@Override
	public Class<GenbandCallTabletCoordinatorPresenter> getPresenterClass() {
		return GenbandCallTabletCoordinatorPresenter.class;
	}
}

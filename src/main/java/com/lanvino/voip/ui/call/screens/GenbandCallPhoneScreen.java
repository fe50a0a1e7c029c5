/*
 * The phone call page with its presenter fixed to a brand-specific one and its layout named
 * explicitly.
 */
package com.lanvino.voip.ui.call.screens;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallPhonePresenter;

/**
 * The call page for Genband accounts: the phone call screen driven by the Genband presenter.
 */
@Layout(R.layout.call_activity_call_screen_v2)
public class GenbandCallPhoneScreen extends CallPhoneScreen<GenbandCallPhonePresenter> {

	/**
	 * The only override: the page gets all of its call state and actions from this presenter.
	 */
	@NonNull
	@Override
	public Class<GenbandCallPhonePresenter> getPresenterClass() {
		return GenbandCallPhonePresenter.class;
	}
}

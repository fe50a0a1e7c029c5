/*
 * Builds a two-level tree of preference pages: a root page from bw_settings and seven service
 * pages, each reached through its element and linked back to the root. After each base refresh,
 * every preference whose element name starts with "Broadworks" gets the presenter's text for that
 * element as its summary. A long-message event from the presenter is shown as a toast before the
 * base class handles the event.
 */
package com.lanvino.voip.ui.main.settings.bw;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The BroadWorks services of the user: each service has its own page, and the first page tells
 * which of them are active.
 */
@Layout(R.layout.preference_screen)
public class BwSettingsScreen extends AbstractPreferenceScreen<BwSettingsPresenter> {

	@Override
	protected List<PreferencePage> getPreferencePages() {
		// All pages share one title. The root has no element and no parent page, and every service
		// page names the root as its parent.
		List<PreferencePage> pages = new ArrayList<>();
		PreferencePage root = new PreferencePage(null, R.string.tBWFeature, R.xml.bw_settings, null);
		pages.add(root);
		pages.add(new PreferencePage(EGuiElement.BroadworksAnywhere, R.string.tBWFeature, R.xml.bw_settings_anywhere, root));
		pages.add(new PreferencePage(EGuiElement.BroadworksCallForwardAlways, R.string.tBWFeature, R.xml.bw_settings_cf_always, root));
		pages.add(new PreferencePage(EGuiElement.BroadworksCallForwardBusy, R.string.tBWFeature, R.xml.bw_settings_cf_busy, root));
		pages.add(new PreferencePage(EGuiElement.BroadworksCallForwardNoAnswer, R.string.tBWFeature, R.xml.bw_settings_cf_no_answer, root));
		pages.add(new PreferencePage(EGuiElement.BroadworksDoNotDisturb, R.string.tBWFeature, R.xml.bw_settings_dnd, root));
		pages.add(new PreferencePage(EGuiElement.BroadworksRemoteOffice, R.string.tBWFeature, R.xml.bw_settings_remote_office, root));
		pages.add(new PreferencePage(EGuiElement.BroadworksSimultaneousRing, R.string.tBWFeature, R.xml.bw_settings_sim_ring, root));
		return pages;
	}

	/** The entries of the services tell whether each is active. */
	@Override
	protected void refreshPreferences() {
		// The base refresh runs first, so the summaries set below are the last ones written.
		super.refreshPreferences();
		for (PrefInfo info : getPagePreferences()) {
			// Preferences whose key named no element have a null element and are skipped. The name
			// prefix picks out only the service entries.
			if (info.guiElement != null && info.guiElement.getName().startsWith("Broadworks")) {
				info.preference.setSummary(getPresenter().getStringValue(info.guiElement));
			}
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// An event with no data shows no toast, but it still reaches the base class below.
		if (event.getType() == BwSettingsPresenter.Events.SHOW_MESSAGE_LONG && event.getData() != null) {
			toastLong(event.getData().toString());
		}
		// Every event reaches the base class, including the long-message event already shown.
		super.onPresenterEvent(event);
	}

	@NonNull
	@Override
	public Class<BwSettingsPresenter> getPresenterClass() {
		return BwSettingsPresenter.class;
	}
}

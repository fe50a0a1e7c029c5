/*
 * Supplies the title, description, Skip and Show labels and both icons for the battery
 * optimization wizard page, and lets the page record that it should not be shown again. The
 * settings are fetched from the shared graph on each call rather than cached.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

public class DozeModePresenter extends AbstractPermissionPresenter {

	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	@Override
	public String getTittle(){
		return getString(R.string.tBatteryOptimizations);
	}

	@Override
	public String getDescription(){
		return LocalString.getExtStr(getContext(), R.string.tDozeModeDescription);
	}

	@Override
	public String getLabelLeft(){
		return getString(R.string.tSkip);
	}

	@Override
	public String getLabelRight(){
		return getString(R.string.tShow);
	}

	public void storeNeverShowScreen(boolean never){
		// Only true is written, so passing false never resets DozeModeNeverShow once it has been
		// set.
		if(never){
			getSettings().set(ESetting.DozeModeNeverShow, true);
		}
	}

	@Override
	public int getLogo(){
		return R.drawable.ic_wizard_doze;
	}

	@Override
	public int getSmallLogo(){
		return R.drawable.ic_wizard_small_doze;
	}
}

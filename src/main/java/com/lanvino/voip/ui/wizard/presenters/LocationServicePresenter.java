/*
 * Supplies the text, labels and logo for the location services wizard page and stores the choice
 * to hide the page for good.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

public class LocationServicePresenter extends AbstractPermissionPresenter {
	
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}
	
	@Override
	public String getTittle(){
		return getString(R.string.tLocationServices);
	}
	
	@Override
	public String getDescription(){
		return LocalString.getExtStr(getContext(), R.string.tLocationServicesDescription);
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
		// A false argument writes nothing, so an earlier true stays in effect.
		if(never){
			getSettings().set(ESetting.LocationServiceNeverShow, true);
		}
	}

	@Override
	public int getLogo(){
		return R.drawable.ic_wizard_location;
	}
	
	@Override
	public int getSmallLogo(){
		// Returns 0 instead of a drawable id, so this page has no small logo. Android never uses 0
		// as a valid resource id, so callers can test for it.
		return 0;
	}
}

/*
 * Supplies the text, button labels and icons for the call heads wizard page and writes the user's
 * choices to the shared settings. Turning call heads on or off and hiding the page for good are
 * separate writes, so the page decides which ones to make.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

public class CallHeadPresenter extends AbstractPermissionPresenter {
	
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}
	
	@Override
	public String getTittle(){
		return getString(R.string.tCallHeadsTitle);
	}
	
	@Override
	public String getDescription(){
		return LocalString.getExtStr(getContext(), R.string.tCallHeadDescription);
	}
	
	
	@Override
	public String getLabelLeft(){
		return getString(R.string.tSkip);
	}
	
	@Override
	public String getLabelRight(){
		return getString(R.string.tShow);
	}
	
	/**
	 * Writes the value as given, so false turns call heads off rather than leaving the setting
	 * untouched.
	 */
	public void setUseCallHeads(boolean useCallHeads) {
		getSettings().set(ESetting.UseCallHeads, useCallHeads);
	}

	public void storeNeverShowScreen(boolean never){
		// Only true is stored. False writes nothing, so an earlier true stays in place.
		if(never){
			getSettings().set(ESetting.CallHeadNeverShow, true);
		}
	}

	@Override
	public int getLogo(){
		return R.drawable.ic_wizard_callheads;
	}
	
	@Override
	public int getSmallLogo(){
		return R.drawable.ic_wizard_small_callheads;
	}
}

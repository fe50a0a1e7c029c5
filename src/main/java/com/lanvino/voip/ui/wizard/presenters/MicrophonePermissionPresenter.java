/*
 * Provides the microphone permission wizard page's title, description, Skip and Show labels and
 * both logos, and records when the user asks not to see the page again.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

public class MicrophonePermissionPresenter extends AbstractPermissionPresenter {
	
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}
	
	@Override
	public String getTittle(){
		return getString(R.string.tMicrophonePermission);
	}
	
	@Override
	public String getDescription(){
		return LocalString.getExtStr(getContext(), R.string.tMicrophonePermissionDesc);
	}
	
	@Override
	public String getLabelLeft(){
		return getString(R.string.tSkip);
	}
	
	@Override
	public String getLabelRight(){
		return getString(R.string.tShow);
	}

	public void storeNeverShowScreen(Boolean never){
		// Only true is persisted, and any other value leaves MicrophonePermissionNeverShow as it
		// was.
		if(never){
			getSettings().set(ESetting.MicrophonePermissionNeverShow, true);
		}
	}

	@Override
	public int getLogo(){
		return R.drawable.ic_wizard_mic;
	}
	
	@Override
	public int getSmallLogo(){
		return R.drawable.ic_wizard_small_mic;
	}
}

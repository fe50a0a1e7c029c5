/*
 * Provides the license agreement page, whose text comes from a raw resource and whose buttons read
 * decline and accept. Acceptance is stored as a setting, and two more settings tell the page
 * whether to show the agreement in a web view or as HTML.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;

public class EulaPresenter extends AbstractPermissionPresenter {
	
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}
	
	@Override
	public String getTittle(){
		return getString(R.string.tLicenseAgreement);
	}
	
	@Override
	public String getDescription(){
		// Reads the whole raw eula resource on every call and trims surrounding whitespace, so
		// callers that need the text more than once may want to keep the result.
		return AndroidUtils.readRawResource(getContext(), R.raw.eula).trim();
	}
	
	@Override
	public String getLabelLeft(){
		return getString(R.string.tDecline);
	}
	
	@Override
	public String getLabelRight(){
		return getString(R.string.tAccept);
	}
	
	/**
	 * Sets EulaAccepted to true. No method here clears it, and this presenter has no method that
	 * records a decline.
	 */
	public void storeEula(){
		getSettings().set(ESetting.EulaAccepted, true);
	}

	public boolean requiresWebViewForEula() {
		return getSettings().getBool(ESetting.EulaInWebView);
	}

	public boolean requiresHtmlEula() {
		return getSettings().getBool(ESetting.HtmlEula);
	}

	@Override
	public int getLogo(){
		return R.drawable.ic_wizard_terms;
	}

	@Override
	public int getSmallLogo(){
		return R.drawable.ic_wizard_small_terms;
	}
}

/*
 * Resolves a requested screen constant to the variant that current settings and brand call for, so
 * a caller asking for a generic screen such as CONTACT_LIST gets GENBAND_CONTACT_LIST or another
 * vendor form. brand reads feature flags from the inherited mSettings, the BroadWorks module from
 * BriaGraph, and the app brand through Utils. Any constant without a matching rule, or whose
 * conditions all fail, comes back unchanged.
 */
package com.lanvino.voip.ui.main.misc;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Utils;

public class ScreenBrandingImpl extends AbstractScreenBranding {

	public ScreenBrandingImpl(@NonNull Context ctx, ISettingsReader<ESetting> settings) {
		super(ctx, settings);
	}

	@Override
	@NonNull
	public IScreenEnum brand(@NonNull IScreenEnum ise) {
		// Check order sets precedence: FeatureGenband wins over FeatureX, which wins over full
		// BroadWorks.
		if (ise == EScreenList.CONTACT_LIST) {
			if (mSettings.getBool(ESetting.FeatureGenband))
				return EScreenList.GENBAND_CONTACT_LIST;
			else if (mSettings.getBool(ESetting.FeatureX)) {
				return EScreenList.BRIA_TEAMS_CONTACT_LIST;
			}
			else if(BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled()) {
				return EScreenList.BROAD_WORKS_CONTACT_LIST;
			} else {
				return EScreenList.CONTACT_LIST;
			}
		} else if (ise == EScreenList.CONTACT_DISPLAY) {
			if (mSettings.getBool(ESetting.FeatureGenband))
				return EScreenList.GENBAND_CONTACT_DISPLAY;
			else if(BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled()) {
				return EScreenList.BROAD_WORKS_CONTACT_DISPLAY;
			}
		} else if (ise == EScreenList.CONTACT_EDIT) {
			if (mSettings.getBool(ESetting.FeatureGenband))
				return EScreenList.GENBAND_CONTACT_EDIT;
			else if(BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled()) {
				return EScreenList.BROAD_WORKS_CONTACT_EDIT;
			}
		} else if (ise == EScreenList.CALL_LOG_LIST) {
			// The BroadWorks log needs both full BroadWorks and the enterprise call-log setting,
			// and it is checked before Genband, so BroadWorks wins when all three hold.
			if (BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled() && mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
				return EScreenList.BROADWORKS_CALL_LOG_LIST;
			} else if(mSettings.getBool(ESetting.FeatureGenband)){
				return EScreenList.GENBAND_CALL_LOG_LIST;
			}
		}

		// A separate chain from the one above; Genband alone decides the conversation screens.
		if (ise == EScreenList.CONVERSATION) {
			if (mSettings.getBool(ESetting.FeatureGenband)) {
				return EScreenList.GENBAND_CONVERSATION;
			}
			return EScreenList.CONVERSATION;
		} else if (ise == EScreenList.CONVERSATION_LIST) {
			if (mSettings.getBool(ESetting.FeatureGenband)) {
				return EScreenList.GENBAND_CONVERSATION_LIST;
			}
			return EScreenList.CONVERSATION_LIST;
		} else if (ise == EScreenList.DIALER) {
			if (mSettings.getBool(ESetting.FeatureGenband)) {
				return EScreenList.GENBAND_DIALER;
			}
			// The brand is checked only once Genband is off, so a Lucky Mobile build with Genband
			// enabled still gets GENBAND_DIALER.
			if (Utils.Brands.isLuckyMobileBrand(getContext())) {
				return EScreenList.LUCKY_DIALER;
			} else {
				return EScreenList.DIALER;
			}
		}
		// Every constant without a branding rule, such as SETTINGS, is returned as given.
		return ise;
	}
}

/*
 * Swaps a requested screen descriptor for a device- or feature-specific variant. Video on a tablet
 * becomes the tablet video screen, and the call screen and the phone and tablet coordinators
 * become Genband versions when the FeatureGenband setting is on; anything else passes through
 * unchanged.
 */
package com.lanvino.voip.ui.call;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

public class CallScreenBrandingImpl extends AbstractScreenBranding {
    public CallScreenBrandingImpl(@NonNull Context context, ISettingsReader<ESetting> settings) {
        super(context, settings);
    }

    @Override
    public @NonNull IScreenEnum brand(@NonNull IScreenEnum descriptor) {
        // Branches are tested in order and the first match wins. The VIDEO check ignores settings
        // and depends only on form factor. For example, CALL with FeatureGenband false falls
        // through every branch and is returned as CALL.
        if (descriptor == ECallScreenList.VIDEO && AndroidUtils.Screen.isTablet(getContext())) {
            return ECallScreenList.VIDEO_TABLET;
        } else if (descriptor == ECallScreenList.CALL && mSettings.getBool(ESetting.FeatureGenband)) {
            return ECallScreenList.GENBAND_CALL;
        } else if (descriptor == ECallScreenList.CALL_COORDINATOR_TABLET && mSettings.getBool(ESetting.FeatureGenband)) {
            return ECallScreenList.GENBAND_CALL_COORDINATOR_TABLET;
        } else if (descriptor == ECallScreenList.CALL_COORDINATOR_PHONE && mSettings.getBool(ESetting.FeatureGenband)) {
            return ECallScreenList.GENBAND_CALL_COORDINATOR_PHONE;
        } else {
            return descriptor;
        }
    }
}

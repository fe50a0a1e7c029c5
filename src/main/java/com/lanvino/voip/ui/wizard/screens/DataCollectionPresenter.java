/*
 * Presenter for the data-collection consent step. It supplies the screen's title, description,
 * Decline/Accept labels and logo from resources, and writes two flags to the global settings: that
 * this step is complete, and whether anonymous usage data may be shared.
 */
package com.lanvino.voip.ui.wizard.screens;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter;

public class DataCollectionPresenter extends AbstractPermissionPresenter {

    /**
     * Settings are looked up from the global graph on each call rather than held in a field.
     */
    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    @Override
    public String getTittle() {
        return getString(R.string.tDataCollectionTittle);
    }

    @Override
    public String getDescription() {
        return getString(R.string.tDataCollectionDesc);
    }

    @Override
    public String getLabelLeft() {
        return getString(R.string.tDecline);
    }

    @Override
    public String getLabelRight() {
        return getString(R.string.tAccept);
    }

    public void storeCompleteDataCollection() {
        // Marks the step as done. It is separate from the sharing choice, so declining still
        // completes the step.
        getSettings().set(ESetting.DataCollectionScreenComplete, true);
    }

    public void storeBIAnalyticsTracking(boolean value) {
        // Stores the user's choice of whether to share anonymous usage data.
        getSettings().set(ESetting.ShareAnonymousUsageData, value);
    }

    @Override
    public int getLogo() {
        return R.drawable.data_collection_icon;
    }

    @Override
    public int getSmallLogo() {
        return 0;
    }
}

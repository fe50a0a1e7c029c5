/*
 * Wizard or dialog page asking about anonymous usage data. Either button stores the sharing choice
 * and marks the step complete, then closes the dialog or advances the wizard, depending on where
 * the screen is hosted.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

/**
 * Asks whether anonymous usage data may be shared. Shown as a wizard page, or as a dialog from
 * the main coordinator; either answer completes the step.
 */
@Layout(R.layout.wizard_permission_layout)
public class DataCollectionScreen extends AbstractPermissionScreen<DataCollectionPresenter> {

    @NonNull
    @Override
    public Class<DataCollectionPresenter> getPresenterClass() {
        return DataCollectionPresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This page has no don't-ask-again option, so the check box from the shared layout is
        // hidden.
        mCheckBox.setVisibility(View.GONE);
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.wizard_button_right) {
            // The right button shares and the left one declines; both take the same completion
            // path.
            answer(true);
        } else if (id == R.id.wizard_button_left) {
            answer(false);
        }
    }

    private void answer(boolean share) {
        getPresenter().storeBIAnalyticsTracking(share);
        // The choice is stored before completion, and both before leaving, so the step is recorded
        // whichever way the screen closes.
        getPresenter().storeCompleteDataCollection();
        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        } else {
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent aEvent) {

    }
}

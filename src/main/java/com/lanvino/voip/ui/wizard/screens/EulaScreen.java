/*
 * Licence wizard page on the permission layout: on creation it picks one of three ways to show the
 * licence text from the presenter. Its buttons either record acceptance and move on, or send
 * PAGE_KILL to the coordinator.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.EulaPresenter;

/**
 * Wizard step showing the licence agreement; accepting stores it and moves on, declining closes
 * the application.
 */
@Layout(R.layout.wizard_permission_layout)
public class EulaScreen<Presenter extends EulaPresenter> extends AbstractPermissionScreen<Presenter> {

    @InjectView(R.id.wizard_web_view)
    private WebView mWebView;

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Class<Presenter> getPresenterClass() {
        return (Class<Presenter>) EulaPresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The licence has no don't-ask-again option, so the check box is hidden.
        mCheckBox.setVisibility(View.GONE);
        // The web view wins over HTML when both are requested; if neither is, the description
        // keeps the plain text that the base onCreate set.
        if (getPresenter().requiresWebViewForEula()) {
            mDescription.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            // The presenter's description is loaded as an HTML string on its own, with no base or
            // history URL.
            mWebView.loadDataWithBaseURL(null, getPresenter().getDescription(), "text/html", "utf-8", null);
        } else if (getPresenter().requiresHtmlEula()) {
            mDescription.setText(Html.fromHtml(getPresenter().getDescription()));
        }
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.wizard_button_right) {
            // Acceptance is stored before moving on; declining stores nothing.
            getPresenter().storeEula();
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        } else if (id == R.id.wizard_button_left) {
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_KILL);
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

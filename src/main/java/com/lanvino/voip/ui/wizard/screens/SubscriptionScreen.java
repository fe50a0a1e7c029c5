/*
 * Offers a monthly and a yearly subscription, labelled with prices read once from the presenter in
 * onCreate. A click hands the matching purchase to the presenter along with the hosting activity.
 * The screen listens to its presenter only between onStart and onStop. The wizard advances through
 * the coordinator's flow only when a SUBSCRIBED event arrives within that window.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.SubscriptionPresenter;

/**
 * Wizard step offering the monthly and yearly subscription. It has no skip: the wizard moves on
 * only when the presenter reports SUBSCRIBED, and back does not leave it.
 */
@Layout(R.layout.subscription_layout)
public class SubscriptionScreen extends AbstractWizardScreen<SubscriptionPresenter> {

    @Clickable
    @InjectView(R.id.subscription_monthly)
    private Button mMonthly;

    @Clickable
    @InjectView(R.id.subscription_yearly)
    private Button mYearly;

    @NonNull
    @Override
    public Class<SubscriptionPresenter> getPresenterClass() {
        return SubscriptionPresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The price from the presenter fills the string resource's format argument; the labels are
        // set once and not refreshed later.
        mMonthly.setText(getString(R.string.tSubscribeMonthly, getPresenter().getPriceMonthly()));
        mYearly.setText(getString(R.string.tSubscribeYearly, getPresenter().getPriceYearly()));
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Paired with unsubscribe in onStop, so events reach this screen only while it is started.
        getPresenter().subscribe(this);
    }

    @MainThread
    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.subscription_monthly) {
            // Neither click moves the wizard: the screen waits for the presenter's SUBSCRIBED
            // event in onPresenterEvent.
            getPresenter().subscribeMonthly(getActivity());
        } else if (id == R.id.subscription_yearly) {
            getPresenter().subscribeYearly(getActivity());
        }
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent aEvent) {
        // Any other event type is ignored.
        if (aEvent.getType() == SubscriptionPresenter.Events.SUBSCRIBED) {
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        }
    }

    @MainThread
    @Override
    public boolean onBackPressed(boolean fromSystem) {
        // Returns true whatever fromSystem is, so every back press counts as handled here.
        return true;
    }

    @Override
    public String getTitle() {
        return null;
    }
}

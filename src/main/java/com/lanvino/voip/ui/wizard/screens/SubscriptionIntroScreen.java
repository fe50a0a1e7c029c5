/*
 * Shows a pager of intro pages and a button that steps through them. onCreate relies on mPager
 * being set once super.onCreate returns. It then builds an adapter that reads the page count and
 * each page's layout resource id from the presenter's data provider. onClick compares the pager's
 * position with that count. A click on any page but the last moves the pager on one page. A click
 * on the last page records the licence acceptance in the presenter and asks the coordinator's flow
 * for PAGE_NEXT.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.SubscriptionIntroPresenter;

/**
 * Pages through the subscription intro; the button pages on and, on the last page, accepts the
 * licence agreement and moves to the next wizard page.
 */
@Layout(R.layout.subscription_intro_layout)
public class SubscriptionIntroScreen extends AbstractWizardScreen<SubscriptionIntroPresenter> {

    @InjectView(R.id.subscription_intro_pager)
    private ViewPager mPager;

    @Clickable
    @InjectView(R.id.subscription_intro_next)
    private Button mNext;

    @NonNull
    @Override
    public Class<SubscriptionIntroPresenter> getPresenterClass() {
        return SubscriptionIntroPresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each item the provider gives is a layout resource id, one per pager position; the
        // adapter below asks the provider for the count and the id on every call.
        final ISimpleDataProvider<Integer> pages = getPresenter().getPagesDataProvider();
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.getItemsCount();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Inflating with attachToRoot false and then adding the view by hand attaches the
                // page exactly once; the view itself is returned as the page's key.
                View page = LayoutInflater.from(container.getContext()).inflate(pages.getItemAt(position), container, false);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The key from instantiateItem is the page view, so the cast always holds and the
                // same view is removed.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Identity match, because instantiateItem uses the view itself as its key.
                return view == object;
            }
        });
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        if (view.getId() == R.id.subscription_intro_next) {
            // Example: with 3 pages, a click on page 0 or 1 moves to page 1 or 2; on page 2 next
            // is 3, which is not below 3, so the else branch runs. With 0 pages the first click
            // goes straight to it.
            int next = mPager.getCurrentItem() + 1;
            if (next < mPager.getAdapter().getCount()) {
                mPager.setCurrentItem(next);
            } else {
                // The acceptance is recorded before navigation, so it is stored even though this
                // screen is left at once.
                getPresenter().setEulaAccepted();
                getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * The screen reacts to no presenter event; its only way forward is the button.
     */
    @Override
    public void onPresenterEvent(@NonNull PresenterEvent aEvent) {

    }
}

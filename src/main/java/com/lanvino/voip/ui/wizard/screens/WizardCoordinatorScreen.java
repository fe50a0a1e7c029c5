/*
 * Hosts the wizard's pages one at a time in mContainer and is both their coordinator and their
 * navigation flow, so a page's getCoordinator().flow().goTo lands in goTo here. onCreate takes the
 * page array from the presenter and sets mPageIndex, which onSaveState stores so a recreated
 * screen resumes at the same page. Each page is shown synchronously through the screen manager.
 * When the index runs past the array, showPage opens the main activity instead. Presenter events
 * can finish or relaunch the activity.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the wizard pages one after the other in the order the presenter gives. PAGE_NEXT moves
 * to the next page, PAGE_KILL closes the application; after the last page the main activity
 * opens.
 */
@Layout(R.layout.wizard_coordinator_layout)
public class WizardCoordinatorScreen extends AbstractScreen<WizardCoordinatorPresenter> implements ICoordinator, INavigationFlow {

    /**
     * The key's presence in the saved bundle is also what tells onCreate that it is restoring.
     */
    private static final String KEY_PAGE_INDEX = "WIZARD_PAGE_INDEX";

    @InjectView(R.id.wizard_container)
    private ViewGroup mContainer;

    /**
     * Fixed in onCreate; mPageIndex walks through it.
     */
    private EWizardScreenList[] mPages;
    /**
     * Runs from 0 up to mPages.length, where the value mPages.length means every page is done.
     */
    private int mPageIndex;
    /**
     * The branded enum of the page last shown; only getVisibleScreens reads it.
     */
    private IScreenEnum mCurrentlyShownScreen;

    @NonNull
    @Override
    public Class<WizardCoordinatorPresenter> getPresenterClass() {
        return WizardCoordinatorPresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed for the whole life of the screen, from onCreate until onDestroy.
        getPresenter().subscribe(this);

        // A bundle without the key counts as a fresh start: the presenter gets false and the index
        // starts at 0.
        boolean restore = savedInstanceState != null && savedInstanceState.containsKey(KEY_PAGE_INDEX);
        mPages = getPresenter().getWizardList(restore);
        mPageIndex = restore ? savedInstanceState.getInt(KEY_PAGE_INDEX) : 0;
        // The saved bundle, or null on a fresh start, is handed to the first page shown as its
        // arguments.
        showPage(savedInstanceState);
    }

    @MainThread
    @Override
    public void onSaveState(@NonNull Bundle outState) {
        outState.putInt(KEY_PAGE_INDEX, mPageIndex);
        super.onSaveState(outState);
    }

    @MainThread
    @Override
    public void onDestroy(boolean isFinishing) {
        // Unsubscribed before super.onDestroy.
        getPresenter().unsubscribe();
        super.onDestroy(isFinishing);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // The event type is cast to this presenter's Events; any other constant of that enum falls
        // through without action.
        switch ((WizardCoordinatorPresenter.Events) event.getType()) {
            case CLOSE_ACTIVITY:
                getActivity().finish();
                break;
            case RESTART_ACTIVITY:
                Orion.get().showActivity(getActivity(), EPhoneActivityList.WIZARD, true);
                break;
        }
    }

    private void showPage(@Nullable Bundle args) {
        // Example: with 3 pages, the third PAGE_NEXT raises the index to 3, which is not below 3,
        // so the main activity opens.
        if (mPageIndex >= mPages.length) {
            // every page is done: the main activity opens and is not sent back to the wizard
            getPresenter().storeWhatsNewComplete();
            Bundle extras = new Bundle();
            extras.putBoolean("AVOID_WIZARD", true);
            Orion.get().showActivity(getActivity(), EPhoneActivityList.MAIN, extras, true);
            return;
        }
        show(mPages[mPageIndex], args);
    }

    private void show(@NonNull IScreenEnum screen, @Nullable Bundle args) {
        // The branded enum is only recorded for getVisibleScreens; synchronousShow gets the screen
        // as passed.
        mCurrentlyShownScreen = getScreenManager().getScreenBranding().brand(screen);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A page never receives null arguments: an empty bundle replaces null.
        getScreenManager().synchronousShow(screen, mContainer, layoutParams, args == null ? new Bundle(1) : args);
    }

    @Override
    public boolean goUp(@Nullable Bundle args) {
        // Both up and back return false, so neither is handled by this coordinator.
        return false;
    }

    @Override
    public boolean goBack(@Nullable Bundle args) {
        return false;
    }

    @Override
    public void goTo(@NonNull IScreenEnum screen, @Nullable Bundle args) {
        // PAGE_KILL and PAGE_NEXT are commands, not pages. Any other screen is shown in the
        // container without moving mPageIndex, so the next PAGE_NEXT continues from the list
        // position.
        if (screen == EWizardScreenList.PAGE_KILL) {
            getPresenter().killApplication();
        } else if (screen == EWizardScreenList.PAGE_NEXT) {
            // The index is raised before showPage, which checks it against the array length; the
            // args go to the next page.
            mPageIndex++;
            showPage(args);
        } else {
            show(screen, args);
        }
    }

    @NonNull
    @Override
    public INavigationFlow.NavigationProxy flow() {
        // Every call returns a new proxy bound to this screen, which is what routes a page's goTo
        // into this class.
        return new INavigationFlow.NavigationProxy(this, null);
    }

    @NonNull
    @Override
    public INavigationFlow.NavigationProxy flow(@Nullable Bundle extras) {
        return flow().withBundle(extras);
    }

    @Nullable
    @Override
    public AbstractIntentHandler getIntentHandler() {
        return null;
    }

    @NonNull
    @Override
    public Set<IScreenEnum> getVisibleScreens() {
        Set<IScreenEnum> result = new HashSet<>();
        // mDescriptor comes from the base class; the coordinator reports itself and, once a page
        // has been shown, that page.
        result.add(mDescriptor);
        if (mCurrentlyShownScreen != null) {
            result.add(mCurrentlyShownScreen);
        }
        return result;
    }

    @Override
    public String getTitle() {
        return "";
    }
}

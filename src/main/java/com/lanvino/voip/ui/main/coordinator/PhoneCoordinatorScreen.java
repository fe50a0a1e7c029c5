/*
 * Hosts the phone section of the app as a swipeable pager with one page per navigation tab (phone,
 * contacts, history, an optional chat tab, and settings) and keeps a back stack of the screens
 * shown. The Navigation inner class is the only path that pushes screens into pages: it brands the
 * target, computes its tab index, puts it into the pager adapter and selects that page and tab.
 * Swiping or tapping tabs also pushes the selected page's descriptor onto the same stack. Whether
 * chat is allowed, as the presenter reports it, controls which tabs exist, how screen sets map to
 * pager indexes, and whether chat screens may be shown. The stack and the current page are saved
 * on state save and rebuilt in onCreate.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.tabs.OnTabClickedListener;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.helpers.ConvertibleScreenStack;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IDefaultMenuProvider;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.common.uiframework.screens.PagerBackStack;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Acts as its own listener for tab clicks, pager paging, adapter updates and adapter corruption;
 * these are registered in onCreate and, except for corruption, removed in onDestroy.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@Menu(value = R.menu.menu_default)
@Layout(R.layout.phone_coordinator_screen_p)
public class PhoneCoordinatorScreen extends AbstractMainCoordinatorScreen<PhoneCoordinatorPresenter> implements OnTabClickedListener,
        ViewPager.OnPageChangeListener, ScreenPagerAdapter.OnAdapterUpdateListener, ScreenPagerAdapter.OnDataCorruptedListener,
        IDefaultMenuProvider {

    public static final String TAG = "PhoneCoordinatorScreen";

    // Holds one page per tab; pages are created by the adapter built in onCreate.
    @InjectView(R.id.main_details_container)
    private ViewPager mPager;

    @ColorView
    @InjectView(R.id.main_navigation_tabs)
    private TabsLayout mTabsLayout;

    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    @InjectView(R.id.phone_coordinator_root)
    private ViewGroup mContentRoot;

    // Back stack shared by navigation and page selection; sized by the tab count in onCreate and
    // replaced by a restored copy in resolveState.
    private ConvertibleScreenStack mStack;

    private Navigation mNavigation;

    private ScreenPagerAdapter mSwipeAdapter;

    private class Navigation implements INavigationFlow {

        private ViewPager mPager;
        private ScreenPagerAdapter mAdapter;

        Navigation(ViewPager pager, ScreenPagerAdapter adapter) {
            mPager = pager;
            mAdapter = adapter;
        }

        /**
         * Pops the top entry, and when chat is not allowed keeps popping while the new top belongs
         * to the CHAT set, so back never lands on a hidden chat screen. An empty stack (null peek)
         * counts as GENERAL and ends the loop. The popped entries are returned in reverse order,
         * so popping the returned stack back onto mStack restores the original order.
         */
        private Stack<IScreenEnum> changeStackForBack() {
            Stack<IScreenEnum> tempStack = new Stack<IScreenEnum>();

            if (getPresenter().isChatAllowed()) {
                tempStack.push(mStack.pop());
            } else {
                do {
                    tempStack.push(mStack.pop());
                } while ((mStack.peek() == null ? EScreenSet.GENERAL : mStack.peek().getScreenSet()) == EScreenSet.CHAT);
            }
            return tempStack;
        }

        @Override
        public boolean goBack(@Nullable Bundle aSavedState) {

            final IScreenEnum stackTop = mStack.peek();

            // A screen at hierarchy level 1, or an empty stack, is treated as a root screen, and
            // back is not handled by the stack here.
            boolean isRootScreen = (stackTop == null || mScreenManager.getHierarchyLevel(stackTop) == 1);

            if (!isRootScreen) {

                final IScreenEnum parent = stackTop.getParent();

                // This first call only previews the target: the entries are pushed back just
                // below, so the stack is unchanged if the current screen consumes the back press.
                Stack<IScreenEnum> tempStack = changeStackForBack();
                IScreenEnum newStackTop = mStack.peek();
                // When nothing is left below the popped entries, the current screen's parent
                // becomes the fallback target; if that is also null, back is not handled.
                newStackTop = newStackTop == null ? parent : newStackTop;

                if (newStackTop == null) {
                    return false;
                } else {
                    while (tempStack.size() > 0) {
                        mStack.push(tempStack.pop());
                    }
                }

                AbstractScreen userScreen = mScreenManager.getScreen(stackTop);
                // The flag tells the screen whether back leads to its parent. If the screen
                // consumes the press, the stack stays as it was.
                if (userScreen != null && userScreen.onBackPressed(newStackTop == parent)) {
                    return true;
                }

                // This second call pops for real; the result is discarded because the preview
                // already produced the same target.
                changeStackForBack();

                if (aSavedState == null) {
                    aSavedState = new Bundle();
                }
                aSavedState.putString("KEY_ORIGIN", "PhoneCoordinatorScreen#goBack()");
                // The last argument decides whether goTo pushes the target. It is true whenever
                // the target is the parent (including the fallback case), so the parent gets a new
                // stack entry. A target taken from the stack is already on it and is not pushed.
                goTo(newStackTop, aSavedState, newStackTop == parent);

                return true;
            } else {
                // At the root, the screen may still consume back itself; otherwise false leaves
                // the press to the caller.
                if (stackTop != null) {
                    AbstractScreen screen = mScreenManager.getScreen(stackTop);
                    if (screen != null && screen.onBackPressed(false)) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean goUp(@Nullable Bundle aSavedState) {

            final IScreenEnum stackTop = mStack.peek();

            boolean isRootScreen = (stackTop == null || mScreenManager.getHierarchyLevel(stackTop) == 1);

            if (isRootScreen) {

                return false;

            } else {

                // Unlike goBack, going up drops only the top entry and always opens the parent as
                // a new stack entry, without asking the screen first.
                mStack.pop();
                final IScreenEnum parent = stackTop.getParent();
                if (aSavedState == null) {
                    aSavedState = new Bundle(1);
                }
                aSavedState.putString("KEY_ORIGIN", "PhoneCoordinatorScreen#goUp()");
                goTo(parent, aSavedState, true);
                return true;
            }
        }

        @Override
        public void goTo(@NonNull IScreenEnum toScreen, @Nullable Bundle savedState) {
            // Public navigation always pushes the target onto the back stack.
            goTo(toScreen, savedState, true);
        }

        private void goTo(@NonNull IScreenEnum screenToShow, @Nullable Bundle savedState, boolean aIsFullscreen) {

            // Navigation is refused once the screen or its activity is destroyed; in that case the
            // activity is finished instead.
            if (getState() != EScreenState.DESTROYED && mScreenManager.getActivityState() != EActivityState.DESTROYED) {

                // Chat screens are silently dropped when chat is not allowed, because no chat tab
                // exists to host them.
                if (!getPresenter().isChatAllowed()
                        && (screenToShow.getScreenSet() == EScreenSet.CHAT)) {
                    return;
                }

                // Branding may replace the requested screen, so every later step uses the branded
                // descriptor.
                screenToShow = getScreenManager().getScreenBranding().brand(screenToShow);

                if (aIsFullscreen) {
                    mStack.push(screenToShow);
                }

                // The target page is the tab for the screen's set, so a screen always replaces the
                // content of its own tab's page.
                int index = getTabIndex(screenToShow.getScreenSet(), getPresenter().isChatAllowed());

                mAdapter.putScreen(screenToShow, index, savedState);
                mPager.setCurrentItem(index);
                mTabsLayout.setSelectedTab(index);

            } else {
                Log.w(TAG, "Coordinator navigation failed. Screen state: " + getState() + ", activity state: "
                        + mScreenManager.getActivityState());
                getActivity().finish();
            }
        }

    }

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedState) {
        // Tabs must exist before the stack and the adapter are built, because both are sized or
        // filled from the tab list.
        super.onCreate(savedState);

        updateTabs();

        mStack = new PagerBackStack(mTabsLayout.getTabCount());

        mSwipeAdapter = new ScreenPagerAdapter(mScreenManager, createScreenList(), savedState);
        mSwipeAdapter.setOnDataCorruptedListener(this);

        // Keeps every page except the current one alive offscreen; with five tabs the limit is 4,
        // so no tab page is torn down while swiping.
        mPager.setOffscreenPageLimit(mTabsLayout.getTabCount() - 1);

        mPager.setAdapter(mSwipeAdapter);
        mNavigation = new Navigation(mPager, mSwipeAdapter);

        // Initial adapter screen states and soft input mode follow whatever page the pager starts
        // on.
        mSwipeAdapter.updateScreenStates(mPager.getCurrentItem());
        updateWindowInputMode(mPager.getCurrentItem());

        mTabsLayout.requestLayout();
        mTabsLayout.fixTabsSize();
        mTabsLayout.postInvalidate();

        // Listeners are attached only after the pager is populated, so setup itself is not
        // reported through them.
        mSwipeAdapter.setOnAdapterUpdateListener(this);
        mPager.addOnPageChangeListener(this);
        mTabsLayout.setOnTabClickListener(this);

        // Runs last so that restored or first-time navigation works on a fully wired pager and
        // adapter.
        resolveState(savedState);
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedState) {
        super.onStart(savedState);

        mTabsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    @MainThread
    public void onResume() {
        super.onResume();

        // On resume, screen states and the selected tab are resynced to the pager's current page.
        mSwipeAdapter.updateScreenStates(mPager.getCurrentItem());
        mTabsLayout.setSelectedTab(mPager.getCurrentItem());
    }

    // Rebuilds pages and the stack from saved values, or picks the first screen when there is
    // nothing to restore.
    private void resolveState(@Nullable Bundle savedState) {

        if (savedState != null && hasSavedState()) {

            ConvertibleScreenStack.ConvertibleScreenStackState stackState = (ConvertibleScreenStack.ConvertibleScreenStackState) restore(mStack.getClass().getSimpleName());
            // Saved entries are cleared after reading so a later recreation does not restore them
            // again.
            save(mStack.getClass().getSimpleName(), null);

            IScreenEnum lastScreen = (IScreenEnum) restore("KEY_LAST_SCREEN");
            save("KEY_LAST_SCREEN", null);

            ConvertibleScreenStack stackCopy = new PagerBackStack(mTabsLayout.getTabCount());
            stackCopy.restoreState(stackState);

            IScreenEnum[] pages = createScreenList();
            // Each interactive stack screen replaces the root screen of its tab's page; a later
            // screen for the same tab overwrites an earlier one.
            IScreenEnum[] stackScreens = stackCopy.peekAllInteractive();

            final boolean isChatAvailable = getPresenter().isChatAllowed();
            if (stackScreens != null) {

                for (IScreenEnum screen : stackScreens) {
                    if (screen != null) {
                        pages[getTabIndex(screen.getScreenSet(), isChatAvailable)] = screen;
                    }
                }

            } else {
                // Without interactive stack screens, nothing is restored: the default pages and
                // the stack from onCreate stay, and the state is not marked restored.
                return;
            }

            // The last visible screen is written last, so it wins over stack entries for its tab
            // and its tab becomes the current page.
            pages[getTabIndex(lastScreen.getScreenSet(), isChatAvailable)] = lastScreen;

            mStack = stackCopy;
            mSwipeAdapter.setScreens(pages, savedState);
            mPager.setCurrentItem(getTabIndex(lastScreen.getScreenSet(), isChatAvailable));
            setStateRestored(true);

        } else {

            // The presenter picks the first screen from these candidates after checking
            // components.
            IScreenEnum first = getPresenter().verifyComponents(getActivity(), new IScreenEnum[]{
                    EScreenList.DIALER,
                    EScreenList.ACCOUNT_LIST,
                    EScreenList.SEND_LOG,
                    EScreenList.PREMIUM_FEATURES});

            // Only the account list and premium screens are opened directly; any other result
            // falls back to the dialer, and SEND_LOG additionally opens the send-log dialog over
            // it.
            if (first == EScreenList.ACCOUNT_LIST || first == EScreenList.PREMIUM_FEATURES) {
                flow().goTo(first);
            } else {
                Log.e(TAG, "Defaulting to dialer");
                flow().goTo(EScreenList.DIALER);
                if (first == EScreenList.SEND_LOG) {
                    showDialog(DIALOG_SEND_LOG);
                }
                first = EScreenList.DIALER;
            }

            debug("Verification complete, first screen is: " + first);

            mTabsLayout.setSelectedTab(getTabIndex(first.getScreenSet(), getPresenter().isChatAllowed()));
        }
    }

    @Override
    @MainThread
    public void onSaveState(@NonNull Bundle outState) {

        // The keys used here match the ones resolveState reads: the stack's class simple name and
        // KEY_LAST_SCREEN.
        save(mStack.getClass().getSimpleName(), mStack.saveState());

        save("KEY_LAST_SCREEN", mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem()));

        super.onSaveState(outState);
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);

        getPresenter().unsubscribe();
    }

    @Override
    @MainThread
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);

        // Listeners are detached before the adapter is cleaned, so cleanup does not call back into
        // this screen.
        mSwipeAdapter.setOnAdapterUpdateListener(null);
        mPager.removeOnPageChangeListener(this);
        mTabsLayout.setOnTabClickListener(null);
        mSwipeAdapter.clean();
    }

    @NonNull
    @Override
    public INavigationFlow.NavigationProxy flow() {
        // A new proxy around the shared Navigation is created on every call, with no bundle.
        return new INavigationFlow.NavigationProxy(mNavigation, null);
    }

    @Override
    @MainThread
    public void onSoftKeyboardOpen(int aHeight) {
        super.onSoftKeyboardOpen(aHeight);

        IScreenEnum screen = mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());
        AbstractScreen aScr;

        // The assignment inside the condition runs only when a descriptor exists; tabs are hidden
        // unless the current page's screen asks to stay under the keyboard.
        boolean staysUnderKeyboard = screen != null && (aScr = mScreenManager.getScreen(screen)) != null && aScr.shouldStayUnderKeyboard();

        if (!staysUnderKeyboard) {
            mTabsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    @MainThread
    public void onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed();

        mTabsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabClicked(TabsLayout aParent, int aPosition) {
        mPager.setCurrentItem(aPosition, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mTabsLayout.onPagerMoved(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {

        // The selected tab is set only once scrolling settles; during the drag, onPageScrolled
        // moves the indicator.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            mTabsLayout.setSelectedTab(mPager.getCurrentItem());
        }
    }

    @Override
    public void onPageSelected(int page) {

        updateWindowInputMode(page);

        // Every page selection, including swipes and tab taps, pushes that page's screen onto the
        // back stack, so back retraces tab switches.
        IScreenEnum screen = mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());

        if (screen != null) {
            AbstractScreen scr = getScreenManager().getScreen(screen);
            if (scr != null) {
                mStack.push(scr.getDescriptor());
            }
        }

        // Passes the current page together with the history tab's index, which depends on whether
        // chat is shown.
        updateMissedCalls(page, getTabIndex(EScreenSet.HISTORY, getPresenter().isChatAllowed()));
    }

    @Override
    public void onUpdateStarted() {
        debug("Pager update started");
    }

    @Override
    public void onUpdateFinished() {
        // Skip the update when the screen or the activity is no longer active
        boolean screenDestroyed = getState() == EScreenState.DESTROYED || getState() == EScreenState.STOPPED;
        // A stopped state is treated the same as destroyed here, so the input mode is not touched
        // while the user is away.
        boolean activityDestroyed = mScreenManager.getActivityState() == EActivityState.DESTROYED || mScreenManager.getActivityState() == EActivityState.STOPPED;

        if (!screenDestroyed && !activityDestroyed && AndroidUtils.isActivityLiving(getActivity())) {
            debug("Pager update finished");
            updateWindowInputMode(mPager.getCurrentItem());
        } else {
            Log.w(TAG, "Pager update finished, but user left the app");
        }

    }

    @Override
    public void onDataCorrupted() {
        IActivityEnum activity = getActivity().getDescriptor();
        EActivityState state = getScreenManager().getActivityState();
        Log.e(TAG, "Swipe adapter data corrupted. Closing Activity " + activity + " at " + state + " state");
        // Unregisters itself first so repeated corruption reports cannot finish the activity
        // again.
        mSwipeAdapter.setOnDataCorruptedListener(null);
        getActivity().finish();
    }

    // Builds one root screen per tab by matching the tab name to an EScreenSet and taking
    // ROOT_SCREENS at that set's ordinal. A tab name with no matching set throws, so tab names and
    // screen sets must stay in step.
    private IScreenEnum[] createScreenList() {
        List<SimpleTab> tabs = mTabsLayout.getTabs();
        IScreenEnum[] screens = new IScreenEnum[tabs.size()];

        for (int i = 0; i < tabs.size(); i++) {
            EScreenSet set = null;
            int setIndex = -1;

            for (int j = 0; j < EScreenSet.values().length; j++) {
                if (tabs.get(i).name.equals(EScreenSet.values()[j].getName())) {
                    set = EScreenSet.values()[j];
                    setIndex = j;
                    break;
                }
            }

            if (set == null || setIndex == -1) {
                throw new RuntimeException("Cannot iterate over invalid set index. Check your tabs constants.");
            } else {
                screens[i] = ROOT_SCREENS[setIndex];
            }
        }

        return screens;
    }

    // Tab order is phone, contacts, history, chat (only when allowed), settings; getTabIndex
    // relies on this order matching the EScreenSet ordinals.
    private void createTabs(boolean isChatAllowed) {
        List<SimpleTab> tabs = new ArrayList<SimpleTab>();

        SimpleTab phoneTab = createTab(EScreenTab.PHONE);
        phoneTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.DIALER);
        tabs.add(phoneTab);

        SimpleTab contactTab = createTab(EScreenTab.CONTACTS);
        contactTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS);
        tabs.add(contactTab);

        SimpleTab historyTab = createTab(EScreenTab.HISTORY);
        historyTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.HISTORY);
        tabs.add(historyTab);

        SimpleTab chatTab = createTab(EScreenTab.CHAT);
        chatTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.CHAT);

        if (isChatAllowed) {
            tabs.add(chatTab);
        }

        SimpleTab settingsTab = createTab(EScreenTab.SETTINGS);
        settingsTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS);
        tabs.add(settingsTab);

        mTabsLayout.addAll(tabs);
    }

    // Creates all tabs on first use; afterwards only adds or removes the chat tab so it matches
    // the current permission.
    private void updateTabs() {
        boolean isChatAllowed = getPresenter().isChatAllowed();
        boolean isChatTabPresent = mTabsLayout.hasTab(EScreenTab.CHAT);

        if (mTabsLayout.getTabCount() == 0) {
            createTabs(isChatAllowed);
        } else if (isChatAllowed && !isChatTabPresent) {
            SimpleTab chatTab = createTab(EScreenTab.CHAT);
            chatTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.CHAT);

            int settingsTabIndex = mTabsLayout.indexOf(EScreenTab.SETTINGS);

            // Chat goes just before settings so the order matches createTabs; without a settings
            // tab it is appended.
            if (settingsTabIndex < 0) { // -1 is invalid index
                mTabsLayout.addTab(chatTab);
            } else {
                mTabsLayout.addTab(chatTab, settingsTabIndex);
            }
        } else if (!isChatAllowed && isChatTabPresent) {
            mTabsLayout.removeTab(EScreenTab.CHAT);
        }
    }

    // Maps a screen set to its pager index from its ordinal. When chat is hidden, sets after CHAT
    // shift down by one: a set with ordinal 4 maps to index 3, while lower ordinals and CHAT
    // itself keep theirs.
    private int getTabIndex(@NonNull IScreenSetEnum set, boolean isChatAllowed) {
        if (isChatAllowed || set.ordinal() <= EScreenSet.CHAT.ordinal()) {
            return set.ordinal();
        } else {
            return set.ordinal() - 1;
        }
    }

    @Override
    protected void updateBadge(BadgeId aBadge) {
        // Any failure while updating a badge is reported through CrashInDebug instead of
        // propagating.
        try {
            Log.i(TAG, "Updating badge " + aBadge + "; activity state is " + getActivity().getLifecycle().getCurrentState());
            boolean isChatAllowed = getPresenter().isChatAllowed();

            switch (aBadge) {
            case PHONE: {
                mTabsLayout.setTabBadge(EScreenTab.PHONE, getPresenter().getTabBadgeInfo(EScreenSet.DIALER));
                break;
            }
            case CONTACTS: {
                mTabsLayout.setTabBadge(EScreenTab.CONTACTS, getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS));
                break;
            }
            case HISTORY: {
                mTabsLayout.setTabBadge(EScreenTab.HISTORY, getPresenter().getTabBadgeInfo(EScreenSet.HISTORY));
                break;
            }
            case CHAT: {
                // The chat badge is skipped when chat is not allowed, since the chat tab is then
                // absent.
                if (isChatAllowed) {
                    mTabsLayout.setTabBadge(EScreenTab.CHAT, getPresenter().getTabBadgeInfo(EScreenSet.CHAT));
                }
                break;
            }
            case SETTINGS: {
                mTabsLayout.setTabBadge(EScreenTab.SETTINGS, getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS));
                break;
            }
            default:
                CrashInDebug.with(TAG, "Updating invalid badge " + aBadge + ". How is that possible?");
                break;
            }
        } catch (Throwable t) {
            CrashInDebug.with(TAG, t);
        }
    }

    private void updateWindowInputMode(int aScreenLocation) {
        if (getActivity() == null || !AndroidUtils.isActivityLiving(getActivity())) {
            Log.w(TAG, "Update WindowInput mode - not updating, activity not alive..");
            return;
        }
        // Screens that stay under the keyboard get pan mode so the window is not resized; all
        // others are resized to fit above the keyboard.
        if (mScreenManager.shouldStayUnderKeyboard(mSwipeAdapter.getScreenDescriptor(aScreenLocation))) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected void onChatVisibilityChanged() {
        updateTabs();

        // The PAGES_INVALIDATED flag travels with both the page reset and the following
        // navigation.
        Bundle bdl = new Bundle(1);
        bdl.putBoolean("PAGES_INVALIDATED", true);

        // Pages are rebuilt after the tabs change, because the tab count and indexes shift when
        // chat is added or removed.
        mSwipeAdapter.setScreens(createScreenList(), bdl);

        flow(bdl).goTo(EScreenList.PREFERENCES);
    }

    @Override
    public TabsLayout getTabsLayout() {
        return mTabsLayout;
    }

    @NonNull
    @Override
    public Class<? extends PhoneCoordinatorPresenter> getPresenterClass() {
        return PhoneCoordinatorPresenter.class;
    }

    @NonNull
    @Override
    public Set<IScreenEnum> getVisibleScreens() {
        // The coordinator's own descriptor is always included, together with the current page's
        // screen when there is one.
        final Set<IScreenEnum> result = new HashSet<>();

        result.add(mDescriptor);
        IScreenEnum currentPager = mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());
        if (currentPager != null) {
            result.add(currentPager);
        }

        return result;
    }
}

/*
 * Keeps the live screens of one activity, builds them by reflection from branded descriptors,
 * attaches their layouts into container views, and moves each screen through a lifecycle state
 * machine that follows the activity's callbacks. Each onActivity method first records the new
 * activity phase in mActivityState, then walks mScreens, handling every screen except the
 * coordinator before the coordinator itself. Every step runs only when canTransitionTo accepts the
 * move, given the screen's current state, the activity phase and the multi-window restore flag.
 * Screens are found either by branded class or by the name stored as a container's tag. Menus,
 * keys, keyboard changes, permission and activity results are passed on to the screens, and queued
 * intents are replayed on resume.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScreenManager {

    private static final String TAG = "ScreenManager";
    /**
     * Log tag used only for the debug traces of screen state transitions, kept apart from TAG so
     * they can be filtered on their own.
     */
    public static final String TRANSITION_TAG = "ScreenTransition";
    /**
     * Boolean intent extra set to true by setHandledIntentFlag once the coordinator's intent
     * handler reports that it consumed a queued intent.
     */
    public static final String KEY_INTENT_HANDLED = "KEY_INTENT_HANDLED";
    /**
     * Boolean written as true into outState by onActivitySavingState; hasSavedStateFlag reads it
     * back, and a missing key counts as false.
     */
    public static final String KEY_SAVED_STATE = "KEY_SAVED_STATE";
    /**
     * Holds the multi-window mode at save time; onActivityCreate reads it back into
     * mWasMultiWindowState when the activity is recreated.
     */
    public static final String KEY_MULTI_WINDOW_FLAG = "KEY_MULTI_WINDOW_FLAG";
    /**
     * Optional string extra naming who asked for a screen; synchronousShow only logs it and uses
     * "not provided" when it is absent.
     */
    public static final String KEY_ORIGIN = "KEY_ORIGIN";
    /**
     * When true in the extras, transitionIn starts the screen but does not resume it, leaving
     * resumeScreen to a later call.
     */
    public static final String KEY_SKIP_RESUME = "KEY_SKIP_RESUME";
    /**
     * String extra copied onto the shown screen with setResultDestination; it stays null when the
     * extras or the key are missing.
     */
    public static final String KEY_RESULT_DESTINATION = "KEY_RESULT_DESTINATION";

    /**
     * Thresholds in milliseconds for executeAndMeasure: a callback running longer than its limit
     * gets a warning log, so an onResume taking 25 ms exceeds the 20 ms resume limit while one
     * taking 20 ms does not.
     */
    public static final int DEBUG_LIMIT_CREATE = 300; // ms
    public static final int DEBUG_LIMIT_DESTROY = 300; // ms
    public static final int DEBUG_LIMIT_START = 30; // ms
    public static final int DEBUG_LIMIT_RESTART = 30; // ms
    public static final int DEBUG_LIMIT_RESUME = 20; // ms
    public static final int DEBUG_LIMIT_PAUSE = 20; // ms
    public static final int DEBUG_LIMIT_STOP = 30; // ms
    public static final int DEBUG_LIMIT_SAVE_STATE = 30; // ms
    public static final int DEBUG_LIMIT_RESTORE_STATE = 30; // ms
    public static final int DEBUG_LIMIT_ACTIVITY_RESULT = 30; // ms
    public static final int DEBUG_LIMIT_PERMISSION_RESULT = 30; // ms

    /**
     * Both flags are ORed into the restoredState argument of every canTransitionTo call; they
     * change only in onActivityCreate when a saved state is present, and otherwise stay false.
     */
    private boolean mIsMultiWindowState, mWasMultiWindowState;
    /**
     * Last activity phase seen; each onActivity method sets it before touching any screen, so the
     * transition checks it feeds already see the new phase.
     */
    private EActivityState mActivityState = EActivityState.NONE;

    @NonNull
    private final AbstractActivity mActivity;
    /**
     * Maps a generic descriptor to its branded variant; create and getHierarchyLevel call it
     * directly, so setScreenBranding has to run before either is used.
     */
    private IScreenBranding mScreenBranding;
    /**
     * Held weakly so this manager does not keep the fragment manager alive; it is set in
     * onActivityCreate and cleared by destroy, so getSupportFragmentManager only works between
     * those two calls and can still return null if the referent is collected.
     */
    private WeakReference<FragmentManager> mSupportFragmentManager;

    /**
     * FIFO of intents waiting for the coordinator's intent handler; onActivityResume drains it.
     */
    private Queue<Intent> mPendingIntents = new LinkedList<>();

    /**
     * Its iterators are weakly consistent, so the many loops over this set keep working when a
     * screen callback adds or removes screens while a loop is running.
     */
    private Collection<AbstractScreen> mScreens = new ConcurrentLinkedQueue<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager; show and
     * hide post their work to it, and endLifecycle drops whatever is still queued.
     */
    private final Handler mHandler = new Handler();
    private boolean mDestroyed = false;

    public ScreenManager(@NonNull AbstractActivity activity) {
        Log.d(TAG, "Constructing ScreenManager");
        mActivity = activity;
        Log.d(TAG, "Constructed ScreenManager");
    }

    /**
     * Marks the manager dead and drops its references; afterwards mScreens and mPendingIntents are
     * null, so any later call that loops over screens or queues an intent must first check
     * isDestroyed.
     */
    public void destroy() {
        Log.d(TAG, "Destroying ScreenManager");
        mDestroyed = true;
        mScreenBranding = null;
        mSupportFragmentManager = null;

        if(mScreens != null) {
            mScreens.clear();
            mScreens = null;
        }

        if(mPendingIntents != null) {
            mPendingIntents.clear();
            mPendingIntents = null;
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public EActivityState getActivityState() {
        return mActivityState;
    }

    @NonNull
    public AbstractActivity getActivity() {
        return mActivity;
    }

    public void setScreenBranding(@NonNull IScreenBranding screenBranding) {
        mScreenBranding = screenBranding;
    }

    @NonNull
    public IScreenBranding getScreenBranding() {
        return mScreenBranding;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public FragmentManager getSupportFragmentManager() {
        return mSupportFragmentManager.get();
    }

    public boolean isMultiWindowState() {
        return mIsMultiWindowState;
    }

    public boolean wasMultiWindowState() {
        return mWasMultiWindowState;
    }

    /**
     * Get a menu provider or null if none was set
     *
     * @return A menu provider or null if none was set
     */
    public IDefaultMenuProvider getDefaultMenuProvider() {
        // Only the activity's coordinator can serve as the default menu provider; it is read again
        // on each call, so a coordinator swapped on the activity is picked up at once.
        return mActivity.getCoordinator() instanceof IDefaultMenuProvider ? (IDefaultMenuProvider) mActivity.getCoordinator() : null;
    }

    /**
     * Offers the click to the screen first and only tries the default menu provider if the screen
     * does not consume it. When the provider consumes it, every live screen is asked to rebuild
     * its menu, unless the activity is finishing, because the provider may have changed items that
     * all screens share.
     */
    public boolean onMenuItemClick(@NonNull MenuItem item, @NonNull IScreenEnum screenDescriptor) {
        boolean done = false;

        AbstractScreen screen = getScreen(screenDescriptor);
        if (screen != null) {
            done = screen.onMenuItemClick(item);
        } else {
            Log.e(TAG, "No screen associated with " + screenDescriptor.name() + " to handle the menu item click");
        }
        if (done) {
            Log.i(TAG, "MenuItem '" + item.getTitle() + "' click handled by the screen");
            return true;
        }

        if (getDefaultMenuProvider() != null) {
            // The assignment inside the condition stores the provider's answer in done, which the
            // check below reads.
            if(done = getDefaultMenuProvider().onMenuItemClick(item)) {
                // We want to refresh the menu if some changes have been made by the default menu provider
                if (!mActivity.isFinishing())
                    for (AbstractScreen s : mScreens) {
                        s.postInvalidateMenu("MENU_INFLATION_UPDATE");
                    }
            }
        }
        if(done) {
            Log.i(TAG, "MenuItem '" + item.getTitle() + "' click handled by the default menu provider");
            return true;
        }

        Log.w(TAG, "MenuItem '" + item.getTitle() + "' click not handled");
        return false;
    }

    /**
     * Shortcut that includes the default menu and uses the screen's own menu id.
     */
    public void inflateMenu(@NonNull MenuInflater inflater, @NonNull Menu menu, @NonNull IScreenEnum screenDescriptor, @Nullable String origin) {
        inflateMenu(inflater, menu, screenDescriptor, origin, true);
    }

    public void inflateMenu(@NonNull MenuInflater inflater, @NonNull Menu menu, @NonNull IScreenEnum screenDescriptor, @Nullable String origin, boolean inflateDefaultMenu) {
        // A menuId of -1 means no explicit id, so the full overload falls back to the screen's
        // getMenuId.
        inflateMenu(inflater, menu, -1, screenDescriptor, origin, inflateDefaultMenu);
    }

    /**
     * Rebuilds the menu from scratch: it clears it, inflates the default provider's menu unless
     * the screen sits inside a dialog, inflates the screen's menu, then lets both prune items
     * through updateMenuItems. For example, with menuId -1 and a screen whose getMenuId also
     * returns -1, only the default items are inflated.
     */
    public void inflateMenu(@NonNull MenuInflater inflater, @NonNull Menu menu,
                            @MenuRes int menuId,
                            @NonNull IScreenEnum screenDescriptor, @Nullable String origin,
                            boolean inflateDefaultMenu) {
        final AbstractActivity activity = getActivity();
        // When the activity is gone or going away the menu is left exactly as it was, without
        // being cleared.
        if (activity == null || !AndroidUtils.isActivityLiving(activity)) {
            Log.w(TAG, "inflateMenu: Not inflating, activity finished or finishing");
            return;
        }

        // Clearing first stops repeated inflations from stacking duplicate items.
        menu.clear();

        AbstractScreen screen = getScreen(screenDescriptor);
        // A screen shown inside a dialog gets only its own items and never the default menu.
        boolean insideDialog = screen != null && screen.isInsideDialog();

        if (inflateDefaultMenu && !insideDialog && getDefaultMenuProvider() != null) {
            inflater.inflate(getDefaultMenuProvider().getMenuId(), menu);
        }
        if (screen != null) {
            if (menuId == -1) {
                menuId = screen.getMenuId();
            }
            if (menuId != -1) {
                inflater.inflate(menuId, menu);
            }
        } else {
            Log.e(TAG, "No screen associated with " + screenDescriptor.name() + " to inflate");
        }
        updateMenuItems(menu, screenDescriptor, origin);
    }


    /**
     * The default provider prunes first, then the screen, which also recolours the remaining
     * items. Both steps may only hide or remove items: in debug mode, growth of menu.size() across
     * either step throws, so 4 items before and 5 after fails, while 4 before and 3 after passes.
     */
    public void updateMenuItems(@NonNull Menu menu, @NonNull IScreenEnum screenDescriptor, @Nullable String origin) {

        //update default menu
        if (getDefaultMenuProvider() != null) {
            int count = menu.size();
            getDefaultMenuProvider().updateMenuItems(menu, origin);
            if (ClientConfig.get().isDebugMode() && menu.size() > count) {
                throw new RuntimeException("Method " + screenDescriptor.name() + "#updateMenuItems() should only remove or hide menu items, not add them.\n");
            }
        }

        // update specific screen menu
        AbstractScreen screen = getScreen(screenDescriptor);
        if (screen != null) {
            final int oldCount = menu.size();
            screen.updateMenuItems(menu, origin);
            screen.recolorMenuItems();
            final int newCount = menu.size();
            // If the screen removed every item from a menu that had some, the menu is closed in
            // case it is open, rather than left showing nothing.
            if (oldCount > 0 && newCount == 0) {
                menu.close();
            }
            if (ClientConfig.get().isDebugMode() && newCount > oldCount) {
                throw new RuntimeException("Method " + screenDescriptor.name() + "#updateMenuItems() should only remove or hide menu items, not add them.\n");
            }
        } else {
            Log.e(TAG, "No screen associated with " + screenDescriptor.name() + " to update the menu");
        }
    }

    /**
     * Searches each screen's layout in iteration order and returns the first view found, so when
     * two screens use the same id, the screen that comes first wins. The cast to T is unchecked,
     * so a wrong type only fails at the caller.
     */
    @Nullable
    public <T extends View> T findViewById(@IdRes int id) {
        for (AbstractScreen value : mScreens) {
            if (value.getLayout() != null) {
                View view = value.getLayout().findViewById(id);
                if (view != null) {
                    return (T) view;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live instance for the branded descriptor if there is one. Otherwise it builds
     * the class through its no-argument constructor, sets descriptor, parent, name and
     * coordinator, prepares it, and runs a timed onCreate only if the CREATED move is allowed.
     * When that move is refused, the new screen is still returned, but it is not added to mScreens
     * and keeps its initial state.
     */
    @NonNull
    public AbstractScreen create(@NonNull IScreenEnum descriptor, @Nullable Bundle extras) {
        AbstractScreen screen;

        // Branding comes before the lookup, so the branded class, not the generic one, is the
        // class that is matched and built.
        descriptor = mScreenBranding.brand(descriptor);
        Class<? extends AbstractScreen> clazz = descriptor.getScreenClass();

        // Create it only if necessary
        screen = getScreen(descriptor);
        if (screen != null) {
            return screen;
        }

        // Create the screen instance
        try {
            // Allow access to private/protected constructors
            Constructor<?> nopConstructor = clazz.getDeclaredConstructor();
            // setAccessible lets a screen keep its no-argument constructor private or protected
            // and still be built here.
            nopConstructor.setAccessible(true);
            screen = (AbstractScreen) nopConstructor.newInstance();
            screen.setDescriptor(descriptor);
            screen.setParent(descriptor.getParent());
            screen.setName(descriptor.name());
            screen.setCoordinator(mActivity.getCoordinator());
            screen.prepare(this, BriaGraph.INSTANCE.getPresenterManager());

            // True when the activity is, or was before recreation, in multi-window mode; the same
            // expression is recomputed for every transition check in this class.
            boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
            if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.CREATED, getActivityState(), restoredState)) {
                smartStateOkLog(screen.getName(), screen.getState(), EScreenState.CREATED, false);
                // Added before onCreate runs, so lookups made from inside onCreate already find
                // this screen.
                mScreens.add(screen);

                {
                    final AbstractScreen finalScreen = screen;
                    executeAndMeasure(() -> finalScreen.onCreate(extras),
                            screen.getName() + "#onCreate()", DEBUG_LIMIT_CREATE);
                }
                screen.setState(AbstractScreen.EScreenState.CREATED);
            } else {
                smartStateFailLog(screen.getName(), screen.getState(), EScreenState.CREATED);
            }

        } catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            Log.fail(TAG, "Could not create new screen, constructor problem with " + clazz.getSimpleName(), e);
            throw new RuntimeException(e);
        } catch (Throwable t) {
            Log.fail(TAG, "Could not create new screen " + clazz.getSimpleName(), t);
            throw t;
        }

        return screen;
    }


    /**
     * Matches on the exact runtime class, branded when a branding is set, so an instance of a
     * subclass does not match its parent's descriptor. Returns the first match, or null when none
     * is live.
     */
    @Nullable
    public AbstractScreen getScreen(@NonNull IScreenEnum descriptor) {
        Class<? extends AbstractScreen> klass = mScreenBranding != null ? mScreenBranding.brand(descriptor) .getScreenClass() : descriptor.getScreenClass();
        AbstractScreen screen = null;
        for (AbstractScreen s : mScreens) {
            if (s.getClass().equals(klass)) {
                screen = s;
                break;
            }
        }
        return screen;
    }


    /**
     * Looks up the name create gave the screen, which is the descriptor name. synchronousShow
     * stores that name as the container tag, so this maps a container back to its screen. A null
     * name matches nothing.
     */
    @Nullable
    public AbstractScreen findScreenByName(@Nullable String name) {
        if (mScreens != null) {
            for (AbstractScreen s : mScreens) {
                if (s.getName().equals(name)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Posts the work to the handler with full-size layout params, so the caller returns before the
     * screen is created or started.
     */
    public void show(@NonNull IScreenEnum descriptor, @NonNull ViewGroup container, @Nullable Bundle extras) {
        mHandler.post(() -> synchronousShow(descriptor, container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), extras));
    }

    public void synchronousShow(@NonNull IScreenEnum descriptor,
                                @NonNull ViewGroup container,
                                @Nullable ViewGroup.LayoutParams params,
                                @Nullable Bundle extras) {
        synchronousShow(descriptor, container, params, null, extras);
    }

    /**
     * Creates or reuses the screen, binds it to a dialog or pager holder when one is given, then
     * swaps it into the container. The container's tag names the screen that currently occupies
     * it. If the same, already running screen is there, it only gets onNewConfig; otherwise the
     * previous occupant is torn down and removed, and the new layout is attached, tagged and
     * started.
     */
    public void synchronousShow(@NonNull IScreenEnum descriptor,
                                @NonNull ViewGroup container,
                                @Nullable ViewGroup.LayoutParams params,
                                @Nullable ScreenHolder screenHolder,
                                @Nullable Bundle extras) {
        final String origin = extras != null ? extras.getString(KEY_ORIGIN, "not provided") : "not provided";
        // Read before create so the destination can be set on the screen whether it was just built
        // or reused.
        String resultDestination = extras != null ? extras.getString(KEY_RESULT_DESTINATION, null) : null;

        AbstractScreen screen = create(descriptor, extras);
        if (screenHolder instanceof ScreenHolderDialog) {
            screen.setScreenHolderDialog((ScreenHolderDialog) screenHolder);
        } else if (screenHolder instanceof ScreenPagerAdapter) {
            screen.setScreenHolderPager((ScreenPagerAdapter) screenHolder);
        } else if (screenHolder != null) {
            throw new InvalidParameterException("You can't send any other types of objects but ScreenHolderDialog and ScreenPagerAdapter here.");
        }
        screen.setResultDestination(resultDestination);
        try {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Showing screen " + descriptor.name() + " into container " + container + ". Origin is " + origin);
            }
            // String.valueOf turns a null tag into the text "null", which matches only a screen
            // that is literally named so.
            String key = String.valueOf(container.getTag());
            AbstractScreen oldScreen = findScreenByName(key);
            if (oldScreen != null) {
                // A screen past CREATED is an existing instance. If this container already holds
                // it, only onNewConfig runs and nothing is attached again; otherwise the old
                // occupant is hidden synchronously, which pauses, stops, destroys and detaches it.
                if (screen.getState() != AbstractScreen.EScreenState.CREATED) {
                    if(screen.getName().equals(key)){
                        screen.onNewConfig(extras);
                        return; //no need to transition screen
                    } else {
                        synchronousHide(oldScreen, container);
                    }
                } else {
                    // A newly built screen that replaces a different one: the old one is paused,
                    // stopped and destroyed here, and its views are cleared just below.
                    if (!screen.getName().equals(key)) {
                        transitionOut(oldScreen);
                    }
                }

                // The old screen leaves the live set on every path that reaches this point;
                // removing an element that is already gone does nothing.
                mScreens.remove(oldScreen);
            }

            container.removeAllViews();
            // The layout is first detached from any earlier parent, because addView refuses a view
            // that already has a parent.
            if (screen.getLayout().getParent() != null) {
                ((ViewGroup) screen.getLayout().getParent()).removeView(screen.getLayout()); // We need to do a double indirection as the top class ViewGroup won't have removeView(...) method
            }
            if (params != null) {
                container.addView(screen.getLayout(), params);
            } else {
                container.addView(screen.getLayout());
            }
            // The tag is how later calls to synchronousShow and hide(container) find the screen
            // held by this container.
            container.setTag(screen.getName());

            // The screen is started and resumed only after its layout is attached.
            transitionIn(screen, extras);

        } catch (Throwable t) {
            // Building the error message is guarded on its own, so a failure there cannot hide the
            // original error, which is rethrown after logging.
            String errorScreenName = "Could not show 'unknown' screen";
            try {
                errorScreenName = "Could not show screen " + screen.getClass().getSimpleName();
            } catch (Exception e) {
                // ignored
            }
            Log.fail(TAG, errorScreenName + " into container " + container + ". Origin is " + origin, t);
            throw t;
        }
    }

    /**
     * Hides the screen named by the container's tag; that hide is posted and runs later. With no
     * matching screen, the container and its tag are cleared at once.
     */
    public void hide(@NonNull ViewGroup container) {
        AbstractScreen screen = findScreenByName(String.valueOf(container.getTag()));
        if (screen != null) {
            hide(screen, container);
        } else {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Hiding everything from container " + container);
            }
            container.removeAllViews();
            container.setTag(null);
        }
    }

    public void hide(@NonNull AbstractScreen<? extends AbstractPresenter> screen, @NonNull ViewGroup container) {
        // Posted to the handler, so the screen is still live and attached when this returns.
        mHandler.post(() -> synchronousHide(screen, container));
    }

    /**
     * Does nothing unless the screen's layout is a direct child of this container, so a posted
     * hide that runs after the screen has moved elsewhere leaves it alone. Otherwise it pauses,
     * stops and destroys the screen, detaches its layout, clears the container and its tag, and
     * drops the screen from the live set.
     */
    public void synchronousHide(@NonNull AbstractScreen screen, @NonNull ViewGroup container) {
        try {
            if (screen.getLayout().getParent() != container) {
                return;
            }

            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Hiding screen " + screen.getName() + " from container " + container);
            }

            transitionOut(screen);

            if (screen.getLayout().getParent() != null) {
                ((ViewGroup) screen.getLayout().getParent()).removeView(screen.getLayout()); // We need to do a double indirection as the top class ViewGroup won't have removeView(...) method
            }
            container.removeAllViews();
            container.setTag(null);
            mScreens.remove(screen);

        } catch (Throwable t) {
            String errorScreenName = "Could not hide screen " + screen.getClass().getSimpleName();
            Log.fail(TAG, errorScreenName + " from container " + container, t);
            throw t;
        }
    }

    /**
     * Starts the screen if its state allows STARTED, then resumes it unless KEY_SKIP_RESUME is
     * true. A refused start does not prevent the resume attempt, which resumeScreen checks on its
     * own after looking the screen up again by descriptor.
     */
    private void transitionIn(@NonNull AbstractScreen<? extends AbstractPresenter> screen, @Nullable Bundle extras) {
        boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
        if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.STARTED, getActivityState(), restoredState)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STARTED, false);
            screen.onStart(extras);
            screen.setState(AbstractScreen.EScreenState.STARTED);
        } else {
            smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STARTED);
        }
        boolean skipResume = extras != null && extras.getBoolean(KEY_SKIP_RESUME, false);
        if(!skipResume) {
            resumeScreen(screen.getDescriptor(), false);
        }
    }

    /**
     * Tears a screen down in the order pause, stop, destroy. Each step is checked on its own
     * against the state left by the step before, and a refused step does not prevent the later
     * ones from being tried.
     */
    private void transitionOut(@NonNull AbstractScreen screen) {
        // The pause goes through the descriptor lookup, so it reaches this screen only while it is
        // still in mScreens, which is why callers run this before removing it.
        pauseScreen(screen.getDescriptor(), false);

        boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
        if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.STOPPED, getActivityState(), restoredState)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STOPPED, false);
            // false is the finishing flag that onActivityStop otherwise takes from the activity.
            screen.onStop(false);
            screen.setState(AbstractScreen.EScreenState.STOPPED);

        } else {
            smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STOPPED);
        }

        if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.DESTROYED, getActivityState(), restoredState)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.DESTROYED, false);
            screen.onDestroy(false);
            screen.setState(AbstractScreen.EScreenState.DESTROYED);
        } else {
            smartStateFailLog(screen.getName(), screen.getState(), EScreenState.DESTROYED);
        }

    }

    /**
     * Resumes the live screen for a descriptor when RESUMED is allowed and times onResume against
     * the resume limit. stateTransitionByActivity changes only the debug trace. A null descriptor
     * or a missing screen is logged as an error and ignored.
     */
    public void resumeScreen(@Nullable IScreenEnum descriptor, boolean stateTransitionByActivity) {
        if (descriptor == null) {
            Log.e(TAG, "Cannot resume a screen associated with a null-screen descriptor");
            return;
        }

        AbstractScreen screen = getScreen(descriptor);
        if (screen == null) {
            Log.e(TAG, "Cannot resume a missing screen: " + descriptor + ", activity state: " + mActivityState);
            return;
        }

        boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
        if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.RESUMED, getActivityState(), restoredState)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.RESUMED, stateTransitionByActivity);
            executeAndMeasure(screen::onResume, screen.getName() + "#onResume()", DEBUG_LIMIT_RESUME);
            screen.setState(AbstractScreen.EScreenState.RESUMED);
        } else {
            smartStateFailLog(screen.getName(), screen.getState(), EScreenState.RESUMED);
        }
    }

    /**
     * Counterpart of resumeScreen for PAUSED, with the same null and missing-screen handling.
     */
    public void pauseScreen(@Nullable IScreenEnum descriptor, boolean stateTransitionByActivity) {
        if (descriptor == null) {
            Log.e(TAG, "Cannot pause a screen associated with a null-screen descriptor");
            return;
        }

        AbstractScreen screen = getScreen(descriptor);
        if (screen == null) {
            Log.e(TAG, "Cannot pause a missing screen: " + descriptor + ", activity state: " + mActivityState);
            return;
        }

        boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
        if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.PAUSED, getActivityState(), restoredState)) {
            smartStateOkLog(screen.getName(), screen.getState(), EScreenState.PAUSED, stateTransitionByActivity);
            // Tells the screen whether the activity is finishing; a missing activity also counts
            // as finishing.
            executeAndMeasure(() ->
                            screen.onPause(getActivity() == null || getActivity().isFinishing()),
                    screen.getName() + "#onPause()", DEBUG_LIMIT_PAUSE);
            screen.setState(AbstractScreen.EScreenState.PAUSED);
        } else {
            smartStateFailLog(screen.getName(), screen.getState(), EScreenState.PAUSED);
        }
    }

    /**
     * Counts the branded parent chain recursively: null is level 0, a descriptor whose branded
     * parent is null is level 1, and its child is level 2.
     */
    public int getHierarchyLevel(IScreenEnum descriptor) {
        return descriptor != null ? getHierarchyLevel(mScreenBranding.brand(descriptor).getParent()) + 1 : 0;
    }

    /**
     * True only when a live screen exists for the descriptor and that screen asks to stay under
     * the keyboard.
     */
    public boolean shouldStayUnderKeyboard(@Nullable IScreenEnum descriptor) {
        if (descriptor == null) {
            return false; // No descriptor => no screen at all
        }

        AbstractScreen screen = getScreen(descriptor);

        return screen != null && screen.shouldStayUnderKeyboard();
    }


    /**
     * Intents are kept in arrival order until onActivityResume passes them to the coordinator's
     * intent handler.
     */
    public void queuePendingIntent(Intent intent) {
        mPendingIntents.add(intent);
    }

    /**
     * Returns null on an empty queue instead of throwing, as Queue.remove would.
     */
    public Intent dequeuePendingIntent() {
        return mPendingIntents.isEmpty() ? null : mPendingIntents.remove();
    }


    /**
     * Offers the key to each visible screen except the coordinator and stops at the first screen
     * that consumes it; the coordinator never receives keys from here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (AbstractScreen screen : mScreens) {
            if (screen != mActivity.getCoordinator() && screen.isVisible() && screen.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the callback on the calling thread and logs a warning when the wall-clock time exceeds
     * limitMs: with a limit of 30 and a call taking 45 ms, the warning reports 45ms against 30ms.
     * Exceptions from the callback propagate, and no timing is logged for that call.
     */
    private void executeAndMeasure(@NonNull Runnable cb, @NonNull String opName, int limitMs) {

        long startTime = System.currentTimeMillis();
        cb.run();
        long cost = System.currentTimeMillis() - startTime;

        if (cost > limitMs) {
            String msg = "Task '" + opName + "' is taking too long (" + cost + "ms, limit is " + limitMs + "ms)";
            if (ClientConfig.get().isDebugMode()) {
            }
            Log.w(TAG, msg);
        }
    }

    /**
     * Debug-only trace such as "Transitioning screen Home from CREATED to STARTED, not by
     * activity".
     */
    private void smartStateOkLog(String screenName, AbstractScreen.EScreenState fromState, AbstractScreen.EScreenState toState, boolean transitionByActivity) {
        if (ClientConfig.get().isDebugMode()) {
            String msg = String.format("Transitioning screen %s from %s to %s", screenName, fromState.name(), toState.name())
                    + ", " + (transitionByActivity ? "" : "not ") + "by activity";
            Log.d(TRANSITION_TAG, msg);
        }
    }

    /**
     * Debug-only trace for a move that canTransitionTo refused.
     */
    private void smartStateFailLog(String screenName, AbstractScreen.EScreenState fromState, AbstractScreen.EScreenState toState) {
        if (ClientConfig.get().isDebugMode()) {
            String msg = String.format("Won't transition screen %s from %s to %s", screenName, fromState.name(), toState.name());
            Log.d(TRANSITION_TAG, msg);
        }
    }

    private boolean hasMultiWindowFlag(@NonNull Bundle savedInstanceState) {
        return savedInstanceState.getBoolean(KEY_MULTI_WINDOW_FLAG, false);
    }

    private void setMultiWindowFlag(@NonNull Bundle savedInstanceState, boolean flag) {
        savedInstanceState.putBoolean(KEY_MULTI_WINDOW_FLAG, flag);
    }

    private void setStateSavedFlag(@NonNull Bundle savedInstanceState, boolean flag) {
        savedInstanceState.putBoolean(KEY_SAVED_STATE, flag);
    }

    /**
     * Static so a bundle can be checked before any manager exists; a null bundle counts as not
     * saved.
     */
    public static boolean hasSavedStateFlag(@Nullable Bundle savedInstanceState) {
        return savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVED_STATE, false);
    }

    /**
     * A null intent or a missing extra counts as not handled.
     */
    public static boolean hasHandledIntentFlag(@Nullable Intent intent) {
        return intent != null && intent.getBooleanExtra(KEY_INTENT_HANDLED, false);
    }

    public static void setHandledIntentFlag(@Nullable Intent intent) {
        if (intent != null) {
            intent.putExtra(KEY_INTENT_HANDLED, true);
        }
    }

    /**
     * Enters CREATED and keeps a weak handle to the activity's fragment manager. Only when
     * recreating from saved state does it record the current and the saved multi-window mode;
     * those flags are never reset and are passed as restoredState to every later transition check.
     * Screens that survive from before get the current coordinator.
     */
    public void onActivityCreate(@NonNull AbstractActivity activity, @Nullable Bundle savedInstanceState) {
        mActivityState = EActivityState.CREATED;
        mSupportFragmentManager = new WeakReference<>(activity.getSupportFragmentManager());

        if (savedInstanceState != null) {
            boolean isMultiWindowState = AndroidUtils.isInMultiWindowMode(activity);
            boolean wasMultiWindowState = hasMultiWindowFlag(savedInstanceState);
            mIsMultiWindowState = isMultiWindowState;
            mWasMultiWindowState = wasMultiWindowState;
        }

        for (AbstractScreen s : mScreens) {
            s.setCoordinator(mActivity.getCoordinator());
        }
    }

    /**
     * Enters STARTED and starts every screen except the coordinator, then the coordinator last.
     * Without saved state, a copy of the launch intent's extras is passed to onStart, so screens
     * see the launch arguments in either case; with neither, they get null.
     */
    public void onActivityStart(@NonNull AbstractActivity activity, @Nullable Bundle savedInstanceState) {

        final boolean stateRestored = mIsMultiWindowState || mWasMultiWindowState;

        mActivityState = EActivityState.STARTED;

        if (savedInstanceState == null && activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            // A fresh Bundle wraps the extras, so puts made by screens do not land in the intent's
            // own extras.
            savedInstanceState = new Bundle(activity.getIntent().getExtras());
        }

        // First pass, start all the passive screens, except the coordinator
        AbstractScreen coordinatorScreen = null;
        for (AbstractScreen screen : mScreens) {
            screen.setCoordinator(mActivity.getCoordinator());

            // The coordinator is recognised by comparing each screen's descriptor with the branded
            // coordinator descriptor; this recomputed value is matched in every lifecycle pass
            // below.
            IScreenEnum coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                if (screen.getState().canTransitionTo(EScreenState.STARTED, getActivityState(), stateRestored)) {
                    smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STARTED, true);
                    final Bundle extras = savedInstanceState;
                    {
                        final AbstractScreen finalScreen = screen;
                        executeAndMeasure(() -> finalScreen.onStart(extras),
                                screen.getName() + "#onStart()", DEBUG_LIMIT_START);
                    }
                    screen.setState(EScreenState.STARTED);
                } else {
                    smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STARTED);
                }
            }
        }

        // Then, start the coordinator
        if (coordinatorScreen != null) {
            if (coordinatorScreen.getState().canTransitionTo(EScreenState.STARTED, getActivityState(), stateRestored)) {
                smartStateOkLog(coordinatorScreen.getName(), coordinatorScreen.getState(), EScreenState.STARTED, true);
                final AbstractScreen finalScreen = coordinatorScreen;
                final Bundle extras = savedInstanceState;
                executeAndMeasure(() -> finalScreen.onStart(extras),
                        coordinatorScreen.getName() + "#onStart()", DEBUG_LIMIT_START);
                coordinatorScreen.setState(EScreenState.STARTED);
            } else {
                smartStateFailLog(coordinatorScreen.getName(), coordinatorScreen.getState(), EScreenState.STARTED);
            }
        } else {
            Log.w(TAG, "Coordinator is null?");
        }

    }

    /**
     * Same two-pass order as start: passive screens first, then the coordinator, each moving to
     * RESTARTED where that is allowed.
     */
    public void onActivityRestart(@NonNull AbstractActivity activity) {
        boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
        mActivityState = EActivityState.RESTARTED;
        AbstractScreen coordinatorScreen = null;
        IScreenEnum coordinatorDescriptor;

        // First pass, restart all the passive screens, except the coordinator
        for (AbstractScreen screen : mScreens) {
            screen.setCoordinator(mActivity.getCoordinator());
            coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.RESTARTED, getActivityState(), restoredState)) {
                    smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.RESTARTED, true);
                    executeAndMeasure(screen::onRestart,
                            screen.getName() + "#onRestart()", DEBUG_LIMIT_RESTART);
                    screen.setState(AbstractScreen.EScreenState.RESTARTED);
                } else {
                    smartStateFailLog(screen.getName(), screen.getState(), EScreenState.RESTARTED);
                }
            }
        }

        // Then, restart the coordinator
        if (coordinatorScreen != null) {
            if (coordinatorScreen.getState().canTransitionTo(AbstractScreen.EScreenState.RESTARTED, getActivityState(), restoredState)) {
                smartStateOkLog(coordinatorScreen.getName(), coordinatorScreen.getState(), AbstractScreen.EScreenState.RESTARTED, true);
                executeAndMeasure(coordinatorScreen::onRestart,
                        coordinatorScreen.getName() + "#onRestart()", DEBUG_LIMIT_RESTART);
                coordinatorScreen.setState(AbstractScreen.EScreenState.RESTARTED);
            } else {
                smartStateFailLog(coordinatorScreen.getName(), coordinatorScreen.getState(), EScreenState.RESTARTED);
            }
        } else {
            Log.w(TAG, "Coordinator is null?");
        }
    }

    /**
     * Resumes the screens that are not inside a pager, then the coordinator, and afterwards
     * replays queued intents through the coordinator's intent handler. Pager screens are not
     * resumed here.
     */
    public void onActivityResume(@NonNull AbstractActivity activity) {
        mActivityState = EActivityState.RESUMED;
        AbstractScreen coordinatorScreen = null;
        IScreenEnum coordinatorDescriptor;

        // First pass, resume all the passive screens, except the coordinator
        for (AbstractScreen screen : mScreens) {
            screen.setCoordinator(mActivity.getCoordinator());
            coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                if(!screen.isInsidePager()) {
                    resumeScreen(screen.getDescriptor(), true);
                }
            }
        }

        // Then, resume the coordinator
        if (coordinatorScreen != null) {
            resumeScreen(coordinatorScreen.getDescriptor(), true);
        } else {
            Log.w(TAG, "Coordinator is null?");
        }

        ICoordinator coordinator = mActivity.getCoordinator();
        AbstractIntentHandler intentHandler = coordinator != null ? coordinator.getIntentHandler() : null;
        if (intentHandler != null) {
            Intent nextIntent;
            // Keeps handling queued intents until the queue is empty. If the handler puts back an
            // equal intent, that is reported and the intent stays queued for the next resume.
            for (Intent pendingIntent = dequeuePendingIntent(); pendingIntent != null; pendingIntent = nextIntent) {
                boolean handled = intentHandler.handle(pendingIntent);
                if (handled) {
                    // The flag is written into the intent's own extras, so hasHandledIntentFlag
                    // reports it to anyone holding that intent.
                    setHandledIntentFlag(pendingIntent);
                }
                Log.i(TAG, "Pending intent " + pendingIntent + (handled ? "" : "not ") + "handled");
                nextIntent = dequeuePendingIntent();
                // Worked case: with the queue holding A then an intent equal to A, the first is
                // handled, the second is dequeued and found equal, so it is put back and the loop
                // stops with one intent still queued.
                if (pendingIntent.equals(nextIntent)) {
                    Log.e(TAG, "mActivityState = " + mActivityState.name() + "; intentHandler = " + intentHandler);
                    CrashInDebug.with(TAG, "Coordinator is not handling Intents!");
                    queuePendingIntent(nextIntent);
                    break;
                }
            }
        }
    }

    /**
     * Pauses every passive screen, including those inside pagers, then the coordinator; unlike
     * resume, there is no pager filter.
     */
    public void onActivityPause(@NonNull AbstractActivity activity) {
        mActivityState = EActivityState.PAUSED;
        AbstractScreen coordinatorScreen = null;
        IScreenEnum coordinatorDescriptor;

        // First pass, pause all the passive screens, except the coordinator
        for (AbstractScreen screen : mScreens) {
            screen.setCoordinator(mActivity.getCoordinator());
            coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                pauseScreen(screen.getDescriptor(), true);
            }
        }

        // Then, pause the coordinator
        if (coordinatorScreen != null) {
            pauseScreen(coordinatorScreen.getDescriptor(), true);
        } else {
            Log.w(TAG, "Coordinator is null?");
        }
    }

    /**
     * Stops passive screens, then the coordinator, passing each onStop whether the activity is
     * finishing.
     */
    public void onActivityStop(@NonNull AbstractActivity activity, boolean finishing) {
        boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
        mActivityState = EActivityState.STOPPED;
        AbstractScreen coordinatorScreen = null;
        IScreenEnum coordinatorDescriptor;

        // First pass, stop all the passive screens, except the coordinator
        for (AbstractScreen screen : mScreens) {
            screen.setCoordinator(mActivity.getCoordinator());
            coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                if (screen.getState().canTransitionTo(EScreenState.STOPPED, getActivityState(), restoredState)) {
                    smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STOPPED, true);
                    executeAndMeasure(() -> screen.onStop(finishing),
                            screen.getName() + "#onStop()", DEBUG_LIMIT_STOP);
                    screen.setState(AbstractScreen.EScreenState.STOPPED);
                } else {
                    smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STOPPED);
                }
            }
        }

        // Then, stop the coordinator
        if (coordinatorScreen != null) {
            if (coordinatorScreen.getState().canTransitionTo(EScreenState.STOPPED, getActivityState(), restoredState)) {
                smartStateOkLog(coordinatorScreen.getName(), coordinatorScreen.getState(), EScreenState.STOPPED, true);
                final AbstractScreen finalScreen = coordinatorScreen;
                executeAndMeasure(() -> finalScreen.onStop(finishing),
                        coordinatorScreen.getName() + "#onStop()", DEBUG_LIMIT_STOP);
                coordinatorScreen.setState(EScreenState.STOPPED);
            } else {
                smartStateFailLog(coordinatorScreen.getName(), coordinatorScreen.getState(), EScreenState.STOPPED);
            }
        } else {
            Log.w(TAG, "Coordinator is null?");
        }
    }

    /**
     * Destroys passive screens, then the coordinator, where allowed. Destroyed screens stay in
     * mScreens; only endLifecycle or destroy empties the set.
     */
    public void onActivityDestroy(@NonNull AbstractActivity activity, boolean finishing) {
        boolean restoredState = mIsMultiWindowState || mWasMultiWindowState;
        mActivityState = EActivityState.DESTROYED;
        AbstractScreen coordinatorScreen = null;
        IScreenEnum coordinatorDescriptor;

        // First pass, destroy all the passive screens, except the coordinator
        for (AbstractScreen screen : mScreens) {
            screen.setCoordinator(mActivity.getCoordinator());
            coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                if (screen.getState().canTransitionTo(EScreenState.DESTROYED, getActivityState(), restoredState)) {
                    smartStateOkLog(screen.getName(), screen.getState(), EScreenState.DESTROYED, true);
                    executeAndMeasure(() -> screen.onDestroy(finishing),
                            screen.getName() + "#onDestroy()", DEBUG_LIMIT_DESTROY);
                    screen.setState(AbstractScreen.EScreenState.DESTROYED);
                } else {
                    smartStateFailLog(screen.getName(), screen.getState(), EScreenState.DESTROYED);
                }
            }
        }

        // Then, destroy the coordinator
        if (coordinatorScreen != null) {
            if (coordinatorScreen.getState().canTransitionTo(EScreenState.DESTROYED, getActivityState(), restoredState)) {
                smartStateOkLog(coordinatorScreen.getName(), coordinatorScreen.getState(), EScreenState.DESTROYED, true);
                final AbstractScreen finalScreen = coordinatorScreen;
                executeAndMeasure(() -> finalScreen.onDestroy(finishing),
                        coordinatorScreen.getName() + "#onDestroy()", DEBUG_LIMIT_DESTROY);
                coordinatorScreen.setState(EScreenState.DESTROYED);
            } else {
                smartStateFailLog(coordinatorScreen.getName(), coordinatorScreen.getState(), EScreenState.DESTROYED);
            }
        } else {
            Log.w(TAG, "Coordinator is null?");
        }
    }

    /**
     * Lets each screen write into the same outState, coordinator last, then stamps the bundle with
     * the current multi-window mode and the saved-state flag. All screens share one bundle, so a
     * key written by two screens keeps the last value.
     */
    public void onActivitySavingState(@NonNull Bundle outState) {
        AbstractScreen coordinatorScreen = null;
        IScreenEnum coordinatorDescriptor;

        // First pass, save state for all the passive screens, except the coordinator
        for (AbstractScreen screen : mScreens) {
            coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                final AbstractScreen finalScreen = screen;
                executeAndMeasure(() -> finalScreen.onSaveState(outState),
                        screen.getName() + "#onSaveState()", DEBUG_LIMIT_SAVE_STATE);
            }
        }

        // Then, save screen state for the coordinator
        if (coordinatorScreen != null) {
            final AbstractScreen finalScreen = coordinatorScreen;
            executeAndMeasure(() -> finalScreen.onSaveState(outState),
                    coordinatorScreen.getName() + "#onSaveState()", DEBUG_LIMIT_SAVE_STATE);
        }

        // Saved as the current mode; on recreation onActivityCreate reads it back as the
        // was-multi-window flag.
        setMultiWindowFlag(outState, mIsMultiWindowState);
        setStateSavedFlag(outState, true);
    }

    /**
     * Restores state on screens that do not yet report isStateRestored, passive ones before the
     * coordinator; screens that already report it are skipped.
     */
    public void onActivityRestoringState(@NonNull Bundle savedInstanceState) {
        AbstractScreen coordinatorScreen = null;
        IScreenEnum coordinatorDescriptor;

        // First pass, restore instance state of the passive screens (except coordinator)
        for (AbstractScreen screen : mScreens) {
            coordinatorDescriptor = mActivity.getScreenBranding().brand(mActivity.getCoordinatorDescriptor());
            if (screen.getDescriptor().equals(coordinatorDescriptor)) {
                coordinatorScreen = screen;
            } else {
                final AbstractScreen finalScreen = screen;
                if (!finalScreen.isStateRestored()) {
                    executeAndMeasure(() -> finalScreen.onRestoreState(savedInstanceState),
                            screen.getName() + "#onRestoreState()", DEBUG_LIMIT_RESTORE_STATE);
                }
            }
        }

        // Then, restore screen state for the coordinator
        if (coordinatorScreen != null) {
            if (!coordinatorScreen.isStateRestored()) {
                final AbstractScreen finalScreen = coordinatorScreen;
                executeAndMeasure(() -> finalScreen.onRestoreState(savedInstanceState),
                        coordinatorScreen.getName() + "#onRestoreState()", DEBUG_LIMIT_RESTORE_STATE);
            }
        }
    }

    /**
     * A screen is notified if it is resumed or visible; either condition is enough.
     */
    public void onSoftKeyboardOpen(int keyboardHeight) {
        Log.i(TAG, "Soft keyboard opened on @" + mActivity.refId() + ", height: " + keyboardHeight);
        for (AbstractScreen s : mScreens) {
            if (s.getState() == EScreenState.RESUMED || s.isVisible()) {
                s.onSoftKeyboardOpen(keyboardHeight);
            }
        }
    }

    public void onSoftKeyboardClosed() {
        if (getActivity() == null) {
            throw new RuntimeException("Keyboard closed but no activity?");
        }

        Log.i(TAG, "Soft keyboard closed on @" + mActivity.refId());
        for (AbstractScreen s : mScreens) {
            if (s.getState() == EScreenState.RESUMED || s.isVisible()) {
                s.onSoftKeyboardClosed();
            }
        }
    }

    /**
     * Drops all screens without running any lifecycle callback, and removes every show or hide
     * still posted to the handler, so none of them runs afterwards.
     */
    public void endLifecycle() {
        mScreens.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Every live screen gets the result whatever its state or visibility, each call timed against
     * the permission limit.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (AbstractScreen s : mScreens) {
            {
                final AbstractScreen finalScreen = s;
                executeAndMeasure(() -> finalScreen.onRequestPermissionsResult(requestCode, permissions, grantResults),
                        s.getName() + "#onRequestPermissionsResult()", DEBUG_LIMIT_PERMISSION_RESULT);
            }
        }
    }

    /**
     * Same broadcast for a cancelled permission explanation, timed against the permission limit
     * and logged under the onExplanationDialogResult name.
     */
    public void explanationDialogCancelled(int requestCode) {
        for (AbstractScreen s : mScreens) {
            {
                final AbstractScreen finalScreen = s;
                executeAndMeasure(() -> finalScreen.explanationDialogCancelled(requestCode),
                        s.getName() + "#onExplanationDialogResult()", DEBUG_LIMIT_PERMISSION_RESULT);
            }
        }
    }

    /**
     * Delivered to every live screen, not only the one that started the request, each call timed
     * against the activity-result limit.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (AbstractScreen s : mScreens) {
            {
                final AbstractScreen finalScreen = s;
                executeAndMeasure(() -> finalScreen.onActivityResult(activity, requestCode, resultCode, data),
                        s.getName() + "#onActivityResult()", DEBUG_LIMIT_ACTIVITY_RESULT);
            }
        }
    }

    /**
     * Forwarded to every live screen without timing or state checks.
     */
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        for (AbstractScreen s : mScreens) {
            s.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        }
    }

    /**
     * Forwarded to every live screen without timing or state checks.
     */
    public void onUserLeaveHint() {
        for (AbstractScreen s : mScreens) {
            s.onUserLeaveHint();
        }
    }
}

package com.lanvino.common.uiframework.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.MainThread;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArraySet;
import android.support.v4.util.Consumer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.permission.PermissionExplanationDialogBuilder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectByName;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.DialogDescriptor;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IColorChangedObserver;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.OverlayStorageKey;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.StringUtils;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.kotlin.ListUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract facade for all Screens in MVP implementation.
 *
 * @param <Presenter> Source for interaction with internal core functionality and implementing details
 */
public abstract class AbstractScreen<Presenter extends AbstractPresenter>
        implements IScreenActions<Presenter>,
                   IPresenterObserver,
                   PopupMenu.OnMenuItemClickListener,
                   View.OnClickListener,
                   View.OnLongClickListener,
                   ActivityCompat.OnRequestPermissionsResultCallback,
                   IPermissionExplanationCallback,
                   IColorChangedObserver {

    protected static final String MENU_INFLATION_NORMAL = "MENU_INFLATION_NORMAL";
    @Deprecated
    protected static final String MENU_INFLATION_POPUP = "MENU_INFLATION_POPUP";
    protected static final String MENU_INFLATION_UPDATE = "MENU_INFLATION_UPDATE";

    protected static final String KEY_DIALOG_IDS = "KEY_DIALOG_IDS";
    protected static final int DIALOG_SCREEN_FOR_RESULT = 14536705;
    protected static final int DIALOG_PERMISSIONS_EXPLANATION = 14536706;
    protected static final int DIALOG_WIFI_WARNING = 14536707;

    public static final String IGNORE_UP_BUTTON = "IGNORE_UP_BUTTON";
    public static final String INSIDE_CALL_SCREEN = "INSIDE_CALL_SCREEN";

    private static final String KEY_TOOLBAR_STATE = "KEY_TOOLBAR_STATE";

    private static final String KEY_RESULT_SCREEN = "KEY_RESULT_SCREEN";
    private static final String KEY_RESULT_SCREEN_CONFIG = "KEY_RESULT_SCREEN_CONFIG";
    private static final String KEY_RESULT_SCREEN_UI_TYPE = "KEY_RESULT_SCREEN_UI_TYPE";

    private static final String TAG = "AbstractScreen";

// ------------------------------------------ ATTRIBUTES ------------------------------------------

    // Variables
    protected ICoordinator mCoordinator;

    protected IScreenEnum  mDescriptor; // Screen descriptor, describes this screen on the list of all existing screens.
    protected IScreenEnum  mParent;     // Defines previous screen in flow, or {null} (if there is none).

    @MenuRes
    protected int mMenuId;
    protected String mName;

    protected PopupMenu mPopupMenu;

    // Dependencies
    protected ScreenManager        mScreenManager;
    protected PresenterManager     mPresenterManager;
    protected UiStorage            mCache;
    protected Handler              mHandler;
    protected CompositeDisposable  mStartStopDisposables = new CompositeDisposable();

    // Flags
    protected boolean          mStayUnderKeyboard;
    protected boolean          mIgnoreUpButton;
    private   boolean          mIsStateRestored;
    private   boolean          mInsideCallScreen;
    private   boolean          mHasSavedState;
    private   boolean          mDelayedColoring;
    private   boolean          mTabletMode;
    protected EScreenState     mScreenState   = EScreenState.NONE;

    // View-related
    protected ViewGroup                         mLayout;
    protected SparseArray<View>                 mInjectedViews = new SparseArray<>(); // Injected views, keyed by their IDs.
    @ColorView(back = ESetting.ColorNavBar)
    @InjectByName("screen_toolbar_left")
    protected Toolbar mToolbar;

    // Dialog manager
    protected SparseArray<DialogDescriptor> mDialogs = new SparseArray<>();
    protected Set<Runnable>                 mScheduledTasks = new ArraySet<>();

    // Screen-for-result-related
    private ScreenHolderDialog mScreenHolderDialog;
    private ScreenPagerAdapter mScreenHolderPager;
    private String            mScreenResultDestination; // Name of Screen that created this Screen for result. Is null if there is no such.

    // Last time the Wi-Fi warning was shown
    private static long mPreviousShowTime;

    // Minimum interval between two Wi-Fi warnings, in milliseconds
    private static final int SHOW_WI_FI_WARNING_WINDOW = 5000;

// --------------------------------------- CONSTRUCTORS -------------------------------------------

    protected AbstractScreen() {

        mCache = BriaGraph.INSTANCE.getUiStorage();
    }

    /**
     * Initialize Screen references.
     *
     * @param screenManager    Back-link for service-functionality (Screen <-> ScreenManager <-> PresenterManager).
     * @param presenterManager Manager for presenters, uses for getting proper reference of presenter for Screen.
     *
     * @throws IllegalStateException If the activity reference is unavailable.
     */
    public void prepare(ScreenManager screenManager, PresenterManager presenterManager) {

        // Save references to service functionality.
        this.mScreenManager = screenManager;
        this.mPresenterManager = presenterManager;
        // getActivity() below goes through mScreenManager, so the manager must be assigned first.
        this.mHandler = mScreenManager.getHandler();

        // Initialize settings from annotations
        this.mStayUnderKeyboard = AnnotationParser.getStayUnderKeyboard(this.getClass());

        // Initialize references to menu/layout controls.
        Optional<Integer> menuId = AnnotationParser.getMenuId(this.getClass(), this.getActivity());
        // Without a menu annotation, mMenuId is -1.
        this.mMenuId = menuId.getHasValue() ? menuId.getValue() : -1;
        Optional<Integer> layoutId = AnnotationParser.getLayoutId(this.getClass(), this.getActivity());
        if (layoutId.getHasValue()) {
            // Views are injected only when a layout annotation exists. Otherwise mLayout stays
            // null and mInjectedViews stays empty.
            this.mLayout = (ViewGroup) View.inflate(getActivity(), layoutId.getValue(), null);
            this.mInjectedViews = AnnotationParser.injectViews(this, this.mLayout);
        }
    }

    /**
     * Direct references to original Activity.
     * Responsibility for using: caller of this function.
     *
     * @return Activity instance, if it was set before presenter <bold>creation</bold>.
     */
    @NonNull
    public AbstractActivity getActivity() {

        AbstractActivity activity = null;
        if (mScreenManager != null) {
            activity = mScreenManager.getActivity();
        }
        // This throws instead of returning null, so callers must not call it before prepare() or
        // after the manager drops the activity.
        if (activity == null) {
            throw new IllegalStateException("Activity reference is unavailable");
        }
        return activity;
    }

// -------------------------------------- COLORS MANAGEMENT ---------------------------------------

    /**
     * An entry point to perform recolor functionality.
     */
    protected void recolorAll() {
        AnnotationParser.recolorViews(this);
        onRecolorComplete();
    }

    /**
     * Call this method to find declaratively loaded and injected view which has a {@code viewId}
     * directly under screen layout. If view does not exist it will return {@code null}.
     *
     * @param viewId to be found, declaratively defined by {@link InjectByName}.
     *
     * @return if exist view injected to screen layout with this {@code #viewId}, if does not exist
     * it will return {@code null}.
     */
    @Nullable
    protected View getView(@IdRes int viewId) {
        return mInjectedViews.get(viewId);
    }

    /**
     * All view IDs that was declaratively injected into screen layout by {@link InjectByName} annotation.
     *
     * @return a list of all view IDs by integer values
     */
    @NonNull
    protected List<Integer> getInjectedViewIds() {
        List<Integer> injectedViewsIds = new ArrayList<>(mInjectedViews.size());
        for (int index = 0; index < mInjectedViews.size(); index++) {
            injectedViewsIds.add(mInjectedViews.keyAt(index));
        }
        return injectedViewsIds;
    }

    /**
     * Use this method if you have reference to a view that was declaratively
     * injected into screen layout by {@link InjectByName} annotation.
     *
     * @return a collection of references to all views injected in screen layout
     */
    @NonNull
    protected List<View> getInjectedViews() {
        List<View> injectedViews = new ArrayList<>(mInjectedViews.size());
        for (int index = 0; index < mInjectedViews.size(); index++) {
            injectedViews.add(mInjectedViews.valueAt(index));
        }
        return injectedViews;
    }

    /**
     * Subclasses can override this member to effectively process view recolor finished.
     */
    @CallSuper
    @MainThread
    protected void onRecolorComplete() {
        debug("Recoloring complete.");
    }

    /**
     * Calls the {@link AbstractScreen#recolorToolbar()} method to recolor the toolbar menu/items.
     */
    protected void recolorMenuItems() {
        if (mToolbar != null) {
            recolorToolbar();
        }
    }

    protected void recolorToolbar() {
        if (mToolbar != null) {
            recolorToolbar(mToolbar);
        }
    }

    /**
     * Recolors the given toolbar: the background uses the nav bar color setting and the
     * foreground uses the transparent color setting.
     */
    protected void recolorToolbar(@NonNull android.support.v7.widget.Toolbar toolbar) {
        android.support.v7.widget.Toolbar checkedToolbar = Preconditions
                .checkNotNull(toolbar, "Can't use a [null] toolbar");
        final AbstractCustomizer customizer = BriaGraph.INSTANCE
                        .getAbstractCustomizerFactory().getCustomizer(Toolbar.class);
        customizer.setBackgroundColor(ESetting.ColorNavBar);
        customizer.setForegroundColor(ESetting.ColorTransparent, /*invert*/true);
        customizer.setTag(-1);
        customizer.setTarget(checkedToolbar);
        customizer.applyChanges();
    }

    @MainThread
    @Override
    public void onColorsChanged(@NonNull Set<ESetting> colorSettings) {
        if (!colorSettings.isEmpty()) {
            recolorAll();
        }
    }

// ------------------------------------------- EVENTS ---------------------------------------------

    /**
     * Screen mechanism to getting proper presenter for itself.
     *
     * @return Presenter
     */
    @Override
    public Presenter getPresenter() {

        // In debug this crashes on use after destroy. Otherwise it goes on, and the manager may
        // hand back a new or an existing presenter.
        if (getState() == EScreenState.DESTROYED) {
            CrashInDebug.with(getName(),
                    "Can't use presenter after being destroyed");
        }

        // If not so, get new or existing presenter.
        return mPresenterManager.getPresenter(getPresenterClass(), mDescriptor);
    }

    /**
     * This Screen will invoke own preferred Presenter destruction.
     *
     * @return True, if this Screen actually destroyed the Presenter.
     */
    @Override
    public boolean destroyPresenter() {
        return mPresenterManager.destroyPresenter(mDescriptor);
    }

    public ScreenManager getScreenManager() {
        return this.mScreenManager;
    }

    /**
     * Screen should handle click events from child views.
     */
    @Override
    @CallSuper
    @MainThread
    public void onClick(@NonNull View view) {
        if (getState() != EScreenState.RESUMED) {
            Log.e(getName(), "Screen state is " + getState().name() +
                    " but it's handing click events.. View = " + view.toString());

            Log.e(getName(), "Screen is " + (AndroidUtils.isInMultiWindowMode(getActivity()) ? "" : "not") + " in " +
                    "multi-window mode");
        }
    }

    /**
     * Screen should handle long-click events from child views.
     *
     * @return {@code false} by default.
     */
    @Override
    @CallSuper
    @MainThread
    public boolean onLongClick(@NonNull View view) {
        if (getState() != EScreenState.RESUMED) {
            Log.e(getName(), "Screen state is " + getState().name() +
                    " but it's handing long-click events.. View = " + view.toString());

            Log.e(getName(), "Screen is " + (AndroidUtils.isInMultiWindowMode(getActivity()) ? "" : "not") + " in " +
                    "multi-window mode");
        }
        return false;
    }

    @Override
    @MainThread
    public boolean onBackPressed(boolean fromSystem) {
        DialogDescriptor descriptor;
        Dialog dialog;
        for (int index = 0; index < mDialogs.size(); index++) {
            descriptor = mDialogs.valueAt(index);
            dialog = descriptor.dialog;
            if (dialog instanceof ScreenHolderDialog) {
                ScreenHolderDialog screenHolderDialog = (ScreenHolderDialog) dialog;
                if (screenHolderDialog.onBackPressed(fromSystem)) {
                    return true;
                }
            }
        }
        // Back is expected only while the screen is RESUMED. Otherwise this crashes in debug and
        // returns false.
        if (getState() != EScreenState.RESUMED) {
            String message =
                    "Screen state is " + getState().name() + " but it's handing 'back' press!";
            CrashInDebug.with(getName(), message);
        }
        return false;
    }

    /**
     * Method to handle messages from child Screens.
     *
     * @param extras  "Message" - to be processed proper way.
     * @param from Sender of the message.
     */
    @CallSuper
    @MainThread
    @Override
    public void onNewMessage(@NonNull Bundle extras, @NonNull IScreenEnum from) {

        debug("Message sent to " + mName + " from " + from.name());
    }

    /**
     * Stores a value in the shared UI storage.
     * Do not store anything valuable there!
     *
     * @param key   to store specified value.
     * @param value to store.
     */
    protected void save(String key, Object value) {
        mCache.save(key, value);
    }

    /**
     * Reads a value from the shared UI storage.
     * Do not store anything valuable there!
     *
     * @param key to get specified value
     *
     * @return stored value
     */
    protected Object restore(String key) {
        return mCache.restore(key);
    }

// ----------------------------------- GETTERS / SETTERS ------------------------------------------

    /**
     * This method should always return TRUE in case if this screen is used as dialog content.
     *
     * @return TRUE if this screen is used inside of some dialog, FALSE otherwise.
     */
    @Override
    public boolean isInsideDialog() {
        return mScreenHolderDialog != null;
    }

    @Override
    public void dismissScreenHolderDialog() {
        if (isInsideDialog() && mScreenHolderDialog.isShowing()) {
            mScreenHolderDialog.dismiss();
        }
        mScreenHolderDialog = null;
    }

    public void onScreenHolderDialogDismissed() {
        // This method is empty because we don't have valuable things to do.
    }

    @Override
    public TextView getTitleView() {
        return null;
    }

    @Override
    public void setScreenHolderPager(@Nullable ScreenPagerAdapter screenHolderPager) {
        mScreenHolderPager = screenHolderPager;
    }

    @Override
    public boolean isInsidePager() {
        return mScreenHolderPager != null;
    }

    @Override
    public boolean isInTabletMode() {
        return mTabletMode;
    }

    @Override
    public boolean isInsideCallScreen() {
        return mInsideCallScreen;
    }

    /**
     * Find out if this screen consumes much memory. Presenters of such screens are destroyed
     * together with the screen when no state was saved.
     *
     * @return TRUE if this screen is a high memory screen, FALSE otherwise.
     */
    @Override
    public boolean isHighMemoryScreen() {
        return false;
    }

    /**
     * This method returns a Class instance associated with {@link AbstractPresenter}'s child class
     * that actually contains business logic related for this particular use-case (screen).
     *
     * @return a Class instance related for screen and provides business logic.
     */
    @NonNull
    public abstract Class<? extends Presenter> getPresenterClass();

    @Override
    public String getName() {
        return mName == null ? this.getClass().getSimpleName() : mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public ICoordinator getCoordinator() {
        return mCoordinator;
    }

    @Override
    public void setCoordinator(ICoordinator coordinator) {
        mCoordinator = coordinator;
    }

    @Override
    public IScreenEnum getDescriptor() {
        return mDescriptor;
    }

    @Override
    public void setDescriptor(IScreenEnum descriptor) {
        this.mDescriptor = descriptor;
    }

    @Override
    public IScreenEnum getParent() {
        return this.mParent;
    }

    @Override
    public void setParent(IScreenEnum parent) {
        this.mParent = parent;
    }

    @Override
    public boolean isStateRestored() {
        return this.mIsStateRestored;
    }

    public void setStateRestored(boolean stateRestored) {
        this.mIsStateRestored = stateRestored;
    }

   /**
    * @return True, if this Screen is inside a dialog or among the coordinator's visible screens.
    */
    @Override
    public boolean isVisible() {
        if (isInsideDialog()) {
            return true;
        }
        if (getCoordinator() == null) {
            return false;
        }
        return getCoordinator().getVisibleScreens().contains(mDescriptor);
    }

    @Override
    public boolean shouldStayUnderKeyboard() {
        return mStayUnderKeyboard;
    }

    @Override
    public void setState(EScreenState screenState) {
        this.mScreenState = screenState;
        // In debug mode the title shows the state, so it is refreshed on every change except
        // destruction.
        if (mScreenState != EScreenState.DESTROYED) {
            if (ClientConfig.get().isDebugMode()) {
                updateTitle();
            }
        }
    }

    @Override
    public EScreenState getState() {
        return this.mScreenState;
    }

    /**
     * @return UndoActionHandler, if it is provided by current implementation of {@link AbstractActivity}.
     */
    @Nullable
    public UndoActionHandler getUndoAction() {
        return getActivity().getUndoAction();
    }

    @Override
    public ViewGroup getLayout() {
        return mLayout;
    }

    @MenuRes
    @Override
    public int getMenuId() {
        return this.mMenuId;
    }

    /**
     * Set this flag as {@code true} if some coloring operations needs to be delayed. Recoloring
     * is then executed in {@link #onResume()}.
     */
    protected void setDelayedColoring(boolean delayedColoring) {
        this.mDelayedColoring = delayedColoring;
    }

    /**
     * Send {@code Bundle} message to specified {@code destination} screen.
     *
     * @param message     to send
     * @param destination screen what must handle this message
     *
     * @return {@code true} if {@code message} was delivered successfully.
     */
    protected boolean sendMessage(@NonNull Bundle message, @NonNull IScreenEnum destination) {
        final AbstractScreen destinationScreen = mScreenManager.getScreen(destination);
        if (destinationScreen == null) {
            Log.w(mName, "Cannot send message to " + destination.name() + ". Screen is not alive.");
            return false;
        }
        Runnable messageDispatcher = () -> destinationScreen.onNewMessage(message, getDescriptor());
        // On the main thread the message is delivered synchronously. Otherwise it is posted to the
        // screen handler and still counts as delivered.
        if (AndroidUtils.isThisMainThread()) {
            messageDispatcher.run();
        } else {
            post(messageDispatcher);
        }
        return true;
    }

    @Override
    public Toolbar getToolbar() {
        if (mLayout == null) {
            return null;
        }
        // If the toolbar was not injected, it is looked up lazily and cached. It returns null when
        // there is no layout.
        if (mToolbar == null) {
            mToolbar = mLayout.findViewById(R.id.screen_toolbar_left);
        }
        return mToolbar;
    }

    /**
     * This method performs recolor changes on given {@code icon} Drawable item.
     */
    protected Drawable recolorForToolbar(@Nullable Drawable icon) {
        final Coloring coloring = BriaGraph.INSTANCE.getColoring();
        return coloring.colorDrawable(icon, getToolbarIconColor());
    }

    /**
     * Calculate toolbar's icon color based on the presenter's toolbar color.
     * <br/>
     * See {@link Coloring#getContrastColor}
     *
     * @return contrast Toolbar's icon color
     */
    private int getToolbarIconColor() {
        return Coloring.getContrastColor(Coloring.decodeColor(getPresenter().getToolbarColor()));
    }

    /**
     * Updates the title in the toolbar, the holder dialog and the title view.
     * In debug mode the screen state is appended to the title.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void updateTitle() {

        // In debug mode the state name is appended, for example "Chat [RESUMED]".
        String title = getTitle() == null ? "" : getTitle();
        if (ClientConfig.get().isDebugMode()) {
            title += " [" + getState().name() + "]";
        }

        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }

        if (isInsideDialog()) {
            mScreenHolderDialog.setTitle(title);
        }

        if (getTitleView() != null) {
            getTitleView().setText(title);
        }
    }

    /**
     * Inflates the toolbar menu through the {@link ScreenManager} using the given inflation strategy.
     */
    private void inflateMenu(@Nullable String menuInflationStrategy) {
        if (mToolbar != null) {
            final Menu toolbarMenu = mToolbar.getMenu();

            // Inflate menu accordingly to specified inflation strategy.
            MenuInflater menuInflater = getActivity().getMenuInflater();
            mScreenManager
                    .inflateMenu(menuInflater, toolbarMenu, getDescriptor(), menuInflationStrategy);

            // Set menu customizations
            mToolbar.setOnMenuItemClickListener(item -> {
                try {
                    // At first try to delegate menu item click to ScreenManager.
                    return mScreenManager.onMenuItemClick(item, getDescriptor());
                } catch (Exception e) {
                    CrashInDebug.with(TAG, e);
                    Toast.makeText(getActivity(), R.string.tSomethingWrongTryAgain,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
    }

    /**
     * Sets a listener which handle clicking action on "UP" button in app bar. Also this method
     * provides correct variant of "UP" button in context of concrete Screen and its location in
     * application hierarchy.
     */
    protected void updateUpNavigation() {
        if (mToolbar != null) {
            // The up button is hidden for root screens and for screens restored with
            // IGNORE_UP_BUTTON.
            if (getParent() == null || mIgnoreUpButton) {
                // Hide nav button.
                mToolbar.setNavigationOnClickListener(null);
                mToolbar.setNavigationIcon(null);
            } else {
                // Select appropriate icon and tint it.
                Drawable upArrow = AndroidUtils.getDrawable(getActivity(),
                        isInsideDialog() ? R.drawable.ic_navigation_close :
                                R.drawable.ic_navigation_arrow);

                mToolbar.setNavigationIcon(recolorForToolbar(upArrow));
                mToolbar.setNavigationOnClickListener(view -> onUpNavigationClicked(view));
            }
        }
    }

    /**
     * Sub screens may need a better support of up navigation button click action, e.g:
     * save draft when navigate to parent, keep state in visual part etc, so calling this
     * method will lead to complete transition logic.
     */
    @MainThread
    protected void onUpNavigationClicked(View v) {

        Analytics.send("up_pressed");
        BIAnalytics.get().reportUIClick(getName());

        // Let navigate to parent from here.
        if (mCoordinator == null) {

            Log.e(getName(), "Coordinator is {null}. Cannot flow from here.",
                    new Exception("Cannot transition screens"));
            return;
        }

        if (getActivity().isFinishing()) {
            Log.e(getName(), "Not transitioning, activity is finishing");
            return;
        }

        // Inside a dialog, up closes the holder dialog instead of moving the coordinator's flow.
        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        } else {
            Bundle extras = new Bundle(1);
            extras.putString("KEY_ORIGIN",
                    getName() + "#" + "onUpNavigationClicked(" + String.valueOf(v) + ")");

            mCoordinator.flow(extras).goUp();
        }
    }

    public void invalidateMenu() {
        invalidateMenu("");
    }

    public void invalidateMenu(String menuInflateStrategy) {
        if (mToolbar != null) {
            // The menu is cleared before it is inflated again, so items are not duplicated.
            mToolbar.getMenu().clear();
        }
        inflateMenu(menuInflateStrategy);
    }

    public void postInvalidateMenu(String menuInflateStrategy) {
        post(() -> invalidateMenu(menuInflateStrategy));
    }

// ---------------------------------- POPUP AND DIALOGS MENUS -------------------------------------

    protected void showPopupMenu(@MenuRes int menuResId, View anchor) {
        showPopupMenu(menuResId, anchor, 0);
    }

    protected void showPopupMenu(@MenuRes int menuResId, @NonNull View anchor, int gravity) {
        showPopupMenu(menuResId, anchor, gravity, null, null);
    }

    protected void showPopupMenu(@MenuRes int menuResId,
                                 @NonNull View anchor,
                                 @Nullable Consumer<Menu> initBlock,
                                 @Nullable PopupMenu.OnMenuItemClickListener listener) {
        showPopupMenu(menuResId, anchor, 0, initBlock, listener);
    }

    protected void showPopupMenu(@MenuRes int menuResId,
                                 @NonNull View anchor,
                                 int gravity,
                                 @Nullable Consumer<Menu> initBlock,
                                 @Nullable PopupMenu.OnMenuItemClickListener listener) {

        // Popups are not built for a finished or finishing activity.
        if (!AndroidUtils.isActivityLiving(getActivity())) {
            Log.w(TAG, "showPopupMenu: activity finished or finishing");
            return;
        }
        // Only one popup is kept at a time, so the previous one is closed first.
        dismissPopup();
        mPopupMenu = new PopupMenu(getActivity(), anchor, gravity);
        mPopupMenu.inflate(menuResId);

        // Apply allow/deny changes to menu items.
        updateMenuItems(mPopupMenu.getMenu(), MENU_INFLATION_POPUP);


        if (mScreenManager.getDefaultMenuProvider() != null) {
            mScreenManager.getDefaultMenuProvider().updateMenuItems(mPopupMenu.getMenu(), MENU_INFLATION_POPUP);
        }
        onBeforePopupMenuPops(menuResId, mPopupMenu.getMenu());
        if (initBlock != null) {
            initBlock.accept(mPopupMenu.getMenu());
        }

        mPopupMenu.setOnMenuItemClickListener(item -> {
            try {
                // At first try to delegate menu item click to ScreenManager.
                if (mScreenManager.onMenuItemClick(item, getDescriptor())) {
                   return true;
                }

                // Otherwise delegate this event to specific overridden method in concrete implementation.
                if (onPopupMenuItemClick(menuResId, item, item.getItemId())) {
                    return true;
                }

                // Final delegate
                return listener != null && listener.onMenuItemClick(item);
            } catch (Exception e) {
                CrashInDebug.with(TAG, e);
                Toast.makeText(getActivity(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
                return true;
            }
        });
        // The dismiss listener clears the field, so dismissPopup() acts only on a popup that is
        // still open.
        mPopupMenu.setOnDismissListener(menu -> mPopupMenu = null);
        mPopupMenu.show();
    }

    protected void onBeforePopupMenuPops(@MenuRes int menuResId, Menu menu) {
    }

    protected boolean onPopupMenuItemClick(@MenuRes int menuResId,
                                           @NonNull MenuItem item,
                                           @IdRes int itemId) {
        return false;
    }

    protected void dismissPopup() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * This method shows dialog according to provided {@code dialogId} parameter.
     * Shown dialogs should be dismissed when not needed anymore, see {@link #dismissDialog(int)}.
     *
     * @param dialogId to use for creation desired {@code Dialog}.
     *
     * @return if dialog was shown then {@code true}
     */
    protected final boolean showDialog(int dialogId) {
        return showDialog(dialogId, null);

    }

    /**
     * This method shows dialog according to provided {@code dialogId} parameter.
     * Shown dialogs should be dismissed when not needed anymore, see {@link #dismissDialog(int)}.
     *
     * @param dialogId to use for creation desired {@code Dialog}.
     * @param data     to be processed while creation desired {@link Dialog}.
     *
     * @return if dialog was shown then {@code true}
     */
    protected final boolean showDialog(int dialogId, @Nullable Bundle data) {
        // Generate & store dialog with desired ID.
        if (mDialogs.indexOfKey(dialogId) >= 0) {
            debug("Dialog with id [" + dialogId + "] already shown!");
            return false;
        }

        // Make sure that dialog creation will be performed in correct thread
        CreateDialogThreadCheck.check();
        Dialog dialog = createDialog(dialogId, data);
        if (dialog == null) {
            String exc = "You forgot to create a dialog for ID 0x" + Integer.toHexString(dialogId)
                    .toUpperCase(AndroidUtils.getCurrentLocale(getActivity()))
                    + " in screen " + getDescriptor().name();
            CrashInDebug.with(this.getName(), exc);
            return false;
        }

        String uiDialogKey = getDialogPersistenceKey(dialogId);
        // Save params to re-create the Dialog later
        save(uiDialogKey, data);

        // The dismiss listener removes the dialog from mDialogs and clears its stored arguments.
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(dialogId, data, dialogInterface));

        // The dialog is registered before show() so that a dismissal during showing still finds
        // its entry.
        mDialogs.put(dialogId, new DialogDescriptor(dialog));

        dialog.show();

        Bundle bundle = new Bundle(2);
        bundle.putString("screen_name", getName());
        bundle.putString("dialog_name", uiDialogKey);

        Analytics.send("dialog_open", bundle);

        return true;
    }

    /**
     * Dismisses desired {@link Dialog} by it ID.
     *
     * @param dialogId to use for detecting desired {@code Dialog}.
     */
    protected final void dismissDialog(int dialogId) {
        // Dismiss Dialog
        DialogDescriptor descriptor = mDialogs.get(dialogId);
        if (descriptor != null && descriptor.dialog != null && descriptor.dialog.isShowing()) {
            descriptor.dialog.dismiss();
        }
        // and remove it from the list
        mDialogs.remove(dialogId);
    }

    /**
     * This method dismisses all dialogs in {@link #mDialogs} and clears the list.
     *
     * @return {@code true} if every dialog was showing and got dismissed, {@code false}
     * otherwise.
     */
    private boolean dismissDialogs() {
        DialogDescriptor descriptor;
        boolean isDismissed = true;
        int numItems = mDialogs.size();
        // The size is read once and entries are only read inside the loop. clear() afterwards
        // empties the map.
        for (int index = 0; index < numItems; index++) {
            int key = mDialogs.keyAt(index);
            descriptor = mDialogs.get(key);
            if (descriptor.dialog != null && descriptor.dialog.isShowing()) {
                descriptor.dialog.dismiss();
            } else {
                isDismissed = false;
            }
        }
        mDialogs.clear();
        return isDismissed;
    }

    /**
     * Hides displayed {@code Dialog}s; dialogs that are not showing are removed from the list.
     */
    private void hideDialogs() {
        DialogDescriptor descriptor;
        // Keys are collected first and removed after the loop, because removing entries inside the
        // loop would shift the indexes it is walking.
        List<Integer> keysToRemove = new ArrayList<>();
        int numItems = mDialogs.size();
        for (int index = 0; index < numItems; index++) {
            int key = mDialogs.keyAt(index);
            descriptor = mDialogs.get(key);
            if (descriptor.dialog != null && descriptor.dialog.isShowing()) {
                try {
                    descriptor.dialog.hide();
                } catch (Exception exc) {
                    // A failure to hide one dialog is reported, and the loop goes on to the
                    // remaining dialogs.
                    CrashInDebug.with(TAG, exc);
                }
            } else {
                keysToRemove.add(key);
            }
        }
        for (Integer key : keysToRemove) {
            mDialogs.remove(key);
        }
    }

    /**
     * Show dialogs that have been hidden with {@link #hideDialogs()}.
     */
    private void reopenDialogs() {
        DialogDescriptor descriptor;
        int numItems = mDialogs.size();
        for (int index = 0; index < numItems; index++) {
            int key = mDialogs.keyAt(index);
            descriptor = mDialogs.get(key);
            if (descriptor.dialog != null) {
                descriptor.dialog.show();
            }
        }
    }

    /**
     * This method create new instance of {@link Dialog} based on provided {@code dialogId}.
     * You should place here all your logic related to creation desired Dialog based on $dialogId.
     *
     * @param dialogId to detect what kind of Dialog should be created
     * @param data     useful data to be processed in Dialog creation process
     */
    @SuppressWarnings("unused")
    @CallSuper
    @Nullable
    protected Dialog createDialog(int dialogId, @Nullable Bundle data) {
        switch (dialogId) {
            case DIALOG_SCREEN_FOR_RESULT:
                // There is no sense to create two dialogs for result at the same time.
                if (mDialogs.get(dialogId) != null) {
                    CrashInDebug
                            .with(getName(), "Only one non-null dialog for result can be shown at " +
                                    "a time from one screen");
                    return null;
                }

                // There always must be data for showing Screen for result.
                if (data == null) {
                    CrashInDebug
                            .with(getName(), "Only one non-null dialog for result can be shown at " +
                                    "a time from one screen");
                    return null;
                }

                IScreenEnum screen = (IScreenEnum) data.getSerializable(KEY_RESULT_SCREEN);
                // The value -2 means no UI type was given. In that case the subclass builds the
                // dialog through createDialogForResult. Any other value is passed to
                // ScreenHolderDialog.
                int screenUiType = data.getInt(KEY_RESULT_SCREEN_UI_TYPE, -2);

                // The result destination is written into the arguments, so the shown screen knows
                // whom to report its result to.
                data.putString("KEY_RESULT_DESTINATION", getDescriptor().name());

                if (screenUiType == -2) {
                    if (screen == null) {
                        CrashInDebug
                                .with(getName(), "You can't pass in a null screen enum to create a" +
                                        " Dialog.");
                        return null;
                    }
                    return createDialogForResult(screen, data);
                } else {
                    return ScreenHolderDialog
                            .createDialog(getActivity(), screenUiType, /*isForResult*/false)
                            .putScreen(screen, data);
                }
            case DIALOG_PERMISSIONS_EXPLANATION:
                if (mDialogs.get(DIALOG_PERMISSIONS_EXPLANATION) != null) {
                    CrashInDebug
                            .with(getName(), "Only one permission explanation dialog can be shown at a time.");
                    return null;
                }
                if (data == null) {
                    CrashInDebug
                            .with(getName(), "Only one permission explanation dialog can be shown at a time.");
                    return null;
                }
                return PermissionExplanationDialogBuilder.INSTANCE.build(getActivity(), data);

            case DIALOG_WIFI_WARNING:
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.tNotConnectedToWiFi))
                        .setMessage(LocalString.getBrandedString(getActivity(), getString(R.string.tWiFiWarning)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.tOk, (dialog, id) ->
                            dialog.dismiss()
                        );
                return builder.create();
            default:
                break;
        }
        // Base Screen will return {@null} and YOU SHOULD NOT create a dialog.
        return null;
    }

    /**
     * Subclasses may create a dialog for the passed screen. Returns {@code null} by default.
     *
     * @param dialogDescriptor to be used for creating desiered dialog
     * @param args             to be used for creating desiered dialog
     *
     * @return dialog generated
     */
    @Nullable
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum dialogDescriptor,
                                                       @NonNull Bundle args) {
        return null;
    }

    private void showPermissionsExplanationDialog(String[] permissions,
                                                  String[] fullPermissions,
                                                  String message,
                                                  int requestCode) {
        Bundle permissionsExplanationBundle = new Bundle();
        permissionsExplanationBundle.putStringArray("PERMISSIONS_TO_EXPLAIN", permissions);
        permissionsExplanationBundle.putStringArray("PERMISSIONS_TO_REQUEST", fullPermissions);
        permissionsExplanationBundle.putString("MESSAGE", message);
        permissionsExplanationBundle.putInt("REQUEST_CODE", requestCode);
        showDialog(DIALOG_PERMISSIONS_EXPLANATION, permissionsExplanationBundle);
    }

    /**
     * Need to implement to catch Dialogs close actions.
     */
    @CallSuper
    public void onDialogDismissed(int dialogId, @Nullable Object data,
                                  @NonNull DialogInterface dialog) {
        // Remove this dialog from the shown dialog list
        DialogDescriptor descriptor;
        int numItems = mDialogs.size();
        for (int index = 0; index < numItems; index++) {
            int key = mDialogs.keyAt(index);
            descriptor = mDialogs.get(key);
            // The entry is matched by dialog instance rather than by dialogId, and the stored
            // arguments are cleared under the matched key. The loop stops after the first removal
            // because removing an entry shifts the indexes.
            if (descriptor.dialog != null && descriptor.dialog.equals(dialog)) {
                mDialogs.remove(key);
                // Remove from storage dialogs params
                save(getDialogPersistenceKey(key), null);
                debug(
                        "Removing dialog [" + dialogId + "] " + dialog + ". Data == " + data);
                break;
            }
        }
        Bundle bundle = new Bundle(2);
        bundle.putString("screen_name", getName());
        bundle.putString("dialog_name", getDialogPersistenceKey(dialogId));
        Analytics.send("dialog_closed", bundle);
    }

    @Deprecated
    protected void showScreenForResult(@NonNull IScreenEnum screenEnum, int screenUiType) {
        showScreenForResult(screenEnum, screenUiType, null);
    }

    protected void showScreenForResult(@NonNull IScreenEnum screenEnum,
                                       int screenUiType,
                                       @Nullable Bundle screenConfiguration) {
        Bundle args = new Bundle(3);

        args.putSerializable(KEY_RESULT_SCREEN, screenEnum);
        args.putInt(KEY_RESULT_SCREEN_UI_TYPE, screenUiType);
        if (screenConfiguration != null) {
            args.putAll(screenConfiguration);
        }
        showDialog(DIALOG_SCREEN_FOR_RESULT, args);
    }

    /**
     * This method will try to show designated screen, according UI type stored in it.
     *
     * @param screenEnum a descriptor of the screen we need to show
     */
    protected void showScreenForResult(@NonNull IScreenEnum screenEnum) {
        showScreenForResult(screenEnum, null);
    }

    /**
     * This method will try to show designated screen, according UI type stored in it.
     *
     * @param screenEnum      a descriptor of the screen we need to show
     * @param screenExtraData all configuration data that is passed to screen
     */
    protected void showScreenForResult(@NonNull IScreenEnum screenEnum,
                                       @Nullable Bundle screenExtraData) {
        Bundle args = new Bundle();

        args.putSerializable(KEY_RESULT_SCREEN, screenEnum);
        if (screenExtraData != null) {
            args.putAll(screenExtraData);
        }
        showDialog(DIALOG_SCREEN_FOR_RESULT, args);
    }

    @Override
    public void setResultDestination(@Nullable String resultDestination) {
        mScreenResultDestination = resultDestination;
    }

    protected boolean shouldPublishResult() {
        return mScreenResultDestination != null;
    }

    protected boolean publishResult(@NonNull Bundle screenResult) {
        // Results can be published only by a screen that was opened for a result, meaning a
        // destination was set.
        if (mScreenResultDestination == null) {
            CrashInDebug.with(getName(),
                    "Check if you #shouldPublishResult() before this call");
            return false;
        }
        // The result goes to the screen found by the stored name. It returns false if that screen
        // is no longer alive.
        AbstractScreen targetScreen = mScreenManager.findScreenByName(mScreenResultDestination);
        if (targetScreen != null) {
            return sendMessage(screenResult, targetScreen.getDescriptor());
        }
        return false;
    }

    @Override
    public void setScreenHolderDialog(@Nullable ScreenHolderDialog dialog) {
        mScreenHolderDialog = dialog;
        updateTitle();
    }

    @Nullable
    @Override
    public ScreenHolderDialog getScreenHolderDialog() {
        return mScreenHolderDialog;
    }

// ------------------------------------------ TOASTS ----------------------------------------------

    protected void toastShort(@StringRes int resourceId) {
        toastShort(getString(resourceId));
    }

    protected void toastShort(@NonNull String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void toastLong(@StringRes int resourceId) {
        toastLong(getString(resourceId));
    }

    protected void toastLong(@NonNull String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    protected void showSnack(@StringRes int stringRes) {
        Snackbar.make(mLayout, stringRes, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnack(String string) {
        Snackbar.make(mLayout, string, Snackbar.LENGTH_SHORT).show();
    }

// ------------------------------------------- DEBUG  ---------------------------------------------

    protected void debug(String text) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(getName(), text);
        }
    }

// -------------------------------------- SAVED STATE FLAG ----------------------------------------

    /**
     * Returns whether the screen state was saved.
     *
     * @return {@code true} if the state was saved in {@link #onSaveState(Bundle)} and the screen
     * was not paused since, or the screen was created with a saved state.
     */
    protected boolean hasSavedState() {
        return mHasSavedState;
    }

// ----------------------------------- API FROM ACTIVITY ------------------------------------------

    @NonNull
    protected Resources getResources() {
        return getActivity().getResources();
    }

    /**
     * Returns a localized string from the activity resources.
     *
     * @param stringResId to find localized string.
     *
     * @return specific string to default {@code Resources}.
     */
    @NonNull
    protected String getString(@StringRes int stringResId) {
        return getActivity().getString(stringResId);
    }

    /**
     * Returns a localized and formatted string from the activity resources.
     *
     * @param stringResId     to find a message.
     * @param formattedParams to be substituted into concrete string.
     *
     * @return specific string, accurately formatted by {@code formattedParams}.
     */
    @NonNull
    protected String getString(@StringRes int stringResId, Object... formattedParams) {
        return getActivity().getString(stringResId, formattedParams);
    }

// ----------------------------------- POSTING RUNNABLES ------------------------------------------

    /**
     * Posts work to the screen handler; pending work is removed when the screen is destroyed.
     *
     * @param runnable Work to be done in UI thread.
     *
     * @return {@code true} in case of the runnable was successfully added to a scheduling queue.
     */
    protected boolean post(@NonNull Runnable runnable) {
        // The runnable is tracked so removeCallbacks() can cancel it. Tracked runnables are kept
        // until removeCallbacks() runs, even after they have finished.
        mScheduledTasks.add(runnable);
        return mHandler.post(runnable);
    }

    /**
     * Requests runnable posting to main thread after specified {@code delayMillis}.
     *
     * @param runnable     to schedule.
     * @param delayMillis  milliseconds to delay posting this runnable on queue.
     *
     * @return {@code true} if the Runnable was successfully placed in to the message queue.  Returns
     * {@code false} on failure, usually because the looper processing the message queue is exiting.
     */
    protected boolean post(@NonNull Runnable runnable, @IntRange(from = 0) int delayMillis) {
        mScheduledTasks.add(runnable);
        return mHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes all scheduled runnables from the handler.
     */
    protected void removeCallbacks() {
        for (Runnable pendingRunnable : mScheduledTasks) {
            mHandler.removeCallbacks(pendingRunnable);
        }
        mScheduledTasks.clear();
    }

    /**
     * Remove runnable from handler callbacks.
     */
    protected void removeCallbacks(@NonNull Runnable runnable) {
        // This cancels the runnable in the handler but leaves it in mScheduledTasks.
        mHandler.removeCallbacks(runnable);
    }

    protected void dispose(@Nullable Disposable disposable) {
        if (disposable != null) {
           disposable.dispose();
        }
    }

    /**
     * This all-in method helps to hide soft keyboard when it is shown and some action
     * opening new screen.
     *
     * @return {@code true} if keyboard was hidden successfully, {@code false} otherwise
     */
    protected final boolean hideKeyboard() {
        try {
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getLayout().getApplicationWindowToken(), 0);
            return true;
        } catch (Exception exc) {
            Log.e(mName, "Hiding keyboard failed", exc);
            return false;
        }
    }

    /**
     * Key used to persist this screen's dialogs; defaults to the screen name.
     */
    protected String getPersistenceKey() {
        return getName();
    }

    /**
     * Returns a persistence key for the specific dialog related for current
     * screen. Default dialog persistence key looks like:
     * <pre>
     *     DIALOG_OWNER_[CURRENT_SCREEN_PERSISTENCE_KEY]-[SPECIFIC_DIALOG_ID]
     * </pre>
     *
     * @param dialogId to be used for exact Dialog detection
     *
     * @return a persistence key for root screen and desired Dialog related from it
     */
    @NonNull
    protected String getDialogPersistenceKey(int dialogId) {
        return "DIALOG_OWNER_" + getPersistenceKey() + "-" + dialogId;
    }

// -------------------------------------- ACTIVITY CALLBACKS --------------------------------------

    /**
     * Called with the activity result, so every screen can handle its own
     * requestCode/resultCode.
     */
    @Override
    @CallSuper
    @MainThread
    public void onActivityResult(@Nullable Activity activity, int requestCode,
                                 int resultCode, @Nullable Intent data) {
        debug(String.format(
                "Activity result! Activity = %s, requestCode = %s, resultCode = %s, " +
                        "data = %s", activity, requestCode, resultCode, data));
    }

    @Override
    @CallSuper
    @MainThread
    public void onNewConfig(@Nullable Bundle config) {
        debug("Screen config changed: " + config);
    }

// ------------------------------------ LIFECYCLE CALLBACK ----------------------------------------

    @Override
    @MainThread
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        debug("Screen creating... Bundle is " + savedInstanceState);

        boolean isMultiWindowState =
                mScreenManager.isMultiWindowState() || mScreenManager.wasMultiWindowState();

        // After a restore in multi-window mode, recoloring is moved from onStart to onResume.
        if (this.hasSavedState() && isMultiWindowState) {
            this.setDelayedColoring(true);
        }

        this.mIgnoreUpButton = savedInstanceState != null && savedInstanceState
                .getBoolean(IGNORE_UP_BUTTON, false);

        this.mTabletMode = AndroidUtils.Screen.isTablet(getActivity());

        this.mInsideCallScreen = savedInstanceState != null && savedInstanceState
                .getBoolean(INSIDE_CALL_SCREEN, false);

        // This must be set before the multi-window check below reads hasSavedState(). As written,
        // that check runs first and reads the value left from the previous cycle.
        this.mHasSavedState = (savedInstanceState != null && savedInstanceState
                .getBoolean("KEY_SAVED_STATE", false));

        // Inflate defined by developer menu
        inflateMenu(MENU_INFLATION_NORMAL);

        // Restore menu state in case if it was saved before
        if (mToolbar != null && savedInstanceState != null && savedInstanceState.containsKey(
                this.getName() + KEY_TOOLBAR_STATE)) {
            mToolbar.onRestoreInstanceState(savedInstanceState
                    .getParcelable(this.getName() + KEY_TOOLBAR_STATE));
        }

        if (savedInstanceState != null) {
            // The flag is consumed here so that a later restore from the same bundle does not hide
            // the up button again.
            savedInstanceState.remove(IGNORE_UP_BUTTON);
        }

        // And show all Dialogs that was not dismissed before
        post(() ->
            showPersistentDialogs(savedInstanceState));
    }

    @Override
    @MainThread
    @CallSuper
    public void onRestart() {
        debug("Screen restarting...");
    }

    /**
     * If you want to override this method don't forget to call super() at the beginning!
     */
    @Override
    @MainThread
    @CallSuper
    public void onStart(@Nullable Bundle bundle) {
        debug("Screen starting... Bundle is " + bundle);
        updateTitle();
        updateUpNavigation();
        reopenDialogs();

        if (!mDelayedColoring) {
            recolorAll();
        }

            getPresenter().subscribeColorObserver(this);
            getPresenter().subscribePermissionsRequestObserver(mPermissionsRequestObserver);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    @MainThread
    @CallSuper
    public void onRestoreState(@NonNull Bundle savedInstanceState) {
        debug("Screen restore requested with " + savedInstanceState);
    }

    /**
     * If you want to override this method don't forget to call super() at the beginning!
     */
    @Override
    @MainThread
    @CallSuper
    public void onResume() {
        // The screen is not reported when it is itself the coordinator.
        if (getCoordinator() != this) {
            Analytics.setCurrentScreen(getActivity(), getName(), getClass().toString());
        }

        debug("Screen resuming...");
        if (mDelayedColoring) {
            recolorAll();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    @MainThread
    @CallSuper
    public void onPause(boolean isFinishing) {
        debug("Screen pausing, activity is " + (isFinishing ? "" : "not ") + "finishing...");

        // Any pause invalidates the saved-state flag. It becomes true again only in onSaveState,
        // and onDestroy reads it to decide whether to destroy the presenter.
        mHasSavedState = false;
        dismissPopup();
        // Hiding the keyboard is scheduled as foreground work rather than done inline during
        // pause.
        ThreadExecutors.scheduleForegroundWork(() -> hideKeyboard());
    }

    /**
     * If you want to override this method don't forget to call super() at the beginning!
     */
    @SuppressLint("MissingSuperCall")
    @Override
    @MainThread
    @CallSuper
    public void onSaveState(@NonNull Bundle outState) {
        debug("Screen save requested with " + outState);

        if (mToolbar != null) {
            outState.putParcelable(this.getName() + KEY_TOOLBAR_STATE,
                    mToolbar.onSaveInstanceState());
        }

        // This marks the state as saved so that onDestroy keeps the presenter of a high-memory
        // screen.
        mHasSavedState = true;

        // Save all dialogs that currently displaying
        storePersistentDialogIds(outState);
    }

    /**
     * If you want to override this method don't forget to call super() at the end!
     */
    @Override
    @MainThread
    @CallSuper
    public void onStop(boolean isFinishing) {
        debug("Screen stopping, activity is " + (isFinishing ? "" : "not ") + "finishing...");
        // Showing dialogs are only hidden, so reopenDialogs in onStart can show them again.
        // Dialogs that are no longer showing are dropped from tracking.
        hideDialogs();
        getPresenter().unsubscribeColorObserver();
        getPresenter().unsubscribePermissionsRequestObserver();
        // clear() disposes every subscription but keeps the container usable, so onStart can add
        // new ones.
        mStartStopDisposables.clear();
    }

    /**
     * If you want to override this method don't forget to call super() at the end!
     */
    @Override
    @MainThread
    @CallSuper
    public void onDestroy(boolean isFinishing) {
        debug("Screen destroying, activity is " + (isFinishing ? "" : "not ") + "finishing...");
        // Every runnable posted through post() is cancelled, so none runs against a destroyed
        // screen.
        removeCallbacks();
        dismissDialogs();

        if (mToolbar != null) {
            mToolbar.setOnMenuItemClickListener(null);
        }

        // The presenter is destroyed only for a high-memory screen whose state was not saved.
        // Otherwise it is kept so a restored screen finds it again.
        if (!hasSavedState() && isHighMemoryScreen()) {
            destroyPresenter();
        }

        // After this, getView() returns null for every id.
        mInjectedViews.clear();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int hashCode() {
        // Hashing uses getName(), which falls back to the class name when mName is null.
        return this.toString().hashCode();
    }

// -------------------------------------- PERMISSIONS CHECK ---------------------------------------

    @CallSuper
    @Override
    public boolean checkPermission(@NonNull String permission) {
        // A granted permission also has its stored setting written through savePermissionSetting.
        boolean result = PermissionHandler.checkPermission(getActivity(), permission);
        if (result) {
            PermissionHandler.savePermissionSetting(getActivity(),
                    permission,
                    false,
                    Settings.get(getActivity().getApplicationContext()));
        }
        return result;
    }

    @CallSuper
    @Override
    public boolean isPermissionNeverAskChecked(@NonNull String permission) {
        return PermissionHandler.isPermissionNeverAskChecked(getActivity(), permission);
    }

    public final void requestPermission(String permission, int requestCode, String rationaleMessage) {
        final Set<String> perm = new HashSet<>();
        perm.add(permission);
        requestMultiplePermissions(perm, requestCode, rationaleMessage);
    }

    protected final void requestMultiplePermissions(Set<String> permissions,
                                                    int requestCode,
                                                    String rationaleMessage) {
        if (getActivity().getLifecycle()
                .getCurrentState() == Lifecycle.State.DESTROYED) {
            CrashInDebug.with(TAG, "Activity is destroyed");
            return;
        }
        if (permissions == null || permissions.size() == 0) {
            CrashInDebug.with(TAG, "No permissions to request.");
            return;
        }

        // Find denied permissions.
        Set<String> permissionsSet = PermissionHandler.checkMultiplePermissions(getActivity(), permissions);
        // If nothing is denied, no request or analytics event is sent.
        if (permissionsSet.isEmpty()) {
            // Everything is ok.
            return;
        }

        // Find permissions that are need to be explained.
        List<String> permissionsNeedExplanation = ListUtils.filter(permissionsSet, permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)
        );

        // Request permissions.
        if (!permissionsNeedExplanation.isEmpty()) {
            showPermissionsExplanationDialog(permissionsNeedExplanation.toArray(new String[permissionsNeedExplanation.size()]),
                    permissionsSet.toArray(new String[permissionsSet.size()]),
                    rationaleMessage,
                    requestCode);
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    permissionsSet.toArray(new String[permissionsSet.size()]),
                    requestCode);
        }

        Bundle extras = new Bundle(2);
        extras.putString("screen_name", getName());
        extras.putString("permission_name", StringUtils.join(", ", permissions.toArray(new String[0])));

        Analytics.send("permission_request", extras);
    }

    // ------------------------------------------------------- CALLBACKS ------------------------------------------------

    @Override
    @MainThread
    @CallSuper
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        Log.d(getName(), String.format("Permission result ready! RequestCode = %s, " +
                "permissions = %s, grantResults = %s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

        Bundle extras = new Bundle(2);
        extras.putString("screen_name", getName());
        extras.putString("permission_name", permissions.length == 0 ? "unknown" : permissions[0]);

        Analytics.send("permission_result", extras);
    }

    @MainThread
    @Override
    public void explanationDialogCancelled(int requestCode) {
    }

    @Override
    @MainThread
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return false;
    }

    @Override
    @MainThread
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    @MainThread
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    }

    @Override
    @MainThread
    public void onSoftKeyboardClosed() {
    }

    @Override
    @MainThread
    public void onSoftKeyboardOpen(int keyboardHeight) {
    }

    @MainThread
    public void onUserLeaveHint() {
    }

    @CallSuper
    public void updateMenuItems(@NonNull Menu menu, @Nullable String menuInflationStrategy) {
    }

// ------------------------------------------ OBJECTS ---------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractScreen)) return false;

        final AbstractScreen screen = (AbstractScreen) o;
        // Equality is by name only, to match hashCode. This assumes mName is set on this screen.
        return mName.equals(screen.mName);
    }

// --------------------------------------- PRIVATE METHODS ----------------------------------------

    /**
     * Show all {@link Dialog}s that was previously shown and not dismissed.
     *
     * @param original to be used for collecting state of Dialogs.
     */
    private void showPersistentDialogs(@Nullable Bundle original) {
        // First restore PersistentIds from Bundles, we can not detect from somewhere else what dialogs we need to create next
        ArrayList<OverlayStorageKey> persistentIds =
                (original != null ? original.getParcelableArrayList(KEY_DIALOG_IDS) : null);
        if (persistentIds != null) {
            // We store dialogs related to specified screen by it unique name
            String myOwnerId = getPersistenceKey();
            for (OverlayStorageKey uiStorageKey : persistentIds) {
                String dialogOwnerId = uiStorageKey.getScreenPersistenceKey();
                int dialogId = uiStorageKey.getOverlayId();
                if (myOwnerId.equals(dialogOwnerId)) {
                    // Look for Dialog arguments in the UI storage using the dialog persistence key
                    String uiDialogKey = getDialogPersistenceKey(dialogId);
                    Bundle persistentBundle = (Bundle) restore(uiDialogKey);

                    // If we found some arguments
                    if (persistentBundle != null) {
                        // Merge the saved state into the stored dialog arguments
                        persistentBundle.putAll(original);
                    } else {
                        // Otherwise use the saved state as dialog arguments
                        persistentBundle = original;
                    }
                    // Show desired by stored dialog id Dialog
                    showDialog(dialogId, persistentBundle);
                }
            }
        }
    }

    /**
     * Converts current {@link DialogDescriptor} links from {@link #mDialogs} into a
     * {@code OverlayStorageKey} instances and stores them into placed {@code Bundle}
     */
    private void storePersistentDialogIds(@NonNull Bundle target) {
        // The list already in the bundle is extended rather than replaced, so the dialog keys of
        // several screens saved into one bundle all survive.
        ArrayList<OverlayStorageKey> dialogKeys =
                target.getParcelableArrayList(KEY_DIALOG_IDS);
        if (dialogKeys == null) {
            dialogKeys = new ArrayList<>();
        }
        int numItems = mDialogs.size();
        for (int index = 0; index < numItems; index++) {
            dialogKeys.add(new OverlayStorageKey(getPersistenceKey(), mDialogs.keyAt(index)));
        }
        target.putParcelableArrayList(KEY_DIALOG_IDS, dialogKeys);
    }

    protected void checkWiFiWarning() {
        if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
            long currentShowTime = new Date().getTime();
            // mPreviousShowTime is static, so the 5000 ms window is shared by every screen. A
            // second warning within 5 seconds of the last one on any screen is skipped.
            if ((currentShowTime - mPreviousShowTime) > SHOW_WI_FI_WARNING_WINDOW) {
                mPreviousShowTime = currentShowTime;
                showDialog(DIALOG_WIFI_WARNING);
            }
        }
    }

    protected void abortScreenCreation() {
        // This is posted so the screen finishes its current lifecycle step before it leaves,
        // either by closing its holder dialog or by going up in the flow.
        post(() -> {
            if (isInsideDialog()) {
                dismissScreenHolderDialog();
            } else {
                mCoordinator.flow().goUp();
            }
        });
    }

// -------------------------------------------- ENUM ------------------------------------------------

    public enum EScreenState {

        // Created & initialized
        CREATED,

        // Was in stopped state but now moves to started
        RESTARTED,

        // Started and visible
        STARTED,

        // Fully operational, running and foreground
        RESUMED,

        // Moves to background, but still visible
        PAUSED,

        // Completely not visible screen
        STOPPED,

        // Not alive screen
        DESTROYED,

        // Initial value
        NONE;

        /**
         * Decides whether this screen may move to nextScreenState while the host activity is in
         * hostActivityState. Both the screen's own order and the activity's state must allow it,
         * and restoredState=true waives the activity check. Any next state not listed in the switch,
         * such as NONE, is always refused.
         */
        public boolean canTransitionTo(@NonNull EScreenState nextScreenState,
                                       @NonNull EActivityState hostActivityState,
                                       boolean restoredState) {
            boolean canMakeStateTransition = false;
            boolean validActivityState = false;

            switch (nextScreenState) {
                case CREATED:

                    // The host activity must have left its initial state, unless the state is restored.
                    validActivityState = ((hostActivityState != EActivityState.NONE) || restoredState);

                    // Beyond the state, the screen should not come at the initial state of creation.
                    canMakeStateTransition = (this == NONE && validActivityState);
                    break;
                case RESTARTED:
                    canMakeStateTransition = (this == STOPPED);
                    validActivityState =
                            (hostActivityState == EActivityState.RESTARTED || restoredState);
                    break;
                case STARTED:

                    // To be visible screen should be in any of state:
                    // 1. STOPPED -> just restart
                    // 2. RESTARTED -> just start
                    // 3. CREATED -> first start
                    canMakeStateTransition =
                            this == STOPPED || this == RESTARTED ||
                                    this == CREATED;

                    // The host activity must be in one of these states, unless the state is restored.
                    validActivityState = ((hostActivityState == EActivityState.STARTED ||
                            hostActivityState == EActivityState.RESUMED ||
                            hostActivityState == EActivityState.RESTARTED ||
                            hostActivityState == EActivityState.PAUSED) || restoredState);
                    break;
                case RESUMED:
                    canMakeStateTransition = (this == PAUSED || this == STARTED);
                    validActivityState = (hostActivityState == EActivityState.RESUMED || restoredState);
                    break;
                case PAUSED:
                    // PAUSED and STOPPED rely on enum order: the move is allowed only from a state
                    // declared earlier that is not CREATED. For example, RESUMED (ordinal 3) may
                    // pause (ordinal 4), but STOPPED (ordinal 5) may not. Reordering the constants
                    // changes these rules.
                    canMakeStateTransition =
                            this != CREATED && this.ordinal() < nextScreenState.ordinal();
                    validActivityState = ((hostActivityState == EActivityState.CREATED ||
                            hostActivityState == EActivityState.RESTARTED ||
                            hostActivityState == EActivityState.STARTED ||
                            hostActivityState == EActivityState.RESUMED ||
                            hostActivityState == EActivityState.PAUSED) || restoredState);
                    break;
                case STOPPED:
                    canMakeStateTransition =
                            this != CREATED && this.ordinal() < nextScreenState.ordinal();
                    validActivityState = ((hostActivityState == EActivityState.CREATED ||
                            hostActivityState == EActivityState.RESTARTED ||
                            hostActivityState == EActivityState.STARTED ||
                            hostActivityState == EActivityState.RESUMED ||
                            hostActivityState == EActivityState.PAUSED ||
                            hostActivityState == EActivityState.STOPPED) || restoredState);
                    break;
                case DESTROYED:
                    // Any state declared before DESTROYED may be destroyed, including CREATED.
                    // NONE is declared last, so a screen that was never created can never move to
                    // DESTROYED.
                    canMakeStateTransition = this.ordinal() < nextScreenState.ordinal();
                    validActivityState = ((hostActivityState == EActivityState.CREATED ||
                            hostActivityState == EActivityState.RESTARTED ||
                            hostActivityState == EActivityState.STARTED ||
                            hostActivityState == EActivityState.RESUMED ||
                            hostActivityState == EActivityState.PAUSED ||
                            hostActivityState == EActivityState.STOPPED ||
                            hostActivityState == EActivityState.DESTROYED)
                            || restoredState);
                    break;
            }
            return canMakeStateTransition && validActivityState;
        }
    }
    private AbstractPresenter.IPermissionsRequestObserver mPermissionsRequestObserver =
            new AbstractPresenter.IPermissionsRequestObserver() {

                @Override
                public void requestOnePermission(String permission, int requestCode, String reason) {
                    requestPermission(permission, requestCode, reason);
                }

                @Override
                public void requestMultiplePermissions(Set<String> permissions, int requestCode, String reason) {
                    AbstractScreen.this.requestMultiplePermissions(permissions, requestCode, reason);
                }
            };
}

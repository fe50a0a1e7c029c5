/*
 * The screen interface the framework drives. Accessors fix a screen's identity (descriptor, parent
 * and name), its host (coordinator, holder dialog or pager), its state and its views. The on*
 * methods pass the screen the activity's lifecycle, results, keys and keyboard changes. The
 * Presenter type parameter ties each screen to the presenter class that getPresenter returns.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState;
import com.lanvino.common.uireusable.ScreenPagerAdapter;

/**
 * What the ScreenManager, the coordinators and the holders do with a screen: its lifecycle as
 * the activity and the navigation drive it, its place in the screen list and where it is shown.
 */
public interface IScreenActions<Presenter extends AbstractPresenter> {

    Presenter getPresenter();

    boolean destroyPresenter();

    String getTitle();

    TextView getTitleView();

    void updateTitle();

    String getName();

    void setName(String name);

    ICoordinator getCoordinator();

    void setCoordinator(ICoordinator coordinator);

    IScreenEnum getDescriptor();

    void setDescriptor(IScreenEnum descriptor);

    IScreenEnum getParent();

    void setParent(IScreenEnum parent);

    EScreenState getState();

    void setState(EScreenState screenState);

    boolean isStateRestored();

    boolean isVisible();

    boolean isHighMemoryScreen();

    boolean shouldStayUnderKeyboard();

    ViewGroup getLayout();

    int getMenuId();

    Toolbar getToolbar();

    boolean isInsideDialog();

    void dismissScreenHolderDialog();

    /**
     * Accepts null, which leaves the screen with no holder dialog.
     */
    void setScreenHolderDialog(@Nullable ScreenHolderDialog dialog);

    ScreenHolderDialog getScreenHolderDialog();

    /**
     * Accepts null, which leaves the screen with no holder pager.
     */
    void setScreenHolderPager(@Nullable ScreenPagerAdapter screenHolderPager);

    boolean isInsidePager();

    boolean isInTabletMode();

    boolean isInsideCallScreen();

    void setResultDestination(@Nullable String resultDestination);

    /**
     * Delivers extras sent by another screen; from is the sender's descriptor.
     */
    void onNewMessage(@NonNull Bundle extras, @NonNull IScreenEnum from);

    void onNewConfig(@Nullable Bundle config);

    void onCreate(@Nullable Bundle savedInstanceState);

    void onStart(@Nullable Bundle bundle);

    void onRestart();

    void onRestoreState(@NonNull Bundle savedInstanceState);

    void onResume();

    /**
     * isFinishing tells the screen whether the activity is finishing, so it can tell a final
     * teardown from a temporary pause; onStop and onDestroy take the same flag.
     */
    void onPause(boolean isFinishing);

    void onSaveState(@NonNull Bundle outState);

    void onStop(boolean isFinishing);

    void onDestroy(boolean isFinishing);

    void onActivityResult(@Nullable Activity activity, int requestCode, int resultCode, @Nullable Intent data);

    /**
     * The boolean result reports whether the screen consumed the back press.
     */
    boolean onBackPressed(boolean fromSystem);

    boolean onKeyDown(int keyCode, @NonNull KeyEvent event);

    boolean checkPermission(@NonNull String permission);

    boolean isPermissionNeverAskChecked(@NonNull String permission);

    void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig);

    void onSoftKeyboardClosed();

    /**
     * Receives the keyboard height along with the open event, so the layout can make room for the
     * keyboard.
     */
    void onSoftKeyboardOpen(int keyboardHeight);
}

/*
 * Base class for screen presenters, holding at most one screen observer, one color observer and
 * one permission-request observer at a time. After onCreate, changes to the settings in
 * ColorSettings are passed to the color observer on the UI thread. firePresenterEvent sends events
 * to the screen observer, either inline or posted, and permission requests are posted to the
 * permission-request observer. Permission results and cancelled explanation dialogs go to the
 * permission helper from mLazy. onCreate attaches the settings listener, and onDestroy detaches it
 * and then clears the field, so onCreate has to run before onDestroy.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.kotlin.ListUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractPresenter
    implements
    IPresenterActions, ActivityCompat.OnRequestPermissionsResultCallback, IPermissionExplanationCallback
{

    /**
     * Every setting whose change triggers onColorsChanged. UseRawLogoImages is listed too, so the
     * callback is not only about color values.
     */
    public static final Set<ESetting> ColorSettings = EnumSet.of(
        ESetting.ColorBrandDefault,
        ESetting.ColorBrandTint,
        ESetting.ColorSelection,
        ESetting.ColorTabBar,
        ESetting.ColorTabBarSelection,
        ESetting.ColorNavBar,
        ESetting.ColorCallNavBar,
        ESetting.ColorAuxNavBar,
        ESetting.ColorSearchBar,
        ESetting.ColorSegControl,
        ESetting.ColorTabNormal,
        ESetting.ColorTabSelected,
        ESetting.ColorPhoneCall,
        ESetting.ColorPhoneNumberBackground,
        ESetting.ColorPhoneNumberText,
        ESetting.ColorPhoneBackground,
        ESetting.ColorPhoneBackgroundExt,
        ESetting.ColorPhoneBackgroundDividers,
        ESetting.ColorPhoneText,
        ESetting.ColorPhoneSelection,
        ESetting.ColorCallKeypadBackground,
        ESetting.ColorCallText,
        ESetting.ColorCallBackground,
        ESetting.ColorAboutText,
        ESetting.ColorCallSelection,
        ESetting.ColorTabIcon,
        ESetting.ColorFilterIcon,
        ESetting.ColorBlack,
        ESetting.ColorWhite,
        ESetting.ColorTransparent,
        ESetting.ColorHangup,
        ESetting.UseRawLogoImages
    );

    /**
     * This refers to the same shared set, not a copy, so a presenter listens for exactly
     * ColorSettings.
     */
    private final Set<ESetting> mObservedSettings = ColorSettings;
    private final String mName;
    protected IPresenterObserver mObserver;
    protected IColorChangedObserver mColorObserver;
    private IPermissionsRequestObserver mPermissionsRequestObserver;

    protected AbstractPresenter() {
        // The runtime subclass's simple name, used as the log tag so that messages name the
        // concrete presenter.
        mName = getClass().getSimpleName();
    }

    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    /**
     * The settings callback may run on any thread, so it posts to the UI thread. It reads
     * mColorObserver again inside the posted code, so an observer removed after the change but
     * before the post runs is not called.
     */
    private ISettingsObserver mControllerColorChangeObserver = new ISettingsObserver() {
        @Override
        public void onSettingsChanged(final Set<ESetting> _change) {
            post(() -> {
                if (mColorObserver != null) {
                    mColorObserver.onColorsChanged(_change);
                }
            });
        }
    };

    /**
     * This is built during field initialization with this, so it already exists before the
     * subclass constructor body runs.
     */
    protected AbstractPresenterLazies mLazy = new AbstractPresenterLazies(this);

    @CallSuper
    @MainThread
    @Override
    public void onAppShuttingDown() {
        debug("onAppShuttingDown() called");
        // This drops the screen observer through the normal path, so onUnsubscribe still runs if a
        // screen was subscribed.
        unsubscribe();
    }

    @CallSuper
    @MainThread
    @Override
    public void onCreate() {
        debug("onCreate() called");
        // The listener is registered only for mObservedSettings, so other setting changes never
        // reach the color observer.
        getSettings().attachWeakObserver(mControllerColorChangeObserver, mObservedSettings);
    }

    @Override
    @MainThread
    public void onLowMemory() {
        // Override me!
    }

    @CallSuper
    @MainThread
    @Override
    public void onDestroy() {
        debug("onDestroy() called");
        getSettings().detachObserver(mControllerColorChangeObserver);
        // Detaching has to come before the field is cleared, because detachObserver needs the same
        // reference that was attached.
        mControllerColorChangeObserver = null;
    }

    protected void debug(String _message) {
        // Nothing is logged unless the client is in debug mode, so these messages cost only the
        // string building in release.
        if (ClientConfig.get().isDebugMode()) {
            Log.d(mName, _message);
        }
    }

    @NonNull
    protected Resources getResources() {
        return getContext().getResources();
    }

    @NonNull
    public String getString(int _id) {
        return getContext().getString(_id);
    }

    @NonNull
    public String getString(int _id, Object... _args) {
        return getContext().getString(_id, _args);
    }

    @CallSuper
    @MainThread
    @Override
    public void onActivityResult(Activity _activity, int _requestCode, int _resultCode, @Nullable final Intent _data) {
        debug(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s", _activity,
            _requestCode, _resultCode, _data));
    }

    @Override
    public void subscribeColorObserver(@NonNull final IColorChangedObserver _observer) {
        // A new color observer replaces the current one, and the old one is only logged and
        // dropped, not notified.
        if (mColorObserver != null) {
            unsubscribeColorObserver();
        }
        debug("Subscribing color change observer " + _observer.getClass().getSimpleName());
        mColorObserver = _observer;
    }

    @Override
    public void unsubscribeColorObserver() {
        if (mColorObserver == null) {
            debug("Cannot unsubscribe a 'null' color change observer");
        } else {
            debug("Unsubscribing color change observer " + mColorObserver.getClass().getSimpleName());
            mColorObserver = null;
        }
    }

    public void subscribePermissionsRequestObserver(@NonNull final IPermissionsRequestObserver _observer) {
        mPermissionsRequestObserver = _observer;
    }

    public void unsubscribePermissionsRequestObserver() {
        mPermissionsRequestObserver = null;
    }

    @CallSuper
    @Override
    public final synchronized void subscribe(@NonNull final IPresenterObserver _observer) {
        if (mObserver != null) {
            unsubscribe();
        }
        debug("Subscribing observer " + _observer.getClass().getSimpleName());
        mObserver = _observer;
        onSubscribe();
    }

    @CallSuper
    @MainThread
    protected void onSubscribe() {
        debug("Screen subscribed");
    }

    @CallSuper
    @Override
    public final synchronized void unsubscribe() {
        // Unsubscribing with no observer only logs, so onUnsubscribe runs at most once per
        // subscribe.
        if (mObserver == null) {
            debug("Cannot unsubscribe a 'null' observer");
        } else {
            debug("Unsubscribing observer " + mObserver.getClass().getSimpleName());
            mObserver = null;
            onUnsubscribe();
        }
    }

    @CallSuper
    @MainThread
    protected void onUnsubscribe() {
        debug("Screen unsubscribed");
    }

    /**
     * Every public overload ends in the three-argument form, with null data and a delay of 0 where
     * none is given.
     */
    public final void firePresenterEvent(@NonNull final IPresenterEventTypeEnum _eventType) {
        firePresenterEvent(_eventType, null, 0);
    }

    protected final <EventType extends IPresenterEventTypeEnum>
    void firePresenterEventDelayed(@NonNull final EventType _eventType, final int _delay) {
        firePresenterEvent(_eventType, null, _delay);
    }

    public final void firePresenterEvent(@NonNull final IPresenterEventTypeEnum _eventType, @Nullable final Object _eventData) {
        firePresenterEvent(_eventType, _eventData, 0);
    }

    protected final <EventType extends IPresenterEventTypeEnum, EventData>
    void firePresenterEvent(@NonNull final EventType _eventType, @Nullable final EventData _eventData, final int _delay) {
        final PresenterEvent event = new PresenterEvent(_eventType, _eventData);
        // If no observer is subscribed when the event fires, the event is dropped, not queued for
        // a later subscriber.
        if (mObserver == null) {
            debug("No observer found for " + _eventType.toString());
        } else {
            Runnable r = () -> {
                // The observer is read when the runnable runs, not when the event fires. For
                // example, an event fired with delay 500 whose screen unsubscribes at 200 ms is
                // dropped, and one whose screen is replaced goes to the new screen.
                IPresenterObserver observer = mObserver;
                if (observer != null) {
                    observer.onPresenterEvent(event);
                }
            };
            // Only a delay of exactly 0 may run inline, and any other value, negative ones
            // included, goes to the delayed post.
            if (_delay == 0) {
                // Run directly when already on the main thread, otherwise post to it
                if (AndroidUtils.isThisMainThread()) {
                    r.run();
                } else {
                    post(r);
                }
            } else {
                post(r, _delay);
            }
        }
    }

    @NonNull
    public Context getContext() {
        // This is always the application context, so getResources and getString resolve against
        // application resources, not an Activity theme.
        return BriaGraph.application;
    }

    /**
     * Schedules work on the heavy-work executor.
     */
    protected final boolean offloadHeavyWork(@NonNull Runnable _runnable) {
        // The returned value is whatever the executor's scheduling call reports.
        return ThreadExecutors.scheduleHeavyWork(_runnable);
    }

    /**
     * Schedules work on the light-work executor.
     */
    protected final boolean offloadLightWork(@NonNull final Runnable _work) {
        return ThreadExecutors.scheduleLightWork(_work);
    }

    /**
     * Posts an action to the UI thread.
     *
     * @param _runnable any code to be run in the UI thread
     */
    protected boolean post(@NonNull final Runnable _runnable) {
        return ThreadExecutors.scheduleForegroundWork(_runnable);
    }

    protected boolean post(@NonNull final Runnable _runnable, final int _delay) {
        return ThreadExecutors.scheduleForegroundWork(_runnable, _delay);
    }

    /**
     * Asks the permissions request observer, on the UI thread, to request one permission.
     */
    protected final void requestOnePermission(@NonNull final String _permission, final int permission_response, final String _rationaleText) {
        // The observer is copied to a local, so the posted request goes to the observer present at
        // call time even if it is unsubscribed before the post runs. With no observer, the request
        // is logged and dropped.
        IPermissionsRequestObserver observer = mPermissionsRequestObserver;
        if (observer == null) {
            Log.e(mName, "mPermissionsRequestObserver is null.");
            return;
        }
        post(() -> observer.requestOnePermission(_permission, permission_response, _rationaleText));
    }

    /**
     * Asks the permissions request observer, on the UI thread, to request several permissions.
     */
    public final void requestMultiplePermissions(final Set<String> _permissionsList,
                                @IntRange(from = 0L) int _requestCode,
                                String _explanation) {
        IPermissionsRequestObserver observer = mPermissionsRequestObserver;
        if (observer == null) {
            Log.e(mName, "mPermissionsRequestObserver is null.");
            return;
        }
        post(() -> observer.requestMultiplePermissions(_permissionsList, _requestCode, _explanation));
    }

    @Override
    public void explanationDialogCancelled(final int permission_response_code) {
        // A cancelled explanation dialog is reported to the helper as a denial.
        mLazy.getPermissionHelper().handlePermissionResult(permission_response_code, false);
    }

    /**
     * Passes to the permission helper whether all requested permissions were granted.
     */
    @CallSuper
    @MainThread
    @Override
    public void onRequestPermissionsResult(
        final int permission_response_code, final @NonNull String[] permissions, final @NonNull int[] grantResults)
    {
        Log.d(mName, String.format("Permission result ready! RequestCode = %s, permissions = %s, grantResults = %s",
            permission_response_code, Arrays.toString(permissions), Arrays.toString(grantResults)));

        // An empty result array is treated as a cancelled system dialog, and it returns without
        // telling the permission helper, unlike explanationDialogCancelled, which reports false.
        if (grantResults.length == 0) {
            Log.d(mName, "Permission dialog was canceled. Request code: " + permission_response_code);
            return;
        }

        // The request counts as granted only if every entry is PERMISSION_GRANTED. For example,
        // {GRANTED, DENIED} gives false. The array cannot be empty here, because that case
        // returned above.
        boolean granted = ListUtils.all(grantResults, _p -> _p == PackageManager.PERMISSION_GRANTED);
        mLazy.getPermissionHelper().handlePermissionResult(permission_response_code, granted);
    }

    public String getToolbarColor()
    {
        // The toolbar uses the ColorNavBar setting as a raw string.
        return getSettings().getStr(ESetting.ColorNavBar);
    }

    /**
     * These null-tolerant helpers let callers tear down fields that may never have been set.
     * clear() on a CompositeDisposable disposes its contents but leaves the container usable,
     * whereas dispose() ends the disposable itself.
     */
    protected void dispose(@Nullable final Disposable _disposable) {
        if (_disposable != null) {
            _disposable.dispose();
        }
    }

    protected void clear(@Nullable final CompositeDisposable _disposable) {
        if (_disposable != null) {
            _disposable.clear();
        }
    }

    public boolean isWifiOnlyRegistration() {
        return getSettings().getBool(ESetting.FeatureWifiOnlyRegistration);
    }

    public boolean noWiFiConnectivity() {
        // Any connection type other than WIFI, including no connection, counts as having no Wi-Fi.
        return BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI;
    }

    /**
     * Implemented on the UI side, which shows the system permission dialogs for this presenter.
     */
    public interface IPermissionsRequestObserver
    {
        void requestOnePermission(final String permission, final int permission_response, final String _rationaleText);

        void requestMultiplePermissions(final Set<String> _permissionsList, final int _requestCode, String _explanation);
    }
}

/*
 * Forwards every push-controller call to one of two delegates, PushController or
 * PublicPushController, chosen by the volatile flag mIsPublicPush. The flag is first read from the
 * PushAccountsManagedByClient setting in onStartCtrl. It can later flip when that setting changes
 * or when processPushNotify sees a push message of the other kind. A switch destroys the active
 * delegate, moves every recorded observer to the other one, and replays start, ready and
 * stack-manager callbacks so the new delegate catches up with the proxy's own lifecycle. When
 * ready, the proxy also makes sure a push token is stored and subscribes to the push message
 * dispatcher on an IO thread.
 */
package com.lanvino.common.controller.push_old;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class PushControllerProxy extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions>
        implements IPushCtrlActions, ISettingsObserver {

    private static final String TAG = "PushControllerProxy";

    /**
     * Passed as the request code to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private PushController mPushCtrl;
    private PublicPushController mPublicPushCtrl;

    private Settings mSettingsCtrl;

    /**
     * Written from processPushNotify on an IO scheduler thread and read by every delegating
     * method, so it is volatile; until onStartCtrl runs it is false, so earlier calls go to
     * PushController.
     */
    private volatile boolean mIsPublicPush;

    private Disposable mPushDispatcherDisposable;
    private Disposable mTokenFetchDisposable;

    private SipStackManager mStackManager;

    /**
     * Holds every observer attached through the proxy so a controller switch can move them to the
     * incoming delegate.
     */
    private List<IPushCtrlObserver> mIPushCtrlObservers = new ArrayList<>(3);

    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.PushAccountsManagedByClient
    );

    /**
     * Event names that select the public controller in processPushNotify; any other non-null
     * event, apart from the two it excludes, selects PushController.
     */
    private final List<String> mPublicPushMessages = Arrays.asList(
            "tunnelInvite",
            "pushKeepAlive",
            "tunnelNotify",
            "cancel",
            "serviceError",
            "tunnelMessage",
            "xmppIm",
            "tunnelTest"
    );

    /**
     * Both delegates exist from construction, but only the one picked in onStartCtrl gets
     * lifecycle calls until a switch.
     */
    public PushControllerProxy(@NonNull Context appContext) {
        super(appContext);
        mPublicPushCtrl = new PublicPushController(appContext);
        mPushCtrl = new PushController(appContext);
    }

    @Override
    public void attachWeakObserver(IPushCtrlObserver aObserver) {
        if (mIsPublicPush) {
            mPublicPushCtrl.attachWeakObserver(aObserver);
        } else {
            mPushCtrl.attachWeakObserver(aObserver);
        }
        // Recorded whichever delegate took it, so a later switch can reattach it; adding the same
        // observer twice stores it twice.
        mIPushCtrlObservers.add(aObserver);
    }

    @Override
    public void detachObserver(IPushCtrlObserver aObserver) {
        if (mIsPublicPush) {
            mPublicPushCtrl.detachObserver(aObserver);
        } else {
            mPushCtrl.detachObserver(aObserver);
        }
        // List.remove drops only the first matching entry.
        mIPushCtrlObservers.remove(aObserver);
    }

    @Override
    public void onStartCtrl() {
        Log.d(TAG, "onStartCtrl");
        super.onStartCtrl();

        mSettingsCtrl = BriaGraph.INSTANCE.getSettings();
        mIsPublicPush = mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient);
        // Only changes to PushAccountsManagedByClient reach onSettingsChanged.
        mSettingsCtrl.attachWeakObserver(this, mObservedSettings);
        if (mIsPublicPush) {
            mPublicPushCtrl.onStartCtrl();
        } else {
            mPushCtrl.onStartCtrl();
        }
    }

    @SuppressLint("RxSubscribeOnError")
    @Override
    public void onReadyCtrl() {
        super.onReadyCtrl();
        Log.d(TAG, "onReadyCtrl");

        if (mIsPublicPush) {
            // Only a started controller that is not ready yet gets readied
            if (mPublicPushCtrl.isControllerStarted() && !mPublicPushCtrl.isControllerReady()) {
                mPublicPushCtrl.onReadyCtrl();
            }
        } else {
            // PushController is readied without the started/ready check applied to the public one.
            mPushCtrl.onReadyCtrl();
        }

        // This only starts a network fetch when no stored token matches the current app version.
        fetchPushToken();

        // Bundles are handled on the IO scheduler, so processPushNotify and any controller switch
        // it triggers run off the main thread.
        mPushDispatcherDisposable = getPushMessageDispatcher().getObservable()
                .observeOn(Schedulers.io())
                .subscribe(this::processPushNotify);
    }

    @Override
    public void onDestroyCtrl() {
        Log.d(TAG, "onDestroyCtrl");
        super.onDestroyCtrl();

        // Both subscriptions end before the delegate is destroyed, so no push message can start a
        // switch during teardown.
        dispose(mPushDispatcherDisposable);
        dispose(mTokenFetchDisposable);

        if (mIsPublicPush) {
            mPublicPushCtrl.onDestroyCtrl();
        } else {
            mPushCtrl.onDestroyCtrl();
        }
        mSettingsCtrl.detachObserver(this);

    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager stackManager) {
        super.onStackManagerInitialized(stackManager);

        // Kept so a delegate started by a later switch can still be handed the stack manager.
        mStackManager = stackManager;

        if (mIsPublicPush) {
            mPublicPushCtrl.onStackManagerInitialized(stackManager);
        } else {
            mPushCtrl.onStackManagerInitialized(stackManager);
        }
    }


    /**
     * Foreground and background state go only to the current delegate and are not replayed when
     * the controller is switched.
     */
    public void onAppInForeground() {
        if (mIsPublicPush) {
            mPublicPushCtrl.onAppInForeground();
        } else {
            mPushCtrl.onAppInForeground();
        }
    }

    public void onAppInBackground() {
        if (mIsPublicPush) {
            mPublicPushCtrl.onAppInBackground();
        } else {
            mPushCtrl.onAppInBackground();
        }
    }

    /**
     * This and the action methods below read mIsPublicPush at call time to pick the delegate.
     */
    @Override
    public void registerToPushServer(boolean reRegister, boolean fromAppResume) {
        if (mIsPublicPush) {
            mPublicPushCtrl.registerToPushServer(reRegister, fromAppResume);
        } else {
            mPushCtrl.registerToPushServer(reRegister, fromAppResume);
        }
    }

    @Override
    public void registerToPushServer(boolean reRegister, boolean fromAppResume, Account account) {
        if (mIsPublicPush) {
            mPublicPushCtrl.registerToPushServer(reRegister, fromAppResume, account);
        } else {
            mPushCtrl.registerToPushServer(reRegister, fromAppResume, account);
        }
    }

    @Override
    public void startPushTimer(int msDelay, Account acc) {
        if (mIsPublicPush) {
            mPublicPushCtrl.startPushTimer(msDelay, acc);
        } else {
            mPushCtrl.startPushTimer(msDelay, acc);
        }
    }

    @Override
    public void cancelPushTimer() {
        if (mIsPublicPush) {
            mPublicPushCtrl.cancelPushTimer();
        } else {
            mPushCtrl.cancelPushTimer();
        }
    }

    @Override
    public void enableAccounts(String aRegId) {
        if (mIsPublicPush) {
            mPublicPushCtrl.enableAccounts(aRegId);
        } else {
            mPushCtrl.enableAccounts(aRegId);
        }
    }

    @Override
    public void initiatePushTest(Account acc) {
        if (mIsPublicPush) {
            mPublicPushCtrl.initiatePushTest(acc);
        } else {
            mPushCtrl.initiatePushTest(acc);
        }
    }

    @Override
    public void prepareAppShutdown() {
        if (mIsPublicPush) {
            mPublicPushCtrl.prepareAppShutdown();
        } else {
            mPushCtrl.prepareAppShutdown();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    @Override
    public boolean checkPlayServices(@NonNull Activity activity) {

        // The instance API is tried first; the else branch falls back to the static
        // GooglePlayServicesUtil calls.
        final GoogleApiAvailability playServicesApi = GoogleApiAvailability.getInstance();

        if (playServicesApi != null) {
            int resultCode = playServicesApi.isGooglePlayServicesAvailable(activity);
            // Any result other than SUCCESS returns false; a dialog appears only for a
            // user-resolvable error, such as Play Services needing an update.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (playServicesApi.isUserResolvableError(resultCode)) {
                    playServicesApi.getErrorDialog(activity, resultCode,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                return false;
            }
            return true;
        } else {
            //unlikely case
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    try {
                        // If the dialog cannot be shown, the failure is logged and the method
                        // still returns false.
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to show Play Services error resolution dialog: ", e);
                    }
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
                return false;
            }
            return true;
        }
    }

    private void processPushNotify(Bundle bundle) {

        // Messages that arrive before the proxy is started are dropped, not queued, so they cannot
        // switch the controller.
        if (!isControllerStarted()) {
            Log.e(TAG, "Dropping the push message, controller not started yet");
            return;
        }

        Log.d(TAG, "processPushNotify");
        String event;
        String cpcMessage = bundle.getString("cpc");
        boolean isPushTypePublicDefault;
        boolean isChanged = false;

        // A non-empty "cpc" value always selects PushController, whatever FeatureProvisioning
        // says: if the flag was true it becomes false and PushController is recreated; if it was
        // already false nothing happens.
        if (!TextUtils.isEmpty(cpcMessage)) {
            if (mIsPublicPush) {
                mIsPublicPush = false;
                isChanged = true;
            }
        } else {
            event = bundle.getString("event");

            // Event-based switching needs FeatureProvisioning; e.g. with the flag false, a
            // "tunnelInvite" event sets it true and recreates the public controller, while any
            // unlisted event keeps PushController.
            if (event != null &&
                    BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureProvisioning)) {
                // xmppIm and remoteSyncMessages never switch the controller
                if (!"xmppIm".equals(event) && !"remoteSyncMessages".equals(event)) {
                    if (isPublicPushMessage(event)) {
                        isPushTypePublicDefault = true;
                    } else {
                        isPushTypePublicDefault = false;
                    }

                    if (mIsPublicPush != isPushTypePublicDefault) {
                        mIsPublicPush = isPushTypePublicDefault;
                        isChanged = true;
                    }
                }
            }
        }

        // The flag is already updated here, so delegating calls made during the recreate reach the
        // incoming controller.
        if (isChanged) {
            if (mIsPublicPush) {
                recreatePublicPushController();
            } else {
                recreatePushController();
            }
        }
    }

    private boolean isPublicPushMessage(String eventType) {
        return mPublicPushMessages.contains(eventType);
    }

    @SuppressLint("RxSubscribeOnError")
    private void fetchPushToken() {
        // An empty value means no token is stored or it belongs to another app version;
        // getPushToken throws if the version code cannot be read.
        String pushToken = PushMessageHelper.getPushToken(getContext());
        if (TextUtils.isEmpty(pushToken)) {
            // Cancels any fetch still in flight so that only one fetch is outstanding.
            dispose(mTokenFetchDisposable);
            // The fetch blocks and sleeps between retries, so on the main thread it is moved to
            // the IO scheduler; off the main thread it runs on the calling thread, and the result
            // is saved on the main thread either way.
            if (AndroidUtils.isThisMainThread()) {
                mTokenFetchDisposable = PushMessageHelper.fetchPushToken(getContext())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(token -> PushMessageHelper.savePushToken(getContext(), token));
            } else {
                mTokenFetchDisposable = PushMessageHelper.fetchPushToken(getContext())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(token -> PushMessageHelper.savePushToken(getContext(), token));
            }
        }
    }

    /**
     * The outgoing controller is destroyed and stripped of observers. Then a token is ensured, and
     * the incoming one gets every recorded observer. It is started, readied only if the proxy is
     * ready (otherwise the proxy's own onReadyCtrl readies it later), and handed the stack manager
     * if one has arrived.
     */
    private void recreatePublicPushController() {
        if (mPushCtrl != null) {
            mPushCtrl.onDestroyCtrl();
            for (IPushCtrlObserver obs : mIPushCtrlObservers) {
                mPushCtrl.detachObserver(obs);
            }
        }

        fetchPushToken();

        if (mPublicPushCtrl == null) {
            mPublicPushCtrl = new PublicPushController(getContext());
        }
        for (IPushCtrlObserver obs : mIPushCtrlObservers) {
            mPublicPushCtrl.attachWeakObserver(obs);
        }

        mPublicPushCtrl.onStartCtrl();
        if (isControllerReady()) {
            mPublicPushCtrl.onReadyCtrl();
        }
        if (mStackManager != null) {
            mPublicPushCtrl.onStackManagerInitialized(mStackManager);
        }
    }

    /**
     * Same sequence as recreatePublicPushController with the two controllers' roles swapped.
     */
    private void recreatePushController() {
        if (mPublicPushCtrl != null) {
            mPublicPushCtrl.onDestroyCtrl();
            for (IPushCtrlObserver obs : mIPushCtrlObservers) {
                mPublicPushCtrl.detachObserver(obs);
            }
        }

        fetchPushToken();

        if (mPushCtrl == null) {
            mPushCtrl = new PushController(getContext());
        }
        for (IPushCtrlObserver obs : mIPushCtrlObservers) {
            mPushCtrl.attachWeakObserver(obs);
        }
        mPushCtrl.onStartCtrl();
        if (isControllerReady()) {
            mPushCtrl.onReadyCtrl();
        }
        if (mStackManager != null) {
            mPushCtrl.onStackManagerInitialized(mStackManager);
        }
    }

    @Override
    public boolean isPushCallInProgress() {
        if (mIsPublicPush) {
            return mPublicPushCtrl.isPushCallInProgress();
        } else {
            return mPushCtrl.isPushCallInProgress();
        }
    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
        if (settings.contains(ESetting.PushAccountsManagedByClient)) {
            Log.d(TAG, "onSettingsChanged PushAccountsManagedByClient = " +
                    mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient));
            // Recreates only when the setting disagrees with the flag; e.g. flag true and setting
            // now false runs recreatePushController, then the flag becomes false.
            if (mIsPublicPush) {
                if (mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
                    Log.d(TAG, "No change, PublicPushController initialized");
                    return;
                } else {
                    recreatePushController();
                }
            } else {
                if (!mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
                    Log.d(TAG, "No change, PushController initialized");
                    return;
                } else {
                    recreatePublicPushController();
                }
            }
            // Unlike processPushNotify, the flag changes only after the recreate, so calls made
            // during it still reach the outgoing controller.
            mIsPublicPush = mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient);
        }
    }

    @Override
    public IPushCtrlActions getEvents() {
        // The proxy is its own actions interface and observable, so observer calls go through the
        // overrides above.
        return this;
    }

    @Override
    public IObservable<IPushCtrlObserver> getObservable() {
        return this;
    }

}

/*
 * Base class for controllers that reach their Context and SipStackManager only through weak
 * references, so a controller never keeps them alive. The IRealCtrlBase lifecycle callbacks set
 * the started and ready flags and manage the stack-manager reference, and @CallSuper requires
 * subclasses to call super. Observer handling is delegated to a SyncObservableDelegate. The post
 * and offload methods hand Runnables to ThreadExecutors and return whether scheduling succeeded.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

/**
 * This is a simple part of the Real Controller layer in this app.
 * <p/>
 * The main point for these controllers is to hide switching between threads, manipulate weak references and other stuff.
 * <p/>
 * There are several methods to get references to other components (stack, context, dispatchers).
 *
 * WARN: prepare for a single thread life: all methods are invoked in a ui thread!
 */
public abstract class RCtrlBase<T extends IRealCtrlObserver, K> implements IRealCtrlBase<T, K>, IObservable<T> {

    /**
     * Set by onStartCtrl and onReadyCtrl and never reset, not even by onDestroyCtrl.
     */
    private boolean mIsControllerStarted;
    private boolean mIsControllerReady;
    /**
     * Weak, so getContext throws once the Context has been garbage-collected.
     */
    private WeakReference<Context> mContextRef;
    private WeakReference<SipStackManager> mStackManagerRef;
    protected SyncObservableDelegate<T> mObservableDelegate = new SyncObservableDelegate<>();

    /**
     * setContext is final, so calling it from the constructor cannot run subclass code before the
     * subclass fields are initialized.
     */
    public RCtrlBase(@NonNull Context context) {
        setContext(context);
    }

    @Override
    public final void setContext(@NonNull Context context) {
        mContextRef = new WeakReference<>(context);
    }

    @Override
    public void attachWeakObserver(T observer) {
        mObservableDelegate.attachWeakObserver(observer);
    }

    @Override
    public void detachObserver(T observer) {
        mObservableDelegate.detachObserver(observer);
    }

    protected void notifyObserver(INotificationAction<T> action) {
        mObservableDelegate.notifyObservers(action);
    }

    protected boolean post(@NonNull Runnable runnable) {
        return ThreadExecutors.scheduleForegroundWork(runnable);
    }

    protected boolean post(@NonNull Runnable runnable, int delayMs) {
        return ThreadExecutors.scheduleForegroundWork(runnable, delayMs);
    }

    @CheckResult
    protected boolean offloadLightWork(@NonNull Runnable runnable) {
        return ThreadExecutors.scheduleLightWork(runnable);
    }

    @CheckResult
    protected boolean offloadHeavyWork(@NonNull Runnable runnable) {
        return ThreadExecutors.scheduleHeavyWork(runnable);
    }

    @Override
    @CallSuper
    public void onStartCtrl() {
        mIsControllerStarted = true;
    }

    @Override
    @CallSuper
    public void onReadyCtrl() {
        mIsControllerReady = true;
    }

    @Override
    @CallSuper
    public void onDetach() {}

    /**
     * The first manager is kept. A later call replaces it only after the earlier one has been
     * collected or cleared by onDestroyCtrl.
     */
    @Override
    @CallSuper
    public void onStackManagerInitialized(@NonNull SipStackManager stackMgr) {
        if (mStackManagerRef == null || mStackManagerRef.get() == null) {
            mStackManagerRef = new WeakReference<>(stackMgr);
        }
    }

    /**
     * clear empties the reference but leaves the field non-null, so afterwards getStackManager
     * returns null without logging.
     */
    @Override
    @CallSuper
    public void onDestroyCtrl() {
        if (mStackManagerRef != null) {
            mStackManagerRef.clear();
        }
    }

    public boolean isControllerStarted() {
        return mIsControllerStarted;
    }

    public boolean isControllerReady() {
        return mIsControllerReady;
    }

    /**
     * Logs an error only when onStackManagerInitialized has never run. Otherwise it returns
     * whatever the weak reference holds, which may be null.
     */
    @Nullable
    public final SipStackManager getStackManager() {
        if(mStackManagerRef != null) {
            return mStackManagerRef.get();
        } else {
            String message = "getStackManager: method invocation after the app is destroyed, check your callbacks on "
                    + Thread.currentThread().getName();
            Log.e(getClass().getSimpleName(), message);
            return null;
        }
    }

    /**
     * Synchronized on the controller, so concurrent calls run one at a time. Null or
     * already-disposed input is ignored.
     */
    protected final synchronized void dispose(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Throws IllegalStateException instead of returning null, so delayed callbacks that run after
     * the Context is gone must expect the exception.
     */
    @NonNull
    protected final Context getContext() {
        if (mContextRef == null || mContextRef.get() == null) {
            throw new IllegalStateException("Context not found! Are you using context from a delayed callback after shut down?");
        }
        return mContextRef.get();
    }

    @NonNull
    protected final PushMessageDispatcher getPushMessageDispatcher() {
        return PushMessageDispatcher.INSTANCE;
    }

    protected final void sendCoordinatedEvent(CoordinatedEventType msgType,  Bundle msgData) {
        BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide().sendCoordinatedEvent(msgType, msgData);
    }

    protected final boolean isAppInBackground() {
        return BackgroundOrForegroundObservable.INSTANCE.getCurrentState() == BackgroundOrForegroundState.Background;
    }

    /**
     * The controller is its own IObservable; the attach, detach and notify calls forward to
     * mObservableDelegate.
     */
    @Override
    public IObservable<T> getObservable() {
        return this;
    }
}

package com.lanvino.common.controller;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.IObservable;

/**
 * WARN: prepare for a single thread life: all methods are invoked in a ui thread!
 */
public interface IRealCtrlBase<T extends IRealCtrlObserver, K> {

    /**
     * Initialize things that are needed early. Ctrl is started before SIP stack initialized.
     * Ctrl is not ready at this moment! So this is only for objects used to identify controller ({@code K}).
     * {@link #setContext(Context)} is called before this method. References may have to be released in {@link #onDestroyCtrl()}.
     */
    void onStartCtrl();

    /**
     * SIP stack is initialized and external calls can be processed now. Initialize here any objects that require SIP stack calls or context.
     */
    void onReadyCtrl();

    /**
     *  When Controller should go to idle state. This is NOT about app in background, it's about inactivity.
     */
    void onDetach();

    /**
     * Controller will be destroyed.
     * Clear/destroy here what can't be initialized again in {@link #onReadyCtrl()}.
     * WARN: {@code getContext()} should not be trusted here.
     */
    void onDestroyCtrl();

    /**
     * Implementations may hold the context only weakly, so it can become unavailable after
     * shutdown.
     */
    void setContext(@NonNull Context context);

    // Observer capability, implemented in RCtrlBase
    IObservable<T> getObservable();

    /**
     * Returns the identifying object that onStartCtrl prepares.
     */
    K getEvents();

    /**
     * Delivers the SIP stack manager once it exists, which is at or before the controller becomes
     * ready.
     */
    void onStackManagerInitialized(@NonNull SipStackManager sipStackManager);
}

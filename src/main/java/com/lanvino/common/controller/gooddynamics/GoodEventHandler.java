/*
 * Single receiver of app events from the library wrapper, fanning each one out to the attached
 * listeners in attach order. Every dispatch method fetches its data from the wrapper at the moment
 * of dispatch rather than receiving it as an argument. Policy updates are gated on authorization:
 * one that arrives earlier is only flagged, and onAuthorized() replays it after the listeners have
 * seen the authorization.
 */
package com.lanvino.common.controller.gooddynamics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodAppEventListenerWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GoodEventHandler implements IGoodAppEventListenerWrapper
{
    /**
     * A plain LinkedList, iterated directly by each dispatch method.
     */
    private List<IGoodEventListener> mObservers;
    /**
     * Set to true on authorization; nothing in this class sets it back to false.
     */
    private boolean mAuthorized;
    private boolean mPendingUpdatePolicy;

    @Nullable
    private GoodEvent mLastEvent;

    public interface IGoodEventListener
    {
        void onGoodEvent(@NonNull GoodEvent event);
        void onGoodEvent_Authorized();
        void onGoodEvent_UpdateServices();
        void onGoodEvent_UpdateEntitlements();
        void onGoodEvent_UpdateConfig(Map<String, Object> config);
        void onGoodEvent_UpdatePolicy(Map<String, Object> policyMap);
        void onGoodEvent_Wiped();
        void onGoodEvent_Locked();
    }

    private GoodEventHandler()
    {
        // Runs once, on the first get(), so the wrapper's listener is registered only after
        // something first asks for the handler.
        GoodLibraryWrapper.setGDAppEventListener(this);
        mObservers = new LinkedList<>();
    }

    private static class LazyHolder
    {
        /**
         * The holder class is initialized by the JVM on first access, which gives one lazily
         * created instance without explicit locking.
         */
        static final GoodEventHandler mInstance = new GoodEventHandler();
    }

    public static GoodEventHandler get()
    {
        return LazyHolder.mInstance;
    }

    public void attachObserver(IGoodEventListener observer)
    {
        mObservers.add(observer);
    }

    public void detachObserver(IGoodEventListener observer)
    {
        mObservers.remove(observer);
    }

    @Nullable
    public GoodEvent getLastEvent()
    {
        return mLastEvent;
    }

    private void onAuthorized()
    {
        mAuthorized = true;

        for (IGoodEventListener listener: mObservers)
        {
            listener.onGoodEvent_Authorized();
        }

        // The replay runs after every listener has handled authorization, so a policy loaded there
        // is then overwritten by the update.
        if (mPendingUpdatePolicy) {
            onUpdatePolicy();
        }
    }

    private void onUpdateConfig()
    {
        Map<String, Object> applicationConfig = GoodLibraryWrapper.getApplicationConfig();

        for (IGoodEventListener listener: mObservers)
        {
            listener.onGoodEvent_UpdateConfig(applicationConfig);
        }
    }

    private void onUpdatePolicy()
    {
        // A policy may arrive before authorization; defer it until onAuthorized()
        if(!mAuthorized) {
            mPendingUpdatePolicy = true;
            return;
        }

        // Read fresh here, so a deferred update delivers the policy as it is now, not as it was
        // when the update arrived.
        Map<String, Object> applicationPolicy = GoodLibraryWrapper.getApplicationPolicy();

        for (IGoodEventListener listener: mObservers)
        {
            listener.onGoodEvent_UpdatePolicy(applicationPolicy);
        }

        // Cleared only after a successful dispatch; the early return above leaves the flag set.
        mPendingUpdatePolicy = false;
    }

    private void onUpdateServices()
    {
        for (IGoodEventListener listener: mObservers)
        {
            listener.onGoodEvent_UpdateServices();
        }
    }

    private void onUpdateEntitlements()
    {
        for (IGoodEventListener listener: mObservers)
        {
            listener.onGoodEvent_UpdateEntitlements();
        }
    }

    private void onWiped()
    {
        for (IGoodEventListener listener: mObservers)
        {
            listener.onGoodEvent_Wiped();
        }
    }

    private void onLocked()
    {
        for (IGoodEventListener listener: mObservers)
        {
            listener.onGoodEvent_Locked();
        }
    }
}

/*
 * Relays app-lifecycle events from the event handler singleton to its own observers and reacts to
 * authorization, policy, configuration, wipe and lock events. The constructor attaches to
 * GoodEventHandler and installs a service listener, and destroy() detaches it again. The current
 * policy map is cached on authorization and on each policy update, and the lock handler reads a
 * bypass flag from it to decide whether to hang up active calls. Idle and remote lock states are
 * derived from the handler's last recorded event.
 */
package com.lanvino.common.controller.gooddynamics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.GoodServiceListener;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class GoodController implements GoodEventHandler.IGoodEventListener
{
    private static final String TAG = "GoodController";

    /**
     * Keys into the cached policy: the first names a nested map of features, the second a boolean
     * flag inside that nested map.
     */
    private static final String GdDynamicsFeatures = "gdDynamicsFeatures";
    private static final String AllowBypassUnlock = "GD_SDK_Security_AllowBypassUnlock";

    public interface IObserver
    {
        void onNewGoodEvent(GoodEvent event);
    }

    private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<>();
    /**
     * Starts empty and is replaced as a whole rather than merged; the lock decision is the only
     * code here that reads it.
     */
    private Map<String, Object> mPolicyMap = new HashMap<String, Object>();

    @NonNull private final Context mContext;

    public GoodController(@NonNull Context context)
    {
        mContext = context;
        // The handler singleton keeps this instance in its listener list until destroy() is
        // called.
        GoodEventHandler.get().attachObserver(this);

        GoodLibraryWrapper.setServiceClientListener(new GoodServiceListener());
    }

    public void destroy()
    {
        GoodEventHandler.get().detachObserver(this);
    }

    public GoodStateHandler.EGoodAppState getCurrentAppState()
    {
        return GoodStateHandler.get().getAppState();
    }


    public boolean isIdleLocked()
    {
        // With no recorded event this returns false, so "not locked" is the default.
        GoodEvent lastEvent = GoodEventHandler.get().getLastEvent();

        return lastEvent != null &&
                lastEvent.getCode() == GoodEvent.EGoodResultCode.ERROR_IDLE_LOCKOUT;
    }

    public boolean isRemoteLocked()
    {
        GoodEvent lastEvent = GoodEventHandler.get().getLastEvent();

        return lastEvent != null &&
                lastEvent.getCode() == GoodEvent.EGoodResultCode.ERROR_REMOTE_LOCKOUT;
    }

    @Override
    public void onGoodEvent(@NonNull GoodEvent event)
    {
        Log.d(TAG, "New Good event: "+ event.getType()+", code: "+event.getCode());

        // Each observer registered through getObservable() receives the same event object.
        notifyObserver(new INotificationAction<GoodController.IObserver>() {
            @Override
            public void execute(IObserver observer) { observer.onNewGoodEvent(event); }
        });
    }

    @Override
    public void onGoodEvent_Authorized()
    {
        Log.addDestination(2);
        mPolicyMap = GoodLibraryWrapper.getApplicationPolicy();
    }

    @Override
    public void onGoodEvent_UpdateServices() {}

    @Override
    public void onGoodEvent_UpdateEntitlements() {}

    @Override
    public void onGoodEvent_UpdateConfig(Map<String, Object> config)
    {
        // Sharing is enabled exactly when the leakage policy is not enforced, so the setting is
        // rewritten on every configuration update.
        boolean isDataLeakPolicyNeeded = MdmUtils.isDataLeakagePolicyEnforced();

        //if DLP Enabled, social media sharing is disabled!
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureSocialMediaShare, !isDataLeakPolicyNeeded);
    }

    @Override
    public void onGoodEvent_UpdatePolicy(Map<String, Object> policy)
    {
        mPolicyMap = policy;
    }

    @Override
    public void onGoodEvent_Wiped()
    {
        Log.d(TAG, "Wiping all data...");
        MdmUtils.wipeAllData(mContext);
        Log.d(TAG, "Wiping of data complete.");
    }

    @Override
    public void onGoodEvent_Locked()
    {
        Log.d(TAG, "onGoodEvent_Locked: " + (isIdleLocked() ? "idleLock" : (isRemoteLocked()?"remoteLock":"otherLock")));
        Log.d(TAG, "onGoodEvent_Locked: isAllowBypassUnlock = "+isAllowBypassUnlock());

        // stop all calls only if remote lock or bypass unlock is disabled and the device idle locked
        if (!isIdleLocked() || !isAllowBypassUnlock()) {
            // Calls are kept only when the lock is an idle lock and bypass is allowed; for
            // example, a remote lock hangs up calls even when the bypass flag is true.
            hangupAllCalls();
        }
    }

    private boolean isAllowBypassUnlock()
    {
        // When the policy has no features map or no bypass key, the method falls through to false.
        Map<String, Object> features = (Map<String, Object>) mPolicyMap.get(GdDynamicsFeatures);
        if (features != null && features.containsKey(AllowBypassUnlock)) {
            return (boolean) features.get(AllowBypassUnlock);
        }

        // With false as default value the applications gets locked in the worse case -> always secure
        return false;
    }

    private void hangupAllCalls()
    {
        // With no active calls, nothing is hung up and nothing is logged.
        if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0) {
            Log.d(TAG, "Hangup all calls!");
            BriaGraph.INSTANCE.getPhoneCtrl().hangupAll();
        }
    }

    private void notifyObserver(@NonNull INotificationAction<GoodController.IObserver> notifAction)
    {
        mObservers.notifyObservers(notifAction);
    }

    /**
     * Returns the delegate itself, so callers attach and detach their observers directly on it.
     */
    public IObservable<GoodController.IObserver> getObservable()
    {
        return mObservers;
    }
}

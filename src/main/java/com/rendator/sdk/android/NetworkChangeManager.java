/*
 * Tracks which kind of network the device is using and reports changes to native code. Phone
 * handles switch monitoring on and off. When the first handle is added, a connectivity broadcast
 * receiver is registered, plus a private-DNS network callback on API 28 and later; removing the
 * last handle unregisters both. The receiver maps the active network to None, WiFi or WWAN and
 * calls native onNetworkChange. The callback calls onPrivateDnsChange. defaultConnectionType is
 * sampled at registration so that the first broadcast is reported only if it differs, and
 * getNetworkTransport polls the same mapping on demand.
 */
package com.rendator.sdk.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.annotation.RequiresPermission;

import com.rendator.sdk.Log;

import java.util.HashSet;

public final class NetworkChangeManager {

    static final private String LOG_TAG = "CPCAPI2 NetworkChangeManager";

    // singleton handling
    private static NetworkChangeManager mInstance = null;
    /**
     * Lazily creates the single instance on first call; every later call returns that same object.
     */
    static NetworkChangeManager Instance() {
        if (mInstance == null)
            mInstance = new NetworkChangeManager();
        return mInstance;
    }
    private NetworkChangeManager() { }

    // Set of registered listeners
    private HashSet<Integer> mReceivers = new HashSet<>();

    // If mIntentsAreRegistered is false then we are not receiving system events and are not tracking network
    // connectivity; in that case we can't know the current state
    private boolean mIntentsAreRegistered = false;
    private ConnectivityManager conMgr;
    private Context mAppContext;
    /**
     * Set by the first broadcast handled and never cleared, so after a later re-registration the
     * replayed sticky broadcast is skipped instead of being compared with the default.
     */
    private boolean initialized = false;
    /**
     * Starts as WiFi and is overwritten in registerIntents from the active network; the receiver
     * compares its first broadcast against it, and getNetworkTransport falls back to it.
     */
    private int defaultConnectionType = ConnectionType_WiFi;
    private ConnectivityManager.NetworkCallback networkCb = null;
    /**
     * Last private-DNS state seen; it starts false, so a network already using private DNS fires
     * onPrivateDnsChange(true) on its first link-properties callback.
     */
    private boolean mSecureDNS = false;

    /**
     * Values passed to native onNetworkChange and returned by getNetworkTransport.
     */
    static final int ConnectionType_None = 0;
    static final int ConnectionType_WiFi = 1;
    static final int ConnectionType_WWAN = 2;

    /**
     * The set ignores duplicate handles, so enabling the same handle twice still needs only one
     * disable; the receiver is registered only for the first handle, while later handles just join
     * the set.
     */
    void enableNetworkChangeManager(int phoneHandle, Context ctx) {
        mReceivers.add(phoneHandle);
        if (mReceivers.size() > 0 && !mIntentsAreRegistered)
            registerIntents(ctx);
    }

    /**
     * Removing an unknown handle changes nothing; teardown happens only when the set becomes empty
     * while registered.
     */
    void disableNetworkChangeManager(int phoneHandle) {
        mReceivers.remove(phoneHandle);
        if (mReceivers.size() == 0 && mIntentsAreRegistered)
            unregisterIntents();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private void registerIntents(Context ctx) {
        Log.v(LOG_TAG, "Registering to receive CONNECTIVITY_CHANGE events");
        // Kept so that unregisterIntents can unregister the receiver from the same context.
        mAppContext = ctx;
        // Get system connectivity manager
        conMgr = (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state to
        // onReceive at once.
        mAppContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mIntentsAreRegistered = true;

        if (conMgr != null) {
            // initialize default ConnectionType
            NetworkInfo ni = conMgr.getActiveNetworkInfo();
            if (ni != null) {
                // WiFi, Bluetooth and Ethernet all count as WiFi; any other type, such as mobile,
                // counts as WWAN. With no active network, the default keeps its previous value.
                switch (ni.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:
                        defaultConnectionType = ConnectionType_WiFi;
                        break;
                    default:
                        defaultConnectionType = ConnectionType_WWAN;
                        break;
                }
            }

            // onLinkPropertiesChanged's use of isPrivateDnsActive needs API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                networkCb = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        boolean privateDnsActive = linkProperties.isPrivateDnsActive();
                        // Only transitions fire; callbacks for different networks all compare
                        // against this one shared flag.
                        if (privateDnsActive != mSecureDNS) {
                            Log.v(LOG_TAG, "onLinkPropertiesChanged received, isPrivateDnsActive changed" +
                                    " (" + mSecureDNS + "->" + privateDnsActive + ")");
                            mSecureDNS = privateDnsActive;
                            Log.v(LOG_TAG, "Firing onPrivateDnsChange(" + mSecureDNS + ")");
                            onPrivateDnsChange(mSecureDNS);
                        }
                    }
                };

                conMgr.registerNetworkCallback(
                        new NetworkRequest.Builder().build(),
                        networkCb);
            }
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void unregisterIntents() {
        Log.v(LOG_TAG, "Unregistering receiver for CONNECTIVITY_CHANGE events");

        mAppContext.unregisterReceiver(receiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // networkCb keeps its reference after unregistering; the next registerIntents replaces
            // it with a new callback.
            if (networkCb != null && conMgr != null)
                conMgr.unregisterNetworkCallback(networkCb);
        }

        mIntentsAreRegistered = false;
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    int getNetworkTransport() {
        // Without a manager or an active network, the value sampled at registration is returned
        // (WiFi if never registered), so this method never yields None.
        int connType = defaultConnectionType;
        if (conMgr != null) {
            NetworkInfo ni = conMgr.getActiveNetworkInfo();
            if (ni != null) {
                switch (ni.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:
                        connType = ConnectionType_WiFi;
                        break;
                    default:
                        connType = ConnectionType_WWAN;
                        break;
                }
            }
        }
        return connType; // Return OS's connection status
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first sticky broadcast is processed to learn the initial state; a sticky replay
            // after that is dropped.
            if (initialized && isInitialStickyBroadcast()) {
                Log.v(LOG_TAG, "Ignoring sticky CONNECTIVITY_CHANGE");
                return;
            }

            Log.v(LOG_TAG, "Received CONNECTIVITY_CHANGE event");

            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.v(LOG_TAG, "Wrong intent");
                return;
            }

            int connType = ConnectionType_WWAN;

            // True means no network is available at all, which maps straight to None without
            // inspecting network info.
            Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                Log.v(LOG_TAG, "No connectivity");
                connType = ConnectionType_None;
            } else {
                NetworkInfo ni = null;
                if (conMgr != null) {
                    ni = conMgr.getActiveNetworkInfo();
                }

                // Falls back to the network named in the broadcast; if both are null, connType
                // stays WWAN.
                if (ni == null)
                    ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

                if (ni != null) {
                    switch (ni.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_BLUETOOTH:
                        case ConnectivityManager.TYPE_ETHERNET:
                            connType = ConnectionType_WiFi;
                            break;
                        default:
                            connType = ConnectionType_WWAN;
                            break;
                    }
                }
            }

            // The first broadcast fires only if it differs from the registration-time type. For
            // example, WiFi sampled and WiFi received stays silent, while None received fires
            // onNetworkChange(0). Later broadcasts always fire, even when unchanged.
            if (!initialized) {
                initialized = true;
                if (connType != defaultConnectionType) {
                    Log.v(LOG_TAG, "Firing onNetworkChange(" + connType + ")");
                    onNetworkChange(connType);
                }

            } else {
                Log.v(LOG_TAG, "Firing onNetworkChange");
                onNetworkChange(connType);
            }
        }
    };

    // C++ callbacks
    private static native void onNetworkChange(int connection_type);
    private static native void onPrivateDnsChange(boolean state);
}

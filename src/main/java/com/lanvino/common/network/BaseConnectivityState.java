/*
 * Base for connectivity states. The type field is derived from the class name, onEnter and onExit
 * toggle a volatile alive flag, and each state owns at most one daemon Timer. The onEnter
 * overloads all chain down to the no-argument one, so a subclass that overrides that one sees
 * every entry. Every event method is an empty default.
 */
package com.lanvino.common.network;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A state of the NetworkModule's connectivity state machine. The module hands each connectivity
 * and phone-state event to the current state; a state ignores the events it does not override.
 * Only an alive state (entered and not yet left) acts on its timer.
 */
public abstract class BaseConnectivityState {

    /** The state this object stands for: StateX is EStates.eX. */
    public NetworkModule.EStates type = NetworkModule.EStates.valueOf("e" + getClass().getSimpleName().substring("State".length()));

    protected volatile boolean _alive;

    private Timer mTimer;

    public boolean onEnter() {
        _alive = true;
        return true;
    }

    public boolean onEnter(boolean isIpUnchanged) {
        return onEnter();
    }

    public boolean onEnter(String ipAddr) {
        return onEnter(false);
    }

    public void onExit() {
        _alive = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /** Starts a timer that calls onTimeout once after the delay; leaving the state cancels it. */
    protected Timer CreateTimer(String name, long delayMs) {
        // A new timer cancels the previous one, so only the latest delay fires. For example,
        // CreateTimer(a, 5000) followed by CreateTimer(b, 1000) gives one onTimeout, after 1000
        // ms.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A daemon thread, so a pending timer does not keep the process alive.
        mTimer = new Timer(name, true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        }, delayMs);
        return mTimer;
    }

    public void onTimeout() {
    }

    public void onConnectedWifi() {
    }

    public void onConnectedCell(INetworkObserver.EMobileType mobileType) {
    }

    public void onCell(INetworkObserver.EMobileType mobileType) {
    }

    public void onCellDisconnected() {
    }

    public void onSuspended() {
    }

    public void onDisconnected() {
    }

    public void onPowerOff() {
    }
}

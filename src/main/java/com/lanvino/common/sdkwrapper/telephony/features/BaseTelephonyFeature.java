/*
 * Base for features that run one SDK action. A subclass's execute adds an SDK listener and starts
 * the action, and that listener later calls clean and one of the fire methods. The fire methods
 * call every registered listener synchronously, in the order they were added. terminate is the
 * timeout path: it cleans up and reports failure with the request-timeout code.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common part of the telephony features: the call manager, the call the feature works on, the
 * listeners and the events sent to them. clean() removes the SDK listeners a feature added.
 */
public abstract class BaseTelephonyFeature implements TelephonyFeature {

    private static final String LOG_TAG = "BaseTelephonyFeature";

    protected final CallManager callMgr;
    protected int callId;
    /**
     * Set from SDK callback threads and read by other threads through responseReceived(), hence
     * volatile.
     */
    protected volatile boolean responseReceived;
    /**
     * Copy-on-write, so a listener added while an event is being fired does not disturb that
     * iteration, which works on a snapshot.
     */
    private final List<TelephonyFeatureListener> mListeners = new CopyOnWriteArrayList<>();

    protected BaseTelephonyFeature(CallManager callMgr, int callId) {
        this.callMgr = callMgr;
        this.callId = callId;
    }

    /**
     * Package-private and abstract, so only classes in this package can implement it.
     */
    abstract void clean();

    @Override
    public boolean canExecute() {
        return true;
    }

    /** Gives the feature up: it stops listening for its SDK events. */
    public void cancel() throws Exception {
        // Only removes the SDK listeners and, unlike terminate, reports nothing to the feature's
        // listeners. IncomingTransferRequestFeature overrides it.
        clean();
    }

    @Override
    public void terminate() {
        Log.w(LOG_TAG, "Terminating " + this);
        // Cleaning first removes the feature's SDK listener before the failure is reported.
        clean();
        // The call is looked up again at this point, so the event carries its current data.
        fireFailureEvent(callMgr.getCall(getCallId()), EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode());
    }

    @Override
    public boolean responseReceived() {
        return responseReceived;
    }

    @Override
    public int getCallId() {
        return callId;
    }

    @Override
    public void addListener(TelephonyFeatureListener listener) {
        mListeners.add(listener);
    }

    protected void fireSuccessEvent(CallData call) {
        TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, EStandardSipStatus.SC_OK.getCode());
        for (TelephonyFeatureListener listener : mListeners) {
            listener.executionSuccess(event);
        }
    }

    protected void fireFailureEvent(CallData call, int statusCode) {
        TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
        for (TelephonyFeatureListener listener : mListeners) {
            listener.executionFailure(event);
        }
    }

    protected void fireProgressEvent(CallData call, int statusCode) {
        TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
        for (TelephonyFeatureListener listener : mListeners) {
            listener.executionProgress(event);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[callId=" + getCallId() + "]";
    }
}

/*
 * Keeps one process-wide instance that listens for Android call-state changes and passes each
 * state and number on to the observers attached to it. The phone-state listener is built and
 * registered later, on the main looper, so it can still be null right after instance() returns.
 * Attach and detach count observers under the instance lock: listening is registered again on the
 * first attach and switched off when the count falls back to zero. Outgoing calls can be injected
 * through fireOnOutgoingCall, which reuses the off-hook notification path.
 */
package com.lanvino.common.tapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

public class TAPI implements IObservable<ITAPIObserver> {
	/**
	 * The single instance, created lazily by instance().
	 */
	private static TAPI ref;
	private SyncObservableDelegate<ITAPIObserver> m_observableAdapter = new SyncObservableDelegate<ITAPIObserver>();
	private Context _mContext;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Number of attached observers, guarded by this; it decides when call-state listening is
	 * turned on or off.
	 */
	private int mAttachedCount;
	
    private TAPI(Context context) {	
    	_mContext = context;
    	
    	// The listener is created and registered on the main thread
    	Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    	// The posted block runs later on the main thread, and until it does mPhoneStateListener
    	// stays null, which attachWeakObserver checks before registering.
    	mainThreadHandler.post(() -> {
    		mPhoneStateListener = new PhoneStateListener() {
    			@Override
    			public void onCallStateChanged(int state, String numberStr) {
    				super.onCallStateChanged(state, numberStr);
    				// Forwards to the outer instance so real events and injected ones share the
    				// same notification path.
    				TAPI.this.onCallStateChanged(state, numberStr);          
    			}};
    			((TelephonyManager)_mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);    				
    	});
    }
    
    /**
     * Synchronized on the class so that concurrent first calls create only one instance; a context
     * passed after the first call is ignored.
     */
    public synchronized static TAPI instance(Context context) {
        if (ref == null) {
            ref = new TAPI(context);
        }
        return ref;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning always throws, so the singleton cannot be copied this way.
        throw new CloneNotSupportedException( );   
    }
	 
	public void onCallStateChanged(int state, String numberStr) {
		fireOnCallStateChanged(state, numberStr);
	}

	 /**
	  * Fires an outgoing call as an off-hook state change.
	  * @param numberStr
	  */
	public void fireOnOutgoingCall(String numberStr) {
		fireOnCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, numberStr); // simulate an off-hook event
	 }

	@Override
	public void attachWeakObserver(ITAPIObserver observer) {
		m_observableAdapter.attachWeakObserver(observer);		
		synchronized (this) {
			// Post-increment tests the count before this attach: at 0 the listener is registered
			// and the count becomes 1, and a second attach leaves registration as it is.
			if (mAttachedCount++ == 0 && mPhoneStateListener != null) {
				((TelephonyManager)_mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}

	@Override
	public void detachObserver(ITAPIObserver observer) {
		// Call-state listening stops once the last attached observer is detached and
		// starts again on the next attach.
		m_observableAdapter.detachObserver(observer);
		synchronized (this) {
			// The count > 0 check keeps extra detaches from pushing it negative; going from 1 to 0
			// switches listening off with LISTEN_NONE.
			if (mAttachedCount > 0 && --mAttachedCount == 0) {
				((TelephonyManager)_mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	private void notifyObserver(INotificationAction<ITAPIObserver> action){
        m_observableAdapter.notifyObservers(action);
    }

    public void fireOnCallStateChanged(final int state, final String numberStr) {
    	// State and number are captured in an action that the delegate runs against its observers.
    	notifyObserver(new INotificationAction<ITAPIObserver>() {
			@Override
			public void execute(ITAPIObserver observer) {
				observer.onCallStateChanged(state, numberStr);
			}
		});
    }	
    
}

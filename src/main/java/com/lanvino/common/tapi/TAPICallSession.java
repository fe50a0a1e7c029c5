/*
 * Follows the native phone call for one session by observing TAPI call-state events and turning
 * them into higher-level notifications for its own session observers. Each TelephonyManager state
 * is mapped to an ECallStatus, and the move from the previous status decides what is reported. It
 * can record a call start with remote party and time, report an incoming or externally dialed
 * call, clear details when a call ends, or report the phone ready. The session attaches itself to
 * TAPI in the constructor and must call unsubscribe to detach. Simulation hooks set the status
 * directly and fire events from a background thread after a delay.
 */
package com.lanvino.common.tapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.Date;

@SuppressWarnings("deprecation")
public class TAPICallSession implements ITAPICallSession, IObservable<ITAPISessionObserver>, ITAPIObserver, ITAPISimulate{		
	private Context _mContext;
	private String _mRemotePartyNumber;
	private String _mRemotePartyDisplayName;
	private Date _mCallStartDate;
	private ECallStatus 	_mStatus;
	private static final String LOG_TAG = "TAPICallSession";
	/**
	 * When true, a native incoming call is reported only on the ringing-to-off-hook transition;
	 * when false, on every change into ringing.
	 */
	private boolean _mHoldSIPCallOnlyWhenNativeConnected = true;
	
	
	public TAPICallSession(Context context, boolean holdSIPCallOnlyWhenNativeConnected) {	
		// The initial status is then read from the telephony manager, so the first event is
		// compared against the real phone state rather than a default.
		TAPI.instance(context).attachWeakObserver(this);
		_mContext = context;
		_mStatus = getTelephonyManagerCallState();	
		_mHoldSIPCallOnlyWhenNativeConnected = holdSIPCallOnlyWhenNativeConnected;
	}
	
	@Override
	public void unsubscribe() {
		TAPI.instance(_mContext).detachObserver(this);		
	}

	/**
	 * Get the current call state from the phone call manager and convert the 
	 * TelephonyManager statuses to TAPICallSession statuses. 
	 * @return ECallStatus value
	 */
	private ECallStatus getTelephonyManagerCallState() {
		
		// getCallState returns one of the TelephonyManager CALL_STATE constants.
		int _currentPhoneState = ((TelephonyManager)_mContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
		
		switch (_currentPhoneState){
		case TelephonyManager.CALL_STATE_IDLE:
			return ECallStatus.EStatusIdle;
			

		case TelephonyManager.CALL_STATE_OFFHOOK:
			return ECallStatus.EStatusOffHook;

		case TelephonyManager.CALL_STATE_RINGING:
			return ECallStatus.EStatusRinging;

		}
		
		// Any value that matches none of the three cases falls back to idle.
		return ECallStatus.EStatusIdle;
	}
	
	@Override
	public String getRemotePartyAddress() {
		return _mRemotePartyNumber;
	}

	@Override
	public String getRemotePartyDisplayName() {
		return _mRemotePartyDisplayName;
	}
	
	@Override
	public void setRemotePartyAddress(String remotePartyAddress) {
		_mRemotePartyNumber = remotePartyAddress;
		
	}

	@Override
	public void setRemotePartyName(String remotePartyName) {
		_mRemotePartyDisplayName = remotePartyName;
	}

	@Override
	public Date getCallStartTime() {
		return _mCallStartDate;
	}

	@Override
	public void dialCall(String rpAddress) {		
		  // Builds a tel: URI and starts the call with ACTION_CALL; FLAG_ACTIVITY_NEW_TASK is
		  // needed when the context is not an activity.
		  Uri uri = Uri.fromParts("tel", rpAddress, null);
		    Intent intent = new Intent(Intent.ACTION_CALL, uri);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    _mContext.startActivity(intent);		
	}


	@Override
	public ECallStatus getCallStatus() {
		return _mStatus; 
	}

	@Override
	public void hangUp() {
		
	}	
	
    // ITAPIObserver implementation
	
	public void OnIncomingState(String remoteParty) {
		// Runs through the same transition logic as an off-hook event, so from idle it records
		// remoteParty and reports an externally dialed number.
		onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, remoteParty);		
	}

	@Override
	public void onCallStateChanged(int state, String numberStr) {
		// The previous status is kept so that the checks below act on the transition, not on the
		// state alone.
		ITAPICallSession.ECallStatus oldStatus = _mStatus;
		
		switch(state) {
			case TelephonyManager.CALL_STATE_RINGING:
				_mStatus = ECallStatus.EStatusRinging;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				_mStatus = ECallStatus.EStatusOffHook;
				break;
			// Idle and any unknown state code both map to idle.
			default:
				_mStatus = ITAPICallSession.ECallStatus.EStatusIdle;
				break;
		}
		
		//No change, nop
		if (oldStatus == _mStatus)
			return;
		
		//No call => ringing
		if(ECallStatus.EStatusIdle == oldStatus && ECallStatus.EStatusIdle != _mStatus)
			callStarted(numberStr);
		
		// Fired on every real change, before the more specific notifications. Trace with the hold
		// flag true: idle to ringing records the number and fires only this; ringing to off-hook
		// adds the incoming-call event; off-hook to idle clears the call details and fires phone
		// ready.
		fireOnTAPICallStatusChanged(this);
		
		//Check if the signal is for incoming call
		if(_mHoldSIPCallOnlyWhenNativeConnected) {
			// Here the incoming call is reported only once it is answered, meaning ringing
			// followed by off-hook.
			if(ECallStatus.EStatusRinging == oldStatus && ECallStatus.EStatusOffHook == _mStatus)
				fireOnNativeIncomingCall(this);
		}else{
			if(ECallStatus.EStatusRinging == _mStatus)
				fireOnNativeIncomingCall(this);
		}
		
		//Check if the signal is for outgoing call
		if(ECallStatus.EStatusIdle == oldStatus && ECallStatus.EStatusOffHook == _mStatus)
			fireOnExternallyDialedNumber(numberStr);
		
		//Call ended
		if(ECallStatus.EStatusOffHook == oldStatus && ECallStatus.EStatusIdle == _mStatus)
			callTerminated();
		
		//If we got call state idle from any state except idle
		//it means that the phone is now ready for a call
		//Dont notify if we were in idle state
		if(ECallStatus.EStatusIdle != oldStatus && ECallStatus.EStatusIdle == _mStatus)
			fireOnPhoneReady();
		
	}

	/**
	 * Resets the call details so getters return null between calls.
	 */
	private void callTerminated() {
		_mRemotePartyNumber = null;
		_mRemotePartyDisplayName = null;
		_mCallStartDate = null;		
	}

	/**
	 * The number is used as the display name too, and the start time is taken at the first
	 * non-idle status.
	 */
	private void callStarted(String remoteParty) {
		_mRemotePartyNumber= remoteParty;
		_mRemotePartyDisplayName = remoteParty;
		_mCallStartDate = new Date();
	}
		
	/**
	 * Session observers, kept apart from the TAPI observers this session is itself one of.
	 */
	private SyncObservableDelegate<ITAPISessionObserver> m_observableAdapter = new SyncObservableDelegate<ITAPISessionObserver>();

	@Override
	public void attachWeakObserver(ITAPISessionObserver observer) {
		m_observableAdapter.attachWeakObserver(observer);	
		
	}

	@Override
	public void detachObserver(ITAPISessionObserver observer) {
		m_observableAdapter.detachObserver(observer);		
	}

	private void notifyObserver(INotificationAction<ITAPISessionObserver> action){
        m_observableAdapter.notifyObservers(action);
    }

	 /**
	  * Wraps the session in an action so each session observer receives it through
	  * OnTAPICallStatusChanged.
	  */
	 void fireOnTAPICallStatusChanged(final ITAPICallSession aCall) {
        notifyObserver(new INotificationAction<ITAPISessionObserver>() {
            @Override
            public void execute(ITAPISessionObserver observer) {
                observer.OnTAPICallStatusChanged(aCall);
            }
        });
    }
    
     void fireOnNativeIncomingCall(final ITAPICallSession aIncomingCall) {
    	 notifyObserver(new INotificationAction<ITAPISessionObserver>() {
    		 @Override
    		 public void execute(ITAPISessionObserver observer) {
    			 observer.OnNativeIncomingCall(aIncomingCall);
    		 }
    	 });
     }

     void fireOnExternallyDialedNumber(final String targetAddress) {
    	 notifyObserver(new INotificationAction<ITAPISessionObserver>() {
    		 @Override
    		 public void execute(ITAPISessionObserver observer) {
    			 observer.OnExternallyDialedNumber(targetAddress);;
    		 }
    	 });
     }

     void fireOnPhoneReady() {
    	 notifyObserver(new INotificationAction<ITAPISessionObserver>() {		
    		 @Override
    		 public void execute(ITAPISessionObserver observer) {
    			 observer.OnPhoneReady();		
    		 }
    	 });
     }

		@Override
		public IObservable<ITAPISessionObserver> getObservable() {
			// The session is its own observable, so callers get the same object back.
			return TAPICallSession.this;
		}

		@Override
		public void forceIncoming() {
			// Captured so the anonymous thread below passes the session, not the thread, to the
			// event.
			final TAPICallSession _this = this;
			
			//ForceIncoming simulation creates a thread and fires the event after 3 seconds
			Thread fireEventThread = new Thread("ForceIncomingThread") {
				@Override
				public void run() {
					// An interrupt is only logged; the event is still fired after the sleep ends
					// early.
					try{Thread.sleep(3000);}catch (InterruptedException e){Log.e(LOG_TAG, "Exception", e);}
					TAPICallSession.this.fireOnNativeIncomingCall(_this);	
				};
			};		
			fireEventThread.start();
		}

		/**
		 * Mocks TAPI events
		 * @param state - Idle, ringing, off hook 
		 * @param number - number for the associated event
		 */
		@Override
		public void forceTapiEvent(ITAPISimulate.ESimulState state, String number) {
			
			// Sets the status directly, bypassing onCallStateChanged, so only the status-changed
			// event fires, 2 seconds later, with no start, incoming, dialed or ready events.
			final TAPICallSession _this = this;

			switch (state){
			case idle: _mStatus = ECallStatus.EStatusIdle; break;
			case offhook: _mStatus = ECallStatus.EStatusOffHook; break;
			case ringing: _mStatus = ECallStatus.EStatusRinging; break;
			}
			
			// if there is a number to simulate, pass it in case it is needed
			if (number != null)
				_mRemotePartyNumber = number;

			//Fires the status change after 2 seconds
			Thread fireEventThread = new Thread("ForceTapEventThread") {
				@Override
				public void run() {
					try{Thread.sleep(2000);}catch (InterruptedException e){Log.e(LOG_TAG, "Exception", e);}
					TAPICallSession.this.fireOnTAPICallStatusChanged(_this);
				};
			};

			fireEventThread.start();

		}	
}

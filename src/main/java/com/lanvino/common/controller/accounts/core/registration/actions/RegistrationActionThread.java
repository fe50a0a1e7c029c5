/*
 * Worker thread that drains its own action queue and dispatches each action to the handler. After
 * the handler first reports a state, the loop reads only StateChange actions while that state is
 * Registering or Unregistering, and otherwise takes any action, state changes first. A Register or
 * Unregister is dropped when another Register or Unregister is next in peek order. Destroy ends
 * the loop.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;

import java.util.concurrent.TimeUnit;

public class RegistrationActionThread extends Thread {
	
	private static final String TAG = "RegistrationActionThread";
	
	/**
	 * Seconds to wait for a StateChange during a transition before checking whether other actions
	 * are waiting behind it.
	 */
	private static final int STATE_CHANGE_TIMEOUT = 6;
	
	private IRegistrationActionHandler									mHandler;
	private RegistrationActionBlockingQueue<RegistrationAction>			mQueue;
	
	
	public RegistrationActionThread(@NonNull IRegistrationActionHandler handler, @NonNull String name) {
		
		super(name);
		
		mHandler = handler;
		mQueue = new RegistrationActionBlockingQueue<>();
	}

	@Override
	public void run() {
		
		try {
			// Polls every 10 ms until the channel sets an initial state, because the choice of
			// read below depends on it.
			while (mHandler.getState() == null) {
				Thread.sleep(10);
			}
			
			while (!isInterrupted()) {
				
				RegistrationAction action = null;
				// During a transition only state changes are consumed, and ordinary actions stay
				// queued until the state settles or the timeout recovery runs.
				if (mHandler.getState() == ERegistrationState.Registering || mHandler.getState() == ERegistrationState.Unregistering) {
					action = mQueue.pollStateChange(STATE_CHANGE_TIMEOUT, TimeUnit.SECONDS);
					if (action == null) {
						// A timeout counts only when other actions are waiting. With an empty
						// queue the loop keeps waiting in 6-second slices.
						if (mQueue.peek() != null) {
							mHandler.stateChangeTimeout();
						}
						continue;
					}
				} else {
					action = mQueue.take();
				}
				switch (action.getAction()) {
				
				case Create:
					mHandler.createAction(action);
					break;
					
				case Register:
					// Collapses runs of requests: for Register, Unregister, Register queued in
					// that order, only the last runs, and only if the state is not already
					// Registered. A queued StateChange would be returned by peek instead, so no
					// skip happens then.
					RegistrationAction nextAction = mQueue.peek();
					if (nextAction != null && (nextAction.getAction() == ERegistrationAction.Register || nextAction.getAction() == ERegistrationAction.Unregister)) {
						break;
					}
					if (mHandler.getState() != ERegistrationState.Registered) {
						mHandler.registerAction(action);
					}
					break;
					
				case Unregister:
					nextAction = mQueue.peek();
					if (nextAction != null && (nextAction.getAction() == ERegistrationAction.Register || nextAction.getAction() == ERegistrationAction.Unregister)) {
						break;
					}
					if (mHandler.getState() != ERegistrationState.Unregistered) {
						mHandler.unregisterAction(action);
					}
					break;
					
				case Delete:
					mHandler.deleteAction(action);
					break;
					
				case Destroy:
					mHandler.destroyAction(action);
					// Interrupting itself ends the while loop after this break. The handler and
					// queue references are released.
					mHandler = null;
					interrupt();
					mQueue.clear();
					mQueue = null;
					break;
					
				case StateChange:
					mHandler.stateChangeAction(action);
					break;
					
				default:
					AccountsLog.w(TAG, "Unknown action: " + action.getAction().name());
					break;
				}
			}
		} catch (InterruptedException ignored) {
		}
	}

	public void put(RegistrationAction action) {
		
		mQueue.put(action);
	}
	
	public RegistrationAction peek() {
		return mQueue.peek();
	}
	
}

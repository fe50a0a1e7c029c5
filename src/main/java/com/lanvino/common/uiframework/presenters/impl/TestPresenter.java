/*
 * Emits test presenter events: one on demand and one every five seconds from a daemon Timer.
 * startTimer cancels any running timer and task before creating new ones, and stopTimer cancels
 * them. Each event carries a label plus a random number in the range 0 to 20.
 */
package com.lanvino.common.uiframework.presenters.impl;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.util.Timer;
import java.util.TimerTask;

public class TestPresenter extends AbstractPresenter {
	
	private TimerTask mTimerTask = new TimedEvent();
	private Timer mTimer;
	

	public enum Events implements IPresenterEventTypeEnum 
	{
		EVERY_5_SECONDS_EVENT,
		INSTANT_EVENT,
		;
	}
	
	public void instantEvent() {
		String longString = "Eventing! " + Math.random() * 20;
		firePresenterEvent(Events.INSTANT_EVENT, longString );
	}
	
	
	public void startTimer() {
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimerTask.cancel();
		}
		
		// A cancelled Timer or TimerTask cannot be scheduled again, so fresh ones are made. The
		// first run is immediate, then every 5000 ms, on the timer's own thread.
		mTimer = new Timer(true);
		mTimerTask = new TimedEvent();
		mTimer.scheduleAtFixedRate(mTimerTask, 0, 5000);
		
	}
	
	private class TimedEvent extends TimerTask {
		@Override
		public void run() {
			String longString = "Scheduled! " + Math.random() * 20;
			firePresenterEvent(Events.EVERY_5_SECONDS_EVENT, longString);
		}
	}
	
	public void stopTimer() {
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimerTask.cancel();
		}
	}
	
	

}

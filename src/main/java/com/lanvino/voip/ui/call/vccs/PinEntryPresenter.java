/*
 * Sends a PIN to the collaboration controller for checking and turns the controller's asynchronous
 * answers into presenter events for the screen. One flag marks a pending check. testPin sets it,
 * and each observer callback clears it before firing PIN_WRONG, PIN_OK or CONFERENCE_LOCKED. The
 * observer is attached in onCreate and detached in onDestroy.
 */
package com.lanvino.voip.ui.call.vccs;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class PinEntryPresenter extends AbstractPresenter {
	
	/**
	 * True while a PIN check is outstanding. The screen also writes it directly through
	 * setWaitingForPinResult when restoring saved state.
	 */
	private boolean mPinTestRequested;

	private CollaborationController getCollaborationController() {
		return BriaGraph.INSTANCE.getCollaborationController();
	}
	
	private ICollaborationObserver mCollabObserver = new CollabObserverAdapter() {
		@Override
		public void onPinSubscriptionFailed(@NonNull String pinTested) {
			// Each callback clears the pending flag before firing its event, so a new PIN can be
			// tested after any outcome.
			mPinTestRequested = false;
			firePresenterEvent(Events.PIN_WRONG, pinTested);
		}

		@Override
		public void onPinSubscriptionSuccess(@NonNull String pinTested) {
			mPinTestRequested = false;
			firePresenterEvent(Events.PIN_OK, pinTested);
		}

		@Override
		public void onConferenceLockedSubscribeFailed() {
			mPinTestRequested = false;
			firePresenterEvent(Events.CONFERENCE_LOCKED);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		getCollaborationController().getObservable().attachWeakObserver(mCollabObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getCollaborationController().getObservable().detachObserver(mCollabObserver);
	}

	public void testPin(@NonNull String pin) {
		// A second request while a check is pending is dropped, so at most one authentication
		// request is in flight from here.
		if(!mPinTestRequested) {
			mPinTestRequested = true;
			getCollaborationController().sendPinAuthentication(pin);
		}
	}

	public void giveUp() {
		getCollaborationController().leaveConference();
	}

	public void setWaitingForPinResult(boolean waiting) {
		mPinTestRequested = waiting;
	}

	public boolean isWaitingForPinResult() {
		return mPinTestRequested;
	}

	public enum Events implements IPresenterEventTypeEnum {
		PIN_WRONG,
		PIN_OK,
		CONFERENCE_LOCKED
	}
}

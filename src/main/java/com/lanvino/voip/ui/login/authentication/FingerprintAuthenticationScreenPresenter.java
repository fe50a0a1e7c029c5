/*
 * Runs one sensor session at a time. startListening cancels any earlier session and starts a new
 * one tied to a fresh CancellationSignal, and stopListening cancels it. The callbacks turn sensor
 * results into presenter events.
 */
package com.lanvino.voip.ui.login.authentication;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

/**
 * Listens to the fingerprint sensor while the fingerprint screen is shown and reports the
 * outcome: SUCCESS, RECOVERABLE_ERROR (try again) or UNRECOVERABLE_ERROR, the last two with the
 * message to show.
 */
public class FingerprintAuthenticationScreenPresenter extends AbstractPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		SUCCESS,
		RECOVERABLE_ERROR,
		UNRECOVERABLE_ERROR
	}

	/**
	 * Non-null only while a session started here has not been stopped; stopListening uses it to
	 * cancel that session.
	 */
	private CancellationSignal mCancellationSignal;

	public void startListening() {
		// Called first, so a repeated start cancels the earlier session instead of adding a second
		// one.
		stopListening();
		mCancellationSignal = new CancellationSignal();
		// Passes no crypto object, flags 0 and no handler. Each Callback keeps the signal of its
		// own session, so a late error from an older session is judged by that session's cancel,
		// not by the current field.
		FingerprintManagerCompat.from(getContext()).authenticate(null, 0, mCancellationSignal, new Callback(mCancellationSignal), null);
	}

	public void stopListening() {
		if (mCancellationSignal != null) {
			mCancellationSignal.cancel();
			mCancellationSignal = null;
		}
	}

	private class Callback extends FingerprintManagerCompat.AuthenticationCallback {
		private final CancellationSignal mSignal;

		Callback(CancellationSignal signal) {
			mSignal = signal;
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			// a cancel of ours also ends here; nothing is reported for it
			if (!mSignal.isCanceled()) {
				// String.valueOf turns a null message into the text "null" rather than failing.
				firePresenterEvent(Events.UNRECOVERABLE_ERROR, String.valueOf(errString));
			}
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
			// Help messages are passed on as retryable, carrying the sensor's own text.
			firePresenterEvent(Events.RECOVERABLE_ERROR, String.valueOf(helpString));
		}

		@Override
		public void onAuthenticationFailed() {
			// A finger that was read but not matched gets the app's own message.
			firePresenterEvent(Events.RECOVERABLE_ERROR, getString(R.string.tFingerprintNotRecognized));
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
			firePresenterEvent(Events.SUCCESS);
		}
	}
}

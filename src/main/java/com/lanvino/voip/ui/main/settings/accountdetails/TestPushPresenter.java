/*
 * Runs a one-shot push test for a single account and holds the outcome for a screen as a state
 * plus progress, result and detail texts. testPush moves to Progress and asks the account to run
 * the test with mPushTestListener. If the account is missing or the test does not start, it drops
 * straight to Failure; otherwise the listener later records Success or Failure. Each change fires
 * REFRESH so subscribers re-read the getters. The account id has to be set before the first
 * subscribe, because subscribing in the None state starts the test.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

public class TestPushPresenter extends AbstractPresenter {

	private ETestPushState mState;
	private String mProgressMessage;
	private String mResult;
	private String mMessage;

    /**
     * Set only through setAccountId; stays 0 if that is never called before the test starts.
     */
    private int mAccountId;

    /**
     * State and texts are set before REFRESH fires, so the screen redraws with the final values.
     * After reporting the result, it deletes the account with mAccountId and then disables and
     * re-enables any account still found under the deleted account's identifier.
     */
    private IPushTestListener mPushTestListener = new IPushTestListener() {
        @Override
        public void onPushTestStatus(final boolean isSuccess, final String errorReason) {
            mState = isSuccess ? ETestPushState.Success : ETestPushState.Failure;
			mResult = getString(isSuccess ? R.string.tPushTestSuccess : R.string.tPushTestFailure);
            if (!isSuccess) {
                mMessage = errorReason;
            } else {
                // Empty rather than the error text, so the screen's emptiness check hides the
                // detail line on success.
                mMessage = "";
            }

            firePresenterEvent(Events.REFRESH);

            BIAnalytics.get().reportPushTestStatus(mAccountId, isSuccess, errorReason);

            Account tempAccount = getAccounts().getAccount(mAccountId);
            String initialId = null;
            if (tempAccount != null) {
                initialId = tempAccount.getIdentifier();
                getAccounts().deleteAccount(tempAccount);
            }

            tempAccount = getAccounts().getAccount(initialId);
            if (tempAccount != null) {
                getAccounts().disableAccount(tempAccount);
                getAccounts().enableAccount(tempAccount);
            }
        }
    };
	
	
	public enum ETestPushState {
		None,
		Progress,
		Failure,
		Success
	}
	
	public enum Events implements IPresenterEventTypeEnum {
		REFRESH;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mState = ETestPushState.None;
	}
	
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		
		// Only the None state starts a test, so subscribing again while in Progress or after a
		// result does not start a second one.
		if(mState == ETestPushState.None) {
			testPush();
		}
	}
	
	private IAccounts getAccounts() { return BriaGraph.INSTANCE.getAccounts(); }
	
	public ETestPushState getState() {
		return mState;
	}

	public String getProgressMessage() {
		return mProgressMessage;
	}
	
	public String getResult() {
		return mResult;
	}

	public String getMessage() {
		return mMessage;
	}

    public void setAccountId(int pAccountId) {
        mAccountId = pAccountId;
    }

	public void testPush() {
		mState = ETestPushState.Progress;
		mProgressMessage = getString(R.string.tPushTestProgressMsg);

		Account tempAccount = Accounts.get(getContext()).getAccount(mAccountId);
		// A null account and a false return from testPush both lead to the immediate failure
		// branch, with no listener callback expected.
		boolean pushTestStarted = (tempAccount != null) && tempAccount.testPush(mPushTestListener);
		if (!pushTestStarted) {
		    mState = ETestPushState.Failure;
            mResult = getString(R.string.tPushTestFailure);
            mMessage = "Error initiating test";
        }

		// Fires in every case, so the screen shows either the Progress layout or the early
		// failure.
		firePresenterEvent(Events.REFRESH);
	}
	
	public void cancelTest() {
		finish();
	}
	
	/**
	 * Only resets the state to None, which makes the next subscribe start a fresh test.
	 */
	public void finish() {
		mState = ETestPushState.None;
	}
}

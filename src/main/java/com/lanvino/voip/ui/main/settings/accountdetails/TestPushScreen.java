/*
 * Shows the push test as a screen inside a holder dialog, driven by TestPushPresenter. onStart
 * takes the account id left in UI storage under KEY_TEST_PUSH_DATA, hands it to the presenter and
 * clears the entry. It then draws once and subscribes, which starts the test while the presenter
 * is in None. Each REFRESH event redraws from the presenter's getters, and refresh picks which
 * containers and buttons show for the current state. Every button resets the presenter and
 * dismisses the dialog; Send log first publishes a result bundle with "send_log" set to true.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

@Layout(R.layout.test_push)
public class TestPushScreen extends AbstractScreen<TestPushPresenter> {
	/**
	 * Storage key under which the caller leaves the account id as an Integer; onStart casts the
	 * stored value to Integer.
	 */
	public static final String KEY_TEST_PUSH_DATA = "test_push_data";
	
    // @formatter:off
    @ColorView(fore= ESetting.ColorBlack, tag=5)
    @InjectView(R.id.test_push_title)
    private TextView mTitle;
    
    @InjectView(R.id.test_push_progress_container)
    private LinearLayout mProgressContainer;

    @InjectView(R.id.test_push_progress_message)
    private TextView mProgressMessage;

    @ColorView(fore = ESetting.ColorBrandTint)
    @InjectView(R.id.test_push_progress_bar)
    private ProgressBar mProgressBar;
 
    @InjectView(R.id.test_push_message_container)
    private LinearLayout mMessageContainer;

    @InjectView(R.id.test_push_result)
    private TextView mResult;

    @InjectView(R.id.test_push_message)
    private TextView mMessage;

    @Clickable
    @ColorView(back= ESetting.ColorWhite, fore= ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.test_push_buttons_ok)
    private TextView mOkBtn;
    
    @Clickable
    @ColorView(back= ESetting.ColorWhite, fore= ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.test_push_buttons_cancel)
    private TextView mCancelBtn;

    @Clickable
    @ColorView(back= ESetting.ColorWhite, fore= ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.test_push_buttons_send_log)
    private TextView mSendLogBtn;
    // @formatter:on    

	@Override
	public void onStart(@Nullable Bundle savedState) {
        super.onStart(savedState);
        // A missing entry gives null, and the presenter then keeps whatever id it already had.
        Integer accountId = (Integer) BriaGraph.INSTANCE.getUiStorage().restore(KEY_TEST_PUSH_DATA);
        if (accountId != null) {
            getPresenter().setAccountId(accountId);
            // Cleared after use, so a later onStart does not apply the same id again.
            BriaGraph.INSTANCE.getUiStorage().clear(KEY_TEST_PUSH_DATA);
        }
		// Drawn before subscribing so the views match the current state first; the id must already
		// be set here, since subscribe can start the test and fire REFRESH.
		refresh();
		getPresenter().subscribe(this);
	}
	
	@Override
	public void onStop(boolean isFinishing) {
		// Unsubscribed before the base stop, so no REFRESH reaches views while the screen is
		// stopping.
		getPresenter().unsubscribe();
		super.onStop(isFinishing);
	}
	
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if(TestPushPresenter.Events.REFRESH == event.getType()) {
			refresh();
        }
	}

	/**
	 * Sets defaults first and then lets the state switch override them. The progress text is null
	 * until testPush has run. The holder dialog is made non-cancelable on every redraw, so only
	 * the buttons close it.
	 */
	private void refresh() {
		mTitle.setText(R.string.tPushTestTitle);
		mProgressContainer.setVisibility(View.GONE);
		mMessageContainer.setVisibility(View.VISIBLE);
		mProgressMessage.setText(getPresenter().getProgressMessage());
        if (getScreenHolderDialog() != null) {
            getScreenHolderDialog().setCancelable(false);
        }
		// Example: an early failure gives state Failure, result text and "Error initiating test",
		// so the result, message, OK and Send log are shown and progress and Cancel are hidden.
		switch(getPresenter().getState()) {
			case None:
				mProgressContainer.setVisibility(View.GONE);
				mMessageContainer.setVisibility(View.GONE);
				mOkBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.VISIBLE);
				mSendLogBtn.setVisibility(View.GONE);
				break;
			// Cancel stays visible during progress so the user can leave before the listener
			// answers.
			case Progress:
				mProgressContainer.setVisibility(View.VISIBLE);
				mMessageContainer.setVisibility(View.GONE);
				mOkBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.VISIBLE);
				mSendLogBtn.setVisibility(View.GONE);
				break;
			case Success:
				mProgressContainer.setVisibility(View.GONE);
				mMessageContainer.setVisibility(View.VISIBLE);
				mOkBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
				mSendLogBtn.setVisibility(View.GONE);
				mResult.setText(getPresenter().getResult());
                // Success never shows the detail line, whatever the message holds.
                mMessage.setVisibility(View.GONE);
                break;
			case Failure:
				mProgressContainer.setVisibility(View.GONE);
				mMessageContainer.setVisibility(View.VISIBLE);
				mOkBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
				mSendLogBtn.setVisibility(View.VISIBLE);
				mResult.setText(getPresenter().getResult());
                // The detail line shows only for a non-empty message, so a null or empty failure
                // reason leaves just the result text.
                mMessage.setVisibility(!TextUtils.isEmpty(getPresenter().getMessage()) ? View.VISIBLE : View.GONE);
                mMessage.setText(getPresenter().getMessage());
                break;
		}
	}

	@Override
	@NonNull
	public Class<? extends TestPushPresenter> getPresenterClass() {
		return TestPushPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tPushTestTitle);
	}

	@Override
    public void onClick(@NonNull View view) {
		// The base click handling runs first; the branches below match on view ids of the three
		// injected buttons.
		super.onClick(view);
		
		if(view.getId() == R.id.test_push_buttons_ok) {
			// OK resets the presenter to None before dismissing, so opening the screen again
			// starts a new test.
			getPresenter().finish();
            dismissScreenHolderDialog();
        } else if(view.getId() == R.id.test_push_buttons_cancel) {
			getPresenter().cancelTest();
            dismissScreenHolderDialog();
        } else if(view.getId() == R.id.test_push_buttons_send_log) {
            // Capacity 1 because the bundle carries only the send_log flag that the caller of this
            // screen reads.
            Bundle result = new Bundle(1);
            result.putBoolean("send_log", true);
            publishResult(result);
			getPresenter().finish();
            dismissScreenHolderDialog();
        }
	}	
}

/*
 * Numeric keypad screen that collects a PIN and then either returns it to the caller or has it
 * verified through the presenter. Digit and backspace buttons carry key codes as tags, and onClick
 * replays these into the edit box as key presses. A text-change subscription enables the check
 * button only for a PIN of valid length when no check is pending. In settings mode the check
 * button only records the PIN and closes the dialog. In join mode it asks the presenter to test
 * the PIN and reacts to the resulting events. onDestroy publishes the outcome in a Bundle, and
 * saved state is rebuilt through consumeBundle.
 */
package com.lanvino.voip.ui.call.vccs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

@Layout(R.layout.pin_entry_screen)
public class PinEntryScreen extends AbstractScreen<PinEntryPresenter> {

	/**
	 * Opacity of the check button when enabled; ALPHA_SEMI marks it disabled.
	 */
	private static final float ALPHA_FULL = 1.0f;

	private static final float ALPHA_SEMI = 0.3f;

	/**
	 * Inclusive length bounds for enabling the check button: 2 digits keeps it disabled, 3 through
	 * 10 enable it, and 11 disables it again.
	 */
	private static final int PIN_LENGTH_MAX = 10;

	private static final int PIN_LENGTH_MIN = 3;

	/**
	 * Set when a PIN is confirmed with the check button and cleared on PIN_WRONG. It decides what
	 * onDestroy publishes.
	 */
	private boolean mPinEntered;

	/**
	 * Bundle keys for the saved caret selection, read back only by consumeBundle.
	 */
	private static final String EDIT_BOX_PIN_START_KEY = "edit_box_pin_start_key";

	private static final String EDIT_BOX_PIN_END_KEY = "edit_box_pin_end_key";

	public static final String EDIT_BOX_PIN_TEXT = "edit_box_pin_text";

	public static final String PIN_REQUEST_SENT = "pin_request_sent";

	public static final String EDIT_BOX_PIN_RESULT = "edit_box_pin_result";

	public static final String PIN_ENTERED = "pin_entered";

	public static final String PIN_ENTRY_MODE = "pin_entry_mode";

	/**
	 * Values stored under PIN_ENTRY_MODE. The mode stays CONFERENCE_SETTINGS_PIN_ENTRY_MODE unless
	 * a bundle supplies another value.
	 */
	public static final int CONFERENCE_SETTINGS_PIN_ENTRY_MODE = 1;

	public static final int JOIN_CONFERENCE_PIN_ENTRY_MODE = 2;

	private int mPinEntryMode = CONFERENCE_SETTINGS_PIN_ENTRY_MODE;

	/**
	 * Subscription to edit-box changes, disposed in onDestroy.
	 */
	private Disposable mTypingDisposable;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_0)
	@Clickable
	public TextView mBtn0;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_1)
	@Clickable
	public TextView mBtn1;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_2)
	@Clickable
	public TextView mBtn2;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_3)
	@Clickable
	public TextView mBtn3;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_4)
	@Clickable
	public TextView mBtn4;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_5)
	@Clickable
	public TextView mBtn5;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_6)
	@Clickable
	public TextView mBtn6;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_7)
	@Clickable
	public TextView mBtn7;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_8)
	@Clickable
	public TextView mBtn8;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_button_9)
	@Clickable
	public TextView mBtn9;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack)
	@InjectView(R.id.pin_button_backspace)
	@Clickable
	public ViewGroup mBtnBackspace;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorBrandTint)
	@InjectView(R.id.pin_button_check)
	@Clickable
	public ViewGroup mBtnCheck;

	@ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_edit)
	public EditText mEditBox;

	@ColorView(back = ESetting.ColorPhoneNumberBackground, fore = ESetting.ColorPhoneNumberText)
	@InjectView(R.id.pin_grid_text)
	public TextView mGridLabelText;

	@SuppressLint("RxSubscribeOnError")
	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditBox.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		// Tags are key codes. onClick replays any Integer tag into the edit box, and the check
		// button is left untagged so it takes the other branch.
		mBtn0.setTag(KeyEvent.KEYCODE_0);
		mBtn1.setTag(KeyEvent.KEYCODE_1);
		mBtn2.setTag(KeyEvent.KEYCODE_2);
		mBtn3.setTag(KeyEvent.KEYCODE_3);
		mBtn4.setTag(KeyEvent.KEYCODE_4);
		mBtn5.setTag(KeyEvent.KEYCODE_5);
		mBtn6.setTag(KeyEvent.KEYCODE_6);
		mBtn7.setTag(KeyEvent.KEYCODE_7);
		mBtn8.setTag(KeyEvent.KEYCODE_8);
		mBtn9.setTag(KeyEvent.KEYCODE_9);
		mBtnBackspace.setTag(KeyEvent.KEYCODE_DEL);

		// Runs after every text change, including setText from presenter events and state
		// restores, so the check button follows both the current text and the presenter's pending
		// flag.
		mTypingDisposable = RxTextView
			.afterTextChangeEvents(mEditBox)
			.filter(e -> e.editable() != null)
			.map(e -> e.editable().toString())
			.observeOn(AndroidSchedulers.mainThread()).subscribe(ui -> {
				boolean enable = ui.length() >= PIN_LENGTH_MIN && ui.length() <= PIN_LENGTH_MAX && !getPresenter().isWaitingForPinResult();
				mBtnCheck.setEnabled(enable);
				mBtnCheck.setAlpha(enable ? ALPHA_FULL : ALPHA_SEMI);
				// Any text change resets the text colour to black.
				mEditBox.setTextColor(Color.BLACK);
			});

		// On first creation the bundle is null and consumeBundle returns at once.
		consumeBundle(savedInstanceState);
	}

	@NonNull
	@Override
	public Class<? extends PinEntryPresenter> getPresenterClass() {
		return PinEntryPresenter.class;
	}

	@Nullable
	@Override
	public String getTitle() {
		return "NO TITLE HERE - REPORT THIS BUG";
	}


	@MainThread
	@Override
	public void onStart(@Nullable Bundle savedInstanceState) {
		super.onStart(savedInstanceState);
		// Presenter events reach onPresenterEvent only between onStart and onStop.
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onStop(boolean changingConfigurations) {
		super.onStop(changingConfigurations);
		getPresenter().unsubscribe();
	}


	@MainThread
	@Override
	public void onDestroy(boolean changingConfigurations) {
		dispose(mTypingDisposable);
		Bundle b = new Bundle();
		// In settings mode the typed PIN is published only if it was confirmed; otherwise only
		// PIN_ENTERED false is published.
		if (mPinEntryMode == CONFERENCE_SETTINGS_PIN_ENTRY_MODE) {
			if (mPinEntered) {
				b.putString(EDIT_BOX_PIN_RESULT, mEditBox.getText().toString());
				b.putBoolean(PIN_ENTERED, mPinEntered);
			} else {
				b.putBoolean(PIN_ENTERED, false);
			}
		} else {
			// In join mode, a check that is still pending is abandoned by leaving the conference.
			if (getPresenter().isWaitingForPinResult()) {
				getPresenter().giveUp();
			}
			// When there is no saved state and no PIN was confirmed, the conference is left and
			// the result carries PIN_ENTRY_RESULT true.
			if (!hasSavedState() && !mPinEntered) {
				getPresenter().giveUp();
				b.putBoolean("PIN_ENTRY_RESULT", true);
			}

		}
		// The result is published before the superclass teardown and before the presenter is
		// destroyed.
		publishResult(b);
		super.onDestroy(changingConfigurations);
		destroyPresenter();
	}


	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if (event.getType() instanceof PinEntryPresenter.Events) {
			String pinTested = String.valueOf(event.getData());
			switch((PinEntryPresenter.Events) event.getType()) {

				case PIN_WRONG:
					// Clearing the box fires the text subscription, which disables the check
					// button because the length is now 0.
					mEditBox.setText("");
					mPinEntered = false;
					toastLong(R.string.tCollab_WrongPinEntered_Msg);
					break;

				case PIN_OK:
					// Puts the tested PIN back with the caret at its end and re-enables the check
					// button before the dialog closes.
					mEditBox.setText(pinTested);
					mEditBox.setSelection(pinTested.length(), pinTested.length());
					mEditBox.setTextColor(Color.BLACK);
					mBtnCheck.setEnabled(true);
					mBtnCheck.setAlpha(ALPHA_FULL);
					dismissScreenHolderDialog();
					break;

				case CONFERENCE_LOCKED:
					toastLong(R.string.tCollab_ConferenceIsClosedForAdditionalParticipants);
					dismissScreenHolderDialog();
					break;
			}
		}
	}


	@MainThread
	@Override
	public void onClick(@NonNull View v) {
		super.onClick(v);
		// Digit and backspace buttons carry Integer tags. For each tap only an ACTION_DOWN event
		// is dispatched to the edit box.
		if (v.getTag() instanceof Integer) {
			Integer value = (Integer) v.getTag();
			mEditBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, value));
		} else {
			if (v.getId() == R.id.pin_button_check) {
				// Settings mode: the PIN is only recorded and the dialog closed, and onDestroy
				// then hands it back.
				if (mPinEntryMode == CONFERENCE_SETTINGS_PIN_ENTRY_MODE) {
					mPinEntered = true;
					dismissScreenHolderDialog();
				} else {
					// Join mode: the button is dimmed at once and stays disabled until PIN_OK
					// re-enables it or PIN_WRONG clears the box.
					getPresenter().testPin(mEditBox.getText().toString());
					mBtnCheck.setEnabled(false);
					mBtnCheck.setAlpha(ALPHA_SEMI);
					mPinEntered = true;
				}

			}
		}
	}

	@MainThread
	@Override
	public void onSaveState(@NonNull Bundle outState) {
		super.onSaveState(outState);
		// Saves the text, selection, mode and the presenter's pending flag so consumeBundle can
		// rebuild the screen.
		outState.putString(EDIT_BOX_PIN_TEXT, mEditBox.getText().toString());
		outState.putInt(EDIT_BOX_PIN_START_KEY, mEditBox.getSelectionStart());
		outState.putInt(EDIT_BOX_PIN_END_KEY, mEditBox.getSelectionEnd());
		outState.putInt(PIN_ENTRY_MODE, mPinEntryMode);
		outState.putBoolean(PIN_REQUEST_SENT, getPresenter().isWaitingForPinResult());
	}


	@MainThread
	@Override
	public void onRestoreState(@NonNull Bundle savedState) {
		super.onRestoreState(savedState);
		consumeBundle(savedState);
	}

	private void consumeBundle(@Nullable Bundle bundle) {
		if (bundle == null) {
			return;
		}

		// The mode is overwritten only when the key is present.
		if (bundle.containsKey(PIN_ENTRY_MODE)) {
			mPinEntryMode = bundle.getInt(PIN_ENTRY_MODE, CONFERENCE_SETTINGS_PIN_ENTRY_MODE);
		}

		// Copies the saved pending flag into the presenter and sets the check button state from
		// it.
		if (bundle.containsKey(PIN_REQUEST_SENT)) {
			boolean requestSent = bundle.getBoolean(PIN_REQUEST_SENT);
			mBtnCheck.setEnabled(requestSent);
			mBtnCheck.setAlpha(requestSent ? ALPHA_SEMI : ALPHA_FULL);
			getPresenter().setWaitingForPinResult(requestSent);
		}

		// The box is cleared first, so null, empty or whitespace-only saved text leaves it empty.
		mEditBox.setText("");
		String editBoxText = bundle.getString(EDIT_BOX_PIN_TEXT, "");
		if (editBoxText != null && !editBoxText.trim().isEmpty()) {
			mEditBox.setText(editBoxText);
			// The selection falls back to the end of the text. For example, saved "1234" without
			// selection keys puts the caret at 4.
			int startPosition = bundle.getInt(EDIT_BOX_PIN_START_KEY, editBoxText.length());
			int endPosition = bundle.getInt(EDIT_BOX_PIN_END_KEY, editBoxText.length());
			mEditBox.setSelection(startPosition, endPosition);
		}

	}
}

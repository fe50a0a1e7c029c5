/*
 * Bridges a TextWatcher to java.util.Observable. After every edit, including a programmatic
 * setText, each attached observer receives the MaskerObservable and the new text as a String. The
 * observable's getTag identifies which field changed.
 */
package com.lanvino.common.mdm;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches a text field and tells its observers the field's plain text, tagged with the field's
 * tag, each time it changes. With no device-management container the text is shown as typed.
 */
public class EditTextMasker {

	private final MaskerObservable mObservable;

	public EditTextMasker(String tag, EditText editText) {
		mObservable = new MaskerObservable(tag);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mObservable.textChanged(s.toString());
			}
		});
	}

	public void attachObserver(Observer observer) {
		mObservable.addObserver(observer);
	}

	public static class MaskerObservable extends Observable {

		private final String mTag;

		MaskerObservable(String tag) {
			mTag = tag;
		}

		public String getTag() {
			return mTag;
		}

		void textChanged(String text) {
			// Observable delivers nothing unless setChanged is called first; notifyObservers then
			// clears the flag, so each edit is delivered once.
			setChanged();
			notifyObservers(text);
		}
	}
}

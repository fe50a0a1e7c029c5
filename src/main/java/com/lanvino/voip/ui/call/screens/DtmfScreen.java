/*
 * Shows a DTMF keypad in which each key press sends its tag string as a tone through the presenter
 * and adds it to a text line. The line is ellipsized at the start, so the newest keys stay visible
 * when it overflows. The text is saved under one bundle key and restored from both onCreate and
 * onRestoreState. Restoring only fills an empty line, so the second call neither overwrites nor
 * doubles it. Presenter events are ignored.
 */
package com.lanvino.voip.ui.call.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.DtmfPresenter;

@Layout(R.layout.dtmf_screen)
public class DtmfScreen extends AbstractScreen<DtmfPresenter> {
	//DTMF
    @InjectView(R.id.dtmfKeypadLayout) private ViewGroup mDtmfContainer;
    @InjectView(R.id.dtmf_screen_text) private TextView mDtmfText;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf0) private ViewGroup mDtmfB0;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf1) private ViewGroup mDtmfB1;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf2) private ViewGroup mDtmfB2;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf3) private ViewGroup mDtmfB3;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf4) private ViewGroup mDtmfB4;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf5) private ViewGroup mDtmfB5;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf6) private ViewGroup mDtmfB6;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf7) private ViewGroup mDtmfB7;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf8) private ViewGroup mDtmfB8;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf9) private ViewGroup mDtmfB9;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf_ast) private ViewGroup mDtmfAst;
    @Clickable @ColorView(tag = 6) @InjectView(R.id.dtmf_hash) private ViewGroup mDtmfHash;
    
    /**
     * Bundle key for the typed key sequence, written in onSaveState and read in restoreState.
     */
    private static final String KEY_DTMF_TEXT_STATE = "KEY_DTMF_TEXT_STATE";
	
	@MainThread @Override public void onCreate(@Nullable final Bundle state) { super.onCreate(state);
		restoreState(state);
	}
	@MainThread @Override public void onSaveState(@NonNull final Bundle aOutState) {
		// The text is stored before the base class saves its own state into the same bundle.
		aOutState.putString(KEY_DTMF_TEXT_STATE, mDtmfText.getText().toString());
		super.onSaveState(aOutState);
	}
	@MainThread @Override public void onRestoreState(@NonNull final Bundle aState) { super.onRestoreState(aState);
		restoreState(aState);
	}
	@SuppressLint("SetTextI18n") @MainThread @Override public void onClick(@NonNull final View aView) { super.onClick(aView);
		switch (aView.getId()) {
		case R.id.dtmf0:
		case R.id.dtmf1:
		case R.id.dtmf2:
		case R.id.dtmf3:
		case R.id.dtmf4:
		case R.id.dtmf5:
		case R.id.dtmf6:
		case R.id.dtmf7:
		case R.id.dtmf8:
		case R.id.dtmf9:
		case R.id.dtmf_ast:
		case R.id.dtmf_hash:
			// Each key's view tag holds the String symbol that is both sent and shown.
			String dptmTag = (String)aView.getTag();
			getPresenter().sendDtmf(dptmTag);
			// START truncation drops the oldest keys from view when the line is too long.
			mDtmfText.setEllipsize(TextUtils.TruncateAt.START);
			// The key is appended to the current text, so "12" followed by # becomes "12#".
			mDtmfText.setText(mDtmfText.getText() + dptmTag);
			break;
		}
	}
	@Nullable @Override public String getTitle() { return "REPORT THIS BUG!"; }
	@NonNull @Override public Class<? extends DtmfPresenter> getPresenterClass() { return DtmfPresenter.class; }
	private void restoreState(@Nullable Bundle aState) {
		// A null bundle or a missing key leaves an empty string, which the check below treats as
		// nothing to restore.
		String currentText = "";
		if (aState != null) {
			currentText = aState.getString(KEY_DTMF_TEXT_STATE, "");
		}
		// Restoring requires an empty line and non-empty saved text. For example, if onCreate
		// restores "12#" and onRestoreState then sees the same "12#", the line is no longer empty,
		// so it stays "12#".
		if (TextUtils.isEmpty(mDtmfText.getText().toString()) && !TextUtils.isEmpty(currentText)) {
			mDtmfText.setEllipsize(TextUtils.TruncateAt.START);
			mDtmfText.setText(currentText);
		}
	}
	/**
	 * The empty body handles no presenter event and does not call the base class.
	 */
	@Override public void onPresenterEvent(@NonNull PresenterEvent aEvent) { }
}

/*
 * Maps the signed gain onto a seek bar that only counts up from zero by shifting it by MAX_GAIN.
 * The label follows the bar as it moves. Only the OK button writes the gain through the presenter,
 * and cancel closes the dialog without storing anything.
 */
package com.lanvino.voip.ui.main.settings.advanced;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/**
 * The microphone level dialog of the advanced settings: a gain from -MAX_GAIN to MAX_GAIN,
 * stored when the user confirms it.
 */
@Layout(R.layout.microphone_gain_screen)
public class MicrophoneGainScreen extends AbstractScreen<MicrophoneGainPresenter> {

	/**
	 * With 10, the bar runs from 0 to 20 and the gain from -10 to 10.
	 */
	private static final int MAX_GAIN = 10;

	@InjectView(R.id.microphone_gain_screen_value)
	private TextView mValue;

	@InjectView(R.id.microphone_gain_screen_seek_bar)
	private SeekBar mSeekBar;

	@Clickable
	@InjectView(R.id.microphone_gain_screen_ok)
	private TextView mOkButton;

	@Clickable
	@InjectView(R.id.microphone_gain_screen_cancel)
	private TextView mCancelButton;

	@Override
	public String getTitle() {
		return getString(R.string.tMicrophoneLevel);
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shift the gain into bar units: a stored gain of -3 becomes progress 7.
		mSeekBar.setMax(2 * MAX_GAIN);
		mSeekBar.setProgress(getPresenter().getGain() + MAX_GAIN);
		mValue.setText(String.valueOf(getPresenter().getGain()));
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shift back for display: progress 13 shows "3". This runs for both user and
				// programmatic changes.
				mValue.setText(String.valueOf(progress - MAX_GAIN));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@MainThread
	@Override
	public void onClick(@NonNull View view) {
		super.onClick(view);
		if (view.getId() == R.id.microphone_gain_screen_ok) {
			// The same shift in reverse: progress 7 stores -3. This is the only place the gain is
			// written.
			getPresenter().setGain(mSeekBar.getProgress() - MAX_GAIN);
			dismissScreenHolderDialog();
		} else if (view.getId() == R.id.microphone_gain_screen_cancel) {
			// Cancel closes the dialog without storing, so the bar's moves are dropped.
			dismissScreenHolderDialog();
		}
	}

	/** The presenter fires no events. */
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
	}

	@NonNull
	@Override
	public Class<MicrophoneGainPresenter> getPresenterClass() {
		return MicrophoneGainPresenter.class;
	}
}

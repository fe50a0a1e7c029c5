/*
 * Loads the colour and setting name from the opening bundle into the presenter and spreads the
 * colour over three 0–255 seek bars. Each move rewrites one channel in the presenter and repaints
 * the preview. OK publishes the colour and name in one bundle when the screen was opened for a
 * result, and both buttons close the dialog.
 */
package com.lanvino.voip.ui.main.settings.singlecolorpicker;

import android.graphics.Color;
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
 * Picks one colour from its red, green and blue parts. It is opened for a result with the colour
 * and the setting's name, and gives both back when the user confirms.
 */
@Layout(R.layout.single_color_picker_screen)
public class SingleColorPickerScreen extends AbstractScreen<SingleColorPickerPresenter> {

	@InjectView(R.id.single_color_picker_screen_preview)
	private View mPreview;

	@InjectView(R.id.single_color_picker_screen_red)
	private SeekBar mRed;

	@InjectView(R.id.single_color_picker_screen_green)
	private SeekBar mGreen;

	@InjectView(R.id.single_color_picker_screen_blue)
	private SeekBar mBlue;

	@Clickable
	@InjectView(R.id.single_color_picker_screen_ok)
	private TextView mOkButton;

	@Clickable
	@InjectView(R.id.single_color_picker_screen_cancel)
	private TextView mCancelButton;

	@Override
	public String getTitle() {
		return getString(R.string.tCustomColor);
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle data) {
		super.onCreate(data);
		// Seeds only when the setting key is present. Otherwise the presenter's colour stays,
		// which is black at first. With the setting present but no colour key, getInt gives 0.
		if (data != null && data.containsKey(SingleColorPickerPresenter.KEY_SETTING)) {
			getPresenter().setPicked(data.getInt(SingleColorPickerPresenter.KEY_COLOR),
					data.getString(SingleColorPickerPresenter.KEY_SETTING));
		}
		int color = getPresenter().getColor();
		SeekBar[] channels = {mRed, mGreen, mBlue};
		// 0xFF336699 splits into 51, 102 and 153.
		int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < channels.length; i++) {
			// A final copy of the index for the listener to capture.
			final int channel = i;
			// 255 is the top of an 8-bit channel.
			channels[i].setMax(255);
			// The listener is attached after this, so seeding the bar does not call setChannel,
			// and the seeded colour keeps its alpha until the user moves a bar.
			channels[i].setProgress(values[i]);
			channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Every change, by the user or not, rewrites the presenter's colour before the
					// preview is repainted.
					getPresenter().setChannel(channel, progress);
					mPreview.setBackgroundColor(getPresenter().getColor());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
		// The preview starts with the seeded colour, alpha included.
		mPreview.setBackgroundColor(color);
	}

	@MainThread
	@Override
	public void onClick(@NonNull View view) {
		super.onClick(view);
		if (view.getId() == R.id.single_color_picker_screen_ok) {
			// The result is published only when the screen was opened for one, and the dialog
			// closes either way.
			if (shouldPublishResult()) {
				// Room for the two values below.
				Bundle result = new Bundle(2);
				result.putInt(SingleColorPickerPresenter.KEY_COLOR, getPresenter().getColor());
				result.putString(SingleColorPickerPresenter.KEY_SETTING, getPresenter().getSetting());
				publishResult(result);
			}
			dismissScreenHolderDialog();
		} else if (view.getId() == R.id.single_color_picker_screen_cancel) {
			dismissScreenHolderDialog();
		}
	}

	/** The presenter fires no events. */
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
	}

	@NonNull
	@Override
	public Class<SingleColorPickerPresenter> getPresenterClass() {
		return SingleColorPickerPresenter.class;
	}
}

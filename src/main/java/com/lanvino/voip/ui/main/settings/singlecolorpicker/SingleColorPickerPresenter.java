/*
 * Keeps one colour as a packed ARGB int, black until setPicked, plus the setting's name, which it
 * only passes through. The screen seeds both from its arguments, rewrites the colour one channel
 * at a time and reads both back for its result.
 */
package com.lanvino.voip.ui.main.settings.singlecolorpicker;

import android.graphics.Color;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Holds the colour being picked and the colour setting it is for.
 */
public class SingleColorPickerPresenter extends AbstractPresenter {

	/** Bundle keys of the colour and of the setting's name, in and out. */
	static final String KEY_COLOR = "SingleColorPickerPresenter.Color";
	static final String KEY_SETTING = "SingleColorPickerPresenter.Setting";

	private int mColor = Color.BLACK;
	private String mSetting;

	void setPicked(int color, String setting) {
		mColor = color;
		mSetting = setting;
	}

	int getColor() {
		return mColor;
	}

	String getSetting() {
		return mSetting;
	}

	/** Changes one channel (0 red, 1 green, 2 blue) of the colour, keeping it opaque. */
	void setChannel(int channel, int value) {
		// For 0xFF102030 and setChannel(1, 255): red 0x10, green 255 and blue 0x30 give 0xFFFF00
		// with full alpha. Any alpha in a seeded colour is lost at the first change.
		int red = channel == 0 ? value : Color.red(mColor);
		int green = channel == 1 ? value : Color.green(mColor);
		int blue = channel == 2 ? value : Color.blue(mColor);
		mColor = Color.rgb(red, green, blue);
	}
}

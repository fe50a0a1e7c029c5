/*
 * Keeps no state: both methods go straight to the global MicrophoneGain setting, so a value set
 * here is what the next getGain returns.
 */
package com.lanvino.voip.ui.main.settings.advanced;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Reads and stores the microphone gain of the microphone level dialog.
 */
public class MicrophoneGainPresenter extends AbstractPresenter {

	int getGain() {
		return BriaGraph.INSTANCE.getSettings().getInt(ESetting.MicrophoneGain);
	}

	void setGain(int gain) {
		BriaGraph.INSTANCE.getSettings().set(ESetting.MicrophoneGain, gain);
	}
}

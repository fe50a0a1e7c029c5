/*
 * Serves the advanced settings screen by reading and writing the shared global settings directly,
 * so nothing is buffered between prepareData and saveData. The screen recording actions are thin
 * calls to the static ScreenRecorder, and this class adds only the rule that hides their entries
 * when the feature setting is off. A reset writes every default in one transaction and then asks
 * the screen to refresh.
 */
package com.lanvino.voip.ui.main.settings.advanced;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.ScreenRecorder;
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Presenter of the advanced settings: global settings stored as they change, the reset to
 * defaults, the last provisioning response and the screen recording sent with logs.
 */
public class AdvancedSettingsPresenter extends AbstractPreferencePresenter {

	/** Whether the hint shown after the first successful stop of a screen recording was shown. */
	boolean mScreenRecordingAfterStoppedMsg;

	/**
	 * Fetched from the shared graph on every call rather than kept in a field.
	 */
	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	@Override
	protected Set<Object> getSettingsThatInfluenceVisibilities() {
		return Collections.emptySet();
	}

	@Override
	protected void prepareData() {
	}

	@Override
	protected void saveData() {
	}

	/** Screen recording is offered only where the feature is on. */
	@Override
	protected EGuiVisibility getPreferenceVisibility(IGuiElement pref) {
		// All five screen recording entries are hidden when FeatureScreenRecording is false. When
		// it is true, the base class still decides, so the feature alone never forces them
		// visible.
		if ((pref == EGuiElement.SendLogWithScreenRecording || pref == EGuiElement.StartScreenRecording
				|| pref == EGuiElement.StopScreenRecording || pref == EGuiElement.PreviewScreenRecording
				|| pref == EGuiElement.DeleteScreenRecording)
				&& !getSettings().getBool(ESetting.FeatureScreenRecording)) {
			return EGuiVisibility.Hidden;
		}
		return super.getPreferenceVisibility(pref);
	}

	/** Puts the global settings of the elements back to their default values. */
	void resetToDefaults(@NonNull List<IGuiElement> elements) {
		// One transaction holds all the defaults. Elements whose setting is not an ESetting, such
		// as account settings, are skipped. For a list with one global and one account element,
		// only the global one is reset.
		Settings.Transaction transaction = getSettings().startTransaction();
		for (IGuiElement element : elements) {
			if (element.getSetting() instanceof ESetting) {
				ESetting setting = (ESetting) element.getSetting();
				transaction.set(setting, SettingDefaults.newDefaultValue(setting));
			}
		}
		// The commit comes before REFRESH, so the redrawn screen reads the new defaults.
		transaction.commitUpdates();
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
	}

	/** The response of the last successful provisioning request, or "" when there was none. */
	String getLastProvisioningResponse() {
		ProvisioningRequestInfo info = getSettings().getObject(ESetting.ProvisioningLastSuccessRequest, ProvisioningRequestInfo.class);
		// Both a missing request record and a record without response data give "".
		return info == null || info.responseData == null ? "" : info.responseData;
	}

	boolean isScreenCaptureAllowed() {
		return ScreenRecorder.isCaptureAllowed();
	}

	@Nullable
	Intent getScreenCaptureIntent(@NonNull Activity activity) {
		return ScreenRecorder.getCaptureIntent(activity);
	}

	/**
	 * Passes on the outcome of the capture request that was started with the intent from
	 * getScreenCaptureIntent.
	 */
	void screenRecorderOnCaptureRequest(Activity activity, int resultCode, Intent data) {
		ScreenRecorder.onCaptureRequest(activity, resultCode, data);
	}

	/**
	 * Each check and its action are separate calls to ScreenRecorder, and this class keeps no
	 * recording state of its own.
	 */
	boolean canStartScreenRecording() {
		return ScreenRecorder.canStartRecording();
	}

	boolean startScreenRecording(@NonNull Activity activity) {
		return ScreenRecorder.startRecording(activity);
	}

	boolean canStopScreenRecording() {
		return ScreenRecorder.canStopRecording();
	}

	boolean stopScreenRecording() {
		return ScreenRecorder.stopRecording();
	}

	boolean canPreviewScreenRecording() {
		return ScreenRecorder.canPreviewRecording();
	}

	boolean previewScreenRecording(@NonNull Activity activity) {
		return ScreenRecorder.previewRecording(activity);
	}

	boolean canDeleteScreenRecording() {
		return ScreenRecorder.canDeleteRecording();
	}

	boolean deleteScreenRecording() {
		return ScreenRecorder.deleteRecording();
	}
}

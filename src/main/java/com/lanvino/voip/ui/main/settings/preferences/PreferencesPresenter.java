/*
 * Adds rules on top of the base preference presenter: validate refuses to turn on call heads or
 * the Wi-Fi lock when the phone state does not allow it, and the channel entries are hidden before
 * Android O. checkWifiLockSystemSetting undoes a Wi-Fi lock that the system policy no longer
 * supports. The quick responses are one stored list, and each edit reads it, changes one entry and
 * sets the whole list back.
 */
package com.lanvino.voip.ui.main.settings.preferences;

import android.os.Build;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Presenter of the user preferences. The values are global settings, stored as soon as they
 * change; the quick responses (decline options) are a list the user edits row by row.
 */
public class PreferencesPresenter extends AbstractPreferencePresenter {

	public enum Events implements IPresenterEventTypeEnum {
		/** The Wi-Fi lock was turned off because Wi-Fi does not stay on during sleep. */
		WIFI_LOCK_DISABLED
	}

	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	@Override
	protected Set<Object> getSettingsThatInfluenceVisibilities() {
		return Collections.emptySet();
	}

	/** Values are read and stored as they are shown and changed. */
	@Override
	protected void prepareData() {
	}

	@Override
	protected void saveData() {
	}

	/**
	 * The Wi-Fi lock keeps Wi-Fi up only when the system keeps it on during sleep; when the
	 * system setting no longer does, the lock is turned off and the screen is told.
	 */
	void checkWifiLockSystemSetting() {
		// The setting is turned off before the events fire, so REFRESH makes the screen read
		// false. WIFI_LOCK_DISABLED comes first so the screen can explain the change.
		if (getSettings().getBool(ESetting.WifiLock) && !isWifiNeverSleeping()) {
			getSettings().set(ESetting.WifiLock, false);
			firePresenterEvent(Events.WIFI_LOCK_DISABLED);
			firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
		}
	}

	/** Whether the app may draw over other apps, which call heads need. */
	boolean canDrawOverlays() {
		// Before Android M the permission is granted at install, so this is true there without
		// asking the system.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(getContext());
	}

	/** Recording calls automatically is warned about when calls may go over the cellular network. */
	boolean showAutoRecordCellWarning() {
		return getSettings().getBool(ESetting.Allow3gCall);
	}

	@SuppressWarnings("deprecation")
	private boolean isWifiNeverSleeping() {
		// A missing global value defaults to the NEVER policy, so the absence of the setting
		// counts as never sleeping. The suppression is for the deprecated WIFI_SLEEP_POLICY
		// constants.
		return android.provider.Settings.Global.getInt(getContext().getContentResolver(),
				android.provider.Settings.Global.WIFI_SLEEP_POLICY,
				android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER) == android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER;
	}

	/** The notification channel settings exist from Android O on. */
	@Override
	protected EGuiVisibility getPreferenceVisibility(IGuiElement pref) {
		// Below Android O these entries are hidden. From O on the base class decides.
		if ((pref == EGuiElement.ImNotificationChannelSettings || pref == EGuiElement.RingtoneNotificationChannel)
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return EGuiVisibility.Hidden;
		}
		return super.getPreferenceVisibility(pref);
	}

	/** Call heads are turned on only without calls and with the overlay permission; the Wi-Fi lock only when Wi-Fi stays on during sleep. */
	@Override
	protected ValidateResult validate(IGuiElement preference, Object value) {
		// Starts from the base verdict and only adds refusals. Only turning a switch on is
		// checked, so turning one off keeps the base verdict.
		ValidateResult result = super.validate(preference, value);
		if (Boolean.TRUE.equals(value)) {
			if (preference == EGuiElement.UseCallHeads) {
				// The call check comes first: during a call the message is about the call, even
				// when the permission is also missing.
				if (!hasNoCalls()) {
					result.valid = false;
					result.message = getString(R.string.tPreferenceCannotSwitchDuringCall);
				} else if (!canDrawOverlays()) {
					result.valid = false;
					result.message = getString(R.string.tCallHeadsPermissionNeeded);
				}
			} else if (preference == EGuiElement.WifiLock && !isWifiNeverSleeping()) {
				result.valid = false;
				result.message = getString(R.string.tRequestWiFiChange);
			}
		}
		return result;
	}

	@Override
	protected void updateBoolValue(IGuiElement pref, boolean value) {
		super.updateBoolValue(pref, value);
	}

	private List<String> getQuickResponses() {
		// Each use reads the list afresh. The edit methods change it and set it back whole so the
		// change is stored.
		return getSettings().getList(ESetting.QuickResponses, String.class);
	}

	@Override
	protected int getDynamicCount(IGuiElement pref) {
		// Matches on the setting, so the list's rows, which share its setting, are answered here
		// too.
		if (pref.getSetting() == ESetting.QuickResponses) {
			return getQuickResponses().size();
		}
		return super.getDynamicCount(pref);
	}

	@Override
	protected String getStringValue(IGuiElement pref, int pos) {
		if (pref.getSetting() == ESetting.QuickResponses) {
			// pos is the row index, from 0 to size - 1. An index out of that range throws.
			return getQuickResponses().get(pos);
		}
		return super.getStringValue(pref, pos);
	}

	@Override
	protected void updateStringValue(IGuiElement pref, int pos, String value) {
		if (pref.getSetting() == ESetting.QuickResponses) {
			List<String> responses = getQuickResponses();
			// ["a", "b"] with pos 1 and "c" stores ["a", "c"].
			responses.set(pos, value);
			getSettings().set(ESetting.QuickResponses, responses);
		}
	}

	@Override
	protected void addDynamicElement(IGuiElement pref) {
		if (pref.getSetting() == ESetting.QuickResponses) {
			List<String> responses = getQuickResponses();
			// The new empty entry goes last, taking index size - 1 and sitting just before the add
			// row.
			responses.add("");
			getSettings().set(ESetting.QuickResponses, responses);
		}
	}

	@Override
	protected void removeDynamicElement(IGuiElement pref, int pos) {
		if (pref.getSetting() == ESetting.QuickResponses) {
			List<String> responses = getQuickResponses();
			// Removal by index: later entries shift down by one, so ["a", "b", "c"] with pos 0
			// becomes ["b", "c"].
			responses.remove(pos);
			getSettings().set(ESetting.QuickResponses, responses);
		}
	}
}

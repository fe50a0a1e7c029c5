/*
 * Serves values, titles and visibilities to a preference screen and writes edits back. For any
 * element whose getSetting() is an ESetting, it reads and writes the global Settings. For every
 * other element the base returns null, false or 0, or does nothing, until a subclass overrides.
 * While subscribed it watches Settings. A stored edit, or an outside change to a setting named by
 * getSettingsThatInfluenceVisibilities, first calls resetPreferenceVisibilities and then fires
 * REFRESH, which the screen answers by binding every preference again. The observer is attached in
 * onSubscribe and detached in onUnsubscribe.
 */
package com.lanvino.voip.ui.main.settings;

import android.support.annotation.MainThread;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.util.AbstractList;
import java.util.Map;
import java.util.Set;

/**
 * Presenter of a screen of preferences (see AbstractPreferenceScreen). Each preference stands for
 * an IGuiElement; this class gives its visibility, value and title and stores what the user
 * enters. Elements backed by a global setting (ESetting) are read and stored here; subclasses
 * handle the others (account settings, server services, dynamic lists).
 */
public abstract class AbstractPreferencePresenter extends AbstractPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		/** The values or visibilities changed: the screen reads all preferences again. */
		REFRESH
	}

	/** Whether a value may be stored; when not, message tells the user why. */
	public static class ValidateResult {
		public boolean valid = true;
		public String message;
	}

	private final ISettingsObserver mSettingsObserver = new ISettingsObserver() {
		@Override
		public void onSettingsChanged(Set<ESetting> changedSettings) {
			// Returns at the first changed setting that matters, so a batch fires REFRESH once:
			// changes {A, B} with both listed refresh once, and {C} with none listed does nothing.
			for (ESetting setting : changedSettings) {
				if (getSettingsThatInfluenceVisibilities().contains(setting)) {
					resetPreferenceVisibilities();
					firePresenterEvent(Events.REFRESH);
					return;
				}
			}
		}
	};

	private Settings getSettings() {
		// Settings is taken from the app graph on each call rather than kept in a field.
		return BriaGraph.INSTANCE.getSettings();
	}

	@MainThread
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		// The same observer instance is passed here and to detachObserver, so the detach removes
		// exactly what was attached.
		getSettings().attachWeakObserver(mSettingsObserver);
	}

	@MainThread
	@Override
	protected void onUnsubscribe() {
		// Detaching comes before the superclass unsubscribes, the reverse of the order in
		// onSubscribe.
		getSettings().detachObserver(mSettingsObserver);
		super.onUnsubscribe();
	}

	/** Settings whose change can show or hide preferences. */
	protected abstract Set<Object> getSettingsThatInfluenceVisibilities();

	/** Called when those settings changed, before the screen refreshes. */
	public void resetPreferenceVisibilities() {
	}

	/** The branding visibilities of the elements. */
	protected Map<EGuiElement, EGuiVisibility> getVisibilities() {
		return BriaGraph.INSTANCE.getGuiVisibilityStore().getGuiVisibilities();
	}

	/** The element's visibility from getVisibilities(); an element it does not name is enabled. */
	protected EGuiVisibility getPreferenceVisibility(IGuiElement pref) {
		Map<EGuiElement, EGuiVisibility> visibilities = getVisibilities();
		// A null map is handled like an empty one, so every element is then Enabled.
		EGuiVisibility visibility = visibilities == null ? null : visibilities.get(pref);
		return visibility == null ? EGuiVisibility.Enabled : visibility;
	}

	/** Title shown instead of the one of the page resource; null keeps that one. */
	public String getPreferenceTitle(IGuiElement preference) {
		return null;
	}

	/**
	 * Accepts every value by default; the screen stores a value only while valid stays true.
	 */
	protected ValidateResult validate(IGuiElement preference, Object value) {
		return new ValidateResult();
	}

	/** Reads the values before the preferences are shown. */
	protected abstract void prepareData();

	/** Stores the values when the screen is left. */
	protected abstract void saveData();

	/** Whether the entries of a list preference come from updateListPreferenceEntries. */
	protected boolean shouldUpdateListPreferenceEntries(IGuiElement pref) {
		return false;
	}

	protected void updateListPreferenceEntries(IGuiElement pref, AbstractList<String> labels, AbstractList<String> values) {
	}

	/** Number of rows of a dynamic list element. */
	protected int getDynamicCount(IGuiElement pref) {
		return 0;
	}

	protected void addDynamicElement(IGuiElement pref) {
	}

	protected void removeDynamicElement(IGuiElement pref, int pos) {
	}

	/** Whether no call exists, for preferences that can not change during a call. */
	public boolean hasNoCalls() {
		return BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() == 0;
	}

	protected String getStringValue(IGuiElement pref) {
		Enum<?> setting = pref.getSetting();
		// Only ESetting-backed elements read Settings. Any other setting type, or none, gives null
		// here unless an override supplies the value.
		return setting instanceof ESetting ? getSettings().getStr((ESetting) setting) : null;
	}

	/** Text of a row of a dynamic list: the row's object as text. */
	protected String getStringValue(IGuiElement pref, int pos) {
		// Row text comes from getObjectValue, so an override there also gives row texts; with the
		// base null object, the text is null.
		Object value = getObjectValue(pref, pos);
		return value == null ? null : value.toString();
	}

	protected boolean getBoolValue(IGuiElement pref) {
		Enum<?> setting = pref.getSetting();
		// Non-ESetting elements read as false, and the && skips Settings for them.
		return setting instanceof ESetting && getSettings().getBool((ESetting) setting);
	}

	protected Object getObjectValue(IGuiElement pref, int pos) {
		return null;
	}

	protected void updateStringValue(IGuiElement pref, String value) {
		Enum<?> setting = pref.getSetting();
		// Only ESetting-backed elements are written here, but onValueUpdated still runs for the
		// others.
		if (setting instanceof ESetting) {
			getSettings().set((ESetting) setting, value);
		}
		// Runs whether or not a value was stored, so a listed setting that is not an ESetting also
		// refreshes the screen.
		onValueUpdated(setting);
	}

	protected void updateStringValue(IGuiElement pref, int pos, String value) {
	}

	protected void updateBoolValue(IGuiElement pref, boolean value) {
		Enum<?> setting = pref.getSetting();
		if (setting instanceof ESetting) {
			getSettings().set((ESetting) setting, value);
		}
		onValueUpdated(setting);
	}

	protected void updateObjectValue(IGuiElement pref, int pos, Object value) {
	}

	/** A stored value that changes what is visible refreshes the screen. */
	private void onValueUpdated(Enum<?> setting) {
		// A null setting never refreshes. The set holds Objects, so it can list ESetting values
		// and other enums alike.
		if (setting != null && getSettingsThatInfluenceVisibilities().contains(setting)) {
			resetPreferenceVisibilities();
			firePresenterEvent(Events.REFRESH);
		}
	}
}

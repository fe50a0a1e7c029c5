/*
 * Replaces a preference fragment with a plain RecyclerView driven by a PreferenceManager, using a
 * themed context. show inflates a page, turns off persistence, flattens it into mPrefs and
 * attaches an adapter. setDynamicRows then edits that same mPrefs list and the page's groups. read
 * inflates with a throwaway manager, so the page currently shown is untouched.
 */
package com.lanvino.voip.ui.main.settings.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.XmlRes;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a preference screen that shows one page: it inflates the page resource into a
 * list and keeps, for each preference, the settings element it stands for (the element, or else
 * the account or global setting, named by the preference's key). Preferences are not stored by the library: the screen reads and writes
 * their values through its presenter. The rows of a dynamic list are preferences added to their
 * list's group, each with an element whose parent is the list's element.
 */
public class CpcPreferenceFragment {

	/** A preference and the element it stands for (null when its key names no element). */
	public static class PrefInfo {
		public final IGuiElement guiElement;
		public final Preference preference;

		PrefInfo(IGuiElement guiElement, Preference preference) {
			this.guiElement = guiElement;
			this.preference = preference;
		}
	}

	/** Index of the row that adds a row to a dynamic list. */
	public static final int ADD_ROW = -1;

	/** A row of a dynamic list: the list's element and the row's index. */
	public static class DynamicElement implements IGuiElement {
		public final IGuiElement list;
		public final int index;

		DynamicElement(IGuiElement list, int index) {
			this.list = list;
			this.index = index;
		}

		@Override
		public String getName() {
			// List "QuickResponses" with index 2 gives "QuickResponses#2", and its add row gives
			// "QuickResponses#-1". Such a key is never looked up through elementOf.
			return list.getName() + "#" + index;
		}

		@Override
		public Enum<?> getSetting() {
			// A row shares its list's setting, so a presenter that compares getSetting with the
			// list's setting also handles the row, using its index.
			return list.getSetting();
		}

		@Override
		public IGuiElement getParent() {
			return list;
		}
	}

	/** A preference whose key names an account setting or a global setting rather than an element. */
	private static class SettingElement implements IGuiElement {
		private final String mName;
		private final Enum<?> mSetting;

		SettingElement(String name, Enum<?> setting) {
			mName = name;
			mSetting = setting;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public Enum<?> getSetting() {
			return mSetting;
		}

		@Override
		public IGuiElement getParent() {
			return null;
		}
	}

	private final Context mContext;
	private final PreferenceManager mPreferenceManager;
	private final RecyclerView mList;
	private final List<PrefInfo> mPrefs = new ArrayList<>();

	public CpcPreferenceFragment(@NonNull Context context, @NonNull RecyclerView list,
								 @NonNull PreferenceManager.OnDisplayPreferenceDialogListener dialogListener) {
		// Preferences are inflated with this wrapped context, so their layouts get the
		// PreferenceThemeOverlay style.
		mContext = new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay);
		mPreferenceManager = new PreferenceManager(mContext);
		// Dialog preferences hand their clicks to dialogListener, which shows the dialog.
		mPreferenceManager.setOnDisplayPreferenceDialogListener(dialogListener);
		mList = list;
		mList.setLayoutManager(new LinearLayoutManager(context));
	}

	/** Shows the page of the resource and gives its preferences, groups first. */
	public List<PrefInfo> show(@XmlRes int xmlResId) {
		// A null root makes the inflation create a new PreferenceScreen.
		PreferenceScreen screen = mPreferenceManager.inflateFromResource(mContext, xmlResId, null);
		mPreferenceManager.setPreferences(screen);
		// Cleared and refilled in place, so a list returned by an earlier show or getPreferences
		// now holds this page.
		mPrefs.clear();
		collect(screen, mPrefs);
		// Each show attaches a new adapter for the new screen.
		mList.setAdapter(new PreferenceGroupAdapter(screen));
		return mPrefs;
	}

	/** The preferences of the page of the resource, without showing it. */
	public List<PrefInfo> read(@XmlRes int xmlResId) {
		List<PrefInfo> prefs = new ArrayList<>();
		// A separate manager, so the page on display and mPrefs stay as they are.
		collect(new PreferenceManager(mContext).inflateFromResource(mContext, xmlResId, null), prefs);
		return prefs;
	}

	/**
	 * The same live list that show and setDynamicRows change.
	 */
	public List<PrefInfo> getPreferences() {
		return mPrefs;
	}

	/**
	 * Puts count rows into the group of a dynamic list, then a row that adds one (index ADD_ROW),
	 * dropping the rows it had, and gives them.
	 */
	public List<PrefInfo> setDynamicRows(@NonNull PrefInfo list, int count, @NonNull String addTitle) {
		// The list's preference must be a group, or the cast throws ClassCastException.
		PreferenceGroup group = (PreferenceGroup) list.preference;
		// Walks backwards so removing by index does not skip the next entry. Rows match only when
		// their list element is the same object.
		for (int i = mPrefs.size() - 1; i >= 0; i--) {
			PrefInfo row = mPrefs.get(i);
			if (row.guiElement instanceof DynamicElement && ((DynamicElement) row.guiElement).list == list.guiElement) {
				group.removePreference(row.preference);
				mPrefs.remove(i);
			}
		}
		List<PrefInfo> rows = new ArrayList<>();
		// Makes count + 1 rows. For count 2, rows 0 and 1 are followed by the add row, whose order
		// is 2, so it sorts last. For count 0, only the add row is made. Only the add row gets a
		// title here.
		for (int i = 0; i <= count; i++) {
			Preference row = new Preference(mContext);
			row.setPersistent(false);
			row.setOrder(i);
			DynamicElement element = new DynamicElement(list.guiElement, i < count ? i : ADD_ROW);
			row.setKey(element.getName());
			if (i == count) row.setTitle(addTitle);
			group.addPreference(row);
			PrefInfo info = new PrefInfo(element, row);
			mPrefs.add(info);
			rows.add(info);
		}
		return rows;
	}

	/** The element a key names: an element, else a setting, else none. */
	private static IGuiElement elementOf(String key) {
		if (key == null) return null;
		// An element wins over a setting with the same name, and an account setting wins over a
		// global one.
		IGuiElement element = EGuiElement.getValue(key);
		if (element != null) return element;
		Enum<?> setting = EAccountSetting.getValue(key);
		if (setting == null) {
			// A scan by name rather than valueOf, so an unknown key gives null instead of
			// throwing.
			for (ESetting candidate : ESetting.values()) {
				if (candidate.name().equals(key)) setting = candidate;
			}
		}
		// A key that names nothing gives a null element, and the PrefInfo still records the
		// preference.
		return setting == null ? null : new SettingElement(key, setting);
	}

	private static void collect(Preference preference, List<PrefInfo> prefs) {
		// Every preference, groups and root included, is made non-persistent, so the library
		// writes nothing to shared preferences.
		preference.setPersistent(false);
		// Parents are added before their children: a screen holding category C with a and b gives
		// screen, C, a, b.
		prefs.add(new PrefInfo(elementOf(preference.getKey()), preference));
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) preference;
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				collect(group.getPreference(i), prefs);
			}
		}
	}
}

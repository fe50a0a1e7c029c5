/*
 * Runs a paged preference UI over a CpcPreferenceFragment. showPage inflates a page's XML, wires
 * each preference's click and change listeners, and bind copies visibility, title and value into
 * each preference by its type. Edits go through onPreferenceChange, which validates with the
 * presenter, stores the value and schedules a full rebind. List and text dialogs reach the same
 * path through callChangeListener. The lifecycle order matters: prepareData in onCreate, subscribe
 * and showPage in onStart, unsubscribe in onStop, and saveData in onDestroy. The current page
 * survives recreation as its element name in the saved Bundle.
 */
package com.lanvino.voip.ui.main.settings;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.XmlRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter.ValidateResult;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.DynamicElement;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A screen of preferences in pages (see PreferencePage): the first page is shown first, a
 * preference whose element is another page's opens that page and back returns to the parent page.
 * Values, visibilities and checks come from the presenter; the values are read when the screen is
 * created and stored when it is destroyed.
 * Its layout holds a RecyclerView with the id preference_screen_list.
 */
public abstract class AbstractPreferenceScreen<Presenter extends AbstractPreferencePresenter> extends AbstractScreen<Presenter> {

	/**
	 * A page: the element that opens it (none for a first page no preference opens), its title,
	 * its preference resource and its parent page.
	 */
	public static class PreferencePage {
		public final IGuiElement element;
		@StringRes public final int titleResId;
		@XmlRes public final int xmlResId;
		public final PreferencePage parent;

		public PreferencePage(IGuiElement element, @StringRes int titleResId, @XmlRes int xmlResId, @Nullable PreferencePage parent) {
			this.element = element;
			this.titleResId = titleResId;
			this.xmlResId = xmlResId;
			this.parent = parent;
		}
	}

	private static final String KEY_CURRENT_PAGE = "KEY_CURRENT_PREFERENCE_PAGE";

	private List<PreferencePage> mPages;
	private PreferencePage mCurrentPage;
	private CpcPreferenceFragment mFragment;
	/**
	 * Elements of the shown page that are drawn as dynamic lists; showPage rebuilds this set.
	 */
	private final Set<IGuiElement> mDynamicLists = new HashSet<>();
	/**
	 * Entries and entry values of each list preference as first read from the page XML. Repeated
	 * presenter adjustments then start from the same base instead of piling up.
	 */
	private final Map<Preference, CharSequence[][]> mListEntries = new HashMap<>();

	/** The pages of this screen; the first one is shown first. */
	protected abstract List<PreferencePage> getPreferencePages();

	@Override
	public String getTitle() {
		// Empty until onCreate chooses the current page.
		return mCurrentPage == null ? "" : getString(mCurrentPage.titleResId);
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPages = getPreferencePages();
		// getPreferencePages must give at least one page, or get(0) throws. With pages [A with no
		// element, B whose element is named "B"], a saved "B" reopens B, while a missing Bundle or
		// an unknown name keeps A.
		mCurrentPage = mPages.get(0);
		String pageName = savedInstanceState == null ? null : savedInstanceState.getString(KEY_CURRENT_PAGE);
		for (PreferencePage page : mPages) {
			if (page.element != null && page.element.getName().equals(pageName)) {
				mCurrentPage = page;
			}
		}
		RecyclerView list = mLayout.findViewById(R.id.preference_screen_list);
		// The fragment draws into the layout's RecyclerView and passes dialog requests to
		// onDisplayPreferenceDialog.
		mFragment = new CpcPreferenceFragment(getActivity(), list, this::onDisplayPreferenceDialog);
		// Values are read once here, before onStart shows the page and binds them.
		getPresenter().prepareData();
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle bundle) {
		super.onStart(bundle);
		// Subscribing comes before showPage, so the presenter's settings observer is attached by
		// the time preferences are bound.
		getPresenter().subscribe(this);
		showPage(mCurrentPage);
	}

	@MainThread
	@Override
	public void onSaveState(@NonNull Bundle outState) {
		// A page without an element saves nothing, so recreation falls back to the first page.
		if (mCurrentPage.element != null) {
			outState.putString(KEY_CURRENT_PAGE, mCurrentPage.element.getName());
		}
		super.onSaveState(outState);
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		// No REFRESH events arrive while stopped; the next onStart rebinds through showPage
		// anyway.
		getPresenter().unsubscribe();
	}

	@MainThread
	@Override
	public void onDestroy(boolean isFinishing) {
		// Values are stored on every destroy, before the superclass tears down; the account
		// screen's save choice depends on this.
		getPresenter().saveData();
		super.onDestroy(isFinishing);
	}

	/** Back from a page returns to its parent page. */
	@MainThread
	@Override
	public boolean onBackPressed(boolean fromSystem) {
		// Only a page with a parent is handled here; on a first page the superclass decides.
		if (mCurrentPage != null && mCurrentPage.parent != null) {
			showPage(mCurrentPage.parent);
			return true;
		}
		return super.onBackPressed(fromSystem);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if (event.getType() == AbstractPreferencePresenter.Events.REFRESH) {
			refreshPreferences();
		}
	}

	/** Whether password preferences show their text. */
	protected boolean showsPasswords() {
		return false;
	}

	/** Whether the first page is shown (back leaves the screen). */
	protected boolean isOnFirstPage() {
		// A null page counts as first, as before onCreate runs.
		return mCurrentPage == null || mCurrentPage.parent == null;
	}

	/** The preferences of the page shown. */
	protected List<PrefInfo> getPagePreferences() {
		return mFragment.getPreferences();
	}

	/** The preferences of all pages. */
	protected List<PrefInfo> getAllPreferences() {
		List<PrefInfo> prefs = new ArrayList<>();
		for (PreferencePage page : mPages) {
			// Reads every page's XML through the fragment, so preferences of pages not shown are
			// included too.
			prefs.addAll(mFragment.read(page.xmlResId));
		}
		return prefs;
	}

	/**
	 * A click on a preference: one that stands for a page opens it, a row of a dynamic list is
	 * edited and the add row adds a row. Gives whether the click was handled.
	 */
	protected boolean onPreferenceClick(PrefInfo pref) {
		// Rows made by setDynamicRows carry a DynamicElement whose index is a row position or
		// ADD_ROW.
		if (pref.guiElement instanceof DynamicElement) {
			DynamicElement row = (DynamicElement) pref.guiElement;
			if (row.index == CpcPreferenceFragment.ADD_ROW) {
				// The presenter adds a row, then the page is rebound so the list shows it.
				getPresenter().addDynamicElement(row.list);
				refreshPreferences();
			} else {
				showRowDialog(pref, row);
			}
			return true;
		}
		for (PreferencePage page : mPages) {
			// Matched by identity against each page's element. A click on no page's element
			// returns false, so default preference handling goes on.
			if (page.element != null && page.element == pref.guiElement) {
				showPage(page);
				return true;
			}
		}
		return false;
	}

	/** A value the presenter refused: its reason is shown. */
	protected void onValidateError(PrefInfo pref, String error) {
		// A null or empty message shows no toast.
		if (!TextUtils.isEmpty(error)) {
			toastLong(error);
		}
	}

	/** Reads every preference of the page shown again from the presenter. */
	protected void refreshPreferences() {
		// Iterates a copy, so the loop stays valid if bind changes the fragment's list.
		for (PrefInfo info : new ArrayList<>(mFragment.getPreferences())) {
			bind(info);
		}
	}

	private void showPage(PreferencePage page) {
		mCurrentPage = page;
		// Both caches belong to one page, so they are emptied before the new page is read.
		mDynamicLists.clear();
		mListEntries.clear();
		for (PrefInfo info : mFragment.show(page.xmlResId)) {
			Preference preference = info.preference;
			// A PreferenceGroup that has an element, has no children in the XML and is not a
			// PreferenceScreen is treated as a dynamic list, and bind fills in its rows.
			if (info.guiElement != null && preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)
					&& ((PreferenceGroup) preference).getPreferenceCount() == 0) {
				mDynamicLists.add(info.guiElement);
			}
			// Each listener captures this preference's PrefInfo, so callbacks arrive with the
			// matching element.
			preference.setOnPreferenceClickListener(p -> onPreferenceClick(info));
			preference.setOnPreferenceChangeListener((p, value) -> onPreferenceChange(info, value));
		}
		refreshPreferences();
		updateTitle();
	}

	private void bind(PrefInfo info) {
		// Skips preferences without an element, and dynamic rows, which are set up together with
		// their list.
		if (info.guiElement == null || info.guiElement instanceof DynamicElement) {
			return;
		}
		AbstractPreferencePresenter presenter = getPresenter();
		IGuiElement element = info.guiElement;
		Preference preference = info.preference;

		EGuiVisibility visibility = presenter.getPreferenceVisibility(element);
		// Hidden hides the preference, Readonly disables it, and any other value, such as Enabled,
		// leaves it visible and enabled.
		preference.setVisible(visibility != EGuiVisibility.Hidden);
		preference.setEnabled(visibility != EGuiVisibility.Readonly);
		String title = presenter.getPreferenceTitle(element);
		if (title != null) {
			preference.setTitle(title);
		}
		// A hidden preference still gets its title but no value reads.
		if (visibility == EGuiVisibility.Hidden) {
			return;
		}

		// setDynamicRows builds getDynamicCount rows plus the ADD_ROW row titled tAdd. Each other
		// row is titled getStringValue(element, index), e.g. count 2 gives rows 0 and 1.
		if (mDynamicLists.contains(element)) {
			int count = presenter.getDynamicCount(element);
			List<PrefInfo> rows = mFragment.setDynamicRows(info, count, getString(R.string.tAdd));
			for (PrefInfo row : rows) {
				DynamicElement rowElement = (DynamicElement) row.guiElement;
				if (rowElement.index != CpcPreferenceFragment.ADD_ROW) {
					row.preference.setTitle(presenter.getStringValue(element, rowElement.index));
				}
				row.preference.setEnabled(visibility != EGuiVisibility.Readonly);
				// Rows get their click listener here, because showPage wired only the preferences
				// present when the page was shown.
				row.preference.setOnPreferenceClickListener(p -> onPreferenceClick(row));
			}
		} else if (preference instanceof TwoStatePreference) {
			((TwoStatePreference) preference).setChecked(presenter.getBoolValue(element));
		} else if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			if (presenter.shouldUpdateListPreferenceEntries(element)) {
				// The presenter adjusts the entries of the page resource, kept as first read.
				if (!mListEntries.containsKey(list)) {
					mListEntries.put(list, new CharSequence[][]{list.getEntries(), list.getEntryValues()});
				}
				// Fresh copies of the saved XML entries go to the presenter each time: a 3-entry
				// list the presenter extends by one shows 4 entries on every bind, never 5.
				ArrayList<String> labels = toStrings(mListEntries.get(list)[0]);
				ArrayList<String> values = toStrings(mListEntries.get(list)[1]);
				presenter.updateListPreferenceEntries(element, labels, values);
				list.setEntries(labels.toArray(new String[0]));
				list.setEntryValues(values.toArray(new String[0]));
			}
			String value = presenter.getStringValue(element);
			list.setValue(value);
			// The summary is the label of the value, or the raw value when no entry matches. With
			// entries ["Low", "High"], values ["1", "2"] and value "2", it shows "High".
			list.setSummary(list.getEntry() != null ? list.getEntry() : value);
		} else if (preference instanceof EditTextPreference) {
			String value = presenter.getStringValue(element);
			((EditTextPreference) preference).setText(value);
			// Passwords are not shown unless the screen shows them.
			preference.setSummary(isPassword(element) && !showsPasswords() && !TextUtils.isEmpty(value) ? "********" : value);
		} else if (!(preference instanceof PreferenceGroup) && element.getSetting() != null) {
			// Any other non-group preference backed by a setting shows its value as the summary.
			preference.setSummary(presenter.getStringValue(element));
		}
	}

	private boolean onPreferenceChange(PrefInfo info, Object value) {
		// A preference without an element accepts the change and stores nothing.
		if (info.guiElement == null) {
			return true;
		}
		ValidateResult result = getPresenter().validate(info.guiElement, value);
		if (!result.valid) {
			onValidateError(info, result.message);
			// Returning false makes the preference keep its old value.
			return false;
		}
		// Booleans come from two-state preferences; every other value is stored as text, and null
		// stays null.
		if (value instanceof Boolean) {
			getPresenter().updateBoolValue(info.guiElement, (Boolean) value);
		} else {
			getPresenter().updateStringValue(info.guiElement, value == null ? null : value.toString());
		}
		// Posted rather than run at once, so the rebind comes after the preference applies the
		// value it just accepted.
		post(this::refreshPreferences);
		return true;
	}

	/** List and text preferences are edited in a dialog of this screen. */
	private void onDisplayPreferenceDialog(Preference preference) {
		PrefInfo info = null;
		// Finds the PrefInfo of the preference on the shown page, the last match winning. With no
		// match, no dialog opens.
		for (PrefInfo candidate : mFragment.getPreferences()) {
			if (candidate.preference == preference) {
				info = candidate;
			}
		}
		if (info == null) {
			return;
		}
		final PrefInfo pref = info;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(preference.getTitle());
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			CharSequence[] values = list.getEntryValues();
			// The checked item is the index of the current value, or -1 when no value matches,
			// which checks nothing.
			builder.setSingleChoiceItems(list.getEntries(), list.findIndexOfValue(list.getValue()), (dialog, which) -> {
				dialog.dismiss();
				// The pick goes through callChangeListener, so validation and storing run before
				// the list shows the new value. A refused pick, or an index outside the values,
				// changes nothing.
				if (values != null && which < values.length && pref.preference.callChangeListener(values[which].toString())) {
					list.setValue(values[which].toString());
				}
			});
			builder.setNegativeButton(R.string.tCancel, null);
		} else if (preference instanceof EditTextPreference) {
			EditText input = new EditText(getActivity());
			input.setText(((EditTextPreference) preference).getText());
			// The input hides its text for password elements unless the screen shows passwords.
			if (isPassword(pref.guiElement) && !showsPasswords()) {
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			builder.setView(input);
			builder.setPositiveButton(R.string.tOk, (dialog, which) -> {
				String text = input.getText().toString();
				// The text is set on the preference only when onPreferenceChange accepted it.
				if (pref.preference.callChangeListener(text)) {
					((EditTextPreference) pref.preference).setText(text);
				}
			});
			builder.setNegativeButton(R.string.tCancel, null);
		}
		builder.show();
	}

	/** A row of a dynamic list: its text can be changed or the row removed. */
	private void showRowDialog(PrefInfo pref, DynamicElement row) {
		EditText input = new EditText(getActivity());
		// Starts from the row's current text, and validate is given the row element rather than
		// the list.
		input.setText(getPresenter().getStringValue(row.list, row.index));
		new AlertDialog.Builder(getActivity())
				.setView(input)
				.setPositiveButton(R.string.tOk, (dialog, which) -> {
					String text = input.getText().toString();
					ValidateResult result = getPresenter().validate(row, text);
					if (!result.valid) {
						onValidateError(pref, result.message);
						return;
					}
					getPresenter().updateStringValue(row.list, row.index, text);
					// After storing, the whole page is rebound so the rows match the presenter.
					refreshPreferences();
				})
				.setNeutralButton(R.string.tRemove, (dialog, which) -> {
					getPresenter().removeDynamicElement(row.list, row.index);
					// Removal also rebinds the page, so the list shrinks by the removed row.
					refreshPreferences();
				})
				.setNegativeButton(R.string.tCancel, null)
				.show();
	}

	private static ArrayList<String> toStrings(@Nullable CharSequence[] items) {
		ArrayList<String> strings = new ArrayList<>();
		// A null array gives an empty list.
		if (items != null) {
			for (CharSequence item : items) {
				strings.add(item.toString());
			}
		}
		return strings;
	}

	private static boolean isPassword(IGuiElement element) {
		// Matched by name and case: any element whose name ends in "Password" counts, but one
		// ending in "password" does not.
		return element.getName().endsWith("Password");
	}
}

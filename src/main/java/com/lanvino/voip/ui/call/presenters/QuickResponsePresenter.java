/*
 * Exposes the user's quick-response strings as a list of iconized items and keeps that list in
 * step with the settings store. onCreate registers a weak observer for the QuickResponses setting
 * and builds the list. Each settings change that includes that key rebuilds the list and fires
 * RESPONSES_CHANGED so listeners can re-read the items. onDestroy detaches the observer.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.MainThread;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.AndroidUtils;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class QuickResponsePresenter extends AbstractPresenter implements
		ISimpleDataProvider<IconizedListItem>, ISettingsObserver {
	/**
	 * Holds only QuickResponses, so this is the single key the observer is registered for.
	 */
	private final Set<ESetting>			mObservedSettings;
	private List<IconizedListItem>		mResponses;

	public enum Events implements IPresenterEventTypeEnum {
		RESPONSES_CHANGED
	}

	public QuickResponsePresenter() {
		mObservedSettings = EnumSet.of(ESetting.QuickResponses);
	}

	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();
		getSettings().attachWeakObserver(this, mObservedSettings);

		// The list is created here rather than in the constructor, so onCreate must run before any
		// item access.
		mResponses = new LinkedList<>();
		loadResponses();
	}

	/**
	 * Clears and refills the same list object rather than replacing it. Each stored string goes
	 * through replaceStringResource with the presenter's context and gets an icon value of 0.
	 */
	private void loadResponses() {
		mResponses.clear();
		List<String> responses = getSettings().getList(ESetting.QuickResponses, String.class);
		for (String r : responses) {
			mResponses.add(new IconizedListItem(AndroidUtils.replaceStringResource(getContext(), r), 0));
		}
	}

	@Override
	public int getItemsCount() {
		return mResponses.size();
	}

	@Override
	public IconizedListItem getItemAt(int position) {
		// An out-of-range position throws IndexOutOfBoundsException from the list.
		return mResponses.get(position);
	}

	@Override
	public void clean() {
		mResponses.clear();
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {
		// The reload happens before the event, so listeners that read items in response see the
		// new list.
		if (aChangedSettings.contains(ESetting.QuickResponses)) {
			loadResponses();
			firePresenterEvent(Events.RESPONSES_CHANGED);
		}
	}

	@MainThread
	@Override
	public void onDestroy() {
		super.onDestroy();
		getSettings().detachObserver(this);
	}
}

/*
 * Feeds the subscription introduction pager with two fixed page layouts and marks the license
 * agreement as accepted. The page provider is created once per presenter and returned as is to
 * every caller.
 */
package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

public class SubscriptionIntroPresenter extends AbstractPresenter {
	
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}
	
	/**
	 * Items are layout resource ids, not inflated views. The count is fixed at 2 and must match
	 * the cases in getItemAt.
	 */
	private ISimpleDataProvider<Integer> mPagesDataProvider = new ISimpleDataProvider<Integer>() {
		
		@Override
		public int getItemsCount() {
			return 2;
		}
		
		@Override
		public Integer getItemAt(int position) {
			switch (position) {
			case 0:
				return R.layout.subscription_intro_page1;
			case 1:
				return R.layout.subscription_intro_page2;
			// Any position other than 0 or 1 yields null, which callers must handle because the
			// return type is a boxed Integer.
			default:
				return null;
			}
		}
		
		@Override
		public void clean() {
		}
	};
	
	public ISimpleDataProvider<Integer> getPagesDataProvider() {
		return mPagesDataProvider;
	}
	
	/**
	 * Writes the same EulaAccepted setting as EulaPresenter.storeEula, so accepting here counts as
	 * accepting there.
	 */
	public void setEulaAccepted() {
		getSettings().set(ESetting.EulaAccepted, true);
	}
}

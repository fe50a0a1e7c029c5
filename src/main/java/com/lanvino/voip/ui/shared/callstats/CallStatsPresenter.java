/*
 * Builds a list of title/value statistic rows for one call and tells the UI when that list
 * changes. Each pass runs on the handler through mUpdateStatsRunnable. It picks which call to
 * show, fetches that call's statistics text from the phone controller, splits the text into rows
 * and fires CALL_STATS_REFRESH. In auto-refresh mode the pass reposts itself every
 * mAutoRefreshInterval milliseconds while a confirmed call exists. Callers drive it with start,
 * refresh or autoRefresh, and stop cancels any pending pass.
 */
package com.lanvino.voip.ui.shared.callstats;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallStatsPresenter extends AbstractPresenter
{
	private static final String TAG = "CallStatsPresenter";

	public static class CallStatsItem
	{
		public String title;
		public String value;
	}

	public enum Events implements IPresenterEventTypeEnum
	{
		CALL_STATS_REFRESH,
		AUTO_REFRESH_CHANGED
	}

	/**
	 * Cleared and refilled on each pass; getItems returns this same list, so readers see it change
	 * in place.
	 */
	private List<CallStatsItem> mCallStatsItems = new ArrayList<CallStatsItem>();;

	/**
	 * Call whose statistics are shown, or -1 after a pass finds no call at all; it is 0 before the
	 * first pass.
	 */
	private int mCallId;

	private boolean mAutoRefresh;
	private boolean mCallInProgress;

	private Handler mHandler = new Handler();

	private int mAutoRefreshInterval = 1000;

	private String mCallStatsStr;

	private PhoneController getPhoneCtrl()
	{
		return BriaGraph.INSTANCE.getPhoneCtrl();
	}

	public List<CallStatsItem> getItems()
	{
		return mCallStatsItems;
	}

	public boolean getAutoRefresh()
	{
		return mAutoRefresh;
	}

	public void start()
	{
		// Auto mode is chosen when the active call differs from the one last shown, or when auto
		// mode was already on; otherwise one single pass runs.
		if(hasNewActiveCall())
		{
			autoRefresh();
		}
		else if(getAutoRefresh())
		{
			autoRefresh();
		}
		else
		{
			refresh();
		}
	}

	private boolean hasNewActiveCall()
	{
		boolean updatedCall = false;

		CallData activeCall = getPhoneCtrl().getActiveCall();
		if(activeCall != null && activeCall.getCallId() != mCallId)
		{
			updatedCall = true;
		}

		return updatedCall;
	}

	public void refresh()
	{
		mAutoRefresh = false;
		firePresenterEvent(Events.AUTO_REFRESH_CHANGED);

		// Removing before posting keeps at most one pass queued, so repeated calls do not stack up
		// repeating timers.
		mHandler.removeCallbacks(mUpdateStatsRunnable);
		mHandler.post(mUpdateStatsRunnable);
	}

	public void autoRefresh()
	{
		mAutoRefresh = true;
		firePresenterEvent(Events.AUTO_REFRESH_CHANGED);

		mHandler.removeCallbacks(mUpdateStatsRunnable);
		mHandler.post(mUpdateStatsRunnable);
	}

	public void stop()
	{
		mHandler.removeCallbacks(mUpdateStatsRunnable);
	}

	private void updateStats()
	{
		updateCallInfo();

		mCallStatsItems.clear();

		if(mCallInProgress || mCallId >= 0)
		{
			String callStatsStr = getPhoneCtrl().getCallStatisticsText(mCallId);
			// An empty result keeps the previously fetched text, so the last known statistics stay
			// on screen.
			mCallStatsStr = callStatsStr.isEmpty() ? mCallStatsStr : callStatsStr;
			parseCallStatsItems(mCallStatsStr);
		}

		// Fired even when no call was found, so the UI sees the emptied list.
		firePresenterEvent(Events.CALL_STATS_REFRESH);

		if(mAutoRefresh && mCallInProgress)
		{
			mHandler.postDelayed(mUpdateStatsRunnable, mAutoRefreshInterval);
		}
	}

	private void parseCallStatsItems(final String statsString)
	{
		if(TextUtils.isEmpty(statsString))
		{
			Log.e(TAG, "updateCallStatsDataList - statsString is empty");
			return;
		}

		String[] lines = statsString.split("\\n");

		for(final String item : lines)
		{
			if(item.isEmpty())
			{
				continue;
			}

			CallStatsItem callStatsItem = new CallStatsItem();

			// Each line is a title, a tab, then a value. For example "Codec\tG711" gives title
			// Codec and value G711. A line with no tab gets a null value, and any text after a
			// second tab is dropped.
			String[] tokens = item.split("\\t");
			callStatsItem.title = tokens[0];
			callStatsItem.value = tokens.length > 1 ? tokens[1] : null;

			mCallStatsItems.add(callStatsItem);
		}
	}

	private void updateCallInfo()
	{
		mCallId = -1;
		mCallInProgress = false;

		CallData confirmed = null;
		CallData disconnected = null;
		CallData onHold = null;

		// The first confirmed call ends the scan. Failing that, the last disconnected call in the
		// list wins, then the last on-hold call, then the controller's last call. Only a confirmed
		// call counts as in progress.
		for(CallData call : getPhoneCtrl().getCallListCopy())
		{
			if(call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
			{
				confirmed = call;
				break;
			}

			if(call.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED)
			{
				disconnected = call;
			}
			else if(call.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD)
			{
				onHold = call;
			}
		}

		CallData callToDisplay = null;

		if(confirmed != null)
		{
			mCallInProgress = true;
			callToDisplay = confirmed;
		}
		else if(disconnected != null)
		{
			callToDisplay = disconnected;
		}
		else if(onHold != null)
		{
			callToDisplay = onHold;
		}
		else
		{
			callToDisplay = getPhoneCtrl().getLastCall();
		}

		if(callToDisplay != null)
		{
			mCallId = callToDisplay.getCallId();
		}
	}

	public boolean isCallInProgress()
	{
		return mCallInProgress;
	}

	private final Runnable mUpdateStatsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateStats();
		}
	};
}

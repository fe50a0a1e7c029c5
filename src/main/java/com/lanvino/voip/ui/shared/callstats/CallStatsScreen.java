/*
 * Screen listing call statistics: while started it is subscribed to its presenter, and each
 * CALL_STATS_REFRESH event rebuilds a plain string list from the presenter's items. The refresh
 * button asks for one update, the check box switches between periodic updates and a single
 * refresh, and AUTO_REFRESH_CHANGED brings the box back in line with the presenter's state.
 */
package com.lanvino.voip.ui.shared.callstats;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.util.ArrayList;

/**
 * Shows the statistics of the current (or last) call as "title: value" rows under their section
 * headers, refreshed once on request or every second while auto refresh is on.
 */
@Layout(R.layout.call_stats_screen)
public class CallStatsScreen<Presenter extends CallStatsPresenter> extends AbstractScreen<Presenter>
{
	@InjectView(R.id.call_stats_list) private ListView mList;
	@InjectView(R.id.call_stats_empty) private TextView mEmptyView;
	@InjectView(R.id.call_stats_refresh) @Clickable private Button mRefresh;
	@InjectView(R.id.call_stats_auto_refresh) @Clickable private CheckBox mAutoRefresh;

	private ArrayAdapter<String> mAdapter;

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The adapter starts empty and is filled only by refresh events, so the empty view shows
		// until the first one arrives.
		mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
		mList.setAdapter(mAdapter);
		mList.setEmptyView(mEmptyView);
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle bundle)
	{
		super.onStart(bundle);
		// Subscribing before start means any event that start produces already reaches this
		// screen; onStop undoes both in reverse order.
		getPresenter().subscribe(this);
		getPresenter().start();
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing)
	{
		super.onStop(isFinishing);
		getPresenter().stop();
		getPresenter().unsubscribe();
	}

	@MainThread
	@Override
	public void onClick(@NonNull View view)
	{
		super.onClick(view);
		if (view.getId() == R.id.call_stats_refresh)
		{
			getPresenter().refresh();
		}
		else if (view.getId() == R.id.call_stats_auto_refresh)
		{
			// A check box has already toggled when its click arrives, so checked means the user
			// has just turned periodic refresh on.
			if (mAutoRefresh.isChecked())
				getPresenter().autoRefresh();
			else
				getPresenter().refresh();
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event)
	{
		if (event.getType() == CallStatsPresenter.Events.CALL_STATS_REFRESH)
		{
			// The list is rebuilt from scratch each time, so rows never pile up across refreshes;
			// for example the title "Packets lost" with the value "3" becomes "Packets lost: 3".
			mAdapter.clear();
			for (CallStatsPresenter.CallStatsItem item : getPresenter().getItems())
			{
				// A section header line ("AUDIO", "Data received") has no value and shows its title only.
				mAdapter.add(item.value == null ? item.title : item.title + ": " + item.value);
			}
		}
		else if (event.getType() == CallStatsPresenter.Events.AUTO_REFRESH_CHANGED)
		{
			// setChecked does not fire the click listener, so this sync sends no new request to
			// the presenter.
			mAutoRefresh.setChecked(getPresenter().getAutoRefresh());
		}
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.tCallStatistics);
	}

	@NonNull
	@Override
	public Class<Presenter> getPresenterClass()
	{
		// Unchecked cast: every subclass gets the base presenter class unless it overrides this
		// method.
		return (Class<Presenter>) CallStatsPresenter.class;
	}
}

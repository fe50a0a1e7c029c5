/*
 * Shows a titled list of strings in a dialog and publishes the clicked string as its result. The
 * title and strings come from the Bundle keys KEY_TITLE and KEY_LIST, both when the screen is
 * created and when a new config arrives. The presenter rebuilds its rows and fires LIST_CHANGED,
 * which refreshes the adapter. A click goes to the presenter, and its ITEM_CHOSEN event publishes
 * the name under KEY_ITEM_CLICKED and closes the dialog. The screen subscribes to the presenter
 * only between onResume and onPause.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

@Layout(R.layout.dialog_list_screen)
public class DialogListScreen extends AbstractScreen<DialogListPresenter> implements OnRecyclerItemClickListener
{
	public static final String TAG = "DialogListScreen";

	public static final String KEY_ITEM_CLICKED = "KEY_ITEM_CLICKED";
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_LIST = "KEY_LIST";

	@InjectView(R.id.dialog_screen_title)
	private TextView mTitleView;
	@InjectView(R.id.dialog_list)
	private RecyclerView mList;
	@Nullable
	private String mTitle;

	@Nullable
	private IconizedListAdapter mAdapter;

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event)
	{
		// The cast expects only DialogListPresenter events.
		switch ((DialogListPresenter.Events) event.getType())
		{
			case LIST_CHANGED:
				// The adapter is still null when onCreate applies the first config, because that
				// config is applied before the adapter is built.
				if (mAdapter != null)
					mAdapter.notifyDataChanged();
				break;
			case ITEM_CHOSEN:
				if (shouldPublishResult())
				{
					// Holds one entry; choosing "none" publishes an empty string.
					Bundle data = new Bundle(1);
					data.putString(KEY_ITEM_CLICKED, getPresenter().getSelectedName());
					publishResult(data);
				}
				if (isInsideDialog())
				{
					dismissScreenHolderDialog();
				}
				break;
		}
	}

	@NonNull
	@Override
	public Class<? extends DialogListPresenter> getPresenterClass()
	{
		return DialogListPresenter.class;
	}

	@Nullable
	@Override
	public String getTitle()
	{
		return mTitle;
	}

	@Override
	public TextView getTitleView()
	{
		return mTitleView;
	}

	@Override
	@MainThread
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Config is applied before the adapter exists, so the adapter reads the rebuilt rows when
		// it is attached.
		applyScreenConfig(savedInstanceState);

		mAdapter = new IconizedListAdapter();
		mAdapter.setDataProvider(getPresenter().getListDataProvider());
		mAdapter.setOnItemClickListener(this);

		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mList.setAdapter(mAdapter);
	}

	@Override
	@MainThread
	public void onNewConfig(@Nullable Bundle newConfig)
	{
		super.onNewConfig(newConfig);
		applyScreenConfig(newConfig);
		updateTitle();
	}

	private void applyScreenConfig(@Nullable Bundle config)
	{
		// A null config gives an empty title and a list with only the "none" row.
		mTitle = config != null ? config.getString(KEY_TITLE): "";
		getPresenter().updateConfig(config != null ? config.getStringArrayList(KEY_LIST): null);
	}

	@Override
	@MainThread
	public void onResume()
	{
		super.onResume();
		// Paired with the unsubscribe in onPause, so presenter events reach this screen only while
		// it is resumed.
		getPresenter()
				.subscribe(this);
	}

	@Override
	@MainThread
	public void onPause(boolean isFinishing)
	{
		super.onPause(isFinishing);
		getPresenter()
				.unsubscribe();
	}

	@Override
	public void onItemClick(View view, int position)
	{
		// The adapter position maps directly to the presenter's rows, where 0 is "none".
		getPresenter().selectItem(position);
	}
}

/*
 * Shows a dialog-style list of quick-start actions taken from the presenter's item data provider,
 * and runs the chosen action through that presenter. onCreate wires the RecyclerView and adapter,
 * and both onCreate and onNewConfig then pass the phone number from the bundle to the presenter.
 * The presenter is subscribed only between onResume and onPause. While subscribed, its events
 * refresh the list, show toasts, publish a result bundle, open the calendar insert screen or copy
 * a conference link. Most clicks close the holder dialog at once, but starting a conference while
 * one exists first asks for confirmation. Scheduling a conference or copying its link keeps the
 * screen open until CALENDAR_INFO_READY or COPY_VCCS_URL_READY closes it.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.voip.R;

@Layout(R.layout.quick_start_v2)
public class QuickStartScreen extends AbstractScreen<QuickStartPresenter> implements
		OnRecyclerItemClickListener {
	private static final String TAG = "QuickStartScreen";

	public static final String KEY_ERROR_TITLE = "KEY_ERROR_TITLE";
	public static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";

	public static final String KEY_QUICK_START_RESULT = "KEY_QUICK_START_RESULT";
	/**
	 * Read by setConfigurationUsingBundle to seed the presenter's phone number; a missing key
	 * gives an empty string.
	 */
	public static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";

	/**
	 * Created in onCreate; onPresenterEvent uses it without a null check, so events must not
	 * arrive before onCreate.
	 */
	private IconizedListAdapter mAdapter;
	@InjectView(R.id.quick_start_list)
	private RecyclerView mList;

	@InjectView(R.id.dialog_screen_title)
	@ColorView(tag = 5, back = ESetting.ColorNavBar, inv = true)
	private TextView mTitle;

	@InjectView(R.id.dialog_screen_title_container)
	@ColorView(tag = 5, back = ESetting.ColorNavBar)
	private ViewGroup mTitleContainer;

	/**
	 * Extra keys under which addEvent puts the event title and description into the calendar
	 * insert intent.
	 */
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";

	@NonNull
	@Override
	public Class<? extends QuickStartPresenter> getPresenterClass()
	{
		return QuickStartPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.tQuickStartMenu);
	}

	@Override
	public TextView getTitleView()
	{
		return mTitle;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mList = (RecyclerView)mLayout.findViewById(R.id.quick_start_list);
		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mAdapter = new IconizedListAdapter();
		mAdapter.setUseColoredIcons(false);
		mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
		mAdapter.setShowIcons(true);
		// The adapter reads the same data provider that onItemClick indexes by position, so a
		// clicked position maps straight to the presenter's item.
		mAdapter.setDataProvider(getPresenter().getQuickStartItemDataProvider());
		mAdapter.setOnItemClickListener(this);
		mList.setAdapter(mAdapter);

		// A null bundle resets the phone number to an empty string, so no number from an earlier
		// use is kept.
		setConfigurationUsingBundle(savedInstanceState);
	}

	@MainThread
	@Override
	public void onNewConfig(@Nullable final Bundle savedInstanceState) {
		super.onNewConfig(savedInstanceState);

		setConfigurationUsingBundle(savedInstanceState);
	}

	private void setConfigurationUsingBundle(@Nullable final Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			getPresenter().setPhoneNumber("");
		} else {
			getPresenter().setPhoneNumber(savedInstanceState.getString(KEY_PHONE_NUMBER, ""));
		}
	}

	@MainThread
	@Override
	public void onResume()
	{
		super.onResume();
		// Subscription is paired with unsubscribe in onPause, so presenter events reach this
		// screen only while it is resumed.
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onPause(final boolean isFinishing)
	{
		super.onPause(isFinishing);
		getPresenter().unsubscribe();
	}

	@Override
	public void onDestroy(final boolean isFinishing) {
		super.onDestroy(isFinishing);
		destroyPresenter();
	}

	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent event) {
		// Every event from this presenter is assumed to carry a QuickStartPresenter.Events type;
		// any other type would fail this cast.
		final QuickStartPresenter.Events type = (QuickStartPresenter.Events) event.getType();
		switch (type) {
			case ITEM_LIST_CHANGED:
				mAdapter.notifyDataChanged();
				break;
			case NOTIFICATION:
				// The data must be a String array with at least two entries; for example {"Error",
				// "No network"} is shown as "Error: No network".
				final String[] data = (String[])event.getData();
				toastLong(data[0] + ": " + data[1]);
				break;
			case EXECUTION_FINISHED:
				publishResult((Bundle) event.getData());
				break;
			case CALENDAR_INFO_READY:
				dismissScreenHolderDialog();
				// Begin and end are both the current time, so the calendar entry starts as a
				// zero-length event that the user can adjust before saving.
				addEvent(getString(R.string.comm_log_vccs_call), (String) event.getData(), System.currentTimeMillis(), System.currentTimeMillis());
				break;

			case COPY_VCCS_URL_READY:
				dismissScreenHolderDialog();
				AndroidUtils.copyTextToClipboard(getActivity(), (String) event.getData(), getString(R.string.tCollab_JoinCollabLink));
				toastLong(R.string.tCollab_JoinLinkCopiedToClipboard);
				break;
			default:
				break;
		}
	}

	/**
	 * Dialog id passed to showDialog and matched in createDialog to build the conference
	 * confirmation.
	 */
	private static final int DIALOG_VCCS_HOST_CONFIRM = 13500000 + 131489;

	@Override
	public void onItemClick(final View view, final int position) {
		final IconizedListItem iconizedListItem = getPresenter().getQuickStartItemDataProvider().getItemAt(position);
		boolean canClose = true;

		if (iconizedListItem.id instanceof QuickStartDataProvider.EQuickStartItem) {
			final QuickStartDataProvider.EQuickStartItem quickStartItem = (QuickStartDataProvider.EQuickStartItem) iconizedListItem.id;
			// With a conference already running, nothing is executed yet; the confirmation
			// dialog's positive button starts the conference as host instead.
			if (quickStartItem == QuickStartDataProvider.EQuickStartItem.StartCollabConference &&
					getPresenter().hasConference()) {
				showDialog(DIALOG_VCCS_HOST_CONFIRM);
				canClose = false;

			} else {

				getPresenter().executeQuickStartItem(quickStartItem);
			}

			// These two items wait for conference info from the presenter, so the screen stays
			// open and the matching presenter event dismisses it later.
			if (quickStartItem == QuickStartDataProvider.EQuickStartItem.ScheduleCollabConference ||
					quickStartItem == QuickStartDataProvider.EQuickStartItem.CopyConferenceLinkToClipboard) {
				toastLong(R.string.tCollab_PleaseWaitToGetConferenceInfo);
				canClose = false;
			}
		} else if (iconizedListItem.id instanceof CustomQuickStartMenuItem) {
			final CustomQuickStartMenuItem quickStartItem = (CustomQuickStartMenuItem) iconizedListItem.id;
			getPresenter().executeCustomQuickStartItem(quickStartItem);
		} else {
			// An unknown id type is only reported, and canClose is still true, so the dialog
			// closes without running anything.
			CrashInDebug.with(TAG, "Unexpected iconizedListItem.id: " + iconizedListItem.id);
		}

		if (canClose) {
			dismissScreenHolderDialog();
		}
	}

	@Nullable
	@Override
	protected Dialog createDialog(final int dialogId, @Nullable final Bundle extras) {
		if (dialogId == DIALOG_VCCS_HOST_CONFIRM) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.tCollab_AnotherConferenceTitle)
					.setMessage(R.string.tCollab_AnotherConferenceText)
					.setPositiveButton(R.string.tCollab_AnotherConferencePositive, (dialog, which) -> {
						getPresenter().startCollabAsHost();
						dismissScreenHolderDialog();
					})
					.setNegativeButton(R.string.tCollab_AnotherConferenceNegative, (dialog, which) -> dismissScreenHolderDialog())
					.setCancelable(true)
					.create();
		}

		// Any other dialog id is left to the base screen.
		return super.createDialog(dialogId, extras);
	}

	public void addEvent(final String title,
						 final String description,
						 final long beginTime,
						 final long endTime)
	{
		final Intent comIntent = new Intent(Intent.ACTION_INSERT)
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(TITLE, title)
				.putExtra(DESCRIPTION, description)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

		// If no installed app handles the insert intent, the method does nothing and shows no
		// error.
		if (comIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			getActivity().startActivity(comIntent);
		}
	}
}

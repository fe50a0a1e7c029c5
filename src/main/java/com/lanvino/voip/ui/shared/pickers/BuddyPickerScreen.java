/*
 * Hosts the buddy picker, with a spinner that switches between all and online buddies, chips for
 * the chosen buddies and a click guard for network and loading state. The Bundle given to onCreate
 * is read for the already-present participants, a buddy class filter, a saved spinner position and
 * an opaque payload. The payload is not read here; it is saved with the state and added unchanged
 * to the published result. Presenter events clear selections on network loss, redraw single rows
 * on presence changes or submit at once.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.AdapterView;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.customelements.internal.SpinnerUtils;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.util.Optional;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;
import com.seraphim.chips.Chip;

import java.io.Serializable;

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class BuddyPickerScreen extends AbstractPickerScreen<BuddyPickerPresenter, Buddy>
{
	/**
	 * Bundle key whose value must be a Class of Buddy to act as a filter; other values are
	 * ignored.
	 */
	public static final String BUDDY_TYPE = "BUDDY_TYPE";
	/**
	 * Participant keys that are hidden from the list and count against the selection limit.
	 */
	public static final String ALREADY_PRESENT_PARTICIPANTS = "present";

	public static final String CHOSEN_BUDDY_NAMES = "chosen_names";
	public static final String CHOSEN_BUDDY_ADDRESSES = "chosen_addresses";

	/**
	 * Bundle passed through unchanged from the input to the result.
	 */
	public static final String KEY_OPAQUE_PAYLOAD_BUNDLE = "KEY_OPAQUE_PAYLOAD_BUNDLE";

	private static final String SPINNER_STATE = "buddy_picker_spinner_state";

	/**
	 * Spinner positions, matching the order of the two strings given to populateSpinner.
	 */
	private static final int SPINNER_ALL_BUDDIES = 0;
	private static final int SPINNER_ONLINE_BUDDIES = 1;

	private Bundle mOpaquePayload;

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SpinnerUtils.populateSpinner(mSpinner, getString(R.string.tDisplayAllBuddies), getString(R
				.string.tDisplayOnlyOnlineBuddies));

		SpinnerUtils.setSpinnerListener(mSpinner,
				new SpinnerUtils.OnItemSelectedAdapter()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Freezes the list's layout and scrolling before the presenter changes the
						// filter.
						mRecyclerView.setLayoutFrozen(true);

						if (position == SPINNER_ALL_BUDDIES)
						{
							getPresenter().showAllBuddies();
						}
						else if (position == SPINNER_ONLINE_BUDDIES)
						{
							getPresenter().showOnlineBuddies();
						}
					}
				});

		// Runs before the class filter and spinner state below are restored from the same Bundle.
		getPresenter().removeAlreadyPresentBuddies(savedInstanceState);

		mSpinner.setVisibility(View.VISIBLE);
		if (savedInstanceState != null)
		{
			Serializable buddyType = savedInstanceState.getSerializable(BUDDY_TYPE);
			if (buddyType instanceof Class)
			{
				//noinspection unchecked
				Class<? extends Buddy> buddyClass = (Class<? extends Buddy>) buddyType;
				getPresenter().setBuddyClassFilter(Optional.strict(buddyClass));
			}
			// -1 marks no saved position, which leaves the spinner on its default entry.
			int spinnerState = savedInstanceState.getInt(SPINNER_STATE, -1);
			if (spinnerState != -1)
			{
				mSpinner.setSelection(spinnerState);
			}
			mOpaquePayload = savedInstanceState.getBundle(KEY_OPAQUE_PAYLOAD_BUNDLE);
		}
	}

	@Override
	@MainThread
	public void onSaveState(@NonNull Bundle outState)
	{
		super.onSaveState(outState);
		// Saved here so onCreate can restore the filter choice and the payload after recreation.
		outState.putInt(SPINNER_STATE, mSpinner.getSelectedItemPosition());
		outState.putBundle(KEY_OPAQUE_PAYLOAD_BUNDLE, mOpaquePayload);
	}

	@NonNull
	@Override
	public Class<? extends BuddyPickerPresenter> getPresenterClass()
	{
		return BuddyPickerPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return getActivity().getString(R.string.tAddParticipants);
	}

	@Override
	protected int getMaximumNumberOfSelections(Bundle savedInstanceState)
	{
		// Either the explicit maximum in the Bundle or 10 minus the already-present count.
		return getPresenter().calculateParticipantLimit(savedInstanceState);
	}

	@Override
	protected AbstractMultiSelectRecyclerAdapter<Buddy, ?> createAdapter()
	{
		//noinspection ConstantConditions
		return new BuddyListAdapter(mRecyclerView, getPresenter().getDataProvider(), R.layout
				.buddy_list_item_new);
	}

	@Override
	protected int getNoMatchesFoundString()
	{
		// Shows the group-chat message instead of the generic one when the provider reports
		// buddies that cannot join a group chat.
		return getPresenter().isGroupChatNotCapable() ? R.string.tBuddiesGroupChatNotCapable : R
				.string.tNoMatchesFound;
	}

	@Override
	protected void onDataProcessed(@Nullable Object data)
	{
		// The presenter's three lists are merged into mBundle before the payload is added; the
		// dialog is dismissed even when nothing is published.
		if (shouldPublishResult() && data instanceof Bundle)
		{
			mBundle.putAll((Bundle) data);
			mBundle.putBundle(KEY_OPAQUE_PAYLOAD_BUNDLE, mOpaquePayload);
			publishResult(mBundle);
		}
		if (isInsideDialog())
		{
			dismissScreenHolderDialog();
		}
	}

	@Override
	public void onChipAdded(Chip<Buddy> chip)
	{
		// A count of one means this is the first selection, which the presenter checks for group
		// chat support and may submit at once through SUBMIT.
		if (mChipsView.getChips()
				.size() == 1)
		{
			getPresenter().setFirstSelectedBuddy(chip.getEntry());
			getPresenter().refilter();
		}
		super.onChipAdded(chip);
	}

	@Override
	public void onChipDeleted(Chip<Buddy> chip)
	{
		// The check runs after super has removed the chip, so an empty view means no selection is
		// left and the first-buddy filter is cleared.
		super.onChipDeleted(chip);
		if (mChipsView.getChips()
				.isEmpty())
		{
			getPresenter().setFirstSelectedBuddy(null);
			getPresenter().refilter();
		}
	}

	@Override
	@MainThread
	public void onItemClick(View view, int position)
	{
		// Clicks do nothing but show a message when there is no connection or the list is still
		// loading.
		if (getPresenter().isNetworkAvailable())
		{
			if (getPresenter().isDataLoading())
			{
				Snackbar.make(getLayout(), R.string.tBuddiesLoading, Snackbar.LENGTH_SHORT)
						.show();
			}
			else
			{
				super.onItemClick(view, position);
			}
		}
		else
		{
			Snackbar.make(getLayout(), R.string.tNoInternetConnection, Snackbar.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event)
	{
		if (event.getType() == BuddyPickerPresenter.BuddyPickerPresenterEvents.NETWORK_CONNECTION_LOST)
		{
			// The listener is removed during clearing so that this screen's chip callbacks do not
			// run and refilter for each removed chip.
			mChipsView.setChipsListener(null);
			mChipsView.clearAllChips();
			mChipsView.setChipsListener(this);
			mAdapter.clearSelections();
		}
		else if (event.getType() == BuddyPickerPresenter.BuddyPickerPresenterEvents.PRESENCE_CHANGED)
		{
			// The data is the row position from the presenter, so a match at row 3 redraws only
			// row 3.
			int changePosition = (int) event.getData();
			mAdapter.notifyItemChanged(changePosition);
		}
		else if (event.getType() == BuddyPickerPresenter.BuddyPickerPresenterEvents.SUBMIT)
		{
			// Fired by the presenter when the first chosen buddy cannot join a group chat.
			submitData();
		}
		else
		{
			super.onPresenterEvent(event);
		}
	}

	@Override
	protected int getNoDataString()
	{
		return R.string.tBuddiesEmpty;
	}
}

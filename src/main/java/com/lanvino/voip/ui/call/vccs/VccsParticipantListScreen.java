/*
 * Shows the participants of a conference in three lists (active, invited and left), each filled
 * from its own data provider held by the presenter, and passes row actions from the active list on
 * to the presenter. onCreate binds the adapters to those providers. onResume subscribes to the
 * presenter and onPause unsubscribes, so presenter events refresh the adapters only between those
 * two calls. Every full refresh ends in updateVisibilities, which hides empty lists. The menu
 * depends on moderator rights and the bridge mute lock state, and the buddy picker result comes
 * back through onNewMessage as an invitation.
 */
package com.lanvino.voip.ui.call.vccs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.adapters.ParticipantListAdapter;
import com.lanvino.common.uireusable.adapters.ParticipantListAdapterSimple;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Set;

/**
 * The Layout and Menu annotations name the layout and options menu for this screen; the InjectView
 * fields below must already be set when onCreate runs, since it uses them right after
 * super.onCreate.
 */
@Layout(R.layout.vccs_participant_list_screen)
@Menu(R.menu.participant_list_menu)
public class VccsParticipantListScreen
		extends AbstractScreen<VccsParticipantListPresenter>
		implements ParticipantListAdapter.OnParticipantActionClickListener
{
	private static final String TAG = VccsParticipantListScreen.class.getSimpleName();

	/**
	 * Shown in place of the active list whenever the active provider has no items.
	 */
	@InjectView(R.id.vccs_participants_empty)
	private TextView mEmptyListText;

	@InjectView(R.id.vccs_participants_recycler_active)
	private RecyclerView mParticipantListActive;
	@InjectView(R.id.vccs_participants_recycler_invited)
	private RecyclerView mParticipantListInvited;
	@InjectView(R.id.vccs_participants_recycler_left)
	private RecyclerView mParticipantListLeft;

	/**
	 * Each label is shown or hidden together with its list, so an empty section disappears along
	 * with its heading.
	 */
	@InjectView(R.id.vccs_participants_invited)
	private TextView mParticipantsInvitedLabel;
	@InjectView(R.id.vccs_participants_left)
	private TextView mParticipantsLeftLabel;

	/**
	 * Only the active adapter has per-row actions and per-row refreshes; invited and left use the
	 * simple adapter with plain icon rows.
	 */
	private ParticipantListAdapter mActiveListAdapter;
	private ParticipantListAdapterSimple mInvitedListAdapter;
	private ParticipantListAdapterSimple mLeftListAdapter;

	@Override public void onPresenterEvent (@NonNull final PresenterEvent pEvent)
	{
		// Events of other types are ignored, so the unchecked casts of the event data below only
		// apply to this presenter's events.
		if (!(pEvent.getType() instanceof VccsParticipantListPresenter.Events))
		{
			return;
		}

		VccsParticipantListPresenter.Events events = (VccsParticipantListPresenter.Events) pEvent.getType();
		debug("Presenter event logged: " + events);
		switch (events)
		{
			// All three adapters reload, then visibilities are recomputed, because a participant
			// may have moved between lists or a list may have become empty.
			case PARTICIPANTS_UPDATED:
				mActiveListAdapter.notifyDataChanged();
				mInvitedListAdapter.notifyDataChanged();
				mLeftListAdapter.notifyDataChanged();
				updateVisibilities();
				break;

			// Handled exactly like a participant update, so the final state of all lists is shown.
			case CONFERENCE_FINISHED:
				mActiveListAdapter.notifyDataChanged();
				mInvitedListAdapter.notifyDataChanged();
				mLeftListAdapter.notifyDataChanged();
				updateVisibilities();
				break;

			case PARTICIPANTS_VOICE_LEVEL_CHANGED:
			{
				// The data is a set of participant ids; only those rows of the active list are
				// redrawn, so the other lists and the visibilities stay untouched.
				Set<Integer> participantsWithNewVoiceStatus = (Set<Integer>) pEvent.getData();
				for (Integer id : participantsWithNewVoiceStatus)
				{
					mActiveListAdapter.notifyDataChanged(id.intValue());
				}
				break;
			}

			case INVITE_SUCCESS:
				toastLong(R.string.tCollab_Error_InviteViaChatSuccess);
				break;

			case INVITE_FAIL:
				toastLong(R.string.tCollab_Error_InviteViaChatFailure);
				break;

			case NETWORK_RECORDING_CHANGED:
				// Same per-row refresh as voice level changes, for the ids whose recording state
				// changed.
				Set<Integer> participantsRecordingNewStatus = (Set<Integer>) pEvent.getData();
				for (Integer id : participantsRecordingNewStatus)
				{
					mActiveListAdapter.notifyDataChanged(id.intValue());
				}
				break;

			default:
				// Any remaining enum value is only logged.
				Log.w(TAG, "onPresenterEvent: Unknown event! " + events);
				break;
		}
	}

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ParticipantMatcher matcher = getPresenter().getParticipantMatcher();
		ISimpleDataProvider<ParticipantListItemData> activeDataProvider = getPresenter().getActiveListDataProvider();
		RecyclerView.LayoutManager activeLayoutManager =
				new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mActiveListAdapter = new ParticipantListAdapter(
				R.layout.vccs_participant_list_item, activeDataProvider, matcher);
		// The moderator flag is read once here, while updateMenuItems asks the presenter again on
		// every menu rebuild.
		mActiveListAdapter.setCurrentUserModerator(getPresenter().isCurrentUserModerator());
		mParticipantListActive.setAdapter(mActiveListAdapter);
		// Only the active list gets dividers.
		mParticipantListActive.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		mParticipantListActive.setLayoutManager(activeLayoutManager);
		// Registers this screen for the active list's row callbacks; onDestroy clears the
		// registration.
		mActiveListAdapter.setOnPrivateChatClickListener(this);

		ISimpleDataProvider<ParticipantListItemData> invitedDataProvider
				= getPresenter().getInvitedListDataProvider();

		RecyclerView.LayoutManager invitedLayoutManager =
				new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		// Invited and left lists share one item layout and get no matcher or listener.
		mInvitedListAdapter = new ParticipantListAdapterSimple(R.layout.iconized_list_item, invitedDataProvider);
		mParticipantListInvited.setLayoutManager(invitedLayoutManager);
		mParticipantListInvited.setAdapter(mInvitedListAdapter);

		ISimpleDataProvider<ParticipantListItemData> leftDataProvider
				= getPresenter().getLeftListDataProvider();

		RecyclerView.LayoutManager leftLayoutManager =
				new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mLeftListAdapter = new ParticipantListAdapterSimple(R.layout.iconized_list_item, leftDataProvider);
		mParticipantListLeft.setLayoutManager(leftLayoutManager);
		mParticipantListLeft.setAdapter(mLeftListAdapter);
	}

	@Override
	@MainThread
	public void onStart(@Nullable final Bundle savedInstanceState)
	{
		super.onStart(savedInstanceState);
		// Sets the initial visibilities before any presenter event has arrived.
		updateVisibilities();
	}

	@Override
	@MainThread
	public void onResume()
	{
		super.onResume();
		// Subscription is paired with the unsubscribe in onPause, so events stop while the screen
		// is paused.
		getPresenter().subscribe(this);
	}

	@Override
	@MainThread
	public void onPause(boolean isThisActivityBeingDestroyed)
	{
		super.onPause(isThisActivityBeingDestroyed);
		getPresenter().unsubscribe();
	}

	private void updateVisibilities ()
	{
		// Example: with 0 active, 2 invited and 0 left, the empty text shows, the active list
		// hides, the invited label and list show, and the left section hides.
		boolean showActive = getPresenter().getActiveListDataProvider().getItemsCount() > 0;
		boolean showInvited = getPresenter().getInvitedListDataProvider().getItemsCount() > 0;
		boolean showLeft = getPresenter().getLeftListDataProvider().getItemsCount() > 0;

		mEmptyListText.setVisibility(showActive ? View.GONE : View.VISIBLE);
		mParticipantListActive.setVisibility(showActive ? View.VISIBLE : View.GONE);
		mParticipantsInvitedLabel.setVisibility(showInvited ? View.VISIBLE : View.GONE);
		mParticipantListInvited.setVisibility(showInvited ? View.VISIBLE : View.GONE);
		mParticipantsLeftLabel.setVisibility(showLeft ? View.VISIBLE : View.GONE);
		mParticipantListLeft.setVisibility(showLeft ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPrivateChatClick (@NonNull final View pClicked, @NonNull final String participantIdentity, @IntRange(from = 0) final int itemIdx)
	{
		debug("Requested a private chat with " + participantIdentity + " at item index " + itemIdx);
		Intent chatIntent = new Intent(getActivity(), MainActivity.class);
		ArrayList<String> chosenBuddies = new ArrayList<>();
		// Maps the participant identity to a buddy key. An empty or null key only shows a toast
		// and no chat is started.
		String chosenKey = getPresenter().getBuddyKeyForJid(participantIdentity);
		if (TextUtils.isEmpty(chosenKey))
		{
			toastLong(R.string.tNoActiveXmppAccounts);
		}
		else
		{
			chosenBuddies.add(chosenKey);
			// The intent carries the chat action, the XMPP conversation type and a one-element
			// buddy id list for MainActivity.
			chatIntent.setAction("com.lanvino.voip.action.START_CHAT");
			chatIntent.putExtra("CONVERSATION_TYPE", ChatType.XMPP.getTypeId());
			chatIntent.putExtra("BUDDY_IDS", chosenBuddies);
			// The holder dialog is dismissed before the chat activity starts.
			dismissScreenHolderDialog();
			getActivity().startActivity(chatIntent);
		}
	}

	@Override
	public void onMuteToggleClick (@NonNull final TwoStateImageView pClicked, final int pParticipantIndex, final boolean pIsMuted)
	{
		// Passes the new mute state and the row index straight to the presenter.
		getPresenter().muteParticipant(pIsMuted, pParticipantIndex);
		Log.d(TAG, "onMuteToggleClick:" + "Mute clicked on ID = " + pParticipantIndex + ", now is: " + (pIsMuted ? "ON" : "OFF"));
	}

	@Override
	public void onPresenterIconClick (@NonNull final View pClicked, final ParticipantListItemData pCallParticipantData)
	{
		int participantId =  pCallParticipantData.id;
		// A designated row uses the host participant's id instead of its own.
		if(pCallParticipantData.isDesignated){
			participantId = getPresenter().getHostParticipantId();
		}
		getPresenter().setScreenSharePresenter(participantId);
	}

	@Override
	public void onAssignVideoFloorClick (@NonNull final View pClicked, @NonNull final ParticipantListItemData pCallParticipantData)
	{
		// Toggles the floor. For example, row id 7 without the floor sends 7, and the same row
		// holding the floor sends -1.
		int videoFloorParticipantId = pCallParticipantData.hasVideoFloor ? -1 : pCallParticipantData.id;
		getPresenter().setVideoFloor(videoFloorParticipantId);
	}

	@Override
	public void onRemoveParticipantClick (@NonNull final View pClicked, final int pParticipantIndex)
	{
		getPresenter().kickParticipant(pParticipantIndex);
	}

	@Override
	@MainThread
	public void onDestroy (final boolean finishing)
	{
		super.onDestroy(finishing);
		// Drops the adapter's cache and its reference back to this screen.
		mActiveListAdapter.clearCache();
		mActiveListAdapter.setOnPrivateChatClickListener(null);
	}

	@Override
	public void updateMenuItems (@NonNull final android.view.Menu menu, final String pTitle)
	{
		super.updateMenuItems(menu, pTitle);
		// Non-moderators lose all five moderator items. A moderator keeps exactly one of lock and
		// unlock: when unlocked, unlock is removed so only lock shows.
		if (!getPresenter().isCurrentUserModerator())
		{
			menu.removeItem(R.id.mi_add_participant);
			menu.removeItem(R.id.mi_unmute_all_participants);
			menu.removeItem(R.id.mi_mute_all_participants);
			menu.removeItem(R.id.mi_unlock_bridge_mute);
			menu.removeItem(R.id.mi_lock_bridge_mute);
		}
		else
		{
			if (!getPresenter().isLockBridgeMute())
			{
				menu.removeItem(R.id.mi_unlock_bridge_mute);
			}
			else
			{
				menu.removeItem(R.id.mi_lock_bridge_mute);
			}
		}
	}

	@Override
	@MainThread
	public void onNewMessage (@NonNull final Bundle message, @NonNull final IScreenEnum replyFrom)
	{
		super.onNewMessage(message, replyFrom);
		// Only buddy picker replies are handled. Names and addresses are passed on as read,
		// possibly null, but an invitation goes out only when at least one id was chosen.
		if (replyFrom.equals(ECallScreenList.BUDDY_PICKER))
		{
			ArrayList<String> addedGuids = message.getStringArrayList("BUDDY_IDS");
			ArrayList<String> addedNames = message.getStringArrayList("chosen_names");
			ArrayList<String> addedAddresses = message.getStringArrayList("chosen_addresses");

			if (addedGuids != null && !addedGuids.isEmpty())
			{
				getPresenter().invitePeople(addedGuids, addedNames, addedAddresses);
			}
			else
			{
				Log.w(TAG, "onNewMessage[" + replyFrom.name() + "]: No buddies selected");
			}
		}
	}

	@Override
	@MainThread
	public boolean onMenuItemClick (final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.mi_unmute_all_participants:
				getPresenter().toggleMuteAllParticipant(false);
				// invalidateMenu rebuilds the menu through updateMenuItems, so the items shown
				// follow the new state.
				invalidateMenu();
				return true;

			case R.id.mi_mute_all_participants:
				getPresenter().toggleMuteAllParticipant(true);
				invalidateMenu();
				return true;

			case R.id.mi_add_participant:
				// The picker result comes back through onNewMessage.
				showScreenForResult(ECallScreenList.BUDDY_PICKER);
				return true;

			case R.id.mi_unlock_bridge_mute:
				// After the toggle, the rebuilt menu swaps the lock and unlock items.
				getPresenter().toggleLockBridgeMute(false);
				invalidateMenu();
				return true;

			case R.id.mi_lock_bridge_mute:
				getPresenter().toggleLockBridgeMute(true);
				invalidateMenu();
				return true;

			default:
				return super.onMenuItemClick(item);
		}
	}

	@Override
	protected ScreenHolderDialog createDialogForResult (@NonNull final IScreenEnum screen, @NonNull final Bundle args)
	{
		if (screen == ECallScreenList.BUDDY_PICKER)
		{
			// On tablets the picker opens as a popup anchored below the toolbar's
			// conversation_list_new view, with its arrow and background in the presenter's toolbar
			// color. Otherwise it opens as a white dialog in style 4. Other screens go to the
			// superclass.
			if (isInTabletMode())
			{
				@ColorInt int arrowColor = Coloring.decodeColor(getPresenter().getToolbarColor());
				View menuItemView = getToolbar().findViewById(R.id.conversation_list_new);
				return ScreenHolderDialog.builder(getActivity()).screen(ECallScreenList.BUDDY_PICKER).anchorView(menuItemView).gravity(Gravity.BOTTOM).arrowColor(arrowColor).backgroundColor(arrowColor).bundle(args).build();
			}
			else
			{
				return ScreenHolderDialog.builder(getActivity()).screen(screen).style(4).bundle(args).backgroundColor(Color.WHITE).build();
			}
		}
		else
		{
			return super.createDialogForResult(screen, args);
		}
	}

	@Nullable @Override public String getTitle ()
	{
		return getString(R.string.tCollab_ParticipantsTitle);
	}

	@NonNull @Override public Class<? extends VccsParticipantListPresenter> getPresenterClass ()
	{
		// Matches the screen's generic presenter type, which getPresenter calls above rely on.
		return VccsParticipantListPresenter.class;
	}
}

/*
 * Shows the members of one chat room in a searchable list, driven by ChatRoomMembersPresenter.
 * onCreate subscribes the screen to the presenter and calls parseBundle, which passes the room id
 * to initForRoom. It then builds the adapter from the presenter's settings, data provider and
 * adapter state, plus two inner handlers that send row queries and clicks back to the presenter.
 * The presenter drives the view through events in onPresenterEvent, which switch between the
 * progress bar, the list and the info text. Results from the number chooser and member picker come
 * back through onNewMessage and go to the presenter, while scroll position, search state and any
 * visible info text survive through onSaveState.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.support.annotation.MainThread
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ChatParticipantBundler
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreenPresenter
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.setVisible
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen

import io.reactivex.rxkotlin.addTo

@Menu(R.menu.chat_room_members_menu)
@Layout(R.layout.chat_room_members_screen)
class ChatRoomMembersScreen : AbstractScreen<ChatRoomMembersPresenter>() {

	companion object {
		/**
		 * Read by parseBundle as a Long; whenever the key is present, presenter.initForRoom is
		 * called with it, both on create and on a new config.
		 */
		const val KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID"

		private const val TAG = "ChatRoomMembersScreen"
		private const val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
		private const val SEARCH_STATE = "SEARCH_STATE"
		/**
		 * Written only while the info text is visible, so its presence in a restored bundle is
		 * what makes parseBundle show mInfo again.
		 */
		private const val KEY_INFO_TEXT_STATE = "INFO_TEXT_STATE"
	}

	@InjectView(R.id.chat_room_members_screen_recycler_view)
	private lateinit var mRecyclerView: RecyclerView

	@InjectView(R.id.chat_room_members_screen_info)
	private lateinit var mInfo: TextView

	@InjectView(R.id.chat_room_members_progress_bar)
	@ColorView(fore = ESetting.ColorBrandTint)
	private lateinit var mProgressBar: ProgressBar

	@InjectView(R.id.chat_room_members_screen_search_view)
	private lateinit var mSearchView: CustomSearchView

	@InjectView(R.id.chat_room_members_screen_add_member)
	@ColorView(back = ESetting.ColorBrandDefault)
	@Clickable
	private lateinit var mAddMember: FloatingActionButton

	private lateinit var mAdapter: ChatRoomMembersAdapter
	private lateinit var mLinearLayoutManager: LinearLayoutManager

	/**
	 * Request code passed to showDialog and matched in createDialog to build the phone action
	 * bottom sheet.
	 */
	private val PHONE_ITEM_ACTIONS_DIALOG = 13631493

	override fun getTitle(): String? {
		return getString(R.string.tChatRoomMembers)
	}

	override fun getPresenterClass(): Class<ChatRoomMembersPresenter> {
		return ChatRoomMembersPresenter::class.java
	}

	override fun onCreate(stateBundle: Bundle?) {
		super.onCreate(stateBundle)
		presenter.subscribe(this)
		// parseBundle runs before the adapter is built, so initForRoom has already been called
		// when presenter.dataProvider and presenter.adapterState are handed over.
		parseBundle(stateBundle)

		mLinearLayoutManager = LinearLayoutManager(activity)
		mRecyclerView.layoutManager = mLinearLayoutManager

		// The two handler objects are inner classes, so every adapter query or row action reaches
		// the current presenter through this screen.
		mAdapter = ChatRoomMembersAdapter(
			presenter.settings,
			mRecyclerView,
			QueriesHandlerImpl(),
			ActionsHandlerImpl(),
			presenter.dataProvider,
			presenter.adapterState)

		mRecyclerView.adapter = mAdapter

		if (stateBundle != null) {
			// The saved scroll state is absent on a first launch; let skips the restore when
			// getParcelable returns null.
			stateBundle.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_STATE)?.let {
				mLinearLayoutManager.onRestoreInstanceState(it)
			}
			mSearchView.restoreState(stateBundle.getBundle(SEARCH_STATE))
		}

		mSearchView.setEventHandler(object: CustomSearchView.EventHandler {
			override fun onOpened() {}
			override fun onClosed() {}
			override fun onClear() {}
			// Every search string, including null, is passed straight to presenter.filterBy.
			override fun searchFor(searchString: String?) {
				presenter.filterBy(searchString)
			}
		})
		mSearchView.delayedSearchInterval = 0

		// The progress bar starts hidden and is shown only by a DATA_LOADING event.
		mProgressBar.setVisible(false)
	}

	override fun onNewConfig(stateBundle: Bundle?) {
		super.onNewConfig(stateBundle)
		parseBundle(stateBundle)
	}

	private fun parseBundle(stateBundle: Bundle?) {
		stateBundle?.let {
			if (it.containsKey(KEY_CHAT_ROOM_ID)) {
				presenter.initForRoom(it.getLong(KEY_CHAT_ROOM_ID))
			}

			// A bundle without the saved text hides mInfo, while a null bundle leaves its
			// visibility unchanged.
			if (it.containsKey(KEY_INFO_TEXT_STATE)) {
				mInfo.text = it.getString(KEY_INFO_TEXT_STATE)
				mInfo.setVisible(true)
			} else {
				mInfo.setVisible(false)
			}

		}
	}

	override fun onDestroy(isFinishing: Boolean) {
		presenter.unsubscribe()
		super.onDestroy(isFinishing)
	}

	override fun onStart(stateBundle: Bundle?) {
		super.onStart(stateBundle)
		// Re-evaluated on each emission: the add button shows only for a non-public room whose
		// owner is the current user, so a public room hides it even from the owner. The
		// subscription is disposed with mStartStopDisposables.
		presenter.chatRoomIsPublicObservable.subscribe({
			mAddMember.setVisible(!it && presenter.amIOwner())
		}, {
			Log.e(TAG, it)
		}).addTo(mStartStopDisposables)
	}

	override fun onStop(isFinishing: Boolean) {
		// Only when the screen is finishing are the search view closed and its handler removed, so
		// no later filterBy calls arrive.
		if (isFinishing) {
			mSearchView.close()
			mSearchView.setEventHandler(null)
		}
		super.onStop(isFinishing)
	}

	override fun onSaveState(stateBundle: Bundle) {
		stateBundle.putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())
		stateBundle.putBundle(SEARCH_STATE, mSearchView.saveState())
		if (mInfo.visibility == View.VISIBLE) {
			stateBundle.putString(KEY_INFO_TEXT_STATE, mInfo.text.toString())
		}
		super.onSaveState(stateBundle)
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onPause(isFinishing: Boolean) {
		super.onPause(isFinishing)
	}

	override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
		// Senders are compared by identity. The number chooser returns a buddy key and chosen
		// number for a call, the member picker returns buddy ids to invite, and super still
		// receives every message.
		if (sender === EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY) {
			val inBuddyKey = ChatParticipantBundler.fromBundle(message.getBundle("RESULT_BUDDY_KEY"))
			val selectedNumber = message.getString("RESULT_SELECTED_NUMBER")
			presenter.callXmppNumber(inBuddyKey, selectedNumber)
		} else if (sender === EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
			val buddyList = message.getStringArrayList("BUDDY_IDS")
			presenter.inviteMembers(buddyList)
		}
		super.onNewMessage(message, sender)
	}

	override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
		return when (whichScreen) {
			EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY -> {
				ScreenHolderDialog.builder(activity)
					.screen(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY)
					.style(0)
					.showTitle(false)
					.bundle(data)
					.build()
			}
			EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN -> {
				// Phones get a plain dialog in style 4; tablets take the other branch.
				if (!isInTabletMode) {
					ScreenHolderDialog.builder(activity)
						.screen(whichScreen)
						.style(4)
						.bundle(data)
						.build()
				} else {
					// On tablets the picker pops up anchored to the add-member button
					val color = Coloring.decodeColor(presenter.toolbarColor)
					ScreenHolderDialog.builder(activity)
						.screen(whichScreen)
						.anchorView(mAddMember)
						.gravity(Gravity.BOTTOM)
						.arrowColor(color)
						.backgroundColor(color)
						.bundle(data)
						.build()
				}
			}
			else -> super.createDialogForResult(whichScreen, data)
		}
	}

	@MainThread
	override fun createDialog(which: Int, data: Bundle?): Dialog? {
		return when (which) {
			// Shown as a bottom sheet carrying the contact name and phone number bundled by
			// showPhoneItemActionsDialog.
			PHONE_ITEM_ACTIONS_DIALOG -> ScreenHolderDialog.builder(activity)
				.screen(EScreenList.PHONE_ACTION_SELECT)
				.bottomSheet()
				.bundle(data)
				.build()
			else -> super.createDialog(which, data)
		}
	}

	override fun onMenuItemClick(item: MenuItem?): Boolean {
		return when (item?.itemId) {
			R.id.chat_room_members_mi_search -> {
				mSearchView.open(true)
				true
			}
			else -> super.onMenuItemClick(item)
		}
	}

	override fun onClick(view: View) {
		view.let {
			when(it.id) {
				R.id.chat_room_members_screen_add_member -> {
					val stateData = Bundle()
					// Current active members are passed as fixed members, copied into an ArrayList
					// because the bundle needs that type.
					stateData.putStringArrayList(ChatRoomMembersPickerScreen.FIXED_MEMBERS, ArrayList(presenter.activeMembers))
					val allBuddies = BriaGraph.xmppBuddies.allBuddies
					// Buddies with a pending invitation start out selected in the picker
					val alreadyInvitedBuddiesIds = allBuddies
						.filter { presenter.tentativeMembers.contains(it.imAddress) }
						.map { it.uniqueIdentifier }
						.toTypedArray()
					stateData.putStringArray("initially_selected_ids", alreadyInvitedBuddiesIds)
					showScreenForResult(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN, stateData)
				}
			}
		}
		super.onClick(view)
	}

	override fun onPresenterEvent(event: PresenterEvent) {
		// The cast assumes every event from this presenter uses the Events enum; any other type
		// throws a ClassCastException.
		val events = event.type as Events
		Log.d(TAG, "OnPresenterEvent " + events.name)
		when (events) {
			Events.GO_UP -> {
				mCoordinator.flow().goUp()
			}
			Events.DATA_LOADING -> {
				mProgressBar.setVisible(true)
				mRecyclerView.setVisible(false)
				mInfo.setVisible(false)
			}
			Events.DATA_LOADED -> {
				mProgressBar.setVisible(false)
				// The Boolean payload means the filtered list is empty. For true the list is
				// hidden, and the text reads "no results" only when search is open with a
				// non-empty query, otherwise "no members". A null payload only hides the progress
				// bar.
				event.data?.let {
					if (it as Boolean) {
						mRecyclerView.setVisible(false)
						mInfo.setVisible(true)
						if (mSearchView.isOpen && !mSearchView.isEmpty) {
							mInfo.text = getString(R.string.tNoResults)
						} else {
							mInfo.text = getString(R.string.tChatRoomNoMembers)
						}
					} else {
						mRecyclerView.setVisible(true)
						mInfo.setVisible(false)
						// The adapter is refreshed only in the non-empty branch; an empty result
						// leaves its old rows hidden.
						mAdapter.notifyDataChanged()
					}
				}
			}
			Events.GO_TO_IM_CONVERSATION -> {
				mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
			}
			Events.SHOW_SNACK -> {
				showSnack(event.data as String)
			}
			Events.SHOW_MESSAGE_LONG -> {
				toastLong(event.data as String)
			}
			Events.SHOW_NUMBER_CHOOSER_FOR_CALL -> {
				// The chooser gets the buddy key under IN_BUDDY_KEY and answers in onNewMessage
				// with RESULT_BUDDY_KEY and RESULT_SELECTED_NUMBER.
				val xmppBuddy = event.data as XmppBuddy
				val data = Bundle()
				data.putBundle("IN_BUDDY_KEY", xmppBuddy.key.toBundle())
				showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY, data)
			}
			Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG -> {
				showPhoneItemActionsDialog(event)
			}
		}
	}

	private fun showPhoneItemActionsDialog(event: PresenterEvent) {
		val params = event.data as ChatRoomMembersPresenter.PhoneActionsDialogParams
		val data = Bundle().apply {
			putString("KEY_CONTACT_NAME", params.contactName)
			putParcelable("KEY_PHONE_NUMBER", params.phoneNumber)
		}
		showDialog(PHONE_ITEM_ACTIONS_DIALOG, data)
	}

	/**
	 * Each query is answered live from the presenter, so the adapter sees ownership and privacy as
	 * they stand at the moment it asks.
	 */
	inner class QueriesHandlerImpl : ChatRoomMembersAdapter.QueriesHandler {
		override fun amIOwner(): Boolean {
			return presenter.amIOwner()
		}

		override fun isPrivateRoom(): Boolean {
			return presenter.isPrivateRoom()
		}
	}

	inner class ActionsHandlerImpl : ChatRoomMembersAdapter.ActionsHandler {
		override fun onResendInvitationClicked(buddy: XmppBuddy) {
			presenter.resendInvitation(buddy)
		}

		override fun onCallClicked(buddy: XmppBuddy) {
			presenter.call(buddy)
		}

		override fun onRemoveClicked(buddy: XmppBuddy) {
			presenter.removeFromChatRoom(buddy)
		}

		override fun onMessageClicked(buddy:XmppBuddy) {
			presenter.sendMessageTo(buddy)
		}

		/**
		 * Unlike the other row actions, a buddy click navigates directly without the presenter,
		 * identifying the buddy by its uniqueIdentifier.
		 */
		override fun onBuddyClicked(buddy: XmppBuddy) {
			val data = Bundle().apply {
				putString(BuddyDisplayScreenPresenter.KEY_BUDDY_ID, buddy.uniqueIdentifier)
			}
			mCoordinator.flow().withBundle(data).goTo(EScreenList.BUDDY_DISPLAY)
		}
	}
}

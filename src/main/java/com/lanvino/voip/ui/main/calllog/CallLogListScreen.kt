/*
 * Keeps no list data itself: every gesture goes to the presenter as a row position, and the
 * presenter's events come back as adapter range updates, dialogs, pickers or coordinator
 * navigation. onCreate wires the adapter listeners and then hands the presenter the saved state.
 * Picking a contact is a round trip held together by mContactPickerPosition, which is set when the
 * picker opens and cleared when its reply arrives in onNewMessage. Dialogs are built by id in
 * createDialog from the Bundle given to showDialog.
 */
package com.lanvino.voip.ui.main.calllog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.app.AlertDialog
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu as MenuRes
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The call history list: groups of calls that expand on a tap, a call button and a contact button
 * per group, a long-press menu with the actions the presenter allows for the group, and menu items
 * that delete the calls of the current filter.
 */
@Layout(R.layout.calllog_list_screen)
@MenuRes(R.menu.calllog_list_menu)
open class CallLogListScreen<Presenter : CallLogListPresenter> : CallLogAbstractScreen<Presenter>() {

    /** The group whose contact is being picked for an update. */
    private var mContactPickerPosition = -1

    /**
     * Always returns CallLogListPresenter itself, whatever Presenter is bound to; a subclass with
     * a narrower presenter must override this.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<Presenter> = CallLogListPresenter::class.java as Class<Presenter>

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every listener passes only the adapter position, so the adapter's rows and the
        // presenter's rows must stay aligned; the collapse and expand events below keep them in
        // step.
        mAdapter.onItemClickListener = { _, pos -> presenter.onItemClicked(pos) }
        mAdapter.onItemCallButtonClickListener = { _, pos -> presenter.onItemCallButtonClicked(pos) }
        mAdapter.onItemContactButtonClickListener = { _, pos -> presenter.onItemContactButtonClicked(pos) }
        // The long-press menu is rebuilt on every press from the presenter's current answers.
        mAdapter.onCreateContextMenuListener = { menu, _, _, pos -> fillContextMenu(menu, pos) }
        mAdapter.onItemDeleteRecordButtonClickListener = { _, pos -> presenter.onItemDeleteCallRecordButtonClicked(pos) }
        mAdapter.onItemSaveRecordButtonClickListener = { _, pos -> presenter.onItemSaveCallRecordButtonClicked(pos) }
        mAdapter.onItemShareRecordButtonClickListener = { _, pos -> presenter.onItemShareCallRecordButtonClicked(pos) }
        mAdapter.onItemPlayRecordButtonClickListener = { _, pos -> presenter.onItemPlayCallRecordButtonClicked(pos) }
        // Runs last, after all listeners are set, with a saved state that may be null.
        presenter.onScreenNewConfig(savedInstanceState)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        // as? gives null for any other event type, which then stops here after super has seen it.
        val type = event.type as? CallLogListPresenter.Events ?: return
        when (type) {
            CallLogListPresenter.Events.DATA_SET_COLLAPSED -> {
                // The data is a Pair of start and count; for example, Pair(5, 3) tells the adapter
                // that three rows starting at position 5 are gone.
                val (start, count) = event.data as Pair<Int, Int>
                mAdapter.notifyDataRemoved(start, count)
            }
            CallLogListPresenter.Events.DATA_SET_EXPANDED -> {
                val (start, count) = event.data as Pair<Int, Int>
                // Same Pair shape, here for the rows inserted when a group opens.
                mAdapter.notifyDataInserted(start, count)
            }
            // The message travels in the Bundle under KEY_MESSAGE and is read back in
            // createDialog.
            CallLogListPresenter.Events.SHOW_CALL_REMINDER -> showDialog(DIALOG_CALL_REMINDER,
                    Bundle(1).apply { putString(KEY_MESSAGE, event.data as String) })
            // The row position travels under KEY_ITEM_POSITION, so the confirm button built in
            // createDialog can hand it back to the presenter.
            CallLogListPresenter.Events.SHOW_CONFERENCE_CALL_CONFIRMATION -> showDialog(DIALOG_CONFERENCE_CALL,
                    Bundle(1).apply { putInt(KEY_ITEM_POSITION, event.data as Int) })
            CallLogListPresenter.Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION -> showDialog(DIALOG_HOSTED_CONFERENCE_CALL,
                    Bundle(1).apply { putInt(KEY_ITEM_POSITION, event.data as Int) })
            // The event's data is the link string itself.
            CallLogListPresenter.Events.SHOW_WEB_VIEW -> openLink(event.data as String)
            CallLogListPresenter.Events.SHOW_PHONE_NUMBER_ACTION_PICKER ->
                showScreenForResult(EScreenList.PHONE_ACTION_SELECT, 8, event.data as Bundle)
            CallLogListPresenter.Events.SHOW_CONTACT_PICKER -> {
                // Stored before the picker opens, because onNewMessage reads only contact ids from
                // the picker's reply.
                mContactPickerPosition = event.data as Int
                showScreenForResult(EScreenList.CONTACT_PICKER, 4, Bundle())
            }
            // For these five navigation events, the presenter's Bundle becomes the flow's
            // arguments.
            CallLogListPresenter.Events.SHOW_CONTACT_EDIT -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONTACT_EDIT)
            CallLogListPresenter.Events.SHOW_CONTACT_DETAILS -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONTACT_DISPLAY)
            CallLogListPresenter.Events.SHOW_BUDDY_DETAILS -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.BUDDY_DISPLAY)
            CallLogListPresenter.Events.SHOW_CONVERSATION -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            CallLogListPresenter.Events.SHOW_CALL_LOG_DETAILS -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CALL_LOG_DETAILS)
        }
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Identity check against the enum constant; replies from other screens are left to super.
        if (sender === EScreenList.CONTACT_PICKER) {
            val contactIds = message.getStringArrayList("contacts_ids")
            // Only the first chosen id is used, and a reply with no ids or with no pending
            // position does nothing; for example, ids [12, 40] with position 2 update row 2 with
            // contact 12.
            if (contactIds != null && contactIds.isNotEmpty() && mContactPickerPosition >= 0) {
                presenter.onContactForUpdateSelected(contactIds[0], mContactPickerPosition)
            }
            // Cleared on every picker reply, so a later reply that has no fresh request behind it
            // is ignored.
            mContactPickerPosition = -1
        }
    }

    override fun updateMenuItems(menu: Menu, menuInflationStrategy: String?) {
        super.updateMenuItems(menu, menuInflationStrategy)
        // findItem gives null for an item that is absent from the inflated menu, and the
        // assignment is then skipped.
        menu.findItem(R.id.mi_calllog_delete_all)?.isVisible = presenter.isMenuDeleteAllEnabled()
        menu.findItem(R.id.mi_calllog_delete_missed)?.isVisible = presenter.isMenuDeleteMissedEnabled()
        menu.findItem(R.id.mi_calllog_delete_conference)?.isVisible = presenter.isMenuDeleteConferenceEnabled()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Handled ids return true; any other id is left to super, and its result is returned.
        when (item.itemId) {
            R.id.mi_calllog_delete_all -> presenter.onMenuDeleteAll()
            R.id.mi_calllog_delete_missed -> presenter.onMenuDeleteMissed()
            R.id.mi_calllog_delete_conference -> presenter.onMenuDeleteConference()
            else -> return super.onMenuItemClick(item)
        }
        return true
    }

    /**
     * The group's long-press menu lists only the actions the presenter allows for it now.
     */
    private fun fillContextMenu(menu: ContextMenu, position: Int) {
        menu.setHeaderTitle(presenter.getContextMenuTitle(position))
        // Adds an item only when it is enabled; the item's click runs the action and returns true
        // to consume the click. Items appear in the order the add calls run.
        fun add(enabled: Boolean, title: Int, action: () -> Unit) {
            if (enabled) menu.add(title).setOnMenuItemClickListener { action(); true }
        }
        // When true, only the two conference items and delete can appear.
        val conferenceOnly = presenter.isMenuOnlyConferenceRelatedActionsAllowed(position)
        add(presenter.isMenuConferenceCallEnabled(position), R.string.tCallLogMenuJoinConference) { presenter.onMenuConferenceCall(position) }
        add(presenter.isMenuHostedConferenceCallEnabled(position), R.string.tCallLogMenuStartConference) { presenter.onMenuHostedConferenceCall() }
        if (!conferenceOnly) {
            add(presenter.isMenuCallEnabled(position), R.string.tCallLogMenuCall) { presenter.onMenuCall(position) }
            add(presenter.isMenuVideoCallEnabled(position), R.string.tCallLogMenuVideoCall) { presenter.onMenuVideoCall(position) }
            add(presenter.isMenuPrefixCallEnabled(position), R.string.tPrefixCall) { presenter.onMenuPrefixCall(position) }
            add(presenter.isMenuTransferCallEnabled(position), R.string.tCallLogMenuTransferCall) { presenter.onMenuTransferCall(position) }
            add(presenter.isMenuViewContactEnabled(position), R.string.tCallLogMenuViewContact) { presenter.onMenuViewContact(position) }
            add(presenter.isMenuAddContactEnabled(position), R.string.tCallLogMenuAddContact) { presenter.onMenuAddContact(position) }
            add(presenter.isMenuUpdateContactEnabled(position), R.string.tCallLogMenuUpdateContact) { presenter.onMenuUpdateContact(position) }
            add(presenter.isMenuSendSmsEnabled(position), R.string.tSendSms) { presenter.onMenuSendSms(position) }
            add(presenter.isMenuSendImEnabled(position), R.string.tCallLogMenuSendIm) { presenter.onMenuSendIm(position) }
            add(presenter.isMenuBlockOperationAllow(position), R.string.tCallLogMenuBlock) { presenter.onMenuBlockAction(position) }
            add(presenter.isMenuUnBlockOperationAllow(position), R.string.tCallLogMenuUnblock) { presenter.onMenuUnblockAction(position) }
        }
        // Delete's check takes no position, so its visibility is the same for every group.
        add(presenter.isMenuDeleteEnabled(), R.string.tCallLogMenuDelete) { presenter.onMenuDelete(position) }
    }

    private fun openLink(link: String) {
        // canHandleIntent is checked first because startActivity throws ActivityNotFoundException
        // when nothing handles the intent; a link that cannot be handled is only logged.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        if (!AndroidUtils.canHandleIntent(intent, activity)) {
            Log.w(TAG, "Can't handle intent $intent")
            return
        }
        activity.startActivity(intent)
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // getInt gives 0 for an absent key, so -1 appears only when data is null; the reminder
        // dialog's Bundle has no position and gets 0, which that dialog never uses.
        val position = data?.getInt(KEY_ITEM_POSITION) ?: -1
        return when (which) {
            // A null button listener only dismisses the dialog.
            DIALOG_CALL_REMINDER -> AlertDialog.Builder(activity)
                    .setTitle(R.string.tCallReminder)
                    .setMessage(data?.getString(KEY_MESSAGE))
                    .setPositiveButton(R.string.tOk, null)
                    .create()
            // Confirm passes the row position from the Bundle to the presenter; cancel only
            // dismisses the dialog.
            DIALOG_CONFERENCE_CALL -> AlertDialog.Builder(activity)
                    .setTitle(R.string.tCollab_AnotherConferenceTitle)
                    .setMessage(R.string.tCollab_AnotherConferenceText)
                    .setPositiveButton(R.string.tCollab_AnotherConferencePositive) { _, _ -> presenter.onConferenceCallConfirmed(position) }
                    .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                    .create()
            // Same dialog text, but confirm goes to the hosted conference handler.
            DIALOG_HOSTED_CONFERENCE_CALL -> AlertDialog.Builder(activity)
                    .setTitle(R.string.tCollab_AnotherConferenceTitle)
                    .setMessage(R.string.tCollab_AnotherConferenceText)
                    .setPositiveButton(R.string.tCollab_AnotherConferencePositive) { _, _ -> presenter.onHostedConferenceCallConfirmed(position) }
                    .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                    .create()
            else -> super.createDialog(which, data)
        }
    }

    /**
     * These are the ids that createDialog switches on; showDialog must be given the same values.
     */
    companion object {
        private const val TAG = "CallLogListScreen"
        private const val KEY_MESSAGE = "KEY_MESSAGE"
        private const val DIALOG_CALL_REMINDER = 3303
        private const val DIALOG_CONFERENCE_CALL = 3304
        private const val DIALOG_HOSTED_CONFERENCE_CALL = 3305
    }
}

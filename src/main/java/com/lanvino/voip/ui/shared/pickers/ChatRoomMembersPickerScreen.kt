/*
 * Drives a multi-select picker for choosing chat room members from the buddy list, with a spinner
 * that filters between all buddies and online ones. onCreate fills the spinner, connects it to the
 * presenter's filter and restores fixed members and the spinner position from the incoming bundle,
 * which onSaveState writes back. Row clicks are gated on network and loading state, and presenter
 * events either wipe the current selection or refresh one row. When the presenter hands back the
 * processed selection, the chosen buddies are flattened into parallel lists in the screen bundle
 * and published before the dialog closes.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.support.annotation.MainThread
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.AdapterView

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uireusable.adapters.BuddyListAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen
import com.seraphim.chips.Chip
import com.seraphim.chips.ChipsListener

import java.util.ArrayList

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
class ChatRoomMembersPickerScreen : AbstractPickerScreen<ChatRoomMembersPickerPresenter, Buddy>() {

    /**
     * Spinner positions follow the order of the two strings passed to populateSpinner in onCreate.
     */
    private val SPINNER_ALL_BUDDIES = 0
    private val SPINNER_ONLINE_BUDDIES = 1

    /**
     * Bundle key for the spinner position, written in onSaveState and read back in onCreate.
     */
    private val SPINNER_STATE = "buddy_picker_spinner_state"

    @MainThread
    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        SpinnerUtils.populateSpinner(mSpinner, getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies))

        SpinnerUtils.setSpinnerListener(mSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The recycler is frozen before the filter is applied; a position other than 0 or
                // 1 freezes it but leaves the filter unchanged.
                mRecyclerView.isLayoutFrozen = true
                if (position == SPINNER_ALL_BUDDIES) {
                    presenter.setOnlineStatusFilter(BuddyAvailability.All)
                } else if (position == SPINNER_ONLINE_BUDDIES) {
                    presenter.setOnlineStatusFilter(BuddyAvailability.Online)
                }
            }
        })

        // A null bundle (fresh start) sets no members and keeps the spinner's default selection.
        data?.let {
            // A missing list counts as empty, and converting to a set collapses duplicate ids.
            val members = it.getStringArrayList(FIXED_MEMBERS) ?: ArrayList<String>()
            presenter.setMembers(members.toSet())

            // -1 marks a bundle with no saved position, so the spinner selection is left alone.
            it.getInt(SPINNER_STATE, -1).takeIf { it != -1 }?.let {
                mSpinner.setSelection(it)
            }
        }
        mSpinner.visibility = View.VISIBLE
    }

    @MainThread
    override fun onSaveState(data: Bundle) {
        super.onSaveState(data)
        data.putInt(SPINNER_STATE, mSpinner.selectedItemPosition)
    }

    override fun getPresenterClass(): Class<out ChatRoomMembersPickerPresenter> = ChatRoomMembersPickerPresenter::class.java

    override fun getTitle() = activity.getString(R.string.tAddMembers)

    /**
     * The presenter's data provider is cast to a Buddy provider, so it must actually supply Buddy
     * items.
     */
    override fun createAdapter()
            : AbstractMultiSelectRecyclerAdapter<Buddy, *> = BuddyListAdapter(mRecyclerView, presenter.dataProvider as ISimpleDataProvider<Buddy>, R.layout.buddy_list_item_new)

    /**
     * Publishes only when the result is wanted and the data is a list, but the dialog is dismissed
     * in every case. Non-Buddy elements are skipped, so the three lists stay index-aligned: two
     * selected buddies give ids, names and addresses lists of size 2 each.
     */
    override fun onDataProcessed(dataObject: Any?) {
        if (shouldPublishResult() && dataObject is MutableList<*>) {
            val ids = ArrayList<String>()
            val names = ArrayList<String>()
            val addresses = ArrayList<String>()
            (dataObject as List<*>).filter { it is Buddy }
                    .forEach {
                        val buddy = it as Buddy
                        ids.add(buddy.uniqueIdentifier)
                        names.add(buddy.displayName)
                        addresses.add(buddy.imAddress)
                    }

            // Prepare bundle
            val newData = Bundle()
            // Ids go under a literal key, while names and addresses use the companion constants.
            newData.putStringArrayList("BUDDY_IDS", ids)
            newData.putStringArrayList(CHOSEN_BUDDY_NAMES, names)
            newData.putStringArrayList(CHOSEN_BUDDY_ADDRESSES, addresses)

            // Merging into mBundle overwrites any earlier values under the same keys and keeps the
            // other entries.
            mBundle.putAll(newData)

            publishResult(mBundle)
        }
        dismissScreenHolderDialog()
    }

    override fun onChipAdded(chip: Chip<Buddy>) {
        super.onChipAdded(chip)
    }

    override fun onChipDeleted(chip: Chip<Buddy>) {
        super.onChipDeleted(chip)
    }

    @MainThread
    override fun onItemClick(item: View, index: Int) {
        // The network check comes first, so with no connection the loading message is never shown,
        // and selection only proceeds when both checks pass.
        if (!presenter.isNetworkAvailable()) {
            Snackbar.make(layout as View, R.string.tNoInternetConnection, Snackbar.LENGTH_SHORT).show()
        } else if (presenter.isDataLoading) {
            Snackbar.make(layout as View, R.string.tBuddiesLoading, Snackbar.LENGTH_SHORT).show()
        } else {
            super.onItemClick(item, index)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type === ChatRoomMembersPickerPresenter.ChatRoomMembersPickerPresenterEvents.NETWORK_CONNECTION_LOST) {
            // Detaching the listener keeps clearAllChips from calling back into this screen's chip
            // handlers; it is reattached right after, and adapter selections are cleared to match.
            mChipsView.setChipsListener(null)
            mChipsView.clearAllChips()
            mChipsView.setChipsListener(this as ChipsListener<Buddy>)
            mAdapter.clearSelections()
        } else if (event.type === ChatRoomMembersPickerPresenter.ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED) {
            // The event data carries the row position as a Long, narrowed to an adapter index.
            mAdapter.notifyItemChanged((event.data as Long).toInt())
        } else super.onPresenterEvent(event)
    }

    companion object {
        /**
         * Bundle keys shared with callers: the fixed member ids going in, and the chosen names and
         * addresses coming out.
         */
        val FIXED_MEMBERS = "fixed_members"
        val CHOSEN_BUDDY_NAMES = "chosen_names"
        val CHOSEN_BUDDY_ADDRESSES = "chosen_addresses"
    }

    /**
     * The cap is fixed and ignores the bundle.
     */
    override fun getMaximumNumberOfSelections(bundle: Bundle?) = 10000

    override fun getNoDataString() = R.string.tBuddiesEmpty

    override fun getNoMatchesFoundString() = R.string.tNoMatchesFound
}

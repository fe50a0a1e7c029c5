/*
 * onCreate asks the presenter to load the buddy from the bundled key, then lists presenter.numbers
 * as plain text rows. A tap publishes that row's number and closes the dialog.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.lanvino.common.controller.im.ChatParticipantBundler
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R

/**
 * Lets the user pick which of an XMPP buddy's numbers to call. Opened for a result with the buddy's
 * key under IN_BUDDY_KEY; the result carries the key (RESULT_BUDDY_KEY) and the number
 * (RESULT_SELECTED_NUMBER).
 */
@Layout(R.layout.choose_number_of_xmpp_buddy)
class ChooseNumberOfXmppBuddyScreen : AbstractScreen<ChooseNumberOfXmppBuddyPresenter>(), OnRecyclerItemClickListener {

    @InjectView(R.id.choose_number_of_xmpp_buddy_list)
    private var mRecyclerView: RecyclerView? = null

    override fun getPresenterClass(): Class<out ChooseNumberOfXmppBuddyPresenter> {
        return ChooseNumberOfXmppBuddyPresenter::class.java
    }

    @MainThread
    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // No such buddy or no numbers: there is nothing to choose (the presenter has told the user
        // when the buddy has no numbers).
        if (!presenter.init(ChatParticipantBundler.fromBundle(args?.getBundle("IN_BUDDY_KEY")))) {
            // Posted rather than called directly, so the dismissal runs only after onCreate has
            // returned.
            post(Runnable { dismissScreenHolderDialog() })
            return
        }
        // The rows are built once, so later changes to presenter.numbers aren't shown; clean()
        // leaves this local list alone.
        val items = presenter.numbers.map { IconizedListItem(it, 0) }
        val adapter = IconizedListAdapter()
        adapter.setDataProvider(object : ISimpleDataProvider<IconizedListItem> {
            override fun getItemsCount(): Int = items.size

            override fun getItemAt(position: Int): IconizedListItem = items[position]

            override fun clean() {}
        })
        // Rows carry icon id 0, so icons are turned off altogether.
        adapter.setShowIcons(false)
        adapter.setOnItemClickListener(this)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = adapter
    }

    override fun onItemClick(view: View?, position: Int) {
        // Only a screen opened for a result publishes one; either way the dialog closes after a
        // tap.
        if (shouldPublishResult()) {
            val result = Bundle(2)
            result.putBundle("RESULT_BUDDY_KEY", presenter.buddyKey.toBundle())
            // Row positions match presenter.numbers, so tapping row 1 publishes numbers[1].
            result.putString("RESULT_SELECTED_NUMBER", presenter.numbers[position])
            publishResult(result)
        }
        dismissScreenHolderDialog()
    }

    override fun getTitle(): String? {
        // The picker dialog has no title.
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}

package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.buddy_request_action_layout)
class BuddyRequestActionScreen : AbstractScreen<BuddyRequestActionPresenter>(), OnRecyclerItemClickListener {
    private lateinit var ACCEPT: String
    private lateinit var DECLINE: String
    private lateinit var IGNORE: String

    @InjectView(R.id.buddy_request_action_recycler)
    protected var mRecyclerView: RecyclerView? = null

    private var mAdapter: IconizedListAdapter? = null

    @InjectView(R.id.dialog_screen_title)
    private var mTitleView: TextView? = null

    private var mDisplayName: String = ""

    override fun getTitleView(): TextView? {
        return mTitleView
    }

    override fun getPresenterClass(): Class<out BuddyRequestActionPresenter> {
        return BuddyRequestActionPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {

        if (event.type is BuddyRequestActionPresenter.Events) {
            when (event.type as BuddyRequestActionPresenter.Events) {
                BuddyRequestActionPresenter.Events.UPDATE_TITLE -> {
                    // The event data is cast to String unchecked; another type here throws
                    // ClassCastException. The name is kept so getTitle can return it as well.
                    mDisplayName = (event.data as String)
                    mTitleView?.text = mDisplayName
                }
            }
        }
    }

    override fun getTitle(): String? {
        return mDisplayName
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)

        // Drops this screen from the presenter after the base teardown, so no events reach a
        // destroyed screen.
        presenter.unsubscribe()
    }

    private fun setupAdapter() {
        mAdapter = IconizedListAdapter()
        // The adapter reads the presenter's data provider, so initData must have run first;
        // onItemClick looks items up by position in this same provider.
        mAdapter!!.setDataProvider(presenter.requestActionDataProvider)
        mAdapter!!.setShowIcons(true)
        mAdapter!!.setOnItemClickListener(this)

        mRecyclerView?.layoutManager = LinearLayoutManager(activity)
        mRecyclerView?.adapter = mAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter must have this screen subscribed before initData runs, so that events
        // raised while loading reach onPresenterEvent.
        presenter.subscribe(this)
        presenter.setConfiguration(savedInstanceState)

        presenter.initData()

        setupAdapter()

        // The lateinit labels are filled only here, after the adapter is attached; onItemClick
        // reads them and would throw if a click arrived before this ran.
        initStringsValue()
    }

    /**
     * Labels are matched against strings set by initStringsValue, so a click on a label matching
     * none of the three sends no response, yet the dialog is still dismissed.
     */
    override fun onItemClick(view: View?, position: Int) {
        val iconizedListItem = presenter.requestActionDataProvider.getItemAt(position) as IconizedListItem
        val itemName = iconizedListItem.name

        val buddyRequest = presenter.buddyRequest
        when (itemName) {
            ACCEPT -> presenter.handleRequestResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Accept)
            // Decline is sent as a Block response, not a plain refusal.
            DECLINE -> presenter.handleRequestResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Block)
            IGNORE -> presenter.handleRequestResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Ignore)
        }

        dismissScreenHolderDialog()
    }

    fun initStringsValue() {
        ACCEPT = getString(R.string.tAccept)
        DECLINE = getString(R.string.tDecline)
        IGNORE = getString(R.string.tIgnore)
    }
}

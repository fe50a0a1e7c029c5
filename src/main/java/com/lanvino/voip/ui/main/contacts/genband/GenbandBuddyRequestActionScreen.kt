/*
 * Shows a dialog listing the possible responses to a buddy request and sends the response the user
 * taps. onCreate subscribes this screen to its presenter, configures the presenter from the
 * arguments, loads its data, binds the list to the presenter's data provider, and only then reads
 * the localized labels that clicks are matched against. The dialog title comes from the
 * presenter's UPDATE_TITLE event, and onDestroy ends the subscription that onCreate started.
 */
package com.lanvino.voip.ui.main.contacts.genband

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
class GenbandBuddyRequestActionScreen : AbstractScreen<GenbandBuddyRequestActionPresenter>(), OnRecyclerItemClickListener {
    /**
     * Created in setupAdapter; its rows come from the presenter's requestActionDataProvider.
     */
    private var mAdapter: IconizedListAdapter? = null


    @InjectView(R.id.buddy_request_action_recycler)
    protected var mRecyclerView: RecyclerView? = null

    @InjectView(R.id.dialog_screen_title)
    private var mTitleView: TextView? = null

    /**
     * Stays at its initial value until an UPDATE_TITLE event arrives; getTitle returns whatever it
     * holds.
     */
    private var mDisplayName: String =""

    override fun getTitleView(): TextView? {
        return mTitleView
    }

    override fun getPresenterClass(): Class<out GenbandBuddyRequestActionPresenter> {
        return GenbandBuddyRequestActionPresenter::class.java
    }

    /**
     * Only UPDATE_TITLE is handled and other event types are ignored; its payload is cast to
     * String, so the presenter must send a String.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        when( event.getType()) {
            GenbandBuddyRequestActionPresenter.Events.UPDATE_TITLE -> {
                mDisplayName= event.getData() as String
                mTitleView?.text = mDisplayName
            }
        }
    }

    override fun getTitle(): String? {
        return mDisplayName
    }

    /**
     * Undoes the subscribe made in onCreate.
     */
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        getPresenter().unsubscribe()
    }

    private fun setupAdapter() {
        mAdapter =  IconizedListAdapter();
        mAdapter!!.setDataProvider(getPresenter().requestActionDataProvider);
        mAdapter!!.setOnItemClickListener(this);
        mRecyclerView?.setLayoutManager(LinearLayoutManager(getActivity()));
        mRecyclerView?.setAdapter(mAdapter);
    }

    /**
     * Subscribing first lets any event the presenter raises while configuring or initialising
     * reach onPresenterEvent. The labels must be loaded before any click, because onItemClick
     * reads lateinit fields that throw if they are still unset.
     */
    override fun onCreate(bundle : Bundle?) {
        super.onCreate(bundle)
        getPresenter().subscribe(this)
        getPresenter().setConfiguration(bundle)
        getPresenter().initData()
        setupAdapter()
        initStringsValue()
    }

    /**
     * Filled by initStringsValue and compared by equality against row names.
     */
    private lateinit var APPROVE:String
    private lateinit var APPROVE_ADD_AS_FRIEND:String
    private lateinit var DECLINE:String
    private lateinit var SHOW_OFFLINE:String

    /**
     * A row is matched by its visible name, so a row named after the Decline label sends Decline.
     * A row that matches no label sends nothing, but the dialog still closes.
     */
    override fun onItemClick(item : View?, index : Int) {
        var itemName =(getPresenter().requestActionDataProvider.getItemAt(index) as IconizedListItem).name
        val presenter = getPresenter()
        val buddyRequest = presenter.buddyRequest
        if (itemName == APPROVE){
            presenter.handleFriendRequestResponse(buddyRequest, IBuddyRequest.EGenbandResponseType.Approve)
        } else if (itemName == APPROVE_ADD_AS_FRIEND){
            presenter.handleFriendRequestResponse(buddyRequest, IBuddyRequest.EGenbandResponseType.ApproveAndAdd)
        }else if (itemName == DECLINE){
            presenter.handleFriendRequestResponse(buddyRequest, IBuddyRequest.EGenbandResponseType.Decline)
        }else if (itemName == SHOW_OFFLINE){
            presenter.handleFriendRequestResponse(buddyRequest, IBuddyRequest.EGenbandResponseType.ShowOffline)
        }

        dismissScreenHolderDialog()
    }

    /**
     * These must produce exactly the text the data provider uses for row names, or clicks will
     * match nothing.
     */
    fun initStringsValue(){
        APPROVE = getString(R.string.tApprove)
        APPROVE_ADD_AS_FRIEND = getString(R.string.tApproveAndAdd)
        DECLINE = getString(R.string.tDecline)
        SHOW_OFFLINE = getString(R.string.tShowOffline)
    }
}

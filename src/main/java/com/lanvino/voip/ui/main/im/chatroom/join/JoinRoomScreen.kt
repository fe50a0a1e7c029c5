/*
 * Shows the server chat rooms in a multi-select list and publishes the selected item ids back to
 * the caller as a result. The screen subscribes to JoinRoomPresenter and reacts to its events: it
 * switches between the list and an info text, navigates, or stops the refresh spinner. Search
 * input, pull-to-refresh and onStart all ask the presenter to reload or filter, and the list is
 * redrawn when DATA_LOADED arrives. Adapter, layout manager and search view state are saved in
 * onSaveState and restored in onCreate, where saved adapter state also skips
 * presenter.initialize().
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList

@Layout(R.layout.join_room_screen)
@Menu(R.menu.join_room_menu)
class JoinRoomScreen : AbstractScreen<JoinRoomPresenter>(), OnRecyclerItemClickListener {
    companion object {
        private const val TAG = "JoinRoomScreen"
        /**
         * Public key under which the caller finds the selected ids in the published result bundle.
         */
        const val JOINED_ROOMS = "JOINED_ROOMS"
        private const val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
        private const val ADAPTER_STATE = "ADAPTER_STATE"
        private var SEARCH_STATE = "JOIN_ROOM_SCREEN_SEARCH_STATE"

    }

    @InjectView(R.id.join_room_screen_info)
    private lateinit var mInfo: TextView

    @InjectView(R.id.join_room_screen_recycler_view)
    private lateinit var mList: RecyclerView

    @InjectView(R.id.join_room_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private lateinit var mAdapter: JoinRoomAdapter
    @InjectView(R.id.join_room_screen_swipe_refresh)
    internal lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Passes the adapter's room info requests to the presenter; nothing is returned to the
     * adapter.
     */
    private val mJoinRoomAdapterCallback = object : JoinRoomAdapter.JoinRoomAdapterCallback {
        override fun getRoomInfoFor(accId: String, chatKey: Jid) {
            presenter.getRoomInfoFor(accId, chatKey)
        }
    }

    private val disposables = CompositeDisposable()
    override fun getPresenterClass() = JoinRoomPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        // Assumes every event from this presenter has a JoinRoomPresenter.Events type; any other
        // type throws ClassCastException here.
        val events: JoinRoomPresenter.Events = event.type as JoinRoomPresenter.Events
        Log.d(TAG, "OnPresenterEvent ${events.name}")
        when (events) {
            // The payload is a nullable Boolean meaning "list is empty"; a null payload leaves the
            // views unchanged.
            JoinRoomPresenter.Events.DATA_LOADED -> {
                (event.data as Boolean?)?.let { isEmpty ->
                    if (isEmpty) {
                        mList.visibility = View.GONE
                        mInfo.visibility = View.VISIBLE
                        // An empty result while a filter is active means the search matched
                        // nothing, so the no-results text is shown instead of the empty-list text.
                        mInfo.text = if (presenter.activeFilter.isEmpty()) {
                            getString(R.string.tEmptyRoomList)
                        } else {
                            getString(R.string.tNoResults)
                        }
                    } else {
                        Log.d(TAG, "DATA CHANGED!")
                        mList.visibility = View.VISIBLE
                        mInfo.visibility = View.GONE
                        // Only the non-empty branch tells the adapter to redraw from the data
                        // provider.
                        mAdapter.notifyDataChanged()
                    }
                }
            }
            JoinRoomPresenter.Events.DATA_LOADING -> {
                mList.visibility = View.GONE
                mInfo.visibility = View.VISIBLE
                mInfo.text = getString(R.string.tLoading)
            }
            JoinRoomPresenter.Events.GO_UP ->{
                mCoordinator.flow().goUp()
            }

            // The error is shown as a toast before leaving, so the user still sees it after the
            // screen closes.
            JoinRoomPresenter.Events.ERROR_JOINING_THE_ROOM ->{
                toastLong(R.string.tErrorJoiningChatRoom)
                mCoordinator.flow().goUp()
            }

            // The data must be a Long; it is handed to the conversation screen under the CHAT_ROOM
            // key.
            JoinRoomPresenter.Events.GO_TO ->{
                val bundle = Bundle(1).apply{
                    putLong("CHAT_ROOM", event.data as Long)
                }
                mCoordinator.flow().withBundle(bundle).goTo(EScreenList.CONVERSATION)
            }

            JoinRoomPresenter.Events.ROOM_LIST_UPDATED -> {
                // Ends the spinner started by a pull-to-refresh once the presenter reports the
                // reload finished.
                swipeRefresh.isRefreshing = false
            }

            else -> {
            }

        }
    }

    /**
     * Lets other code add subscriptions that are cleared in onDestroy along with this screen.
     */
    fun getDisposables(): CompositeDisposable = disposables

    @SuppressLint("RxSubscribeOnError")
    private fun updateSwipeRefresh() {
        // A pull asks the presenter to reload; the spinner stays on until ROOM_LIST_UPDATED
        // arrives.
        swipeRefresh.setOnRefreshListener(
                SwipeRefreshLayout.OnRefreshListener { presenter.updateList() }
        )
        swipeRefresh.isRefreshing = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With saved adapter state present, initialize is skipped and the adapter is built from
        // the presenter's existing adapterState instead.
        if (savedInstanceState == null || !savedInstanceState.containsKey(ADAPTER_STATE)) {
            presenter.initialize()
        }

        // Paired with unsubscribe in onDestroy.
        presenter.subscribe(this)
        mLinearLayoutManager = LinearLayoutManager(activity)
        mList.layoutManager = mLinearLayoutManager

        mAdapter = JoinRoomAdapter(
                presenter.settings,
                mJoinRoomAdapterCallback,
                presenter.dataProvider,
                presenter.adapterState).apply {
            // Multi selection lets the add action return several rooms at once.
            selectionMode =  AbstractMultiSelectRecyclerAdapter.SelectionMode.Multi
            setOnItemClickListener(this@JoinRoomScreen)
        }
        mList.adapter = mAdapter

        // Must run after the adapter and layout manager are created, because it writes saved state
        // into both.
        restoreState(savedInstanceState)

        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {}
            override fun onClosed() {}
            override fun onClear() {}
            // Each search string, including null, goes straight to the presenter, which reloads
            // the data provider with it.
            override fun searchFor(searchString: String?) {
                presenter.filterBy(searchString)
            }
        })
        mSearchView.setDelayedSearchInterval(0)
        updateSwipeRefresh()
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Reloads on every start, so the list is fetched again each time the screen becomes
        // visible.
        presenter.updateList()
    }

    /**
     * Unlike DATA_LOADED, this only toggles visibility and leaves the info text as it is.
     */
    fun updateVisibilities() {
        if(presenter.dataProvider.itemsCount>0) {
            mList.visibility = View.VISIBLE
            mInfo.visibility = View.GONE
        }else{
            mList.visibility = View.GONE
            mInfo.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        updateVisibilities()
    }

    fun restoreState(state: Bundle?) {
        if (state != null) {
            state.getBundle(SEARCH_STATE)?.let { mSearchView.restoreState(it) }
            state.getBundle(ADAPTER_STATE)?.let { mAdapter.restoreState(it) }
            mLinearLayoutManager.onRestoreInstanceState(state.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_STATE))
        }
    }

    override fun onDestroy(isFinal: Boolean) {
        presenter.unsubscribe()
        // Cleared after unsubscribing so any subscriptions added through getDisposables end with
        // the screen.
        disposables.clear()
        super.onDestroy(isFinal)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)

        outState.apply {
            putBundle(ADAPTER_STATE, mAdapter.saveState())
            putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())
            putBundle(SEARCH_STATE, mSearchView.saveState())
        }
    }

    override fun onPause(isFinal: Boolean) {
        super.onPause(isFinal)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.join_room_mi_search -> {
                mSearchView.open(true)
                return true
            }
            R.id.join_room_mi_add -> {
                // With no selection the user only gets a toast; in both cases control falls
                // through to super because this branch does not return.
                mAdapter.selectedIds.let {
                    if (it.isNotEmpty()){
                        Bundle().apply {
                            // The ids are copied into an ArrayList because putStringArrayList
                            // takes that type.
                            putStringArrayList(JOINED_ROOMS, ArrayList(it))
                            publishResult(this)
                            // The dialog is dismissed only when the screen is hosted in one;
                            // otherwise the result is published and the screen stays open.
                            if (isInsideDialog) {
                                dismissScreenHolderDialog()
                            }
                        }
                    } else {
                        toastLong(getString(R.string.tNoRoomSelected))
                    }
                }
            }
        }
        return super.onMenuItemClick(item)
    }

    override fun getTitle(): String? {
        return presenter.title
    }

    /**
     * Item taps do nothing here; selection is tracked by the adapter in Multi mode.
     */
    override fun onItemClick(item: View?, index: Int) {}
}

/*
 * Dialog screen that lets the user choose how to place a call to a friend. On creation it sends
 * the friend name to the dialer screen, configures the presenter from the arguments, builds the
 * list of modes and binds it without icons. A tap maps the row title to a mode code, asks the
 * presenter to call, closes the dialog and clears the dialer.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.genband_call_mode_action)
class GenbandCallModeScreen : AbstractScreen<GenbandCallModePresenter>(), OnRecyclerItemClickListener {
    @Retention(AnnotationRetention.SOURCE)
    internal annotation class CallModeType

    @InjectView(R.id.call_mode_action_list)
    protected var mRecyclerView: RecyclerView? = null

    private var mCallModeAdapter: IconizedListAdapter? = null

    /**
     * Without arguments, the presenter keeps its default fields, but the list is still built.
     */
    @MainThread
    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        if (args != null) {
            sendMessageToRefreshNumberToDial(args.getString("FRIEND_NAME"))
            presenter.setConfiguration(args)
        }
        presenter.initCallModeList()
        setupAdapter()
    }

    /**
     * Icons are hidden for these rows. mRecyclerView must already be injected here, or the
     * non-null assertion throws.
     */
    private fun setupAdapter() {
        mCallModeAdapter =
            IconizedListAdapter()
        mCallModeAdapter!!.setDataProvider(presenter.callModeDataProvider)
        mCallModeAdapter!!.setShowIcons(false)
        mCallModeAdapter!!.setOnItemClickListener(this)
        mRecyclerView!!.layoutManager = LinearLayoutManager(getActivity())
        mRecyclerView!!.adapter = mCallModeAdapter
    }

    override fun getPresenterClass(): Class<out GenbandCallModePresenter> {
        return GenbandCallModePresenter::class.java
    }

    /**
     * Row names are the localized titles the presenter gives each call mode, so a row is matched
     * against the same strings.
     */
    override fun onItemClick(item: View, index: Int) {
        val name: String? =
            (presenter.callModeDataProvider.getItemAt(index) as IconizedListItem).name
        // Rows are compared by equality with each resource string. For example, a row titled with
        // tUseVoip leads to call(1). Only single-stage dialing shows a long toast before calling.
        // A name that matches no branch places no call, but the dialog still closes.
        when (name) {
            getString(R.string.tUseClickToCall) -> {
                presenter.call(101)
            }
            getString(R.string.tUseSingleStageDialing) -> {
                toastLong(getString(R.string.tCallInProgressWait))
                presenter.call(100)
            }
            getString(R.string.tUseVoip) -> {
                presenter.call(1)
            }
            getString(R.string.tUseCircuitSwitch) -> {
                presenter.call(2)
            }
        }
        // The dialog closes and the dialer number is cleared once the call is placed.
        dismissScreenHolderDialog()
        sendMessageToRefreshNumberToDial("")
    }

    /**
     * Wraps the number in a Bundle and sends it to the DIALER screen. onCreate sends the friend
     * name through here, and onItemClick sends the cleared value.
     */
    private fun sendMessageToRefreshNumberToDial(number: String?) {
        val bndl = Bundle()
        bndl.putString("", number)
        sendMessage(bndl, EScreenList.DIALER)
    }

    /**
     * This screen supplies no title text.
     */
    override fun getTitle(): String? {
        return null
    }

    /**
     * The presenter's events are not used by this screen.
     */
    override fun onPresenterEvent(event: PresenterEvent) {}
}

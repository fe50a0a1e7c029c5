/*
 * Subclasses fill the rows with setActions, and requestActionDataProvider reads them live from
 * mActions. setConfiguration supplies the request that the rows act on.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.GlobalConstants

/**
 * What the buddy request answer dialogs share: the request, which comes in the screen's bundle
 * under REQUEST_BUDDY_ID, and the list of answers the screen shows.
 */
abstract class AbstractBuddyRequestActionPresenter : AbstractPresenter() {

    /**
     * Reading it before setConfiguration has set it throws UninitializedPropertyAccessException.
     */
    lateinit var buddyRequest: BuddyRequest

    private val mActions = ArrayList<IconizedListItem>()

    val requestActionDataProvider: ISimpleDataProvider<IconizedListItem> =
        object : ISimpleDataProvider<IconizedListItem> {
            override fun getItemsCount(): Int = mActions.size

            override fun getItemAt(position: Int): IconizedListItem = mActions[position]

            override fun clean() {
                mActions.clear()
            }
        }

    fun setConfiguration(bundle: Bundle?) {
        // A null bundle or a missing key leaves buddyRequest unchanged; a value of another type
        // throws ClassCastException.
        bundle?.getSerializable(GlobalConstants.REQUEST_BUDDY_ID)?.let { buddyRequest = it as BuddyRequest }
    }

    /** Lists the answers; their texts are what the screen matches a click against. */
    protected fun setActions(vararg labelIds: Int) {
        mActions.clear()
        // One row per id, in argument order and with icon id 0: three ids fill positions 0 to 2.
        labelIds.mapTo(mActions) { IconizedListItem(getString(it), 0) }
    }
}

/*
 * Binds the shared call log list layout and menu to GenbandCallLogListPresenter, which
 * getPresenterClass names; CallLogListScreen supplies all the list behaviour.
 */
package com.lanvino.voip.ui.main.calllog.genband

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogListScreen

/**
 * The call history of Genband accounts, with the Genband rules for the group actions.
 */
@Layout(R.layout.calllog_list_screen)
@Menu(R.menu.calllog_list_menu)
class GenbandCallLogListScreen : CallLogListScreen<GenbandCallLogListPresenter>() {

    override fun getPresenterClass(): Class<GenbandCallLogListPresenter> = GenbandCallLogListPresenter::class.java
}

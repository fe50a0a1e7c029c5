/*
 * Binds the shared call log list layout and menu to BroadWorksCallLogListPresenter, which
 * getPresenterClass names. Everything else comes from CallLogListScreen; onResume only adds the
 * presenter call, after the base resume has run.
 */
package com.lanvino.voip.ui.main.calllog.broadworks

import android.support.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogListScreen

/**
 * The call history of BroadWorks accounts; each resume asks the presenter to sync the log.
 */
@Layout(R.layout.calllog_list_screen)
@Menu(R.menu.calllog_list_menu)
class BroadWorksCallLogListScreen : CallLogListScreen<BroadWorksCallLogListPresenter>() {

    override fun getPresenterClass(): Class<BroadWorksCallLogListPresenter> = BroadWorksCallLogListPresenter::class.java

    @MainThread
    override fun onResume() {
        super.onResume()
        presenter.onScreenResumed()
    }
}

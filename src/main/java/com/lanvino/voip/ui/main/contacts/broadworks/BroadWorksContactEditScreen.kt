/*
 * Contact edit screen wired to BroadWorksContactEditPresenter. It reuses the standard contact edit
 * layout and edit menu, is annotated to stay under the keyboard, and adds nothing beyond choosing
 * its presenter class.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditScreen

@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
@StayUnderKeyboard
class BroadWorksContactEditScreen : ContactEditScreen<BroadWorksContactEditPresenter>() {

    override fun getPresenterClass() = BroadWorksContactEditPresenter::class.java


    companion object {
        private val TAG = BroadWorksContactEditScreen::class.java.simpleName
    }
}

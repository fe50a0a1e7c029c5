/*
 * Screen that hosts GenbandConvPresenter with the conversation layout and chat menu. On start, it
 * copies a saved directory index into the presenter before the base start runs. Forwarding opens
 * the friend picker as a dialog for result, and the picker's reply comes back through
 * onNewMessage.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.support.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
class GenbandConvScreen : ConvScreen<GenbandConvPresenter>() {

    override fun getPresenterClass(): Class<GenbandConvPresenter> {
        return GenbandConvPresenter::class.java
    }

    @MainThread
    override fun onStart(savedInstance: Bundle?) {
        // The index is set only when the bundle carries the key; otherwise the presenter keeps its
        // default of 0.
        savedInstance?.let { instance ->
            if (instance.containsKey("DIRECTORY_LIST_INDEX")) {
                presenter.setDirectoryIndex(instance.getInt("DIRECTORY_LIST_INDEX"))
            }
        }
        // Runs after the index is applied, so base start-up work that reads the conversation
        // friend sees the right directory entry.
        super.onStart(savedInstance)
    }

    @MainThread
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        if (whichScreen == EScreenList.FRIEND_PICKER) {
            val dialogBuilder: ScreenHolderDialog.Builder.ScreenBuilder
            // Tablets get style 9 with a background tinted from the presenter's toolbar color;
            // other devices get style 4 with no background color.
            if (isInTabletMode) {
                val toolbarColor = Coloring.decodeColor(presenter.getToolbarColor())
                dialogBuilder = ScreenHolderDialog.builder(getActivity())
                    .screen(whichScreen)
                    .style(9)
                    .backgroundColor(toolbarColor)
                    .bundle(data)
            } else {
                dialogBuilder = ScreenHolderDialog.builder(getActivity())
                    .screen(whichScreen)
                    .style(4)
                    .bundle(data)
            }
            return dialogBuilder.build()
        } else {
            // Every screen other than the friend picker uses the base dialog handling.
            return super.createDialogForResult(whichScreen, data)
        }
    }

    override fun openForwardToDialog() {
        // Keeps the draft text before the picker takes focus.
        saveComposedText()

        val data = Bundle()
        data.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)

        // Only IM or chat-room conversations open the picker; for other types the prepared bundle
        // is dropped and nothing is shown.
        if (presenter.isImType || presenter.isChatRoom) {
            data.putBoolean("FORWARD_TO", true)
            showScreenForResult(EScreenList.FRIEND_PICKER, data)
        }
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Picker replies are matched by identity against the enum constant; messages from other
        // senders get only the base handling.
        if (sender === EScreenList.FRIEND_PICKER) {
            handleBuddyPickerMessageAction(message)
        }
    }

}

/*
 * Conversation list screen variant wired to the Genband presenter. It removes the add-buddy option
 * from the menu and opens the friend picker for choosing buddies. When the picker replies, its
 * buddy ids and conversation type are forwarded to the Genband conversation screen. Several
 * overrides only delegate to the base class.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;

@Layout(R.layout.conversation_list_screen)
@Menu(R.menu.conversation_list_menu)
public class GenbandConversationListScreen extends ConversationListScreen<GenbandConversationListPresenter> {

	private static final String LOG_TAG = GenbandConversationListScreen.class.getSimpleName();
	
	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent event)
	{
		super.onPresenterEvent(event);
	}

	@NonNull
	@Override
	public Class<GenbandConversationListPresenter> getPresenterClass()
	{
		return GenbandConversationListPresenter.class;
	}

	@Override
	@Nullable
	public String getTitle()
	{
		return super.getTitle();
	}

	@Override
	protected void newImAction() {
		super.newImAction();

	}

    @Override
    public void updateMenuItems(@NonNull final android.view.Menu opts, final String title) {
        super.updateMenuItems(opts, title);
        // The item is removed after the base class has built the menu, so the base's setup cannot
        // add it back.
        opts.removeItem(R.id.chat_option_add_buddy);
    }

    @Override
    protected void showBuddyPicker(final Bundle data) {
        // Opens the friend picker with request code 4; the picker's reply is handled in
        // onNewMessage.
        showScreenForResult(EScreenList.FRIEND_PICKER, 4);
    }

	@MainThread
	@Override
	public void onNewMessage(@NonNull final Bundle data, @NonNull final IScreenEnum screen)
	{
		super.onNewMessage(data, screen);

		// Only picker replies get extra handling; every message still goes through the base
		// handler first.
		if (screen.equals(EScreenList.FRIEND_PICKER)) {
			// If a key is absent, getStringArrayList gives null and getInt gives 0, and these
			// values are passed on unchanged.
			ArrayList<String> buddyIds = data.getStringArrayList("BUDDY_IDS");
			int conversationType = data.getInt("CONVERSATION_TYPE");
			Bundle args = new Bundle();
			args.putInt("CONVERSATION_TYPE", conversationType);
			args.putStringArrayList("BUDDY_IDS", buddyIds);
			mCoordinator.flow(args).goTo(EScreenList.GENBAND_CONVERSATION);
		}
	}
	
}

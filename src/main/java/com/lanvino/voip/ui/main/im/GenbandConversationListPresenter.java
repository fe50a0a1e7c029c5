/*
 * Extends the conversation list presenter so that friend presence changes from the Genband contact
 * module refresh the list, but only while the IM filter is selected. The observer is attached
 * weakly in onCreate and detached in onDestroy, and the field keeps it reachable for the
 * presenter's lifetime.
 */
package com.lanvino.voip.ui.main.im;

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.genband.GenbandObserverAdapter;
import com.lanvino.common.controller.contacts.genband.IGenbandContactModuleObserver;
import com.lanvino.common.modules.BriaGraph;

import org.jetbrains.annotations.Nullable;

public class GenbandConversationListPresenter extends ConversationListPresenter {

	private IGenbandContactModuleObserver mGenbandObserverAdapter = new GenbandObserverAdapter() {
		@Override
		public void onFriendPresenceChanged(final @Nullable GenbandFriendDataObject friend) {
			if (getCurrentFilterType() == ConversationListDataProvider.FilterType.IM) {
				updateConversations();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		BriaGraph.INSTANCE.getGenbandContactModule().attachWeakObserver(mGenbandObserverAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BriaGraph.INSTANCE.getGenbandContactModule().detachObserver(mGenbandObserverAdapter);
	}

}

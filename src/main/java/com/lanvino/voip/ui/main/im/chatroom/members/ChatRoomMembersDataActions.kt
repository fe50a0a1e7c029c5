/*
 * Notification actions that, for each IDataChangeListener observer, call either onItemChanged with
 * a fixed position or onDataSetChanged.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import com.lanvino.common.uireusable.dataprovider.IDataChangeListener
import com.lanvino.common.util.INotificationAction

/** The presence of the member shown at [position] changed. */
internal class BuddyPresenceChangedAction(private val position: Int) : INotificationAction<IDataChangeListener> {
    /**
     * The position is fixed when the action is built, so it must still name the same row when the
     * observers run.
     */
    override fun execute(observer: IDataChangeListener) {
        observer.onItemChanged(position)
    }
}

/** The buddy list changed, so any member may have changed; one instance serves every notification. */
internal object BuddyListUpdatedAction : INotificationAction<IDataChangeListener> {
    override fun execute(observer: IDataChangeListener) {
        observer.onDataSetChanged()
    }
}

/*
 * Shows or clears a single remote-debug notification based on two inputs: status messages from
 * RemoteDebugController and the NotificationsRemoteDebugEnabled setting. The init block attaches
 * this object and a settings observer, caches the flag and creates the channel; destroy detaches
 * both. A REMOTE_DEBUG status message calls updateRemoteDebugNotification, which posts only when
 * the message asks for the bar and the cached flag is on, and cancels otherwise. Posting and
 * cancelling both use the RemoteDebug enum ordinal as the notification id.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings

class NotificationRemoteDebug(val mAppContext: Context,
                              val mNotificationManager: NotificationManagerCompat,
                              private val remoteDebugController: RemoteDebugController,
                              private val settings: Settings
) : AbstractNotification(), IRemoteDebugCtrlObserver {

    private val TAG = NotificationRemoteDebug::class.java.simpleName
    /**
     * Set at construction and refreshed by the settings observer; updateRemoteDebugNotification
     * reads only this cached copy.
     */
    private var mNotificationsRemoteDebugEnabled: Boolean = false

    /**
     * Kept in a field so the observer passed to attachWeakObserver stays strongly reachable as
     * long as this object does. Turning the setting off cancels a shown notification at once.
     * Turning it on posts nothing until the next status message with notifBar set.
     */
    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (changedSettings.contains(ESetting.NotificationsRemoteDebugEnabled)) {
                mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
                if(!mNotificationsRemoteDebugEnabled){
                    mNotificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
                }
            }
        }
    }

    init {
        remoteDebugController.observable.attachWeakObserver(this)
        mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
        settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsRemoteDebugEnabled))
        // Runs on every construction; re-creating a channel with an existing id is allowed and
        // keeps the user's settings for it.
        createNotificationChannel()
    }

    override fun createNotification(builder: NotificationCompat.Builder, notificationParams: NotificationParams) {
        val mNotification = builder.build()
        // Add flags
        mNotification.flags = mNotification.flags or notificationParams.flags
        // Same sequence as the mention notifications: OR in the flags, post, then record in the
        // active map.
        NotificationHelper.postNotification(notificationParams.notificationID, mNotification, mNotificationManager)
        NotificationHelper.addToActiveMap(notificationParams)
    }

    override fun createNotificationChannel() {
        val notificationManager = mAppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = mAppContext.getString(R.string.tNotificationChannelServiceMessagesTitle)
            val description = mAppContext.getString(R.string.tNotificationChannelServiceMessagesDescription)
            // Minimum importance keeps these notifications silent and out of the status bar, and
            // setShowBadge(false) keeps them off launcher badges.
            val importance = NotificationManager.IMPORTANCE_MIN
            val mChannel = NotificationChannel("service_messages_channel_id", name, importance)
            mChannel.description = description
            mChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    override fun destroy() {
        // The notification is left in place; only the observers attached in init are removed.
        remoteDebugController.observable.detachObserver(this)
        settings.detachObserver(mSettingsObserver)
    }

    override fun createNotificationBuilder(notificationParams: NotificationParams): NotificationCompat.Builder {
        return  NotificationHelper.createNotificationBuilder(mAppContext, settings, notificationParams)
    }


    override fun setupNotification() {}

    override fun handleAction(intent: Intent?) {}

    override fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
        // Messages in other categories are ignored, so they neither show nor cancel the
        // notification.
        if (remoteDebugStatusMessage.category === RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
            updateRemoteDebugNotification(remoteDebugStatusMessage.notifBar)
        }
    }

    /**
     * The settings flag is consulted here, so a status message shows the notification only
     * when the setting is on.
     */
    fun updateRemoteDebugNotification(showNotification: Boolean) {
        // Either false input leads to the cancel below. For example, notifBar=true with the
        // setting off still clears a notification that is already shown.
        if (showNotification && mNotificationsRemoteDebugEnabled) {
            // The timestamp is taken at this call, so each repost carries the current time rather
            // than the time of the original connection.
            val notificationParams = NotificationHelper.updateNotificationParams(NotificationParams.ENotificationType.RemoteDebug.ordinal, R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging, null, mAppContext.getString(R.string.tRemoteDebug), mAppContext.getString(R.string.tRemoteDebugIsConnected),
                    null, 0, "NOTIFICATION_HDA", NotificationParams.ENotificationType.RemoteDebug, null, false, 0, System.currentTimeMillis())
            val builder = createNotificationBuilder(notificationParams)
            createNotification(builder, notificationParams)
        } else {
            mNotificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
        }
    }

    override fun addActionButtons(builder: NotificationCompat.Builder?, notificationParams: NotificationParams) {

    }
}

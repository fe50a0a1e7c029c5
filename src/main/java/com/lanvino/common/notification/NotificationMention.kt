/*
 * Posts one notification for each unread message that mentions the logged-in user, driven by
 * changes in the chat repository. The init block subscribes to the repository's change stream.
 * Each sampled change first checks three settings, then loads unread messages from all rooms and
 * keeps those the mention detector flags. updateUnreadMentions turns each kept message into
 * parameters and passes them through createNotificationBuilder and createNotification. destroy
 * disposes the subscription, and after that changes are no longer scanned.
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
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.chatroom.LoggedInUserMentionDetector
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class NotificationMention constructor(val mAppContext: Context,
                                      private val settings: ISettingsReader<ESetting>,
                                      val mNotificationManager: NotificationManagerCompat) : AbstractNotification() {

    /**
     * Holds the one chat-change subscription; once destroy disposes it, anything added later is
     * disposed at once.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * The repository is read through this on every emission, but the change stream is taken only
     * once, in init. Reassigning it later changes where messages are read, not which stream is
     * watched.
     */
    var mImData: ImData = BriaGraph.imData

    private val TAG = NotificationMention::class.java.simpleName

    init {
        listenImDataObservables()
    }

    private fun listenImDataObservables() {
        // Clearing first leaves at most one live subscription if this runs again.
        mCompositeDisposable.clear()
        // sample passes on only the latest change in each 500 ms window, so ten changes in one
        // window cause a single rescan. observeOn(io) runs the scan on an io thread, where the
        // blockingGet below waits.
        mCompositeDisposable.add(mImData.chatRepo.getDataChangedObservable()
                .sample(500, TimeUnit.MILLISECONDS,
                        Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ position ->
                    if(Settings.get(mAppContext).getBool(ESetting.FeaturePersistentChatRooms)
                            && Settings.get(mAppContext).getBool(ESetting.PersistentChatRoomsEnabled)
                            && Settings.get(mAppContext).getBool(ESetting.ImPresence)) {

                        val unreadMessageListAllChatRooms: Single<List<Message>> = mImData.chatRepo.getUnreadMessagesAllChatRooms()
                        // Waits on this thread for the full list. If the Single fails, the error
                        // is thrown here; RxJava hands it to the error consumer below, which logs
                        // it, and the subscription then ends.
                        val unreadMessageList = unreadMessageListAllChatRooms.blockingGet()
                        val unreadMentions: MutableList<Message> = mutableListOf()
                        unreadMessageList.map { message ->
                            val chatRoom = mImData.chatRepo.getChatRoom(message.chatId)
                            // A message whose room lookup returns null is skipped, since the
                            // detector needs the room.
                            if (chatRoom != null) {
                                if(LoggedInUserMentionDetector.isLoggedInUserMentioned(message, chatRoom)) {
                                    unreadMentions.add(message)
                                }
                            }
                        }
                        // Each scan passes every current unread mention, not only new ones. A
                        // mention that stays unread is therefore posted again on each later
                        // change.
                        updateUnreadMentions(unreadMentions)

                    }
                }, { `throwable` ->
                    Log.e(TAG,"Throwable "+`throwable`.message)
                }))

    }

    private fun updateUnreadMentions(unreadMentions: List<Message>) {

        unreadMentions.map { message ->
            //one notification per message
            val notificationId = NotificationHelper.generateMentionNotificationId(message.id!!)
            val header = mAppContext.getString(R.string.tNotificationMention)
            val type = NotificationParams.ENotificationType.Mention
            val content = mAppContext.getString(R.string.tNotificationMentionContent) + mImData.chatRepo.getChatRoom(message.chatId)?.name
            val time: Long = message.creationTime
            val notificationParams = NotificationHelper.updateNotificationParams(notificationId, R.drawable.ic_stat_notify_im, null, header, content, null,
                    -1, "com.lanvino.voip.action.DECLINE_REMINDER", type, null,
                    true, 3, time)
            val builder = createNotificationBuilder(notificationParams)
            createNotification(builder, notificationParams)
        }
    }

    override fun setupNotification() {}

    override fun createNotificationBuilder(notificationParams: NotificationParams): NotificationCompat.Builder {

        return NotificationHelper.createNotificationBuilder(mAppContext, settings, notificationParams)

    }

    override fun createNotification(builder: NotificationCompat.Builder, notificationParams: NotificationParams) {

        // OR-ing keeps the flags the builder already set and adds those carried in the parameters.
        val mNotification = builder.build()
        // Add flags
        mNotification.flags = mNotification.flags or notificationParams.flags
        // Posting comes before addToActiveMap, so if the post throws, the parameters are never
        // recorded.
        NotificationHelper.postNotification(notificationParams.notificationID!!, mNotification, mNotificationManager)
        NotificationHelper.addToActiveMap(notificationParams)
    }

    override fun createNotificationChannel() {
        val notificationManager = mAppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = mAppContext.getString(R.string.tNotificationChannelMentionsTitle)

            // High importance lets these notifications make sound and peek. Re-creating a channel
            // whose id already exists does not change its importance, so editing this affects only
            // devices where the channel does not yet exist.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("mention_channel_id", name, importance)
            channel.enableVibration(true)
            channel.enableLights(true)
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)

        }
    }

    override fun destroy() {
        mCompositeDisposable.dispose()
    }

    override fun addActionButtons(builder: NotificationCompat.Builder?, notificationParams: NotificationParams) {

    }

    override fun handleAction(intent: Intent?) {

    }

}

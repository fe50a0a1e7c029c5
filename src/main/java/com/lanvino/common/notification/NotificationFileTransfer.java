package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.roomdb.entities.ChatData;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Posts and cancels file-transfer notifications. One notification goes per transfer, or one per
 * conversation once it holds more than one unread transfer. It rebuilds them whenever IM data
 * changes or settings change.
 */
public class NotificationFileTransfer extends AbstractNotification {

    /**
     * Keyed by conversation id and holding the last unread, not-swiped transfers.
     * rearrangeMessages replaces it wholesale so that conversations that disappeared can have
     * their notifications cancelled.
     */
    private Map<Long, List<FileTransferNotificationData>> mCurrentFileTransferNotificationMap = new HashMap<>();

    private final static String TAG = "NotificationsFileTransfer";

    private IImData mImData;
    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final CompositeDisposable mCompositeDisposable;
    private final OwnPresenceManager mOwnPresenceManager;
    private final IChatApi mChatApi;
    private final ISettingsObserver mSettingsObserver;
    private final ISettingsOwnerObserver mSettingsOwnerObserver;
    /**
     * Read once in the constructor and never refreshed, so a change to the system-level
     * notification switch is only seen by a new instance.
     */
    private final boolean mIsNotificationsEnabled;
    private boolean mIsNotificationsIMEnabled;

    NotificationFileTransfer(Context appContext, NotificationManagerCompat notificationManager, OwnPresenceManager ownPresenceManager, IChatApi chatApi, IImData imData) {
        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mImData = imData;
        mOwnPresenceManager = ownPresenceManager;
        mChatApi = chatApi;
        mSettings = Settings.get(mAppContext);
        mIsNotificationsEnabled = NotificationHelper.checkNotificationsEnabled(mAppContext);
        mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);
        mCompositeDisposable = new CompositeDisposable();
        // Must run before the observers attach. It subscribes to the current IM data so the first
        // data change already reposts notifications.
        listenImDataObservables();

        createNotificationChannel();

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> changedSettings) {
                // Only the transition to disabled matters here. Enabling presence again leaves
                // notifications alone until the next data change.
                if (changedSettings.contains(ESetting.ImPresence) && !mSettings.getBool(ESetting.ImPresence)) {
                    //IM is disabled, clear notifications
                    clearMessagesFromCurrentMap(true);
                    NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransferMultiple,
                            mNotificationManager);
                }
                if (changedSettings.contains(ESetting.NotificationsIMEnabled)) {
                    mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);
                    if (mIsNotificationsIMEnabled) {
                        // Passes false, but isSetup is only forwarded to rearrangeMessages, which
                        // does not read it. Re-enabling behaves the same as a setup refresh.
                        updateUnreadMessagesNotification(false);
                    } else {
                        cancelNotifications();
                    }
                }
            }
        };
        mSettingsOwnerObserver = new ISettingsOwnerObserver() {
            @Override
            public void onOwnerChanged() {
                // This cancels everything, not just file transfers, because the new owner's
                // conversations must not show the previous account's notifications.
                NotificationHelper.cancelNotifications(mNotificationManager);
                // Set ImData to track its events for the new account
                listenImDataObservables();
                // Clear and set notifications
                setupNotification();
            }
        };
        // The observers are weak, so these two fields are what keep them alive; dropping the
        // fields would silently stop settings callbacks.
        mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.ImPresence, ESetting.Sms, ESetting.NotificationsIMEnabled, ESetting.NotificationsSMSEnabled));
        mSettings.attachWeakOwnerObserver(mSettingsOwnerObserver);
    }

    @Override
    NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
        NotificationCompat.Builder builder = NotificationMessagesHelper.createNotificationBuilder(mAppContext, mSettings, params, mOwnPresenceManager);
        // Progress updates repost the same id many times. Alerting only once keeps each percent
        // step from buzzing again.
        builder.setOnlyAlertOnce(true);
        Intent actionIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        actionIntent.setAction(params.intentAction);
        actionIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY",
                params.imConversationId);
        // Using notificationID as the request code keeps a separate PendingIntent per
        // notification. FLAG_CANCEL_CURRENT drops an older one so the conversation extra is never
        // stale.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext,
                params.notificationID,
                actionIntent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        return builder;
    }

    @Override
    void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {
        if (params.type == NotificationParams.ENotificationType.FileTransfer) {
            FileTransferNotificationData data = (FileTransferNotificationData) params.data;
            Log.d(TAG, "isWaiting: " + FileTransferExtensionsKt.isWaitingForUserPrompt(data));
            // Decline is added before Accept, which sets their order on the notification
            if (FileTransferExtensionsKt.isWaitingForUserPrompt(data)){
                // Buttons are only added when the builder has none yet. Cached builders are reused
                // across updates, and this stops duplicate Decline/Accept pairs. Without storage
                // permission no buttons are shown, and the user must open the app instead.
                if (PermissionHandler.checkPermission(mAppContext, "android.permission.WRITE_EXTERNAL_STORAGE") &&
                         builder.mActions.isEmpty()) {
                    // decline button
                    Intent declineIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                    declineIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                    declineIntent.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", data.getId());
                    // Decline and Accept share the same request code but differ in action.
                    // PendingIntent matching uses the action, so the two do not overwrite each
                    // other.
                    PendingIntent declinePendingIntent = PendingIntent.getService(mAppContext,
                            params.notificationID,
                            declineIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notif_transfer_declined,
                            mAppContext.getString(R.string.tDecline),
                            declinePendingIntent);

                    // accept button
                    Intent acceptIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                    acceptIntent.setAction("NOTIFICATION_ACCEPT_FILE_TRANSFER");
                    acceptIntent.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", data.getId());
                    PendingIntent acceptPendingIntent = PendingIntent.getService(mAppContext,
                            params.notificationID,
                            acceptIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notif_accept_file,
                            mAppContext.getString(R.string.tAccept),
                            acceptPendingIntent);
                }
            }
        }
    }

    @Override
    void createNotification(NotificationCompat.Builder builder, NotificationParams params) {
        Notification notification = builder.build();
        // Ors in extra flags from params rather than replacing the ones the builder set.
        notification.flags |= params.flags;
        NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
        // Records the posted notification so cancellation by type in NotificationHelper can later
        // find it.
        NotificationHelper.addToActiveMap(params);
    }

    @Override
    void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create notificationChannel
            final String name = mAppContext.getString(R.string.tNotificationChannelFileTransferTitle);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel;
            // This channel id must stay stable. Android keeps a channel's settings by id, and a
            // new id would create a second channel in the system settings.
            mChannel = new NotificationChannel("file_transfer_channel_id", name, importance);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setGroup("MESSAGING_GROUP_ID");
            //Create Channel in system
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    void setupNotification() {
        if (mImData != null) {
            updateUnreadMessagesNotification(true);
        }
    }

    @Override
    void destroy() {
        mSettings.detachOwnerObserver(mSettingsOwnerObserver);
        mSettings.detachObserver(mSettingsObserver);
        mCompositeDisposable.dispose();
    }

    @Override
    void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
                // A missing extra yields 0. getMessageById then finds nothing, so only the cancel
                // and the shade close happen.
                Long id = intent.getLongExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", 0L);
                //Cancel notification
                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(id),
                        NotificationParams.ENotificationType.FileTransfer,
                        mNotificationManager);

                InstantMessageData data = mImData.getMessageById(id);
                if (data != null) {
                    MessageListItemData itemData = new MessageListItemData(data);
                    itemData.setRead(true);
                    // The copy is marked read before accepting, and the stored message is marked
                    // read afterwards. The read state then drops it from the unread query, so the
                    // next refresh does not repost it.
                    mChatApi.acceptMessage(itemData);
                    FileTransferExtensionsKt.markRead(data);
                    List<InstantMessageData> list = new ArrayList<>();
                    list.add(data);
                    mImData.markMessagesRead(list);
                }
                // Collapses the notification shade after the button tap.
                mAppContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            case "NOTIFICATION_DECLINE_FILE_TRANSFER":
                Long messageId = intent.getLongExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", 0L);
                //Cancel notification
                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(messageId),
                        NotificationParams.ENotificationType.FileTransfer,
                        mNotificationManager);
                InstantMessageData messageData = mImData.getMessageById(messageId);
                if (messageData != null) {
                    MessageListItemData itemData = new MessageListItemData(messageData);
                    mChatApi.rejectMessage(itemData);
                    FileTransferExtensionsKt.markRead(messageData);
                    List<InstantMessageData> list = new ArrayList<>();
                    list.add(messageData);
                    mImData.markMessagesRead(list);
                }

                // Dropping the cached builder is needed. Otherwise a later transfer with the same
                // generated id would reuse its old actions and style.
                if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateFileTransferNotificationId(messageId))){
                    NotificationHelper.mCachedBuilders.remove(NotificationHelper.generateFileTransferNotificationId(messageId));
                }

                mAppContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            case "NOTIFICATION_DISMISSED":
                if (intent.getExtras() == null) {
                    return;
                }

                // Only swipes of file-transfer types are handled. The notification id is mapped
                // back to the transfer id so the message can be flagged as swiped.
                int notificationDismissedID = intent.getExtras().getInt("notification_dismissed_id");
                NotificationParams.ENotificationType type = intent.getExtras().getParcelable("notification_dismissed_type");
                if (type == NotificationParams.ENotificationType.FileTransfer ||
                        type == NotificationParams.ENotificationType.FileTransferMultiple) {
                    Long dismissedMessageId = NotificationHelper.getFileTransferIdByNotificationId(notificationDismissedID);
                    InstantMessageData message = mImData.getMessageById(dismissedMessageId);
                    if(message != null && !message.isRead()) {
                        // Only unread messages are flagged. A swiped message is excluded from
                        // getUnreadNotSwipedMessagesRx, so its notification is not reposted.
                        message.setSwiped(true);
                        mImData.updateMessage(message);
                    }
                }
                break;
        }
    }

    /**
     * If message is null, accept is skipped, but setReadState then throws on null.
     */
    private void handleAcceptMessage(Message message) throws Exception {
        if (message != null) {
            mChatApi.acceptMessage(new MessageListItemData(message));
        }
        message.setReadState(MessageReadState.READ);
        List<Message> list = new ArrayList<>();
        list.add(message);
        mImData.getChatRepo().markRead(list);
    }

    private static void ignoreAcceptError(Throwable error) throws Exception {
        // Errors are ignored
    }

    private void handleDeclineMessage(Message message) throws Exception {
        if (message != null) {
            MessageListItemData data = new MessageListItemData(message);
            mChatApi.rejectMessage(data);
            message.setReadState(MessageReadState.READ);
            List<Message> list = new ArrayList<>();
            list.add(message);
            mImData.getChatRepo().markRead(list);
        }
    }

    private static void ignoreDeclineError(Throwable error) throws Exception {
        // Errors are ignored
    }

    private void handleSwipeMessage(Message message) throws Exception {
        if (message != null) {
            MessageListItemData data = new MessageListItemData(message);
            mChatApi.rejectMessage(data);

            message.setReadState(MessageReadState.UNREAD_SWIPED);
            List<Message> list = new ArrayList<>();
            list.add(message);
            mImData.getChatRepo().updateMessages(list);
        }
    }

    private static void ignoreSwipeError(Throwable error) throws Exception {
        // Errors are ignored
    }

    private void listenImDataObservables() {
        final int COLLECTION_INTERVAL = 750;
        mCompositeDisposable.clear();
        // Debounced by 750 ms: a burst of changes, such as progress ticks, causes one refresh 750
        // ms after the last change rather than one per change. Clearing first means a new owner
        // never leaves a subscription to the old IM data running.
        Disposable dataChangedDisposable = mImData.getObservableOnDataChanged().
                debounce(COLLECTION_INTERVAL, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(Schedulers.io()).
                subscribeOn(Schedulers.io()).
                subscribe(o -> {
                    Log.d(TAG, "dataChangedDisposable");
                    updateUnreadMessagesNotification(true);
                }, e -> {
                    final String error = "Throwable " + e.getMessage();
                    Log.e(TAG, error);
                });
        mCompositeDisposable.add(dataChangedDisposable);
    }

    private void updateUnreadMessagesNotification(boolean isSetup) {
        if (!mIsNotificationsEnabled || !mIsNotificationsIMEnabled) {
            cancelNotifications();
            return;
        }

        // On API 26 and up, notifications are left untouched during Do Not Disturb. They are
        // neither posted nor cancelled until the presence changes and data changes again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mOwnPresenceManager.getPresence().getStatus() == EPresenceStatus.DoNotDisturb) {
            return;
        }

        // Each call adds another subscription to the composite, which is cleared only when
        // listenImDataObservables runs again or on destroy.
        Disposable getOneOnOneMessagesDisposable = mImData.getUnreadNotSwipedMessagesRx().
                subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).
                map(NotificationMessagesHelper::mapInstantMessagesDataWithFileTransferData).
                subscribe(list -> {
                    // Still falls through to rearrangeMessages with the empty list. That call
                    // swaps in the empty map and skips posting.
                    if (list.isEmpty()) {
                        cancelNotifications();
                        mCurrentFileTransferNotificationMap.clear();
                    }
                    Log.d(TAG, "getOneOnOneMessagesDisposable");
                    rearrangeMessages(list, isSetup);
                }, e -> {
                    final String error = "Throwable " + e.getMessage();
                    Log.e(TAG, error);
                });

        mCompositeDisposable.add(getOneOnOneMessagesDisposable);
    }

    private void updateFileTransferNotification(Map<Long, List<FileTransferNotificationData>> fileTransfersMap) {
        for (Map.Entry<Long, List<FileTransferNotificationData>> entry : fileTransfersMap.entrySet()) {
            String contentText = "";
            String title;
            ImConversationData conversation;
            boolean isCanceledEnabled = false;
            boolean isCompleted = false;
            boolean isWaitingForUserPrompt = false;
            FileTransferNotificationData data = null;
            NotificationParams.ENotificationType type;
            PendingIntent declinePendingIntent = null;
            List<FileTransferNotificationData> list = entry.getValue();
            long sessionKey = entry.getKey();
            // This is the conversation-level id, used for the multiple notification. It is
            // overwritten below with the per-transfer id when there is only one item.
            int id = NotificationHelper.generateFileTransferNotificationId(entry.getKey());

            if (list.size() > 1) {
                type = NotificationParams.ENotificationType.FileTransferMultiple;
                contentText = mAppContext.getString(R.string.tSentMultipleFiles);
                conversation = mImData.getConversationById(entry.getKey());
            } else {
                data = list.get(0);
                Log.d(TAG, "isInProgress: " + FileTransferExtensionsKt.isInProgress(data));
                if (FileTransferExtensionsKt.isInProgress(data)) {
                    contentText = String.format(mAppContext.getString(R.string.tSentFilePercentage),
                            data.getFileTransferProgress());
                    isCanceledEnabled = true;
                    // decline button
                    Intent declineIntent = new Intent(mAppContext,
                            ModuleClassFinder.instance.getServiceClass());
                    declineIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                    declineIntent.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA",
                            data.getId());
                    // Uses the notification id as request code so each in-progress transfer gets
                    // its own cancel intent.
                    declinePendingIntent = PendingIntent.getService(mAppContext,
                        id,
                        declineIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    // Covers both finished transfers and incoming ones awaiting a choice.
                    // isCompleted is true for both, so only progress notifications stay ongoing.
                    isWaitingForUserPrompt = FileTransferExtensionsKt.isIncomingReceived(data);
                    contentText = data.getText();
                    isCompleted = true;
                }
                type = NotificationParams.ENotificationType.FileTransfer;
                id = NotificationHelper.generateFileTransferNotificationId(data.getId());
                conversation = mImData.getConversationById(data.getConversationId());
            }

            ConversationListItemData conversationListItemData = null;
            if (conversation != null) {
                conversationListItemData = new ConversationListItemData(mAppContext, conversation);
            }

            if (conversationListItemData == null) {
                // Skips a conversation that cannot be found and goes on with the rest of this
                // pass.
                continue;
            }

            int smallIcon = R.drawable.ic_notif_file;
            title = NotificationMessagesHelper.getDisplayName(conversationListItemData);

            NotificationParams params = NotificationHelper.updateNotificationParams(id,
                    smallIcon,
                        null,
                        title,
                        contentText,
                        null,
                        0,
                        "INTENT_NOTIFICATION_FILE_TRANSFER",
                        type,
                        conversationListItemData.getAvatar(),
                        isCompleted,
                        3,
                        conversationListItemData.getModificationTime());
            params.data = data;
            params.imConversationId = sessionKey;

            NotificationCompat.Builder builder;
            // Reuses the cached builder so progress updates keep the same notification. Only the
            // text and big text style change.
            if (NotificationHelper.mCachedBuilders.get(id) != null) {
                builder = NotificationHelper.mCachedBuilders.get(id);
                builder.setStyle(new NotificationCompat.BigTextStyle().
                        bigText(contentText));
                builder.setContentText(contentText);
            } else {
                builder = createNotificationBuilder(params);
                builder.setColor(Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
                NotificationHelper.mCachedBuilders.put(id, builder);
            }

            // Old actions are cleared for every single-transfer state. In progress gets a
            // single Cancel button that reuses the decline action. An incoming prompt is left
            // empty so addActionButtons can add Decline and Accept.
            if (isWaitingForUserPrompt || isCanceledEnabled || isCompleted) {
                builder.mActions.clear();
                if (isCanceledEnabled) {
                    builder.addAction(R.drawable.ic_notif_transfer_declined,
                            mAppContext.getString(R.string.tCancel),
                            declinePendingIntent);
                }
            }

            addActionButtons(builder, params);
            createNotification(builder, params);
        }
    }

    /**
     * Get the list of set chat messages, check with the list of current messages
     * and sort them in the map
     * if there are dismissed conversations, cancel their notifications
     * @param messages
     *          the list of new messages from DB
     */
    private void rearrangeMessages(List<FileTransferNotificationData> messages, boolean isSetup) {
        // Groups the transfers by conversation. For example, three unread transfers in
        // conversation 5 and one in 7 give {5:[a,b,c], 7:[d]}: one multiple notification and one
        // single.
        Map<Long, List<FileTransferNotificationData>> groupByConversationMap = new HashMap<>();
        for (FileTransferNotificationData message : messages) {
            if (groupByConversationMap.containsKey(message.getConversationId())) {
                groupByConversationMap.get(message.getConversationId()).add(message);
            } else {
                List<FileTransferNotificationData> newList = new ArrayList<>();
                newList.add(message);
                groupByConversationMap.put(message.getConversationId(), newList);
            }
        }
        // Conversations present before but absent now get both their per-transfer and their
        // conversation notifications cancelled, and their cached builders dropped. A conversation
        // still present but changed from one to several transfers gets its old single
        // notification cancelled.
        for (Long conversation : mCurrentFileTransferNotificationMap.keySet()) {
            boolean absentNow = !groupByConversationMap.containsKey(conversation);
            boolean nowSeveral = !absentNow && groupByConversationMap.get(conversation).size() > 1
                    && mCurrentFileTransferNotificationMap.get(conversation).size() == 1;
            if (absentNow || nowSeveral) {
                for (FileTransferNotificationData message : mCurrentFileTransferNotificationMap.get(conversation)) {
                    NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(message.getId()),
                            NotificationParams.ENotificationType.FileTransfer,
                            mNotificationManager);
                    if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateFileTransferNotificationId(message.getId()))){
                        NotificationHelper.mCachedBuilders.remove(NotificationHelper.generateFileTransferNotificationId(message.getId()));
                    }
                }
            }
            if (absentNow) {
                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(conversation),
                        NotificationParams.ENotificationType.FileTransferMultiple,
                        mNotificationManager);
            }
        }
        mCurrentFileTransferNotificationMap.clear();
        // The map is replaced, not merged, so the next pass compares against exactly this list.
        mCurrentFileTransferNotificationMap = groupByConversationMap;
        if (groupByConversationMap.size() > 0) {
            updateFileTransferNotification(groupByConversationMap);
        }
    }

    private void cancelNotifications() {
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransfer,
                mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransferMultiple,
                mNotificationManager);
    }

    /**
     * The lookup blocks on the chat repository, so this must not run on the main thread.
     */
    private void clearMessagesFromCurrentMapByChat(boolean isIM) {
        // Removes IM chats (isIM) or SMS chats (!isIM) from the current map
        Iterator<Map.Entry<Long, List<FileTransferNotificationData>>> iterator = mCurrentFileTransferNotificationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            ChatData chat = mImData.getChatRepo().getChatById(iterator.next().getKey()).blockingGet();
            if (chat == null) {
                continue;
            }
            if (isIM && chat.isImType() || !isIM && chat.isSmsType()) {
                iterator.remove();//remove current chat from map
            }
        }
    }

    /**
     * Conversations that cannot be found are kept in the map. Their notifications are then
     * cancelled by the next rearrange pass.
     */
    private void clearMessagesFromCurrentMap(boolean isIM) {
        // Removes IM conversations (isIM) or SMS conversations (!isIM) from the current map
        Iterator<Map.Entry<Long, List<FileTransferNotificationData>>> iterator = mCurrentFileTransferNotificationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            ImConversationData chat = mImData.getConversationById(iterator.next().getKey());
            if (chat == null) {
                continue;
            }
            if (isIM && chat.isImType() || !isIM && chat.isSMSType()) {
                iterator.remove();//remove current chat from map
            }
        }
    }
}

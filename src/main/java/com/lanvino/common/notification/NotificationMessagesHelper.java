/*
 * Builds NotificationCompat builders for instant-message notifications and their group summary,
 * and converts stored messages from two data models into the plain data types the notifications
 * use. The per-message builder starts from NotificationHelper's builder, while the summary builder
 * is created here directly. Both switch to the silent channel while a call is incoming. When
 * presence is not Do Not Disturb, both add a tone and a vibration pattern from the IM alert
 * settings. The mapping methods split a message list into text messages and file transfers, and
 * small helpers read an inline reply from an intent and choose a conversation's display name.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.util.ImHelper;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationMessagesHelper {
    /**
     * Sound and vibration are added only when params.soundVibration is set, presence is not Do Not
     * Disturb and the device runs below Android O, where the builder itself carries the alert.
     * Category, dismiss intent and timestamp are set from params in every case.
     */
    static NotificationCompat.Builder createNotificationBuilder(Context mAppContext,
                                                                ISettingsReader<ESetting> mSettings,
                                                                NotificationParams params,
                                                                OwnPresenceManager ownPresenceManager) {
        // This writes into the caller's params object, so the channel change stays on params after
        // the method returns.
        if (BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null) {
            params.channelId = "silent_channel_id";
        }

        NotificationCompat.Builder notification = NotificationHelper.createNotificationBuilder(mAppContext, mSettings, params);

        if (params.soundVibration ) {
            if (ownPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {

                boolean bSound = Settings.get(mAppContext).getBool(ESetting.ImAlertSound);
                boolean bVibrate = Settings.get(mAppContext).getBool(ESetting.ImAlertVibration);

                // NoImAlertWhileOnCall mutes both sound and vibration whenever the call count is
                // above zero, even when each alert is enabled on its own.
                if (Settings.get(mAppContext).getBool(ESetting.NoImAlertWhileOnCall) && BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0) {
                    bSound = false;
                    bVibrate = false;
                }

                if (bSound) {
                    String pathSound;
                    // On a Chromebook the app's bundled raw im_sound resource is used, and the
                    // configured text tone is ignored.
                    if (Utils.System.isChromebook(mAppContext)) {
                        pathSound = "android.resource://" + mAppContext.getPackageName() + "/raw/im_sound";
                    } else {
                        pathSound = Settings.get(mAppContext).getStr(ESetting.ImAlertTextTone);
                    }

                    // A tone stored under external storage cannot be read without
                    // READ_EXTERNAL_STORAGE, so it is replaced by the silent ringtone string. An
                    // empty result leaves the builder with no sound.
                    if (pathSound.contains("/external/")
                            && !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        pathSound = mAppContext.getString(R.string.tSilentRingtone);
                    }

                    if (!TextUtils.isEmpty(pathSound)) {
                        notification.setSound(Uri.parse(pathSound));
                    }
                }

                if (bVibrate) {
                    // The pattern is: wait 0 ms, vibrate 1000 ms, then pause 1000 ms.
                    long[] pattern = {0, 1000, 1000};
                    notification.setVibrate(pattern);
                }
            }
        }

        notification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        PendingIntent deleteIntent = NotificationHelper.createOnDismissedIntent(mAppContext, params.notificationID, params.type);
        notification.setDeleteIntent(deleteIntent);
        notification.setWhen(params.now);
        return notification;
    }

    /**
     * Unlike createNotificationBuilder, the alert here does not depend on the SDK version or a
     * soundVibration flag. GROUP_ALERT_SUMMARY makes only the summary alert for the group, so the
     * child notifications stay quiet. The accent color is decoded from the ColorBrandTint setting.
     */
    public static NotificationCompat.Builder createSummaryBuilder(Context mAppContext, String mChannelId,
                                               OwnPresenceManager ownPresenceManager) {
        int color = Coloring.decodeColor(Settings.get(mAppContext).getStr(ESetting.ColorBrandTint));

        String channelId = mChannelId;
        if (BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null) {
            channelId = "silent_channel_id";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, channelId)
                .setColor(color)
                .setContentTitle(mAppContext.getString(R.string.app_name))
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

        if (ownPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb) {

            boolean bSound = Settings.get(mAppContext).getBool(ESetting.ImAlertSound);
            boolean bVibrate = Settings.get(mAppContext).getBool(ESetting.ImAlertVibration);

            if (Settings.get(mAppContext).getBool(ESetting.NoImAlertWhileOnCall) && BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0) {
                bSound = false;
                bVibrate = false;
            }

            if (bSound) {
                String pathSound;
                if (Utils.System.isChromebook(mAppContext)) {
                    pathSound = "android.resource://" + mAppContext.getPackageName() + "/raw/im_sound";
                } else {
                    pathSound = Settings.get(mAppContext).getStr(ESetting.ImAlertTextTone);
                }

                if (pathSound.contains("/external/")
                        && !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    pathSound = mAppContext.getString(R.string.tSilentRingtone);
                }

                if (!TextUtils.isEmpty(pathSound)) {
                    builder.setSound(Uri.parse(pathSound));
                }
            }

            if (bVibrate) {
                long[] pattern = {0, 1000, 1000};
                builder.setVibrate(pattern);
            }
        }

        return builder;
    }

    /**
     * Only records that are not file transfers are kept, and their order is preserved. The
     * record's modification time becomes the notification time. An empty input gives an empty
     * list.
     */
    public static List<MessageNotificationData> mapInstantMessagesDataWithUniqueData(List<InstantMessageData> instantMessagesData) {
        List<MessageNotificationData> messagesDataWithUniqueData = new ArrayList<>();

        for (InstantMessageData messageData : instantMessagesData) {
            if (!FileTransferExtensionsKt.isTransfer(messageData)) {
                MessageNotificationData messageUniqueData = new MessageNotificationData(messageData.getId(), messageData.getMessage());

                messageUniqueData.setConversationId(messageData.getConversationId());

                messageUniqueData.setTime(messageData.getModTime());
                messageUniqueData.setRemoteAddress(messageData.getRemoteAddress());
                messageUniqueData.setStatus(messageData.getStatus());

                messagesDataWithUniqueData.add(messageUniqueData);
            }
        }
        return messagesDataWithUniqueData;
    }

    /**
     * Unlike the InstantMessageData mapper, this one does no transfer filtering, so every Message
     * is mapped. Local messages have their text reformatted through ImHelper before mapping.
     */
    public static List<MessageNotificationData> mapMessagesWithUniqueData(List<Message> messagesData, Context context) {
        List<MessageNotificationData> messagesDataWithUniqueData = new ArrayList<>();

        for (Message messageData : messagesData) {
            String text = messageData.getText();
            if(messageData.isLocal())
            {
                text = ImHelper.INSTANCE.formatLocalMessage(context, text);
            }
            MessageNotificationData messageUniqueData = new MessageNotificationData(messageData.getId(), text);

            messageUniqueData.setConversationId(messageData.getChatId());

            messageUniqueData.setTime(messageData.getModificationTime());
            messageUniqueData.setRemoteAddress(messageData.getRemoteAddress());
            messageUniqueData.setStatus(messageData.getStatus());

            messagesDataWithUniqueData.add(messageUniqueData);
        }
        return messagesDataWithUniqueData;
    }

    /**
     * Returns null when the intent carries no RemoteInput results, as with a plain tap instead of
     * an inline reply. The key must match the one used when the reply action was built.
     */
    public static CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("notification_key_text_reply");
        }
        return null;
    }

    /**
     * Group chats (XMPP or collab) use the MUC name. Other chats join first and last name with a
     * space, or use whichever one is non-empty; for example, first "X" with an empty last name
     * gives "X". If both are empty, the empty last name is returned.
     */
    public static String getDisplayName(ConversationListItemData itemData) {
        if (itemData.getType() == ChatType.GROUPCHAT_XMPP || itemData.getType() == ChatType.GROUPCHAT_COLLAB) {
            return itemData.getMucName();
        } else {
            return TextUtils.isEmpty(itemData.getFirstName()) ? itemData.getLastName() :
                    TextUtils.isEmpty(itemData.getLastName()) ? itemData.getFirstName() : itemData.getFirstName() + " " + itemData.getLastName();
        }
    }

    /**
     * This is the counterpart of mapInstantMessagesDataWithUniqueData: it keeps only file
     * transfers. Each one carries its id, conversation id, message text, transfer state as
     * progress, and status.
     */
    public static List<FileTransferNotificationData> mapInstantMessagesDataWithFileTransferData(List<InstantMessageData> instantMessagesData) {
        List<FileTransferNotificationData> filesDataWithFileTransferData = new ArrayList<>();

        for (InstantMessageData fileData : instantMessagesData) {
            if(FileTransferExtensionsKt.isTransfer(fileData))
            {
                FileTransferNotificationData fileLightData = new FileTransferNotificationData(fileData.getId(), fileData.getConversationId(), fileData.getMessage());

                fileLightData.setFileTransferProgress(fileData.getFileTransferState());
                fileLightData.setStatus(fileData.getStatus());

                filesDataWithFileTransferData.add(fileLightData);
            }
        }
        return filesDataWithFileTransferData;
    }

    /**
     * Same filtering as the InstantMessageData version, but for Message records. The chat id
     * serves as the conversation id and the file progress as the transfer progress.
     */
    public static List<FileTransferNotificationData> mapMessagesDataWithFileTransferData(List<Message> messagesData) {
        List<FileTransferNotificationData> filesDataWithFileTransferData = new ArrayList<>();

        for (Message fileData : messagesData) {
            if(FileTransferExtensionsKt.isTransfer(fileData))
            {
                FileTransferNotificationData fileLightData = new FileTransferNotificationData(fileData.getId(), fileData.getChatId(), fileData.getText());

                fileLightData.setFileTransferProgress(fileData.getFileProgress());
                fileLightData.setStatus(fileData.getStatus());

                filesDataWithFileTransferData.add(fileLightData);
            }
        }
        return filesDataWithFileTransferData;
    }
}

/*
 * Shared static helpers that turn notification data into Android notifications and keep track of
 * what has been posted. Callers build a NotificationParams with updateNotificationParams, which
 * picks flags and a channel from the type. They then turn it into a builder with
 * createNotificationBuilder, post it with postNotification and record it with addToActiveMap. The
 * static maps hold state shared by all callers: ids recorded per type, builders cached by id, and
 * the post time of each id. The cancel methods read the active map, and each cancellation is
 * delayed so a notification stays up at least one second after its recorded post time.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    /**
     * Ids recorded per notification type. cancelNotifications skips any type missing from this
     * map, and the type-wide variants cancel only the ids listed here.
     */
    public static ConcurrentHashMap<NotificationParams.ENotificationType, Set<Integer>> mActiveNotificationsMap = new ConcurrentHashMap<>();
    public static final String MESSAGING_GROUP_ID = "MESSAGING_GROUP_ID";
    public static final String INCOMING_CALLS_GROUP_ID = "INCOMING_CALLS_GROUP_ID";

    /**
     * Builders kept by notification id; the per-type cancel drops the entries for the ids it
     * cancels.
     */
    public static Map<Integer, NotificationCompat.Builder> mCachedBuilders = new HashMap<>();
    /**
     * Post time in epoch milliseconds for each notification id, written by postNotification after
     * a successful notify and read by cancelTime.
     */
    private static Map<Integer, Long> mNotificationLiveTimeMap = new HashMap<>();

    /**
     * Channel ids. Only the ids without an OLD suffix are assigned to params in this class.
     */
    public static final String IM_CHANNEL_ID_OLD = "im_channel_id";
    public static final String IM_CHANNEL_ID_OLD_2 = "im_channel_id_updated";
    public static final String IM_CHANNEL_ID = "im_channel_id_updated_updated";

    public static final String CHAT_ROOM_SUMMARY_CHANNEL_ID_OLD = "chat_room_summary_channel_id";
    public static final String CHAT_ROOM_CHANNEL_ID_OLD = "chat_room_channel_id";
    public static final String CHAT_ROOM_CHANNEL_ID = "chat_room_channel_id_updated";
    public static final String MENTION_CHANNEL_ID = "mention_channel_id";

    public static final String CALL_CHANNEL_ID = "calls_channel_id";
    public static final String INCOMING_CALL_CHANNEL_ID_OLD = "incoming_calls_channel_id";
    public static final String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID_OLD = "incoming_calls_without_headsup_channel_id";
    public static final String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID = "incoming_calls_without_headsup_channel_id_updated";
    public static final String INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID = "incoming_calls_silent_without_headsup_channel_id";
    public static final String INCOMING_CALL_CHANNEL_ID = "incoming_calls_channel_id_updated";
    public static final String INCOMING_CALL_SILENT_CHANNEL_ID = "incoming_calls_silent_channel_id";
    static final String CALL_HISTORY_CHANNEL_ID_OLD = "call_history_channel_id";
    static final String CALL_HISTORY_CHANNEL_ID = "call_history_channel_id_updated";
    static final String REQUESTS_CHANNEL_ID = "requests_channel_id";
    static final String VOICE_MAIL_CHANNEL_ID_OLD = "voice_mail_channel_id";
    static final String VOICE_MAIL_CHANNEL_ID = "voice_mail_channel_id_updated";
    public static final String SERVICE_MESSAGES_CHANNEL_ID = "service_messages_channel_id";
    public static final String SILENT_CHANNEL_ID = "silent_channel_id";
    public static final String CONNECTIVITY_CHANNEL_ID = "connectivity_channel_id";
    public static final String REMINDERS_CHANNEL_ID = "reminders_channel_id";
    public static final String FILE_TRANSFER_CHANNEL_ID = "file_transfer_channel_id";

    /**
     * Extra keys under which createOnDismissedIntent stores the id and type of a dismissed
     * notification.
     */
    public static final String NOTIFICATION_DISMISSED_ID = "notification_dismissed_id";
    public static final String NOTIFICATION_DISMISSED_TYPE = "notification_dismissed_type";

    /**
     * Records params.notificationID under params.type and creates the type's set on first use. The
     * set ignores an id already present, so posting the same id twice leaves one entry.
     */
    public static void addToActiveMap(NotificationParams params) {
        Set<Integer> set = mActiveNotificationsMap.get(params.type);
        if (set == null) {
            set = new HashSet<Integer>();
            mActiveNotificationsMap.put(params.type, set);
        }
        set.add(params.notificationID);
    }

    /**
     * Each generator adds a fixed offset to a domain id. For example, conversation 42 gives 10042,
     * and call 5 gives an active-call id of 8005 and an incoming-call id of 9005. The Long
     * variants cast the sum to int, so a sum beyond the int range wraps, and a null Long throws on
     * unboxing.
     */
    public static int generateNotificationId(Long conversationId) {
        return (int) (conversationId + 10000);
    }
    public static int generateActiveCallNotificationId(int callId) {
        return callId + 8000;
    }
    public static int generateIncomingCallNotificationId(int callId) {
        return callId + 9000;
    }
    public static int generateFileTransferNotificationId(Long fileTransferId) {
        return (int) (fileTransferId + 15000);
    }
    public static int generateChatRoomNotificationId(Long chatRoomId) {
        return (int) (chatRoomId + 20000);
    }
    public static int generateMentionNotificationId(Long mentionId) {
        return (int) (mentionId + 30000);
    }
    /**
     * These reverse the conversation, chat room and file transfer generators, so 10042 gives back
     * conversation 42. They subtract the offset with no range check, so an id from another
     * generator gives a different number: active-call id 8005 read as a conversation gives -1995.
     */
    public static Long getConversationIdByNotificationId(int notificationId) {
        return (long) (notificationId - 10000);
    }
    public static Long getChatRoomIdByNotificationId(int notificationId) {
        return (long) (notificationId - 20000);
    }
    public static Long getFileTransferIdByNotificationId(int notificationId) {
        return (long) (notificationId - 15000);
    }

    /**
     * Copies the arguments into a new NotificationParams, storing importance as priority and
     * originTimestamp as now, then sets flags and channelId from the type.
     */
    protected static NotificationParams updateNotificationParams(int notificationID, int iconResId, String tickerText,
                                                                 String contentTitle, String contentText, String secondaryText,
                                                                 int count, String intentAction, NotificationParams.ENotificationType type,
                                                                 Bitmap avatarBitmap, boolean soundVibration, int importance,
                                                                 long originTimestamp) {

        NotificationParams params = new NotificationParams();

        params.now = originTimestamp;
        params.notificationID = notificationID;
        params.iconResId = iconResId;
        params.tickerText = tickerText;
        params.contentTitle = contentTitle;
        params.contentText = contentText;
        params.secondaryText = secondaryText;
        params.intentAction = intentAction;
        params.type = type;
        params.count = count;
        params.soundVibration = soundVibration;
        params.priority = importance;
        params.avatar = avatarBitmap;

        // The call types are made ongoing unless the NotificationsWearOS setting is on.
        // MissedCall, IM, SMS, subscription request, sync, file transfer, chat room and mention
        // notifications show lights and auto-cancel. VoiceMail uses FLAG_NO_CLEAR, and
        // CallReminder only auto-cancels.
        switch(type) {
            case Ongoing:
                params.flags = Notification.FLAG_ONGOING_EVENT;
                params.channelId = NotificationHelper.CONNECTIVITY_CHANNEL_ID;
                break;
            case Call:
                Settings settings = BriaGraph.INSTANCE.getSettings();
                if (!settings.getBool(ESetting.NotificationsWearOS)) {
                    params.flags = Notification.FLAG_ONGOING_EVENT;
                }

                params.channelId = NotificationHelper.CALL_CHANNEL_ID;
                break;
            case IncomingCall:
                settings = BriaGraph.INSTANCE.getSettings();
                if (!settings.getBool(ESetting.NotificationsWearOS)) {
                    params.flags = Notification.FLAG_ONGOING_EVENT;
                }

                params.channelId = NotificationHelper.INCOMING_CALL_CHANNEL_ID;
                break;
            case IncomingCallSilent:
                settings = BriaGraph.INSTANCE.getSettings();
                if (!settings.getBool(ESetting.NotificationsWearOS)) {
                    params.flags = Notification.FLAG_ONGOING_EVENT;
                }

                params.channelId = NotificationHelper.INCOMING_CALL_SILENT_CHANNEL_ID;
                break;
            case IncomingCallWithoutHeadsUp:
                settings = BriaGraph.INSTANCE.getSettings();
                if (!settings.getBool(ESetting.NotificationsWearOS)) {
                    params.flags = Notification.FLAG_ONGOING_EVENT;
                }

                params.channelId = NotificationHelper.INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID;
                break;
            case IncomingCallSilentWithoutHeadsUp:
                settings = BriaGraph.INSTANCE.getSettings();
                if (!settings.getBool(ESetting.NotificationsWearOS)) {
                    params.flags = Notification.FLAG_ONGOING_EVENT;
                }
                params.channelId = NotificationHelper.INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID;
                break;
            case MissedCall:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.CALL_HISTORY_CHANNEL_ID;
                break;
            case VoiceMail:
                params.flags = Notification.FLAG_NO_CLEAR;
                params.channelId = NotificationHelper.VOICE_MAIL_CHANNEL_ID;
                break;
            case UnreadIM:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.IM_CHANNEL_ID;
                break;
            case UnreadSMS:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.IM_CHANNEL_ID;
                break;
            case RemoteDebug:
                params.flags = Notification.FLAG_ONGOING_EVENT;
                params.channelId = NotificationHelper.SERVICE_MESSAGES_CHANNEL_ID;
                break;
            case XmppSubscRequest:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.REQUESTS_CHANNEL_ID;
                break;
            case RemoteSync:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.SERVICE_MESSAGES_CHANNEL_ID;
                break;
            case CallReminder:
                params.flags = Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.REMINDERS_CHANNEL_ID;
                break;
            case FileTransfer:
            case FileTransferMultiple:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.FILE_TRANSFER_CHANNEL_ID;
                break;
            case ChatRoom:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.CHAT_ROOM_CHANNEL_ID;
                break;
            case Mention:
                params.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                params.channelId = NotificationHelper.MENTION_CHANNEL_ID;
                break;
            // An unknown type is logged and keeps the default flags and channelId of a new
            // NotificationParams.
            default:
                Log.e(TAG, "Notification type is unknown.");
                break;
        }

        return params;
    }

    /**
     * Builds the common part of a notification from params; callers such as NotificationInCall
     * then override parts of it, such as the content intent. The flags are not copied as a
     * bitmask: FLAG_AUTO_CANCEL and FLAG_ONGOING_EVENT are read as booleans, and FLAG_SHOW_LIGHTS
     * decides whether setLights is called.
     */
    static NotificationCompat.Builder createNotificationBuilder(Context context, ISettingsReader<ESetting> settings, NotificationParams params) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, params.channelId);
        builder.setSmallIcon(params.iconResId);
        builder.setContentTitle(params.contentTitle);
        // Sub text needs API 24 and is skipped when secondaryText is null or empty.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(params.secondaryText)) {
            builder.setSubText(params.secondaryText);
        }
        builder.setContentText(params.contentText);
        builder.setAutoCancel((params.flags & Notification.FLAG_AUTO_CANCEL) > 0);
        builder.setOngoing((params.flags & Notification.FLAG_ONGOING_EVENT) > 0 ? true : false);

        // ledVal is nonzero only when params.flags contains FLAG_SHOW_LIGHTS.
        int ledVal = params.flags & Notification.FLAG_SHOW_LIGHTS;
        String setting = settings.getStr(ESetting.ColorBrandDefault);
        // The brand colour setting is parsed as hex into a long and then cast to int, so an
        // eight-digit ARGB value such as FF336699 keeps its alpha bits instead of overflowing an
        // int parse. Without the setting, the resource default is used; a non-hex string throws
        // NumberFormatException.
        int ledColor = setting != null ? (int) Long.parseLong(setting, 16)
                : context.getResources().getColor(R.color.DefColorBrandDefault);
        boolean useLed = settings.getBool(ESetting.UseLEDNotifications);
        // The light blinks 300 ms on and 1000 ms off, and only when the user enabled LED
        // notifications and the type requested lights.
        if(useLed && ledVal > 0) {
            builder.setLights(ledColor, 300, 1000);
        }

        Intent intent = new Intent(context, ModuleClassFinder.instance.getMainActivityClass());
        intent.setAction(params.intentAction);
        // The notification id is the request code, so each notification gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        builder.setContentIntent(PendingIntent.getActivity(context, params.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setShowWhen(false);

        if(params.avatar != null) {
            builder.setLargeIcon(params.avatar);
        }

        return builder;
    }

    /**
     * Builds a service intent that fires when the user dismisses a notification, carrying the
     * notification's id and type. The type is cast to Parcelable, so the enum must implement it or
     * this throws ClassCastException. The id again serves as the request code.
     */
    public static PendingIntent createOnDismissedIntent(Context context, int notificationId, NotificationParams.ENotificationType type) {
        Intent intent = new Intent(context, ModuleClassFinder.instance.getServiceClass());
        intent.putExtra(NOTIFICATION_DISMISSED_ID, notificationId);
        intent.putExtra(NOTIFICATION_DISMISSED_TYPE, (Parcelable) type);
        intent.setAction("NOTIFICATION_DISMISSED");
        return PendingIntent.getService(context.getApplicationContext(), notificationId, intent, 0);
    }

    /**
     * Posts the notification and records the post time that cancelTime uses. Any exception from
     * notify is swallowed and no time is recorded, so a later cancel of that id runs with no
     * delay.
     */
    public static void postNotification(int notificationID, Notification notification, NotificationManagerCompat notificationManager) {
        try {
            notificationManager.notify(notificationID, notification);
            mNotificationLiveTimeMap.put(notificationID, System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    private static long cancelTime(int notificationID) {
        // delay cancellation until at least one second has passed since the notification was posted
        long time = 0;
        Long liveTimeSince = mNotificationLiveTimeMap.get(notificationID);

        if (liveTimeSince != null) {
            // The delay is one second minus the notification's age, floored at zero. A
            // notification posted 400 ms ago gives 600 ms, one posted 1500 ms ago gives 0, and an
            // id with no recorded post time gives 0.
            time = Math.max(0, 1000 - (System.currentTimeMillis() - liveTimeSince));
        }
        return time;
    }

    /**
     * Cancels after the delay from cancelTime on the RxJava computation scheduler, so this method
     * returns at once and the cancel runs later on another thread. Errors from cancel are logged
     * inside the action; the second callback logs errors from the timer itself.
     */
    public static void cancelNotification(final int notificationID, final NotificationManagerCompat notificationManager) {
        Completable.timer(cancelTime(notificationID), TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe(() -> {
                            try {
                                notificationManager.cancel(notificationID);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error canceling notification", ex);
                            }
                        }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage())
                );
    }

    /**
     * Cancels the id if its type has ever been recorded, then removes the id from that type's set.
     * The id itself does not have to be in the set, and a type with no entry is ignored.
     */
    public static void cancelNotifications(int notificationID, NotificationParams.ENotificationType type, NotificationManagerCompat notificationManager) {
        if (mActiveNotificationsMap.containsKey(type)) {
            cancelNotification(notificationID, notificationManager);
            mActiveNotificationsMap.get(type).remove(notificationID);
        }
    }

    /**
     * Cancels every id recorded for the type, drops their cached builders, then empties the set
     * but keeps the key, so later single-id cancels for this type still pass the containsKey
     * check.
     */
    public static void cancelNotifications(NotificationParams.ENotificationType type, NotificationManagerCompat notificationManager) {
        if (mActiveNotificationsMap.containsKey(type)) {
            for (int id : mActiveNotificationsMap.get(type)) {
                cancelNotification(id, notificationManager);
                if(mCachedBuilders.containsKey(id)) {
                    mCachedBuilders.remove(id);
                }
            }
            mActiveNotificationsMap.get(type).clear();
        }
    }

    /**
     * Cancels every recorded id of every type, then clears the whole map, so later cancels by type
     * do nothing until addToActiveMap records that type again.
     */
    public static void cancelNotifications(NotificationManagerCompat notificationManager) {
        if (!mActiveNotificationsMap.isEmpty()) {
            for (Map.Entry<NotificationParams.ENotificationType, Set<Integer>> entry : mActiveNotificationsMap.entrySet()) {
                NotificationParams.ENotificationType type = entry.getKey();
                for (int id : mActiveNotificationsMap.get(type)) {
                    cancelNotification(id, notificationManager);
                }
            }
            mActiveNotificationsMap.clear();
        }
    }

    /**
     * Reads the global NotificationsEnabled setting from the context's settings.
     */
    public static boolean checkNotificationsEnabled(Context context) {
        return Settings.get(context).getBool(ESetting.NotificationsEnabled);
    }
}

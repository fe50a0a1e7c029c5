/*
 * Keeps chat room notifications in step with the message store. A debounced data-change
 * subscription and the settings observers call updateUnreadMessagesNotification. It fetches
 * unread, not swiped messages off the main thread, groups them by room, posts one inbox
 * notification per room plus a group summary, and cancels rooms that dropped out. mCurrentRooms
 * remembers which rooms are shown so the next refresh can cancel stale ones, and the button and
 * dismissal intents come back through handleAction.
 */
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
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Posts one notification per chat room with unread, not swiped messages, for rooms whose
 * notification level is "all" (mentions are NotificationMention's). Each offers an inline reply
 * and "mark as read"; swiping it away flags the room's unread messages as swiped.
 */
public class NotificationChatRoom extends AbstractNotification {
	private static final String TAG = "NotificationChatRoom";
	/**
	 * Result key of the inline reply input built in addActionButtons.
	 */
	private static final String KEY_TEXT_REPLY = "notification_key_text_reply";
	/**
	 * Group key shared by the room notifications and the summary, so the system bundles them.
	 */
	private static final String GROUP = "NOTIFICATION_GROUP_CHAT_ROOM";

	private final Context mAppContext;
	private final NotificationManagerCompat mNotificationManager;
	private final OwnPresenceManager mOwnPresenceManager;
	private final IChatApi mChatApi;
	private final IImData mImData;
	private final Settings mSettings;
	/**
	 * Holds the data-change subscription and every refresh query. clear in listenImDataObservables
	 * drops them all, and dispose in destroy ends them for good.
	 */
	private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
	private final ISettingsObserver mSettingsObserver;
	private final ISettingsOwnerObserver mSettingsOwnerObserver;

	/**
	 * Cached NotificationsIMEnabled switch, reread by the settings observer.
	 */
	private boolean mIsNotificationsIMEnabled;
	/** Chat rooms that have a notification now. */
	private Set<Long> mCurrentRooms = new HashSet<>();

	NotificationChatRoom(Context appContext, NotificationManagerCompat notificationManager, OwnPresenceManager ownPresenceManager,
						 IChatApi chatApi, IImData imData) {
		mAppContext = appContext;
		mNotificationManager = notificationManager;
		mOwnPresenceManager = ownPresenceManager;
		mChatApi = chatApi;
		mImData = imData;
		mSettings = Settings.get(mAppContext);
		// Read before the subscription below can trigger a refresh that checks it.
		mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);

		listenImDataObservables();
		createNotificationChannel();

		// Refreshes when the IM notifications switch or IM presence changes, rereading the cached
		// switch first so the refresh sees the new value.
		mSettingsObserver = changedSettings -> {
			if (changedSettings.contains(ESetting.NotificationsIMEnabled) || changedSettings.contains(ESetting.ImPresence)) {
				mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);
				updateUnreadMessagesNotification();
			}
		};
		// On an owner change, cancels every room notification and forgets the shown rooms,
		// resubscribes to data changes, and then posts from current data.
		mSettingsOwnerObserver = () -> {
			cancelNotifications();
			listenImDataObservables();
			setupNotification();
		};
		// Weak observers: the fields keep them registered.
		mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.ImPresence, ESetting.NotificationsIMEnabled));
		mSettings.attachWeakOwnerObserver(mSettingsOwnerObserver);
	}

	@Override
	void setupNotification() {
		updateUnreadMessagesNotification();
	}

	@Override
	void destroy() {
		mSettings.detachOwnerObserver(mSettingsOwnerObserver);
		mSettings.detachObserver(mSettingsObserver);
		mCompositeDisposable.dispose();
	}

	@Override
	void handleAction(Intent intent) {
		// Dispatches on the three actions sent by the buttons and dismissals; any other action
		// falls through the switch untouched.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		switch (intent.getAction()) {
			case "NOTIFICATION_REPLY_ACTION_CHATROOM": {
				// -1 marks a missing extra, and the room is looked up only for a non-negative id.
				long roomId = intent.getLongExtra("NOTIFICATION_EXTRA_CONVERSATION_ID", -1L);
				CharSequence reply = NotificationMessagesHelper.getMessageText(intent);
				ChatRoom room = roomId < 0 ? null : mImData.getChatRepo().getChatRoom(roomId);
				// A missing room or an empty reply sends nothing and leaves the notification as it
				// is.
				if (room == null || TextUtils.isEmpty(reply)) {
					return;
				}
				mChatApi.sendMessage(room, reply.toString());
				// Replying also marks the room read, which cancels its notification.
				markRead(roomId);
				break;
			}
			case "NOTIFICATION_MARK_AS_READ_CHATROOM": {
				long roomId = intent.getLongExtra("NOTIFICATION_MARK_AS_READ_EXTRA", -1L);
				if (roomId >= 0) {
					markRead(roomId);
				}
				break;
			}
			case "NOTIFICATION_DISMISSED": {
				if (intent.getExtras() == null) {
					return;
				}
				ENotificationType type = intent.getExtras().getParcelable("notification_dismissed_type");
				// Only ChatRoom dismissals act; the dismissed notification id is mapped back to
				// its room through NotificationHelper.
				if (type == ENotificationType.ChatRoom) {
					int notificationId = intent.getExtras().getInt("notification_dismissed_id");
					Long roomId = NotificationHelper.getChatRoomIdByNotificationId(notificationId);
					// blockingGet waits on the caller's thread for the room's unread messages.
					List<Message> swiped = mImData.getChatRepo().getUnreadMessagesForChatRoom(roomId).blockingGet();
					for (Message message : swiped) {
						// Flagged as swiped, so the next refresh, which asks only for messages
						// that are not swiped, leaves these messages out.
						message.setReadState(MessageReadState.UNREAD_SWIPED);
					}
					mImData.getChatRepo().updateMessages(swiped);
					// Dropped from the shown set so the next refresh does not cancel a
					// notification that is already gone.
					mCurrentRooms.remove(roomId);
				}
				break;
			}
		}
	}

	/**
	 * Shared by reply and mark-as-read: marks the room read in the store, cancels its notification
	 * by the id derived from the room, and forgets the room.
	 */
	private void markRead(long roomId) {
		mImData.getChatRepo().markReadChatRoom(roomId);
		NotificationHelper.cancelNotifications(NotificationHelper.generateChatRoomNotificationId(roomId), ENotificationType.ChatRoom, mNotificationManager);
		mCurrentRooms.remove(roomId);
	}

	private void listenImDataObservables() {
		// Clearing first drops any earlier subscription and pending refresh queries, so a repeated
		// call, as on an owner change, leaves a single subscription.
		mCompositeDisposable.clear();
		// A burst of changes gives one refresh 750 ms after the last one.
		Disposable dataChangedDisposable = mImData.getObservableOnDataChanged()
				.debounce(750, TimeUnit.MILLISECONDS, Schedulers.io())
				.subscribe(o -> updateUnreadMessagesNotification(), e -> Log.e(TAG, "Throwable " + e.getMessage()));
		mCompositeDisposable.add(dataChangedDisposable);
	}

	/**
	 * Runs on whichever thread triggers it: the io thread after the debounce, or the thread of a
	 * settings callback.
	 */
	private void updateUnreadMessagesNotification() {
		// Any of the three switches being off removes all room notifications and the summary.
		if (!NotificationHelper.checkNotificationsEnabled(mAppContext) || !mIsNotificationsIMEnabled || !mSettings.getBool(ESetting.ImPresence)) {
			cancelNotifications();
			return;
		}
		// In Do Not Disturb nothing is posted or cancelled until the next change.
		if (mOwnPresenceManager.getPresence().getStatus() == EPresenceStatus.DoNotDisturb) {
			return;
		}
		// subscribeOn moves the query to an io thread; the mapping and rearrangeMessages then run
		// on the thread where the query emits.
		Disposable disposable = mImData.getChatRepo().getUnreadMessagesNotSwipedAllChatRooms()
				.subscribeOn(Schedulers.io())
				.map(messages -> NotificationMessagesHelper.mapMessagesWithUniqueData(messages, mAppContext))
				.subscribe(this::rearrangeMessages, e -> Log.e(TAG, "Throwable " + e.getMessage()));
		mCompositeDisposable.add(disposable);
	}

	/** Groups the messages by room, posts each room and cancels rooms no longer unread. */
	private void rearrangeMessages(List<MessageNotificationData> messages) {
		// LinkedHashMap keeps rooms in the order of their first message. For example, messages for
		// rooms 7, 3, 7 give {7: two messages, 3: one message}.
		Map<Long, List<MessageNotificationData>> byRoom = new LinkedHashMap<>();
		for (MessageNotificationData message : messages) {
			List<MessageNotificationData> list = byRoom.get(message.getConversationId());
			if (list == null) {
				list = new ArrayList<>();
				byRoom.put(message.getConversationId(), list);
			}
			list.add(message);
		}

		Set<Long> posted = new HashSet<>();
		for (Map.Entry<Long, List<MessageNotificationData>> entry : byRoom.entrySet()) {
			ChatRoom room = mImData.getChatRepo().getChatRoom(entry.getKey());
			// A room that is gone or not at level ALL is skipped, so it counts as not posted and
			// any notification it had is cancelled.
			if (room == null || room.getNotificationsLevel() != ChatRoomNotificationLevel.ALL) {
				continue;
			}
			postRoom(room, entry.getValue());
			posted.add(entry.getKey());
		}
		// Cancels rooms that were shown last time and are absent now. For example, shown {3, 7}
		// and posted {7} cancels room 3.
		for (Long roomId : mCurrentRooms) {
			if (!posted.contains(roomId)) {
				NotificationHelper.cancelNotifications(NotificationHelper.generateChatRoomNotificationId(roomId), ENotificationType.ChatRoom, mNotificationManager);
			}
		}
		// The set is replaced, not merged, so it matches exactly this refresh.
		mCurrentRooms = posted;

		// The summary uses the ChatRoom ordinal as its id and is removed once no room remains, so
		// no empty group stays behind.
		if (posted.isEmpty()) {
			mNotificationManager.cancel(ENotificationType.ChatRoom.ordinal());
		} else {
			NotificationCompat.Builder summary = NotificationMessagesHelper.createSummaryBuilder(mAppContext, NotificationHelper.CHAT_ROOM_CHANNEL_ID, mOwnPresenceManager)
					.setSmallIcon(R.drawable.ic_stat_notify_im)
					.setGroup(GROUP)
					.setAutoCancel(true);
			NotificationHelper.postNotification(ENotificationType.ChatRoom.ordinal(), summary.build(), mNotificationManager);
		}
	}

	private void postRoom(ChatRoom room, List<MessageNotificationData> messages) {
		// The list's last message gives the collapsed text and the timestamp; rearrangeMessages
		// never passes an empty list.
		MessageNotificationData last = messages.get(messages.size() - 1);
		// The room id becomes a per-room notification id, so each room has its own notification
		// and its own pending intents; the message count goes in as well.
		NotificationParams params = NotificationHelper.updateNotificationParams(
				NotificationHelper.generateChatRoomNotificationId(room.getId()),
				R.drawable.ic_stat_notify_im,
				null,
				room.getName(),
				last.getText(),
				null,
				messages.size(),
				"INTENT_NOTIFICATION_UNREAD_CHAT_ROOM",
				ENotificationType.ChatRoom,
				null,
				true,
				NotificationCompat.PRIORITY_HIGH,
				last.getTime());
		// Set after the params are built, because the builder and the action buttons put it into
		// their intents.
		params.imConversationId = room.getId();

		NotificationCompat.Builder builder = createNotificationBuilder(params);
		// One inbox line per unread message, in list order.
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		for (MessageNotificationData message : messages) {
			style.addLine(message.getText());
		}
		builder.setStyle(style);
		builder.setNumber(messages.size());
		builder.setGroup(GROUP);
		// Buttons must be added before createNotification calls build.
		addActionButtons(builder, params);
		createNotification(builder, params);
	}

	/**
	 * Cancels every ChatRoom notification that NotificationHelper tracks, then the summary, and
	 * empties mCurrentRooms so no later refresh cancels them again.
	 */
	private void cancelNotifications() {
		NotificationHelper.cancelNotifications(ENotificationType.ChatRoom, mNotificationManager);
		mNotificationManager.cancel(ENotificationType.ChatRoom.ordinal());
		mCurrentRooms.clear();
	}

	@Override
	NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
		NotificationCompat.Builder builder = NotificationMessagesHelper.createNotificationBuilder(mAppContext, mSettings, params, mOwnPresenceManager);
		// Tapping opens the main activity with the room id in an extra. The per-room request code
		// with FLAG_CANCEL_CURRENT gives each room its own PendingIntent carrying current extras.
		Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
		intent.setAction(params.intentAction);
		intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", params.imConversationId);
		builder.setContentIntent(PendingIntent.getActivity(mAppContext, params.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		return builder;
	}

	@Override
	void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {
		// The reply intent goes to the service with the room id; the text typed into the
		// RemoteInput travels with it.
		Intent replyIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
		replyIntent.setAction("NOTIFICATION_REPLY_ACTION_CHATROOM");
		replyIntent.putExtra("NOTIFICATION_EXTRA_CONVERSATION_ID", params.imConversationId);
		// The two PendingIntents share the per-room request code but differ in action, so they
		// stay distinct. FLAG_UPDATE_CURRENT refreshes the room id extra.
		PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext, params.notificationID, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
				.setLabel(mAppContext.getString(R.string.tReply))
				.build();
		builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notify_im, mAppContext.getString(R.string.tReply), replyPendingIntent)
				.addRemoteInput(remoteInput)
				.build());

		Intent readIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
		readIntent.setAction("NOTIFICATION_MARK_AS_READ_CHATROOM");
		// The room id goes under the extra key that handleAction reads for mark-as-read.
		readIntent.putExtra("NOTIFICATION_MARK_AS_READ_EXTRA", params.imConversationId);
		PendingIntent readPendingIntent = PendingIntent.getService(mAppContext, params.notificationID, readIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_notification_dissmis, mAppContext.getString(R.string.tMarkAsRead), readPendingIntent);
	}

	@Override
	void createNotification(NotificationCompat.Builder builder, NotificationParams params) {
		Notification notification = builder.build();
		notification.flags |= params.flags;
		NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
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
			// Earlier ids are removed; a channel's sound cannot be changed once created.
			notificationManager.deleteNotificationChannel(NotificationHelper.CHAT_ROOM_CHANNEL_ID_OLD);
			notificationManager.deleteNotificationChannel(NotificationHelper.CHAT_ROOM_SUMMARY_CHANNEL_ID_OLD);
			// High importance lets room messages show as heads-up notifications with sound.
			NotificationChannel channel = new NotificationChannel(NotificationHelper.CHAT_ROOM_CHANNEL_ID,
					mAppContext.getString(R.string.tNotificationChannelChatRoomsTitle), NotificationManager.IMPORTANCE_HIGH);
			channel.enableVibration(true);
			channel.enableLights(true);
			notificationManager.createNotificationChannel(channel);
		}
	}
}

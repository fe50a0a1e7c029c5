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
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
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
 * Posts one notification per one-on-one IM or SMS conversation with unread, not swiped messages,
 * grouped under an IM and an SMS summary. Each offers an inline reply and "mark as read"; swiping
 * it away flags its messages as swiped so they are not posted again.
 */
public class NotificationMessages extends AbstractNotification {
	private static final String TAG = "NotificationMessages";
	private static final String KEY_TEXT_REPLY = "notification_key_text_reply";

	private final Context mAppContext;
	private final NotificationManagerCompat mNotificationManager;
	private final OwnPresenceManager mOwnPresenceManager;
	private final IChatApi mChatApi;
	private final IImData mImData;
	private final Settings mSettings;
	private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
	private final ISettingsObserver mSettingsObserver;
	private final ISettingsOwnerObserver mSettingsOwnerObserver;

	private boolean mIsNotificationsIMEnabled;
	private boolean mIsNotificationsSMSEnabled;
	/** Conversations that have a notification now. */
	private Set<Long> mCurrentConversations = new HashSet<>();

	NotificationMessages(Context appContext, NotificationManagerCompat notificationManager, OwnPresenceManager ownPresenceManager,
						 IChatApi chatApi, IImData imData) {
		mAppContext = appContext;
		mNotificationManager = notificationManager;
		mOwnPresenceManager = ownPresenceManager;
		mChatApi = chatApi;
		mImData = imData;
		mSettings = Settings.get(mAppContext);
		mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);
		mIsNotificationsSMSEnabled = mSettings.getBool(ESetting.NotificationsSMSEnabled);

		listenImDataObservables();
		createNotificationChannel();

		mSettingsObserver = changedSettings -> {
			if (changedSettings.contains(ESetting.NotificationsIMEnabled) || changedSettings.contains(ESetting.NotificationsSMSEnabled)
					|| changedSettings.contains(ESetting.ImPresence) || changedSettings.contains(ESetting.Sms)) {
				mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);
				mIsNotificationsSMSEnabled = mSettings.getBool(ESetting.NotificationsSMSEnabled);
				updateUnreadMessagesNotification();
			}
		};
		mSettingsOwnerObserver = () -> {
			cancelNotifications();
			listenImDataObservables();
			setupNotification();
		};
		// Weak observers: the fields keep them registered.
		mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.ImPresence, ESetting.Sms, ESetting.NotificationsIMEnabled, ESetting.NotificationsSMSEnabled));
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
		if (intent == null || intent.getAction() == null) {
			return;
		}
		switch (intent.getAction()) {
			case "NOTIFICATION_REPLY_ACTION": {
				long conversationId = intent.getLongExtra("NOTIFICATION_EXTRA_CONVERSATION_ID", -1L);
				CharSequence reply = NotificationMessagesHelper.getMessageText(intent);
				if (conversationId < 0 || TextUtils.isEmpty(reply)) {
					return;
				}
				mChatApi.sendMessage(conversationId, reply.toString());
				markRead(conversationId);
				break;
			}
			case "NOTIFICATION_MARK_AS_READ": {
				long conversationId = intent.getLongExtra("NOTIFICATION_MARK_AS_READ_EXTRA", -1L);
				if (conversationId >= 0) {
					markRead(conversationId);
				}
				break;
			}
			case "NOTIFICATION_DISMISSED": {
				if (intent.getExtras() == null) {
					return;
				}
				ENotificationType type = intent.getExtras().getParcelable("notification_dismissed_type");
				if (type == ENotificationType.UnreadIM || type == ENotificationType.UnreadSMS) {
					int notificationId = intent.getExtras().getInt("notification_dismissed_id");
					Long conversationId = NotificationHelper.getConversationIdByNotificationId(notificationId);
					List<InstantMessageData> swiped = new ArrayList<>();
					for (InstantMessageData message : mImData.getUnreadMessagesForConversation(conversationId)) {
						message.setSwiped(true);
						swiped.add(message);
					}
					mImData.updateMessages(swiped);
					mCurrentConversations.remove(conversationId);
				}
				break;
			}
		}
	}

	private void markRead(long conversationId) {
		mImData.markMessagesRead(conversationId);
		int id = NotificationHelper.generateNotificationId(conversationId);
		NotificationHelper.cancelNotifications(id, ENotificationType.UnreadIM, mNotificationManager);
		NotificationHelper.cancelNotifications(id, ENotificationType.UnreadSMS, mNotificationManager);
		mCurrentConversations.remove(conversationId);
	}

	private void listenImDataObservables() {
		mCompositeDisposable.clear();
		// A burst of changes gives one refresh 750 ms after the last one.
		Disposable dataChangedDisposable = mImData.getObservableOnDataChanged()
				.debounce(750, TimeUnit.MILLISECONDS, Schedulers.io())
				.subscribe(o -> updateUnreadMessagesNotification(), e -> Log.e(TAG, "Throwable " + e.getMessage()));
		mCompositeDisposable.add(dataChangedDisposable);
	}

	private void updateUnreadMessagesNotification() {
		if (!NotificationHelper.checkNotificationsEnabled(mAppContext) || (!mIsNotificationsIMEnabled && !mIsNotificationsSMSEnabled)) {
			cancelNotifications();
			return;
		}
		// In Do Not Disturb nothing is posted or cancelled until the next change.
		if (mOwnPresenceManager.getPresence().getStatus() == EPresenceStatus.DoNotDisturb) {
			return;
		}
		Disposable disposable = mImData.getUnreadNotSwipedMessagesRx()
				.subscribeOn(Schedulers.io())
				.map(NotificationMessagesHelper::mapInstantMessagesDataWithUniqueData)
				.subscribe(this::rearrangeMessages, e -> Log.e(TAG, "Throwable " + e.getMessage()));
		mCompositeDisposable.add(disposable);
	}

	/** Groups the messages by conversation, posts each group and cancels conversations no longer unread. */
	private void rearrangeMessages(List<MessageNotificationData> messages) {
		Map<Long, List<MessageNotificationData>> byConversation = new LinkedHashMap<>();
		for (MessageNotificationData message : messages) {
			List<MessageNotificationData> list = byConversation.get(message.getConversationId());
			if (list == null) {
				list = new ArrayList<>();
				byConversation.put(message.getConversationId(), list);
			}
			list.add(message);
		}

		for (Long conversationId : mCurrentConversations) {
			if (!byConversation.containsKey(conversationId)) {
				int id = NotificationHelper.generateNotificationId(conversationId);
				NotificationHelper.cancelNotifications(id, ENotificationType.UnreadIM, mNotificationManager);
				NotificationHelper.cancelNotifications(id, ENotificationType.UnreadSMS, mNotificationManager);
			}
		}
		Set<Long> posted = new HashSet<>();
		boolean hasIm = false;
		boolean hasSms = false;
		for (Map.Entry<Long, List<MessageNotificationData>> entry : byConversation.entrySet()) {
			ImConversationData conversation = mImData.getConversationById(entry.getKey());
			if (conversation == null) {
				continue;
			}
			boolean isSms = conversation.isSMSType();
			if (isSms ? !mIsNotificationsSMSEnabled : !mIsNotificationsIMEnabled) {
				continue;
			}
			postConversation(conversation, entry.getValue(), isSms);
			posted.add(entry.getKey());
			hasIm |= !isSms;
			hasSms |= isSms;
		}
		mCurrentConversations = posted;

		if (hasIm) {
			postSummary(ENotificationType.UnreadIM, "NOTIFICATION_GROUP_IM");
		} else {
			mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
		}
		if (hasSms) {
			postSummary(ENotificationType.UnreadSMS, "NOTIFICATION_GROUP_SMS");
		} else {
			mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
		}
	}

	private void postConversation(ImConversationData conversation, List<MessageNotificationData> messages, boolean isSms) {
		ConversationListItemData itemData = new ConversationListItemData(mAppContext, conversation);
		String title = NotificationMessagesHelper.getDisplayName(itemData);
		MessageNotificationData last = messages.get(messages.size() - 1);
		ENotificationType type = isSms ? ENotificationType.UnreadSMS : ENotificationType.UnreadIM;

		NotificationParams params = NotificationHelper.updateNotificationParams(
				NotificationHelper.generateNotificationId(conversation.getId()),
				R.drawable.ic_stat_notify_im,
				null,
				title,
				last.getText(),
				null,
				messages.size(),
				isSms ? "NOTIFICATION_UNREAD_SMS" : "NOTIFICATION_UNREAD_IM",
				type,
				itemData.getAvatar(),
				true,
				NotificationCompat.PRIORITY_HIGH,
				last.getTime());
		params.imConversationId = conversation.getId();

		NotificationCompat.Builder builder = createNotificationBuilder(params);
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		for (MessageNotificationData message : messages) {
			style.addLine(message.getText());
		}
		builder.setStyle(style);
		builder.setNumber(messages.size());
		builder.setGroup(isSms ? "NOTIFICATION_GROUP_SMS" : "NOTIFICATION_GROUP_IM");
		addActionButtons(builder, params);
		createNotification(builder, params);
	}

	private void postSummary(ENotificationType type, String group) {
		NotificationCompat.Builder summary = NotificationMessagesHelper.createSummaryBuilder(mAppContext, NotificationHelper.IM_CHANNEL_ID, mOwnPresenceManager)
				.setSmallIcon(R.drawable.ic_stat_notify_im)
				.setGroup(group)
				.setAutoCancel(true);
		NotificationHelper.postNotification(type.ordinal(), summary.build(), mNotificationManager);
	}

	private void cancelNotifications() {
		NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
		NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
		mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
		mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
		mCurrentConversations.clear();
	}

	@Override
	NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
		NotificationCompat.Builder builder = NotificationMessagesHelper.createNotificationBuilder(mAppContext, mSettings, params, mOwnPresenceManager);
		Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
		intent.setAction(params.intentAction);
		intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", params.imConversationId);
		builder.setContentIntent(PendingIntent.getActivity(mAppContext, params.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		return builder;
	}

	@Override
	void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {
		Intent replyIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
		replyIntent.setAction("NOTIFICATION_REPLY_ACTION");
		replyIntent.putExtra("NOTIFICATION_EXTRA_CONVERSATION_ID", params.imConversationId);
		PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext, params.notificationID, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
				.setLabel(mAppContext.getString(R.string.tReply))
				.build();
		builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notify_im, mAppContext.getString(R.string.tReply), replyPendingIntent)
				.addRemoteInput(remoteInput)
				.build());

		Intent readIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
		readIntent.setAction("NOTIFICATION_MARK_AS_READ");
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
			notificationManager.deleteNotificationChannel(NotificationHelper.IM_CHANNEL_ID_OLD);
			notificationManager.deleteNotificationChannel(NotificationHelper.IM_CHANNEL_ID_OLD_2);
			NotificationChannel channel = new NotificationChannel(NotificationHelper.IM_CHANNEL_ID,
					mAppContext.getString(R.string.tNotificationChannelMessagesTitle), NotificationManager.IMPORTANCE_HIGH);
			channel.enableVibration(true);
			channel.enableLights(true);
			notificationManager.createNotificationChannel(channel);

			NotificationChannel silent = new NotificationChannel(NotificationHelper.SILENT_CHANNEL_ID,
					mAppContext.getString(R.string.tNotificationChannelSilentTitle), NotificationManager.IMPORTANCE_LOW);
			silent.enableVibration(false);
			silent.setSound(null, silent.getAudioAttributes());
			notificationManager.createNotificationChannel(silent);
		}
	}
}

/*
 * Abstract hooks that each notification kind implements. All members are package-private, so only
 * classes in this package can implement or call them. In the subclasses shown, the constructor
 * creates the channel, an event builds params, createNotificationBuilder and then
 * createNotification post the notification, and destroy detaches observers.
 */
package com.lanvino.common.notification;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lanvino.common.controller.notifications.NotificationParams;

/**
 * One kind of notification the NotificationsHandler runs: it creates its channel, builds and posts
 * its notification from {@link NotificationParams}, handles the intents of its actions and is
 * destroyed with the handler.
 */
public abstract class AbstractNotification {

	/** Handles an intent sent to the service (an action button, a dismissal); ignores others. */
	abstract void handleAction(Intent intent);

	/** Posts what should already be shown when the handler starts. */
	abstract void setupNotification();

	abstract void createNotification(NotificationCompat.Builder builder, NotificationParams params);

	abstract void createNotificationChannel();

	abstract NotificationCompat.Builder createNotificationBuilder(NotificationParams params);

	abstract void addActionButtons(NotificationCompat.Builder builder, NotificationParams params);

	abstract void destroy();
}

/*
 * Lifecycle contract for a notification handler: setup, actions, service availability and
 * teardown.
 */
package com.lanvino.common.notification;

import android.content.Intent;

public interface INotificationsHandler
{
	void notifyServiceAvailable();
	
	void setupNotifications();
	
	void handleActions(Intent intent);
	
	void destroy();
}

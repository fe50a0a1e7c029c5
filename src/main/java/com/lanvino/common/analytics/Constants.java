/*
 * Holds the string names the app passes to Analytics: parameter keys, event names and user
 * property keys, grouped into nested classes with no behavior. Only the string values reach
 * Firebase. Renaming a constant changes nothing in reports, but changing a value splits data
 * between the old and new names.
 */
package com.lanvino.common.analytics;

/**
 * All analytics constants are to be placed in here.
 */
public final class Constants {

	/**
	 * Keys for event parameters.
	 */
	public static final class Params {
        // app context
        public static final String SCREEN_NAME = "screen_name";
        /**
         * Params keys belong in the key argument of Analytics.send(event, key, value) or in a
         * caller-built Bundle. The single-value send overloads ignore them and use "DATA".
         */
        public static final String DIALOG_NAME = "dialog_name";
        public static final String STATE = "state";
        public static final String PERMISSION_NAME = "permission_name";
        public static final String ACTION_OUTCOME = "action_outcome";
        public static final String ERROR = "error";
		public static final String KEYCODE = "keycode";

        // state
        public static final String PRESENCE_STATUS = "presence_status";
        public static final String PRESENCE_NOTE = "presence_note";
        public static final String DEVICE_TYPE = "device_type";
        /**
         * The name and the value differ here: WHATS_NEW_PAGE is sent as "current_page".
         */
        public static final String WHATS_NEW_PAGE = "current_page";
        public static final String WIDGET_STATE = "widget_state";
	}

	/**
	 * Session event grouping
	 */
	public static final class Events {
		// lifecycle
		public static final String APPLICATION_ENTRY_POINT = "application_entry_point";
        /**
         * Event names go straight to logEvent through Analytics.sendEvent, so the string value is
         * what appears in reports.
         */
        public static final String ACTIVITY_CREATED = "activity_created";
        public static final String BACK_PRESSED = "back_pressed";
        public static final String UP_PRESSED = "up_pressed";
        public static final String ACCEPT_PUBLIC_PUSH_SERVICE = "accept_public_push_service";
        public static final String DECLINE_PUBLIC_PUSH_SERVICE = "decline_public_push_service";

        // dialogs
        public static final String DIALOG_CLOSED = "dialog_closed";
        public static final String DIALOG_OPEN = "dialog_open";

		// permission change request explanation dialogue
		public static final String PERMISSION_EXPLANATION_OUTCOME = "permission_explanation_outcome";
		
		// permission request dialogue
		public static final String PERMISSION_REQUEST = "permission_request";
		// permission request result
		public static final String PERMISSION_RESULT = "permission_result";

        // connectivity to the SIP stack
        public static final String CONNECTION_CHANGED = "connection_changed";
		/**
		 * Several constants from here on have names that don't match their strings.
		 * CONNECTION_LOST is logged as "connection_fail" and CONNECTION_OK as
		 * "connection_established".
		 */
		public static final String CONNECTION_LOST = "connection_fail";
		public static final String CONNECTION_OK = "connection_established";
		public static final String KEY_PRESSED = "key_pressed";
		public static final String MEMORY_LOW = "memory_low";
		/**
		 * APP_EXIT_USER and APP_LOGOUT_USER are logged as "user_exit" and "user_logout". These are
		 * separate from the LOGOUT event, whose value is "logout".
		 */
		public static final String APP_EXIT_USER = "user_exit";
		public static final String APP_LOGOUT_USER = "user_logout";
		public static final String APP_CLOSE = "app_close";
		public static final String APP_INVALID_INSTALL = "app_invalid_install";
		public static final String APP_PUSH_OK = "user_push_ok";
		public static final String APP_PUSH_CANCEL = "user_push_cancel";

		public static final String LOGOUT = "logout";
		public static final String PREFERENCE_CHANGED = "preference_changed";

        public static final String PRESENCE_STATUS_CHANGED = "presence_status_changed";

		// toggle use_push_notification case
		public static final String TOGGLE_USE_PUSH_NOTIFICATION_OFF = "use_push_notification_off";
		/**
		 * The two push-notification toggle states are separate event names, not one event with a
		 * state parameter.
		 */
		public static final String TOGGLE_USE_PUSH_NOTIFICATION_ON = "use_push_notification_on";

		// fingerprint
		public static final String FINGERPRINT_AUTHENTICATION = "fingerprint_authentication";
		public static final String FINGERPRINT_CAPABILITY = "fingerprint_capability";

		// subscription
		public static final String SUBSCRIPTION_STARTED = "subscription_started";

		// dialer events
		public static final String DIALER_CALL_ATTEMPT = "dialer_call_attempt";
		public static final String DIALER_REDIAL = "dialer_redial";
		public static final String SMART_DIAL_MATCH_CLICKED = "smart_dial_match_clicked";

		// what's new events
		public static final String WHATS_NEW_SKIP_ONE = "whats_new_skip_one";
		public static final String WHATS_NEW_SKIP_ALL = "whats_new_skip_all";

		// widget
		public static final String WIDGET_CLICKED = "widget_interaction";
		/**
		 * WIDGET_CLICKED is logged as "widget_interaction". State changes pair
		 * WIDGET_STATE_CHANGED with the Params.WIDGET_STATE key.
		 */
		public static final String WIDGET_STATE_CHANGED = "widget_state_changed";

		// instant messages
		public static final String IM_UNREAD_NOTIFICATION = "im_unread_notification_click";
	}

	/**
	 * Keys for Analytics.setUserProperty. Neither equals Analytics.KEY_USER_ID, so both are set as
	 * plain user properties and never go through encryptId.
	 */
	public static final class UserProperties {
		/** Keys for the two user properties */
		public static final String SUBSCRIPTION_STATUS_1 = "Subscription Status 1";
		public static final String SUBSCRIPTION_STATUS_2 = "Subscription Status 2";
	}
}

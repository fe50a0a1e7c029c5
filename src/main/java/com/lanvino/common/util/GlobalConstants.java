/*
 * Holds the shared keys, action names, request codes and limits that different parts of the app
 * use to agree on intent actions, extras, notification actions and sizes. Apart from the enum,
 * every member is a public static final compile-time constant. The compiler copies each value into
 * every class that reads it, so after changing a value, recompile every class that depends on it.
 * A sender and its receiver match only when both read the same constant. Several values differ
 * from their constant names, so code must compare against the constant and not against a retyped
 * name.
 */
package com.lanvino.common.util;

/**
 * Repository of global constants shared across application
 */
public class GlobalConstants {

    /**
     * Filter types for contact lists
     */
	public enum EContactsFilterType {
		/**
		 * Ordinals follow declaration order, and UNKNOWN holds ordinal 0. Inserting a new type
		 * above an existing one shifts the ordinal of every later type, so if ordinals are stored
		 * or sent anywhere, add new types at the end.
		 */
		UNKNOWN,
		TEAM,
		CONTACTS,
		BUDDIES,
		FRIENDS,
		FAVORITES,
		LDAP,
		DIRECTORY,
		BROADWORKS
	}

    /**
     * Buddy subtype tags are upper-case, and String.equals compares them case-sensitively.
     */
    public static final String BUDDY_SUBTYPE_XMPP = "XMPP";
    public static final String BUDDY_SUBTYPE_SIP = "SIP";

    /**
     * These three values equal their constant names. CONTACT_EXT_LABEL instead holds a short
     * mixed-case label, not a key.
     */
    public static final String FRIEND_TYPE = "FRIEND_TYPE";
    public static final String FRIEND_SIP = "FRIEND_SIP";
    public static final String FRIEND_KEY = "FRIEND_KEY";
    public static final String CONTACT_EXT_LABEL = "Sip";

    /**
     * Each of these seven widget action values equals its constant name, so they stay distinct as
     * long as the names stay unique.
     */
    public static final String ACTION_WIDGET_SMP_UPDATE_AT_START = "ACTION_WIDGET_SMP_UPDATE_AT_START";
    public static final String ACTION_WIDGET_SMP_SETTINGS = "ACTION_WIDGET_SMP_SETTINGS";
    public static final String ACTION_WIDGET_SMP_SETTINGS_CHANGED = "ACTION_WIDGET_SMP_SETTINGS_CHANGED";
    public static final String ACTION_WIDGET_SMP_IM ="ACTION_WIDGET_SMP_IM";
    public static final String ACTION_WIDGET_SMP_PHONE ="ACTION_WIDGET_SMP_PHONE";
    public static final String ACTION_WIDGET_SMP_CONTACTS ="ACTION_WIDGET_SMP_CONTACTS";
    public static final String ACTION_WIDGET_SMP_CALL_LOG ="ACTION_WIDGET_SMP_CALL_LOG";

    public static final String WILDCARD = "*";

    /**
     * Several notification action values differ from their constant names. For example,
     * INTENT_NOTIFICATION_MISSED_CALL holds "NOTIFICATION_VOIP_MISSED_CALL" and
     * INTENT_NOTIFICATION_REMOTE_SYNC holds "NOTIFICATION_REMOTE_SYNC_IM", so searching for the
     * value text will not find the constant name.
     */
    public static final String INTENT_NOTIFICATION_MISSED_CALL = "NOTIFICATION_VOIP_MISSED_CALL";
    public static final String INTENT_NOTIFICATION_VOICE_MAIL = "NOTIFICATION_VOIP_VOICE_MAIL";
    public static final String INTENT_NOTIFICATION_UNREAD_IM = "NOTIFICATION_UNREAD_IM";
    public static final String INTENT_NOTIFICATION_UNREAD_CHAT_ROOM = "INTENT_NOTIFICATION_UNREAD_CHAT_ROOM";
    public static final String INTENT_NOTIFICATION_UNREAD_SMS = "NOTIFICATION_UNREAD_SMS";
    public static final String INTENT_NOTIFICATION_NEW_BUDDY_REQUEST = "NOTIFICATION_NEW_BUDDY_REQUEST";
    public static final String INTENT_NOTIFICATION_REMOTE_SYNC = "NOTIFICATION_REMOTE_SYNC_IM";
    public static final String INTENT_NOTIFICATION_FILE_TRANSFER = "INTENT_NOTIFICATION_FILE_TRANSFER";
    public static final String INTENT_NOTIFICATION_REGISTERED_ACCOUNT = "NOTIFICATION_REGISTERED_ACCOUNT";
    public static final String INTENT_NOTIFICATION_UNREGISTERED_ACCOUNT = "NOTIFICATION_UNREGISTERED_ACCOUNT";
    public static final String INTENT_NOTIFICATION_STATUS_TEMPORARY = "NOTIFICATION_STATUS_TEMPORARY";
    public static final String INTENT_NOTIFICATION_HELP_DESK_ASSISTANT = "NOTIFICATION_HDA";
    public static final String INTENT_DND_STATE_CHANGED = "DND_STATE_CHANGED";
    /**
     * Some actions here are package-qualified and others, such as INTENT_ACTION_SHOW_CONTACT, are
     * bare. Android matches action strings exactly, so an intent filter must declare the full
     * value as written.
     */
    public static final String INTENT_ACTION_PHONE_TAB = "com.lanvino.voip.action.PHONE_TAB";
    public static final String INTENT_ACTION_SHOW_CONTACT = "INTENT_ACTION_SHOW_CONTACT";
    public static final String INTENT_ACTION_START_CHAT = "com.lanvino.voip.action.START_CHAT";
    public static final String INTENT_ACTION_DECLINE_REMINDER = "com.lanvino.voip.action.DECLINE_REMINDER";

    public static final String INTENT_ACTION_CALL_BRANDED = "com.lanvino.voip.action.CALL";
    public static final String INTENT_ACTION_CALL_BRANDED_NATIVE = "com.lanvino.voip.action.CALL_NATIVE_PROMPT";
    /**
     * These two values are Android platform action strings and must keep their exact text for the
     * system to recognise them. The second one opens the system screen for battery optimization
     * exemptions.
     */
    public static final String INTENT_ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
    public static final String INTENT_ACTION_DOZE_MODE_SETTINGS = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
    public static final String INTENT_ACTION_CALL_HEAD_CLICKED = "INTENT_ACTION_CALL_HEAD_CLICKED";

    /**
     * Marked deprecated, so the compiler warns at each use, but the value is still defined and
     * still usable.
     */
    @Deprecated
    public static final String INTENT_ACTION_INCOMING_CALL = "INTENT_ACTION_INCOMING_CALL";

    public static final String INTENT_ACTION_SHOW_ACCOUNTS = "INTENT_ACTION_SHOW_ACCOUNTS";
    public static final String INTENT_ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL";

    /**
     * Unlike most keys in this class, these values are lower-case. Matching is exact, so keep the
     * case as written.
     */
    public static final String NOTIFICATION_KEY_TEXT_REPLY = "notification_key_text_reply";
    public static final String NOTIFICATION_UNREAD_IM_ACTION = "notification_unread_im_action";

    public static final String KEY_CHAT_SMS_NUMBERS = "SMS_NUMBERS";
    public static final String KEY_CHAT_RAW_SMS_NUMBERS = "RAW_SMS_NUMBERS";
    public static final String KEY_CHAT_SMS_CONTACT_IDS = "SMS_CONTACT_IDS";

    /**
     * The value of KEY_CHAT_ROOM_ID is "CHAT_ROOM" and the value of KEY_CHAT_ACCOUNT is
     * "KEY_ACCOUNT", so neither value matches its constant name.
     */
    public static final String KEY_CHAT_ROOM_ID = "CHAT_ROOM";
	public static final String KEY_CHAT_INPUT_TEXT = "INPUT_TEXT";
	public static final String KEY_CHAT_ACCOUNT = "KEY_ACCOUNT";

	/**
	 * Notification group names and notification action strings. The chat-room variants carry a
	 * CHATROOM or CHAT_ROOM suffix, which keeps them distinct from the IM variants.
	 */
	public static final String NOTIFICATION_GROUP_IM ="NOTIFICATION_GROUP_IM";
    public static final String NOTIFICATION_GROUP_CHAT_ROOM = "NOTIFICATION_GROUP_CHAT_ROOM";
	public static final String NOTIFICATION_GROUP_SMS = "NOTIFICATION_GROUP_SMS";
	public static final String NOTIFICATION_VIEW_IM_EXTRA = "NOTIFICATION_VIEW_IM_EXTRA";
	public static final String NOTIFICATION_SNOOZE = "NOTIFICATION_SNOOZE";
	public static final String NOTIFICATION_SNOOZE_EXTRA = "NOTIFICATION_SNOOZE_EXTRA";
	public static final String NOTIFICATION_SNOOZE_IM_TEXT_EXTRA = "NOTIFICATION_SNOOZE_IM_TEXT_EXTRA";
	public static final String NOTIFICATION_DISMISSED = "NOTIFICATION_DISMISSED";
	public static final String NOTIFICATION_REPLY_ACTION = "NOTIFICATION_REPLY_ACTION";
    public static final String NOTIFICATION_REPLY_ACTION_CHATROOM = "NOTIFICATION_REPLY_ACTION_CHATROOM";
	public static final String NOTIFICATION_MARK_AS_READ = "NOTIFICATION_MARK_AS_READ";
    public static final String NOTIFICATION_MARK_AS_READ_CHATROOM = "NOTIFICATION_MARK_AS_READ_CHATROOM";
	public static final String NOTIFICATION_ANSWER_CALL = "NOTIFICATION_ANSWER_CALL";
    public static final String NOTIFICATION_DECLINE_CALL = "NOTIFICATION_DECLINE_CALL";
	public static final String NOTIFICATION_ACCEPT_FILE_TRANSFER = "NOTIFICATION_ACCEPT_FILE_TRANSFER";
	public static final String NOTIFICATION_DECLINE_FILE_TRANSFER = "NOTIFICATION_DECLINE_FILE_TRANSFER";


	/**
	 * These extra keys go with the notification actions above. Each value equals its constant
	 * name.
	 */
	public static final String NOTIFICATION_EXTRA_CONVERSATION_ID = "NOTIFICATION_EXTRA_CONVERSATION_ID";
	public static final String NOTIFICATION_EXTRA_IM_SESSION_TYPE = "NOTIFICATION_EXTRA_IM_SESSION_TYPE";
	public static final String NOTIFICATION_EXTRA_IM_SESSION_KEY = "NOTIFICATION_EXTRA_IM_SESSION_KEY";
	public static final String NOTIFICATION_EXTRA_MESSAGES_IDS = "NOTIFICATION_EXTRA_MESSAGES_IDS";
	public static final String NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA";
    public static final String NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA";
	public static final String NOTIFICATION_FILE_TRANSFER_ID_EXTRA = "NOTIFICATION_FILE_TRANSFER_ID_EXTRA";
	public static final String NOTIFICATION_MARK_AS_READ_EXTRA = "NOTIFICATION_MARK_AS_READ_EXTRA";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    /**
     * The values drop the KEY_ prefix that the constant names carry.
     */
    public static final String KEY_CONVERSATION_ID = "CONVERSATION_ID";
    public static final String KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE";

	// fast shortcut actions
	public static final String FAST_SHORTCUT_ACTION_CALL = "FAST_SHORTCUT_ACTION_CALL";
	public static final String FAST_SHORTCUT_ACTION_MESSAGE = "FAST_SHORTCUT_ACTION_MESSAGE";

	public static final String COMMAND_SHUT_DOWN = "COMMAND_SHUT_DOWN";

	/**
	 * KEY_CONTACT_ID drops the KEY_ prefix in its value, while KEY_BUDDY_ID keeps it. Check each
	 * value before matching against raw text.
	 */
	public static final String KEY_CONTACT_ID = "CONTACT_ID";
    public static final String KEY_BUDDY_ID = "KEY_BUDDY_ID";
    public static final String KEY_FILES_TO_SEND = "FILES_TO_SEND";
    public static final String KEY_IMAGES_TO_SEND = "IMAGES_TO_SEND";
    public static final String KEY_SENDER_NAME = "SENDER_NAME";

	public static final String EXTRA_INTENT_SOURCE = "EXTRA_INTENT_SOURCE";
	public static final String KEY_CONTACT_SUB_TYPE = "CONTACT_SUB_TYPE";
	public static final String KEY_CONTACT_TYPE = "CONTACT_TYPE";

    public static final String KEY_BUDDY_IDS = "BUDDY_IDS";
    public static final String REQUEST_BUDDY_ID = "REQUEST_BUDDY_ID";

	// Incoming call UI
	public static final String REFRESH_NUMBER_TO_DIAL = "";
	public static final String FORCE_GO_UP = "FORCE_GO_UP";

	/**
	 * The value is a readable sentence, not a key. Any exact-match use of it depends on this
	 * wording, character for character.
	 */
	public static final String DEVICE_ACTIVATION_LIMIT = "Device Activation Limit Reached";

    /**
     * The codes 210 and 211 are distinct, so a result handler can tell the gallery case from the
     * camera case. A new code added beside them needs a different value to stay distinguishable.
     */
    public static final int GET_CONTACT_PHOTO_GALLERY = 210;
    public static final int GET_CONTACT_PHOTO_CAMERA = 211;

    public static final int ARTICLE_EXTRACTOR_CACHE_SIZE = 50; //for configuring the number of items in our cache
    /**
     * 160 is the character count of one SMS segment in the standard GSM 7-bit alphabet.
     */
    public static final int MAX_IM_MESSAGE_LENGTH = 1000;
    public static final int SMS_MAX_MESSAGE = 160;

    /**
     * This is the extra key for why the call activity was opened. The CALL_ACT_ORIGIN_ constants
     * below are the values stored under it.
     */
    public static final String CALL_ACTIVITY_ORIGIN = "CALL_ACTIVITY_ORIGIN";

    public static final String CALL_ACT_ORIGIN_QUICK_START = "CALL_ACT_ORIGIN_QUICK_START";
    public static final String CALL_ACT_ORIGIN_FAKE_CALL = "CALL_ACT_ORIGIN_FAKE_CALL";
    public static final String CALL_ACT_ORIGIN_NAVIGATION = "CALL_ACT_ORIGIN_NAVIGATION";
    public static final String CALL_ACT_ORIGIN_PERMISSION = "CALL_ACT_ORIGIN_PERMISSION";
    public static final String CALL_ACT_ORIGIN_FORCE_CALL_UI = "CALL_ACT_ORIGIN_FORCE_CALL_UI"; //for example forcing call ui from notification
    public static final String CALL_ACT_ORIGIN_STATE_CHANGED = "CALL_ACT_ORIGIN_STATE_CHANGED";
    public static final String CALL_ACT_ORIGIN_INCOMING_NEED = "CALL_ACT_ORIGIN_INCOMING_NEED";
    public static final String CALL_ACT_ORIGIN_DIALER_PREFIX = "CALL_ACT_ORIGIN_DIALER_PREFIX";
    public static final String CALL_ACT_ORIGIN_DIALER_ACC_CHOOSER = "CALL_ACT_ORIGIN_DIALER_PREFIX";
    public static final String CALL_ACT_ORIGIN_DIALER_CALL = "CALL_ACT_ORIGIN_DIALER_CALL";

    public static final String EXTRA_CALL_ACCOUNT = "EXTRA_CALL_ACCOUNT";
    public static final String EXTRA_REMOTE_ADDRESS = "EXTRA_REMOTE_ADDRESS";
    public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    public static final String EXTRA_SEND_SMS_TO = "SEND_SMS_TO";
    public static final String EXTRA_SEND_SMS_FROM = "SEND_SMS_FROM";
    public static final String EXTRA_CLEAR_MISSED_CALL_NOTIFICATION = "CLEAR_MISSED_CALL_NOTIFICATION";
    public static final String ACTION_SEND_IM = "ACTION_SEND_IM";
    public static final String ACTION_SEND_SMS = "ACTION_SEND_SMS";

    public static final String CP_PROVISIONING_LOGIN_URL = "https://provisioning.example/login";
    public static final String USERNAME_QUERY_KEY = "username";
    public static final String PASSWORD_QUERY_KEY = "password";
    public static final String ACTIVATION_CODE_QUERY_KEY = "activationCode";
    public static final String UNKNOWN_ACC = "unknownAcc";

    public static final int ONBOARDING_REQUEST_TIME_OUT = 60000;

    public static final String DATA_COLLECTION_FROM_MAIN_COORDINATOR = "DATA_COLLECTION_FROM_MAIN_COORDINATOR";

    public static final String DIRECT_BOOT_MODE = "DIRECT_BOOT_MODE";
    public static final String EXTRA_KEY_DOZE_MODE_SETTINGS = "DOZE_MODE_SETTINGS";
    public static final String EXTRA_KEY_APP_EXIT = "DOZE_MODE_EXIT";

    public static final String COLORING_NO_RECOLOR = "NO_RECOLOR";

    public static final String COLLAB_PIN_ENTRY_NO_RESULT = "PIN_ENTRY_RESULT";
    public static final String COLLABORATION_CALL_ORIGIN = "COLLABORATION_CALL_ORIGIN";
    public static final int REMOTE_SYNC_IM_COUNT = 50;
    public static final int REMOTE_SYNC__CALL_HISTORY_COUNT = 200;

    public static final String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";

    //Broadworks
    public static final String CALL_ACT_CALL_STATS =  "CALL_ACT_CALL_STATS";
    public static final String DIRECTORY_LIST_INDEX = "DIRECTORY_LIST_INDEX";

    //general
    public static final String SHOW_TOAST_KEY = "SHOW_TOAST_KEY";

    // Request port ranges
    public static final int SIP_PORT_RANGE_START = 0;
    /**
     * 65535 is 2^16 − 1, the highest number a 16-bit TCP or UDP port field can hold. Each range
     * therefore spans every port from 0 upward.
     */
    public static final int SIP_PORT_RANGE_END = 65535;
    public static final int RTP_PORT_RANGE_START = 0;
    public static final int RTP_PORT_RANGE_END = 65535;

    /**
     * Unlike the upper-case keys around it, this key's value is the short lower-case word "tab".
     */
    public static final String EXTRA_KEY_NOTIFICATION_TAB = "tab";
    public static final String GOOD_INTENT_FILTER = "GdAuthIntent";
}

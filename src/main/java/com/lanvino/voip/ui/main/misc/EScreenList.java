/*
 * Lists the app's screens as enum constants, each tying an AbstractScreen subclass to an optional
 * parent constant and to an EScreenSet group, and exposes them through IScreenEnum. Parent links
 * form navigation trees, for example SINGLE_COLOR_PICKER to COLOR_PICKER to PREFERENCES to
 * SETTINGS, whose parent is null. Several constants are vendor or brand variants of a generic one,
 * such as GENBAND_DIALER and LUCKY_DIALER beside DIALER, and share its set. ScreenBrandingImpl
 * maps a generic constant to one of these variants. Parents are fixed at construction, but
 * setParent can re-point one at run time, and since each constant is a single shared instance
 * every caller sees that change.
 */
package com.lanvino.voip.ui.main.misc;

import android.support.annotation.NonNull;

import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.call.VoiceMailScreen;
import com.lanvino.voip.ui.call.screens.DoNotDisturbScreen;
import com.lanvino.voip.ui.call.screens.WiFiWarningScreen;
import com.lanvino.voip.ui.call.vccs.PinEntryScreen;
import com.lanvino.voip.ui.main.applicationrater.ApplicationRaterScreen;
import com.lanvino.voip.ui.main.calllog.CallLogDetailsScreen;
import com.lanvino.voip.ui.main.calllog.CallLogListScreen;
import com.lanvino.voip.ui.main.calllog.broadworks.BroadWorksCallLogListScreen;
import com.lanvino.voip.ui.main.calllog.genband.GenbandCallLogListScreen;
import com.lanvino.voip.ui.main.contacts.AddXmppBuddyScreen;
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreen;
import com.lanvino.voip.ui.main.contacts.BuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyScreen;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;
import com.lanvino.voip.ui.main.contacts.ContactListScreen;
import com.lanvino.voip.ui.main.contacts.PhoneNumberActionsScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactEditScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactListScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandBuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallModeScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactEditScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactsListScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandDialerScreen;
import com.lanvino.voip.ui.main.contacts.teams.BriaTeamsContactListScreen;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.TabletCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.dialer.LuckyMobileDialerScreen;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen;
import com.lanvino.voip.ui.main.im.CannedImScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.ConvScreenNew;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.GenbandConvScreen;
import com.lanvino.voip.ui.main.im.GenbandConversationListScreen;
import com.lanvino.voip.ui.main.im.PresenceChangeScreen;
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfScreen;
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsScreen;
import com.lanvino.voip.ui.main.im.chatroom.edit.ChatRoomEditScreen;
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen;
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersScreen;
import com.lanvino.voip.ui.main.im.chatroom.notifications.ChatRoomNotificationsSettingsScreen;
import com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen;
import com.lanvino.voip.ui.main.im.filetransfer.GalleryScreen;
import com.lanvino.voip.ui.main.settings.SettingsScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.accountdetails.AccountDetailsScreen;
import com.lanvino.voip.ui.main.settings.accountdetails.TestPushScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountListScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountTemplateListScreen;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;
import com.lanvino.voip.ui.main.settings.advanced.AdvancedSettingsScreen;
import com.lanvino.voip.ui.main.settings.advanced.MicrophoneGainScreen;
import com.lanvino.voip.ui.main.settings.bw.BwSettingsScreen;
import com.lanvino.voip.ui.main.settings.collaboration.CollabSettingsScreen;
import com.lanvino.voip.ui.main.settings.colorpicker.ColorPickerScreen;
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreen;
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen;
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerScreen;
import com.lanvino.voip.ui.main.settings.helpdesk.HelpDeskScreen;
import com.lanvino.voip.ui.main.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.main.settings.premium.PremiumFeaturesScreen;
import com.lanvino.voip.ui.main.settings.sendlog.SendLogScreen;
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen;
import com.lanvino.voip.ui.main.settings.webview.SsmWebViewScreen;
import com.lanvino.voip.ui.main.settings.webview.UpdateEmergencyWebViewScreen;
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen;
import com.lanvino.voip.ui.shared.callstats.CallStatsScreen;
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen;
import com.lanvino.voip.ui.shared.pickers.DialogListScreen;
import com.lanvino.voip.ui.shared.pickers.FavoritePickerScreen;
import com.lanvino.voip.ui.shared.pickers.FriendPickerScreen;
import com.lanvino.voip.ui.shared.pickers.SmsPickerScreen;
import com.lanvino.voip.ui.wizard.screens.DataCollectionScreen;

/**
 * Each constant's parent argument must name a constant declared above it, because an enum
 * constant's arguments cannot refer forward to a constant declared later in the list.
 */
public enum EScreenList implements IScreenEnum
{
	/**
	 * The two coordinator entries are the only constants built with a null screen set, so
	 * getScreenSet returns null for them.
	 */
	PHONE_PORTRAIT_COORDINATOR(PhoneCoordinatorScreen.class, null, null),
	TABLET_COORDINATOR(TabletCoordinatorScreen.class, null, null),
	
	/**
	 * All three dialer variants are roots with no parent in the DIALER set, and brand() picks one
	 * of them whenever DIALER is requested.
	 */
	DIALER(DialerScreen.class, null, EScreenSet.DIALER),
	GENBAND_DIALER(GenbandDialerScreen.class, null, EScreenSet.DIALER),
	LUCKY_DIALER(LuckyMobileDialerScreen.class, null, EScreenSet.DIALER),

	/**
	 * SETTINGS is the root that most entries in this block name as parent, so it has to stay above
	 * them.
	 */
	SETTINGS(SettingsScreen.class, null, EScreenSet.SETTINGS),
	ACCOUNT_LIST(AccountListScreen.class,  SETTINGS, EScreenSet.SETTINGS),
	ACCOUNT_TEMPLATES_LIST(AccountTemplateListScreen.class, ACCOUNT_LIST, EScreenSet.SETTINGS),
	ACCOUNT_DETAILS(AccountDetailsScreen.class, ACCOUNT_LIST, EScreenSet.SETTINGS),
	PREFERENCES(PreferencesScreen.class, SETTINGS, EScreenSet.SETTINGS),
	ADVANCED(AdvancedSettingsScreen.class, SETTINGS, EScreenSet.SETTINGS),
	COLLAB_SETTINGS(CollabSettingsScreen.class, SETTINGS, EScreenSet.SETTINGS),
	COLOR_PICKER(ColorPickerScreen.class, PREFERENCES, EScreenSet.SETTINGS),
	SINGLE_COLOR_PICKER(SingleColorPickerScreen.class, COLOR_PICKER, EScreenSet.SETTINGS),
	PREMIUM_FEATURES(PremiumFeaturesScreen.class, SETTINGS, EScreenSet.SETTINGS),
	WEBVIEW(WebViewScreen.class,  SETTINGS, EScreenSet.SETTINGS),
	SSM_WEBVIEW(SsmWebViewScreen.class, SETTINGS, EScreenSet.SETTINGS),
	EMERGENCY_WEBVIEW(UpdateEmergencyWebViewScreen.class, SETTINGS, EScreenSet.SETTINGS),
	/**
	 * CALL_STATS hangs under ADVANCED, two levels below SETTINGS, so walking getParent from it
	 * visits ADVANCED then SETTINGS.
	 */
	CALL_STATS(CallStatsScreen.class, ADVANCED, EScreenSet.SETTINGS),
	HELP_DESK(HelpDeskScreen.class, SETTINGS, EScreenSet.SETTINGS),
	ABOUT_SCREEN(AboutScreen.class, SETTINGS, EScreenSet.SETTINGS),
	/**
	 * SEND_LOG and TEST_PUSH sit in this block but belong to the GENERAL set and have no parent.
	 */
	SEND_LOG(SendLogScreen.class, null, EScreenSet.GENERAL),
	TEST_PUSH(TestPushScreen.class, null, EScreenSet.GENERAL),
	BROADWORKS(BwSettingsScreen.class, SETTINGS, EScreenSet.SETTINGS),
	/**
	 * MICROPHONE_GAIN is in the SETTINGS set yet has a null parent, so a parent walk from it stops
	 * immediately rather than reaching SETTINGS.
	 */
	MICROPHONE_GAIN(MicrophoneGainScreen.class,null,EScreenSet.SETTINGS),

	/**
	 * Contact chain: CONTACT_EDIT to CONTACT_DISPLAY to CONTACT_LIST, the root.
	 */
	CONTACT_LIST(ContactListScreen.class, null, EScreenSet.CONTACTS),
	CONTACT_DISPLAY(ContactDisplayScreen.class, CONTACT_LIST, EScreenSet.CONTACTS),
	CONTACT_EDIT(ContactEditScreen.class, CONTACT_DISPLAY, EScreenSet.CONTACTS),

	BUDDY_DISPLAY(BuddyDisplayScreen.class, CONTACT_LIST, EScreenSet.CONTACTS),
	XMPP_BUDDY_ADD(AddXmppBuddyScreen.class, BUDDY_DISPLAY, EScreenSet.CONTACTS),

	/**
	 * These request and number-choosing entries have no parent, so each is a root of its own
	 * within CONTACTS.
	 */
	BUDDY_REQUEST_ACTIONS(BuddyRequestActionScreen.class, null, EScreenSet.CONTACTS),
	GENBAND_BUDDY_REQUEST_ACTIONS(GenbandBuddyRequestActionScreen.class,null, EScreenSet.CONTACTS),
	CHOOSE_NUMBER_OF_XMPP_BUDDY(ChooseNumberOfXmppBuddyScreen.class, null, EScreenSet.CONTACTS),
	

	/**
	 * Only CALL_LOG_DETAILS has a parent; the BroadWorks and Genband list variants are roots, and
	 * the details entry points at the generic list.
	 */
	CALL_LOG_LIST(CallLogListScreen.class, null, EScreenSet.HISTORY),
	BROADWORKS_CALL_LOG_LIST(BroadWorksCallLogListScreen.class, null, EScreenSet.HISTORY),
	GENBAND_CALL_LOG_LIST(GenbandCallLogListScreen.class, null, EScreenSet.HISTORY),
	CALL_LOG_DETAILS(CallLogDetailsScreen.class, CALL_LOG_LIST, EScreenSet.HISTORY),

	/**
	 * CONVERSATION and CONVERSATION_V2 share CONVERSATION_LIST as parent, and GENBAND_CONVERSATION
	 * also names that generic list rather than GENBAND_CONVERSATION_LIST.
	 */
	CONVERSATION_LIST(ConversationListScreen.class, null, EScreenSet.CHAT),
	CONVERSATION(ConvScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
	CONVERSATION_V2(ConvScreenNew.class, CONVERSATION_LIST, EScreenSet.CHAT),
	PRESENCE_CHANGE(PresenceChangeScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
	GENBAND_CONVERSATION_LIST(GenbandConversationListScreen.class, null, EScreenSet.CHAT),
	GENBAND_CONVERSATION(GenbandConvScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),

	/**
	 * The Genband and BroadWorks display and edit entries name the generic CONTACT_LIST and
	 * CONTACT_DISPLAY as parents, not their own vendor list or display constants.
	 */
	GENBAND_CONTACT_LIST(GenbandContactsListScreen.class, null, EScreenSet.CONTACTS),
	BRIA_TEAMS_CONTACT_LIST(BriaTeamsContactListScreen.class, null, EScreenSet.CONTACTS),
	GENBAND_CONTACT_DISPLAY(GenbandContactDisplayScreen.class, CONTACT_LIST, EScreenSet.CONTACTS),
	GENBAND_CONTACT_EDIT(GenbandContactEditScreen.class, CONTACT_DISPLAY, EScreenSet.CONTACTS),
	
	BROAD_WORKS_CONTACT_LIST(BroadWorksContactListScreen.class,null,EScreenSet.CONTACTS),
	BROAD_WORKS_CONTACT_DISPLAY(BroadWorksContactDisplayScreen.class,CONTACT_LIST,EScreenSet.CONTACTS),
	BROAD_WORKS_CONTACT_EDIT(BroadWorksContactEditScreen.class,CONTACT_DISPLAY,EScreenSet.CONTACTS),

	/**
	 * GENERAL entries from here on have no parent.
	 */
	ACCOUNT_SELECT(AccountSelectScreen.class, null, EScreenSet.GENERAL),
	PHONE_ACTION_SELECT(PhoneNumberActionsScreen.class, null, EScreenSet.GENERAL),
	GENBAND_CALL_MODE_SCREEN(GenbandCallModeScreen.class, null , EScreenSet.GENERAL),
	QUICK_START(QuickStartScreen.class, null, EScreenSet.GENERAL),
	VOICE_MAIL(VoiceMailScreen.class, null, EScreenSet.GENERAL),
	CANNED_IM(CannedImScreen.class, null, EScreenSet.GENERAL),

	/**
	 * All three developer entries are direct children of SETTINGS.
	 */
	DEVELOPER_SCREEN(DeveloperScreen.class, SETTINGS, EScreenSet.SETTINGS),
	DEVELOPER_SETTINGS(DeveloperSettingsScreen.class, SETTINGS, EScreenSet.SETTINGS),
	DEV_SETTINGS_VIEWER(SettingsViewerScreen.class, SETTINGS, EScreenSet.SETTINGS),

	CONTACT_PICKER(ContactPickerScreen.class, null, EScreenSet.GENERAL),
	BUDDY_PICKER(BuddyPickerScreen.class, null, EScreenSet.GENERAL),
	FRIEND_PICKER(FriendPickerScreen.class, null, EScreenSet.GENERAL),
	FAVORITES_PICKER(FavoritePickerScreen.class, null, EScreenSet.GENERAL),
	SMS_PICKER(SmsPickerScreen.class, null, EScreenSet.GENERAL),
	CHAT_ROOMS_MEMBERS_PICKER_SCREEN(ChatRoomMembersPickerScreen.class, null, EScreenSet.GENERAL),

	/**
	 * The constant name differs from its class: presence selection reuses DialogListScreen.
	 */
	CONTACT_PRESENCE_SELECT(DialogListScreen.class, null, EScreenSet.GENERAL),

	DND(DoNotDisturbScreen.class, null, EScreenSet.GENERAL),
	WIFI_WARNING(WiFiWarningScreen.class, null, EScreenSet.GENERAL),

	PIN_ENTRY(PinEntryScreen.class, null, EScreenSet.GENERAL),
	
	GALLERY(GalleryScreen.class, null, EScreenSet.GENERAL),
	FILE_PICKER(FilePickerScreen.class, null, EScreenSet.GENERAL),

	DATA_COLLECTION_SCREEN(DataCollectionScreen.class, null, EScreenSet.GENERAL),
	APPLICATION_RATER_SCREEN(ApplicationRaterScreen.class, null, EScreenSet.GENERAL),
	/**
	 * The chat-room tree runs CONVERSATION_LIST to CHAT_ROOM_CONF_SCREEN, and CONVERSATION to
	 * CHAT_ROOM_DETAILS_SCREEN to the members, edit and notification entries;
	 * JOIN_CHAT_ROOM_SCREEN is a root. The semicolon after the last entry ends the constant list.
	 */
	CHAT_ROOM_CONF_SCREEN(ChatRoomConfScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
	CHAT_ROOM_DETAILS_SCREEN(ChatRoomDetailsScreen.class,CONVERSATION,EScreenSet.CHAT),
	CHAT_ROOM_MEMBERS_SCREEN(ChatRoomMembersScreen.class,CHAT_ROOM_DETAILS_SCREEN,EScreenSet.CHAT),
	JOIN_CHAT_ROOM_SCREEN(JoinRoomScreen.class,null,EScreenSet.CHAT),
	CHAT_ROOM_EDIT_SCREEN(ChatRoomEditScreen.class,CHAT_ROOM_DETAILS_SCREEN,EScreenSet.CHAT),
	CHAT_ROOM_NOTIFICATION_SETTINGS_SCREEN(ChatRoomNotificationsSettingsScreen.class,CHAT_ROOM_DETAILS_SCREEN,EScreenSet.CHAT);

	/**
	 * Screen class handed back by getScreenClass and shown by toString; it is set once in the
	 * constructor.
	 */
	private Class<? extends AbstractScreen> mClass;
	/**
	 * The only field with a setter; it starts as the constructor argument and setParent can
	 * replace it for the whole process.
	 */
	private EScreenList mParent;
	/**
	 * Group the screen belongs to; it is null only for the two coordinator constants.
	 */
	private EScreenSet mScreenSet;

	/**
	 * Enum constructors are implicitly private and run once per constant during class
	 * initialization, in declaration order.
	 */
	EScreenList(final Class<? extends AbstractScreen> clazz, final EScreenList parent, final EScreenSet set)
	{
		mClass = clazz;
		mParent = parent;
		mScreenSet = set;
	}

	@Override
	public Class<? extends AbstractScreen> getScreenClass()
	{
		return mClass;
	}

	@Override
	public IScreenEnum getParent()
	{
		return mParent;
	}

	/**
	 * Replaces this constant's parent on the shared instance, so every later getParent call on it,
	 * from any caller, returns the new value until it is set again.
	 */
	public void setParent(EScreenList parent)
	{
		mParent = parent;
	}

	@Override
	public String toString()
	{
		// For DIALER this yields "Screen name: DIALER | Class: DialerScreen".
		return "Screen name: " + name() + " | Class: " + mClass.getSimpleName();
	}

	/**
	 * Returns the EScreenSet given to the constructor through its IScreenSetEnum type.
	 */
	@NonNull
	@Override
	public IScreenSetEnum getScreenSet()
	{
		return mScreenSet;
	}
}

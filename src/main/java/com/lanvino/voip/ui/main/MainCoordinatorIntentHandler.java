/*
 * Routes intents from notifications, widgets, shortcuts, shares and call links to screens of the
 * main coordinator. handle() defers intents until the activity is resumed and has a coordinator,
 * skips intents already flagged as handled, then switches on the action. Most cases fill a Bundle
 * and navigate through the coordinator's flow. Active-call intents go to the VoIP service instead.
 * Unmatched actions are first checked as call URIs, then against the collaboration scheme, and
 * both kinds are handed to the shared presenter. One field keeps the latest mark-all-read
 * subscription so a repeat request can cancel it.
 */
package com.lanvino.voip.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.service.BriaVoipService;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConversationListDataProvider;
import com.lanvino.voip.ui.main.misc.EScreenList;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

public class MainCoordinatorIntentHandler extends AbstractIntentHandler {

	private static final String TAG = "MainCoordinatorIntentHandler";

	/**
	 * Latest mark-all-read subscription; markAllRead() disposes it before replacing it, so at most
	 * one is tracked at a time.
	 */
	@Nullable private Disposable mClearMissedCallsDisposable;
	/**
	 * Presenter shared with the coordinator; receives call attempts and collaboration-scheme
	 * intents.
	 */
	private final AbstractMainCoordinatorPresenter mPresenter;

	public MainCoordinatorIntentHandler(@NonNull Activity activity, @NonNull ScreenManager screenManager, @NonNull ICoordinator coordinator,
								 		AbstractMainCoordinatorPresenter sharedCoordinatorPresenter) {
		
		super(activity, screenManager, coordinator);
        mPresenter = sharedCoordinatorPresenter;
	}
	
	@Override
	@CheckResult
	public boolean handle(@NonNull Intent intent) {
		
		// Before the activity is resumed or while no coordinator exists, the intent is queued on
		// the screen manager and false is returned, so nothing below runs without a coordinator.
		if(getManager().getActivityState() != EActivityState.RESUMED || getCoordinator() == null) {
			getManager().queuePendingIntent(intent);
			Log.i(TAG, "Queued " + intent + ", activity was " + getManager().getActivityState() + ", coordinator was " + getCoordinator());

			return false;
		}
		
		// Interaction with Activity succeeded
		if(ScreenManager.hasHandledIntentFlag(intent)) {
			Log.i(TAG, "Intent " + intent + " already handled, not handling again!");
			return true;
		}

        if(ClientConfig.get().isDebugMode()) {
	        Log.d(TAG, "About to handle intent: " + intent);
        }
		// String.valueOf turns a null action or scheme into the text "null", so the string switch
		// never receives null, which would throw.
		String action = String.valueOf(intent.getAction());
		String scheme = String.valueOf(intent.getScheme());
		// One Bundle shared by all cases; cases that add nothing navigate with it empty.
		Bundle data = new Bundle();
		
		switch(action) {
			case "NOTIFICATION_REGISTERED_ACCOUNT":
			case "ACTION_WIDGET_SMP_PHONE":
			case "com.lanvino.voip.action.PHONE_TAB":
			case Intent.ACTION_CALL_BUTTON:
				if("ACTION_WIDGET_SMP_PHONE".equals(action)) {
					Analytics.send("widget_interaction");					
				}
				// On a Chromebook the dialer navigation is scheduled on the foreground executor
				// with a delay of 100 instead of running at once.
				if(Utils.System.isChromebook(getActivity())) {
					ThreadExecutors.scheduleForegroundWork(() ->
							getCoordinator().flow().goTo(EScreenList.DIALER),
							100);
				} else {
					getCoordinator().flow().goTo(EScreenList.DIALER);
				}
				return true;
			case "ACTION_WIDGET_SMP_CONTACTS":
				getCoordinator().flow().goTo(EScreenList.CONTACT_LIST);
				Analytics.send("widget_interaction");					
				return true;
			
			case "INTENT_ACTION_SHOW_CONTACT":
				// Defaults to the contact display. Only a BUDDIES filter with sub-type "XMPP"
				// switches to the buddy display; for example, BUDDIES with sub-type "SIP" still
				// opens CONTACT_DISPLAY.
				GlobalConstants.EContactsFilterType contactsFilterType = GlobalConstants.EContactsFilterType.CONTACTS;
				
				Bundle extras = intent.getExtras();
				EScreenList screenList = EScreenList.CONTACT_DISPLAY;
				// Missing extras are reported through CrashInDebug and no screen is opened, yet
				// the case still returns true.
				if (extras == null) {
					CrashInDebug.with(TAG,"intent.getExtras() is null. intent: " + intent);
				} else {
					
					if (extras.containsKey("CONTACT_TYPE")) {
						contactsFilterType = (GlobalConstants.EContactsFilterType) extras.getSerializable("CONTACT_TYPE");
					}
					
					if (contactsFilterType == GlobalConstants.EContactsFilterType.BUDDIES) {
						
						// The "" default keeps equals() from running on null when the sub-type is
						// absent.
						String displayBuddySubtype = extras.getString("CONTACT_SUB_TYPE", "");
						if (displayBuddySubtype.equals("XMPP")) {
							screenList = EScreenList.BUDDY_DISPLAY;
						}
					}

					getCoordinator().flow(extras).goTo(screenList);
				}
				return true;
			
			case "NOTIFICATION_UNREGISTERED_ACCOUNT":
			case "INTENT_ACTION_SHOW_ACCOUNTS":
				
				// When the accounts element is configured hidden, the account intents land on
				// settings instead.
				if (ClientConfig.get().getGuiVisibilities().get(EGuiElement.Accounts) == EGuiVisibility.Hidden) {
					getCoordinator().flow().goTo(EScreenList.SETTINGS);
				} else {
					getCoordinator().flow().goTo(EScreenList.ACCOUNT_LIST);
				}
				
				
				return true;
			case "NOTIFICATION_VOIP_VOICE_MAIL":
				String vmNumber = getVoicemailNumber();
				// With no voicemail number found, nothing opens but the intent still counts as
				// handled.
				if (vmNumber != null) {
					data.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), vmNumber);
					if (Utils.System.isChromebook(getActivity())) {
						ThreadExecutors.scheduleForegroundWork(() ->
								getCoordinator().flow(data).goTo(EScreenList.DIALER),
								100);
					} else {
						getCoordinator().flow(data).goTo(EScreenList.DIALER);
					}
				}
				return true;

			case "com.lanvino.voip.action.DECLINE_REMINDER": {
				String reminderName = intent.getStringExtra("KEY_CALL_REMINDER_NAME");
				String reminderDate = intent.getStringExtra("KEY_CALL_REMINDER_DATE");
				// The reminder name and date are passed on only when both are present; otherwise
				// the call log opens with an empty bundle.
				if (reminderName != null && reminderDate != null) {
					data.putString("KEY_CALL_REMINDER_NAME", reminderName);
					data.putString("KEY_CALL_REMINDER_DATE", reminderDate);
				}
				getCoordinator().flow(data).goTo(EScreenList.CALL_LOG_LIST);
				return true;
			}
				
			case "NOTIFICATION_VOIP_MISSED_CALL":
				getCoordinator().flow(data).goTo(EScreenList.CALL_LOG_LIST);
				return true;

			case "ACTION_WIDGET_SMP_CALL_LOG":
				getCoordinator().flow(data).goTo(EScreenList.CALL_LOG_LIST);
				Analytics.send("widget_interaction");
				return true;
			
			case "INTENT_ACTION_INCOMING_CALL":
			case "com.lanvino.voip.action.ACTIVE_CALL":
				// The call UI is requested only while calls exist and the service instance is
				// available; otherwise the intent is dropped as handled.
				if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0) {
					BriaVoipService bvs = BriaVoipService.get();
					if (bvs != null) {
						bvs.showCallUi(action);
					}
				}
				return true;
				
			case "DND_STATE_CHANGED":
				// During a call the DND screen from the call screen list is used; otherwise the
				// main DND screen.
				if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0) {
					getCoordinator().flow().goTo(ECallScreenList.DND);
				} else {
					getCoordinator().flow().goTo(EScreenList.DND);
				}
				return true;
			
			case "ACTION_WIDGET_SMP_IM":
				getCoordinator().flow().goTo(EScreenList.CONVERSATION_LIST);
				Analytics.send("widget_interaction");
				return true;
			
			case "ACTION_SEND_IM":  // sender is handled as a pre-check for SMS and IM.
			case "ACTION_SEND_SMS":

				String accName = intent.getStringExtra("SEND_SMS_FROM");
				Account acc = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(accName);

				// Opening the conversation needs a matching account, the account's SMS flag and
				// the global SMS setting. If any is missing, the intent is consumed without
				// navigation.
				if (acc != null && acc.getBool(EAccountSetting.IsSMS) && BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms)) {
					// Mark all missed calls read if requested

					boolean isMissedCall = intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false);
					String destNumber = intent.getStringExtra("SEND_SMS_TO");

					if (isMissedCall) {
						// Runs asynchronously; navigation below does not wait for the call log
						// update.
						markAllRead();
					}

					ArrayList<String> sms = new ArrayList<>();
					// The destination may be null when the extra is absent; the list still holds
					// that single entry.
					sms.add(destNumber);
					data.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
					data.putStringArrayList("SMS_NUMBERS", sms);
					data.putString("KEY_ACCOUNT", accName);

					getCoordinator().flow(data).goTo(EScreenList.CONVERSATION);
				}

				return true;

			// IM, SMS, file transfer or chat room notification
			case "INTENT_NOTIFICATION_FILE_TRANSFER":
			case "NOTIFICATION_UNREAD_IM":
			case "NOTIFICATION_UNREAD_SMS":
			case "INTENT_NOTIFICATION_UNREAD_CHAT_ROOM": {
				Analytics.send("im_unread_notification_click");


				boolean sessionKeyExist = false;
				// -1 marks an absent key; any value from 0 up counts as a real session, so a key
				// of 0 opens that conversation.
				long sessionKey = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", -1L);
				if (sessionKey >= 0) {
					sessionKeyExist = true;
				}

				if (sessionKeyExist) {
					// Chat room keys go under CHAT_ROOM and every other notification key under
					// CONVERSATION_ID.
					if ("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM".equals(action)) {
						data.putLong("CHAT_ROOM", sessionKey);
					} else {
						data.putLong("CONVERSATION_ID", sessionKey);
					}
					getCoordinator().flow(data).goTo(EScreenList.CONVERSATION);

				} else {
					//Show a conversation list if there is no valid session key
					if ("NOTIFICATION_UNREAD_IM".equals(action)) {
						data.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.IM);
					} else if ("NOTIFICATION_UNREAD_SMS".equals(action)) {
						data.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.SMS);
					} else if ("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM".equals(action)) {
						data.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.CHAT_ROOM);
					} else {
						data.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.IM);
					}
					getCoordinator().flow(data).goTo(EScreenList.CONVERSATION_LIST);
				}
				return true;
			}
			
			case "NOTIFICATION_NEW_BUDDY_REQUEST":
				getCoordinator().flow().goTo(EScreenList.CONTACT_LIST);
				return true;
			
			case "NOTIFICATION_HDA":
				getCoordinator().flow().goTo(EScreenList.HELP_DESK);
				return true;
			
			case "com.lanvino.voip.action.START_CHAT":
				
                Bundle startChatExtras = intent.getExtras();
                if (startChatExtras == null) {
                    CrashInDebug.with(TAG, "intent.getExtras() is null. intent: " + intent);
                    return true;
                }
				// Extras are copied into a new Bundle before being handed to the flow.
				getCoordinator().flow(new Bundle(startChatExtras)).goTo(EScreenList.CONVERSATION);
				
				return true;
				
			case "CALL_ACT_CALL_STATS":
				getCoordinator().flow().goTo(EScreenList.CALL_STATS);
				return true;
				
			//----------- SHORTCUTS -----------//
			case "FAST_SHORTCUT_ACTION_CALL":
				// The validation result is ignored, so a shortcut call intent always reports
				// handled even when it is not a valid call URI.
				handleCallActions(intent, action, scheme);
				return true;
			case "FAST_SHORTCUT_ACTION_MESSAGE":
				// The action string itself is stored as the value, marking to the conversation
				// list that it was opened from the message shortcut.
				data.putString("FAST_SHORTCUT_ACTION_MESSAGE", intent.getAction());
				getCoordinator().flow(data).goTo(EScreenList.CONVERSATION_LIST);
				return true;
				
				
			case Intent.ACTION_SEND:
				// text shared from another app
				return handleActionSend(intent);

			case "ACTION_WIDGET_SMP_SETTINGS":
				getCoordinator().flow().goTo(EScreenList.SETTINGS);
				Analytics.send("widget_interaction");
				return true;
				
			// ACTION_VIEW has no case of its own and falls into the default handling.
			case Intent.ACTION_VIEW:
				
			default: {
				
				// Call handling is tried before the collaboration scheme; if neither accepts the
				// intent it is logged and false is returned.
				if(handleCallActions(intent, action, scheme)) return true;
				if(handleOtherActions(intent, action, scheme)) return true;
				
				Log.e(TAG, "What's this? " + action + ": " + intent);
				return false;
			}
			
		}
	}

	/**
	 * Accepts only text/plain shares with non-empty EXTRA_TEXT, and opens the conversation list
	 * with a share flag and the text. The coordinator is checked again here because this method
	 * reads it on its own.
	 */
	private boolean handleActionSend(Intent intent) {
		ICoordinator coordinator = getCoordinator();
		if (coordinator == null) {
			CrashInDebug.with(TAG, "No coordinator..");
			return false;
		}

		if (!TextUtils.equals(intent.getType(), "text/plain")) {
			Log.fail(TAG, "Unsupported mime type: " + intent.getType());
			return false;
		}

		final String value = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (TextUtils.isEmpty(value)) {
			Log.d(TAG, "Empty string.");
			return false;
		}

		Bundle data = new Bundle();
		data.putBoolean("KEY_SHARE_TEXT", true);
		data.putString("KEY_SHARE_TEXT_VALUE", value);
		coordinator.flow(data).goTo(EScreenList.CONVERSATION_LIST);

		return true;
	}

	/**
	 * Picks the first account whose voicemail number is non-blank after trimming, else the primary
	 * account. Returns null when no account is found or its number is empty.
	 */
	private String getVoicemailNumber() {
		String vmNumber = null;

		Account acct = null;
		// try to find first configured voicemail number
		for (Account account : BriaGraph.INSTANCE.getAccounts().getAccounts()) {
			if (account.getStr(EAccountSetting.VMNumber) != null &&
					!account.getStr(EAccountSetting.VMNumber).trim().isEmpty()) {
				acct = account;
				break;
			}
		}
		
		if (acct == null) {
			// no account has a voicemail number, fall back to the primary account
			acct = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
		}

		if (acct != null) {
			vmNumber = acct.getStr(EAccountSetting.VMNumber);

			if (TextUtils.isEmpty(vmNumber)) {
				vmNumber = null;
			}
		}
		return vmNumber;
	}
			

	/**
	 * Matches the scheme against the collaboration scheme string resource and, on a match, passes
	 * the action and the intent's data URI to the presenter.
	 */
	private boolean handleOtherActions(@NonNull Intent intent, @NonNull String action, @NonNull String scheme) {
		if(scheme.equals(getActivity().getString(R.string.collaboration_scheme))) {
			mPresenter.handleVccsIntent(action, intent.getData());
			return true;
		}
		return false;
	}


	/**
	 * Builds the accepted action and scheme sets and lets the Validator decide whether this is a
	 * call intent. The package-specific actions have their prefix replaced by the running package
	 * name; for package "a.b" the first one becomes "a.b.action.CALL". Since attemptCall always
	 * returns true, the result equals the validation result.
	 */
	private boolean handleCallActions(@NonNull Intent intent, @NonNull String action, @NonNull String scheme) {
		List<String> actions = Arrays.asList(android.content.Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_CALL, Intent.ACTION_CALL_PRIVILEGED, "FAST_SHORTCUT_ACTION_CALL");
		// package-specific call actions
		List<String> actionsCompany = Arrays.asList("com.lanvino.voip.action.CALL".replace("com.lanvino.voip", getActivity().getPackageName()),
				"com.lanvino.voip.action.CALL_NATIVE_PROMPT".replace("com.lanvino.voip", getActivity().getPackageName()));

		Set<String> callActions = new HashSet<>(actions);
		callActions.addAll(actionsCompany);
		// Four fixed call schemes, joined below by three more read from string resources.
		List<String> schemes = Arrays.asList("cpctel", "tel", "sip", "callto");
		List<String> schemesCompany = Arrays.asList(getActivity().getString(R.string.CallIntentScheme1), getActivity().getString(R.string.CallIntentScheme2), getActivity().getString(R.string.CallIntentScheme3));

		Set<String> callSchemes = new HashSet<>(schemes);
		callSchemes.addAll(schemesCompany);

		boolean validCall = Validator.isValidCallUriScheme(action, scheme, callActions, callSchemes);

		Log.i(TAG, "Call intent validation: " + validCall);

		return validCall && attemptCall(intent);
	}

	/**
	 * A parse failure is logged and the presenter still gets the call request, with an absent
	 * Optional in place of the parsed result. The missed-call flag is read before parsing, so it
	 * is passed on either way.
	 */
	private boolean attemptCall(@NonNull Intent intent) {
		final boolean clearMissedCallNotification = intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false);
		CallIntentParseResult callIntentParse = null;
		try {
			callIntentParse = new CallIntentParseResult(intent);
		} catch (Exception e) {
			Log.w(TAG, "Error parsing call Intent " + intent, e);
		}

		mPresenter.attemptIntentCall(new AbstractMainCoordinatorPresenter.IntentCallInfo(Optional.fromNullable(callIntentParse), clearMissedCallNotification));
		return true;
	}

	/**
	 * Cancels any earlier mark-all-read subscription before starting a new one. Success needs no
	 * action, and errors are only logged.
	 */
	private void markAllRead() {
		dispose(mClearMissedCallsDisposable);

		mClearMissedCallsDisposable = BriaGraph.INSTANCE.getCallLogApi().markAllRead(true)
				.subscribe((Unit ignored) -> {
				}, (Throwable e) -> {
					Log.e(TAG, "CallLogApi error ", e);
				}) ;
	}

	/**
	 * Null-tolerant helper, so a call before any subscription exists is harmless.
	 */
	private void dispose(@Nullable Disposable disposable) {
		if (disposable != null) {
			disposable.dispose();
		}
	}
}

/*
 * Provides helpers for remote sync: main-thread timers that mark a string key as active for 10
 * seconds, and a started flag that resets itself after the same delay. It also has static checks
 * that combine global settings with an account's registration state and settings, builds and
 * parses account sync strings such as "sip:user@host", and splits keys of the form
 * "<accountType>|<server>". initialize() must run before any timer method, because the handler and
 * the map stay null until then.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.roomdb.entities.ChatData;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteSyncUtil {
    /**
     * REGEX_SEPARATOR escapes the pipe because String.split takes a regex, and a bare "|" would
     * match the empty string and split between every character.
     */
    public static final String SEPARATOR         = "|";
    public static final String REGEX_SEPARATOR   = "\\" + SEPARATOR;

    private         boolean                isAlreadyStarted;
    private         Handler                handler;
    /**
     * Maps each flag key to its pending timeout, so a key is present only from setTimer(key) until
     * its timeout, removeTimer or removeAllRunnables. contains() therefore reports whether the
     * 10-second flag is still active.
     */
    private         Map<String, Runnable>  runnables;


    /**
     * Calling this again replaces the handler and the map, and drops every key tracked so far.
     */
    public void initialize(){
        handler   = new Handler(Looper.getMainLooper());
        runnables = new HashMap<>();
    }

    public void setTimer(String flagKey){
        // The timeout removes whatever runnable the map holds for the key, and it also cancels
        // that runnable if it is a newer one. For example, if setTimer("k") is called at 0 s and
        // again at 5 s, the first timeout clears "k" at 10 s and cancels the second.
        Runnable timeoutRunnable = () -> {
            Runnable r = runnables.remove(flagKey);
            if(r != null){
                handler.removeCallbacks(r);
            }
        };
        // put replaces any earlier runnable for the same key without cancelling it, so the earlier
        // one still fires.
        runnables.put(flagKey, timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000);
    }

    /**
     * The reset is not stored in runnables, so removeTimer cannot cancel it; only
     * removeAllRunnables can. If this is called twice, the first reset still clears the flag 10 s
     * after the first call.
     */
    public void setTimer(){
        Runnable resetRunnable = () -> isAlreadyStarted = false;
        isAlreadyStarted = true;
        handler.postDelayed(resetRunnable, 10000);
    }

    public void removeTimer(String key){
        Runnable runnable = runnables.remove(key);
        if(runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public boolean contains(String key){
        return runnables.containsKey(key);
    }

    public void removeAllRunnables(){
        // A null token removes every callback posted to this handler, including a pending
        // started-flag reset, so isAlreadyStarted keeps its current value.
        handler.removeCallbacksAndMessages(null);
        runnables.clear();
    }

    public boolean isAlreadyStarted() {
        return isAlreadyStarted;
    }

    public void setIsAlreadyStarted(boolean isAlreadyStarted) {
        this.isAlreadyStarted = isAlreadyStarted;
    }

    public static boolean checkFeature() {
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureRemoteSync);
    }

    /**
     * Call-log sync needs both the global remote sync feature and the call-history sync setting.
     */
    public static boolean remoteSyncCallLogEnabled(){
        return checkFeature() && BriaGraph.INSTANCE.getSettings().getBool(ESetting.UseCallHistoryStrettoSync);
    }

    /**
     * Treats the chat's account id as user@domain and looks it up by type. If no account matches,
     * the null goes to the static overload, which returns false.
     */
    private boolean remoteSyncEnabled(String decompositeChatDestination, EAccountType accountType){
        return remoteSyncEnabled(BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.USER_AT_DOMAIN(decompositeChatDestination, accountType)));
    }

    public boolean remoteSyncEnabled(ImConversationData conversationData) {
        // Only one-to-one XMPP or SMS API conversations qualify. Group chats and other types
        // return false without any account lookup.
        if (conversationData == null || conversationData.isGroupChat() || (conversationData.getType() != ChatType.XMPP.getTypeId() && conversationData.getType() != ChatType.SMS_API.getTypeId())){
            return false;
        }

        return remoteSyncEnabled(conversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(conversationData.getType()));
    }

    public boolean remoteSyncEnabled(ChatData chatData) {
        // && binds tighter than ||, so this reads as null || (neither XMPP nor SMS_API). The null
        // test comes first, so getType is never called on null.
        if (chatData == null || chatData.getType() != ChatType.XMPP && chatData.getType() != ChatType.SMS_API)
            return false;

        return remoteSyncEnabled(chatData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(chatData.getType().getTypeId()));
    }

    /**
     * Needs the feature on and the account registered, plus either account-level remote sync, or
     * push notifications on an XMPP account. For example, a registered XMPP account with
     * RemoteSyncEnabled false and UsePushNotifications true returns true.
     */
    public static boolean remoteSyncEnabled(Account account) {
        return account !=  null && checkFeature() &&
                account.getState() == ERegistrationState.Registered &&
                (account.getBool(EAccountSetting.RemoteSyncEnabled) ||
                        (account.getType() == EAccountType.Xmpp && account.getBool(EAccountSetting.UsePushNotifications)));
    }

    /**
     * Has no null check, so account must be non-null.
     */
    public static boolean xmppPushEnabledWithNoProvisioning(Account account){
        return account.getType() == EAccountType.Xmpp && account.getBool(EAccountSetting.UsePushNotifications)
                && !BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureProvisioning);
    }

    /**
     * An SMS API account gives "tel:<user>", a SIP account gives "sip:user@domain", and every
     * other type falls through to "xmpp:". A port is removed by cutting the domain at its last
     * colon, so a domain of "host:5060" with user "u" gives "sip:u@host".
     */
    public static String createAccountSyncString(Account account){
        if(account.getType() == EAccountType.SmsApi){
            return "tel:" + account.getStr(EAccountSetting.UserName);
        }else if(account.getType() == EAccountType.Sip){
            String domain = account.getStr(EAccountSetting.Domain);
            return "sip:" + account.getStr(EAccountSetting.UserName) + "@" + (domain.contains(":") ?domain.substring(0, domain.lastIndexOf(":")): domain);
        }
        String domain = account.getStr(EAccountSetting.Domain);
        return "xmpp:" + account.getStr(EAccountSetting.UserName) + "@" + (domain.contains(":") ? domain.substring(0, domain.lastIndexOf(":")) : domain);
    }

    /**
     * Same rules as the Account overload, applied to AccountData.
     */
    public static String createAccountSyncString(AccountData accountData){
        if(accountData.getType() == EAccountType.SmsApi){
            return "tel:" + accountData.getStr(EAccountSetting.UserName);
        }else if(accountData.getType() == EAccountType.Sip){
            String domain = accountData.getStr(EAccountSetting.Domain);
            return "sip:" + accountData.getStr(EAccountSetting.UserName) + "@" + (domain.contains(":") ?domain.substring(0, domain.lastIndexOf(":")): domain);
        }
        String domain = accountData.getStr(EAccountSetting.Domain);
        return "xmpp:" + accountData.getStr(EAccountSetting.UserName) + "@" + (domain.contains(":") ? domain.substring(0, domain.lastIndexOf(":")) : domain);
    }

    /**
     * Looks up the account by user@domain and type; returns "" when no account matches,
     * otherwise passes it to the overload above.
     */
    public static String createAccountSyncString(String decompositeChatDestination, EAccountType accountType) {
         Account account = BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.USER_AT_DOMAIN(decompositeChatDestination, accountType));
         return account == null ? "" : createAccountSyncString(account);
    }

    /**
     * For the key "Sip|host" the result is "host". A key without the separator throws
     * ArrayIndexOutOfBoundsException here.
     */
    public static String getServerFromKey(String key){
        return key.split(REGEX_SEPARATOR)[1];
    }

    public static String getAccTypeFromKey(String key) {
        return key.split(REGEX_SEPARATOR)[0];
    }

    /**
     * Only a key whose type part equals EAccountType.Sip.name() maps to CALL_LOG. Every other
     * type, including unknown text, maps to MESSAGE.
     */
    public static ERemoteSyncType getRemoteSyncTypeFromKey(String key) {
        if (EAccountType.Sip.name().equals(getAccTypeFromKey(key))) {
            return ERemoteSyncType.CALL_LOG;
        } else {
            return ERemoteSyncType.MESSAGE;
        }
    }

    /**
     * Unlike remoteSyncEnabled(Account), this checks the XMPP channel's state, not the overall
     * account state. It needs RemoteSyncEnabled, since push alone is not enough, and it does not
     * read the feature setting.
     */
    public static List<Account> getActiveSyncableXmppAccounts(){
        return BriaGraph.INSTANCE.getAccounts().getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getType() == EAccountType.Xmpp && account.getChannelState(ERegistrationChannel.Xmpp).getState() == ERegistrationState.Registered && account.getBool(EAccountSetting.RemoteSyncEnabled);
            }
        });
    }

    /**
     * Returns "" for null, empty or colon-less input. syncType 2 keeps the text after the first
     * colon, and any other value keeps the text after the last colon. For "sip:u@host:5060",
     * syncType 2 gives "u@host:5060" and any other value gives "5060".
     */
    public static String parseAccountSyncString(String accountSyncString, int syncType) {
        if (TextUtils.isEmpty(accountSyncString) || !accountSyncString.contains(":")) {
            return "";
        } else {
            if (syncType == 2) {
                return accountSyncString.substring((accountSyncString.indexOf(":") + 1));
            }
            return accountSyncString.substring((accountSyncString.lastIndexOf(":") + 1));
        }
    }

    /**
     * Only 0 to 3 have labels; any other value gives "Unknown".
     */
    public static String getConnectionStateAsString(int connectionState){
        switch (connectionState){
            case 2 :
                return "Connected";
            case 1 :
                return "Connecting";
            case 0 :
                return "Disconnected";
            case 3 :
                return "Failed";
            default:
                return "Unknown";
        }
    }
}

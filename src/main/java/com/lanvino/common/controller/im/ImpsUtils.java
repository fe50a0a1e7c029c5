package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.roomdb.entities.ChatDataKt;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.rendator.sdk.SipInstantMessage;

import java.util.Calendar;
import java.util.UUID;

/**
 * Address helpers of the instant messaging code: user@domain forms, ports, schemes and resources.
 */
public class ImpsUtils {

    /** Whether the build offers instant messaging and presence. */
    public static boolean isImpsFeatureEnabled() {
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureImps);
    }

    /** Whether the user has instant messaging and presence turned on. */
    public static boolean isImpsEnabled() {
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.ImPresence);
    }

    /** "user@host:5060" gives "user@host"; a domain without a numeric port is returned as is. */
    public static String removePortFromDomain(String address) {
        if (address == null) return null;
        int colon = address.lastIndexOf(':');
        if (colon < 0 || colon < address.indexOf('@')) return address;
        String port = address.substring(colon + 1);
        if (port.isEmpty() || !port.matches("\\d+")) return address;
        return address.substring(0, colon);
    }

    /** "user@domain" gives "user". */
    public static String removeDomainFromAddress(String address) {
        if (address == null) return null;
        int at = address.indexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    /** The user part of an address, without scheme and domain: "sip:ann@host" gives "ann". */
    public static String getUsernameFromAddress(String address) {
        if (address == null) return null;
        return removeDomainFromAddress(removeScheme(address));
    }

    public static String getDomainFromAddress(String address) {
        return getDomainFromAddress(address, false);
    }

    /** The part after "@" (the whole address if it has none), with or without its port. */
    public static String getDomainFromAddress(String address, boolean removePort) {
        if (address == null) return null;
        String domain = address.substring(address.indexOf('@') + 1);
        return removePort ? removePortFromDomain(domain) : domain;
    }

    /** An address that already names a domain is kept; else "@domain" is added. */
    public static String getAddressWithDomain(String user, String domain) {
        if (user == null || user.contains("@")) return user;
        return user + "@" + domain;
    }

    public static String getAddressWithDomain(@NonNull Account account) {
        return getUserAtDomainForAccount(account);
    }

    /** The account's user@domain, domain as configured (its port included). */
    public static String getUserAtDomainForAccount(@NonNull Account account) {
        return account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain);
    }

    /** A roster address without its resource: "ann@host/phone" gives "ann@host". */
    public static String getRemoteAddress(String address) {
        if (address == null) return null;
        int slash = address.indexOf('/');
        return slash < 0 ? address : address.substring(0, slash);
    }

    /** A SIP URI reduced to user@host: no display name, angle brackets, scheme or parameters. */
    public static String cleanupUri(String uri) {
        if (uri == null) return null;
        return removeExtraStrFromAddress(removeScheme(uri));
    }

    /** Drops a display name and angle brackets, and any ";parameters" or "?headers". */
    public static String removeExtraStrFromAddress(String address) {
        if (address == null) return null;
        String result = address;
        int lt = result.indexOf('<');
        if (lt >= 0) {
            int gt = result.indexOf('>', lt);
            result = gt > lt ? result.substring(lt + 1, gt) : result.substring(lt + 1);
        }
        result = removeScheme(result.trim());
        int cut = result.length();
        for (char c : new char[]{';', '?'}) {
            int i = result.indexOf(c);
            if (i >= 0 && i < cut) cut = i;
        }
        return result.substring(0, cut);
    }

    private static String removeScheme(String address) {
        String lower = address.toLowerCase();
        for (String scheme : new String[]{"sips:", "sip:", "xmpp:", "tel:"}) {
            if (lower.startsWith(scheme)) return address.substring(scheme.length());
        }
        return address;
    }

    /** Local midnight at the start of the day of the given time, in milliseconds. */
    public static long getLocalMidnightTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The text ends with a surrogate pair (an emoji), so both chars must be removed together. */
    public static boolean isLast2CharEmoji(CharSequence text) {
        int length = text.length();
        return length >= 2 && Character.isHighSurrogate(text.charAt(length - 2))
                && Character.isLowSurrogate(text.charAt(length - 1));
    }

    /** The account type that carries a conversation of the given ChatType id. */
    public static EAccountType getAccountTypeFromConversationType(int conversationType) {
        for (ChatType type : ChatType.values()) {
            if (type.getTypeId() == conversationType) return ChatDataKt.getAccountType(type);
        }
        return ChatDataKt.getAccountType(ChatType.INVALID);
    }

    /** External id of a SIP message: its handle made unique across sessions. */
    public static String getSipMsgUniqueId(SipInstantMessage message) {
        return message.handle() + "_" + UUID.randomUUID();
    }
}

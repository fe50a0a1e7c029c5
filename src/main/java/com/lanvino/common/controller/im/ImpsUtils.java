/*
 * Static helpers for messaging. The feature checks read flags from the settings held by BriaGraph.
 * The string helpers take an address apart (scheme, display name, resource, domain, port) or join
 * its parts. The presence helpers map the user's status to the SDK's canned-presence index and
 * back, and rank statuses when a buddy's resources disagree. Most string helpers return null for
 * null input and return unchanged a string that lacks the part they remove.
 */
package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.roomdb.entities.ChatDataKt;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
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
        // Settings are read on each call, so a changed flag takes effect at once.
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
        // A colon before the '@' belongs to the user part, as in "sip:ann@host" (colon at 3, '@'
        // at 7), so the address stays unchanged.
        if (colon < 0 || colon < address.indexOf('@')) return address;
        String port = address.substring(colon + 1);
        // Only an all-digit suffix counts as a port: "host:abc" and "host:" stay as they are.
        if (port.isEmpty() || !port.matches("\\d+")) return address;
        return address.substring(0, colon);
    }

    /** "user@domain" gives "user". */
    public static String removeDomainFromAddress(String address) {
        if (address == null) return null;
        int at = address.indexOf('@');
        // Without '@' the whole string is the user part.
        return at < 0 ? address : address.substring(0, at);
    }

    /** The user part of an address, without scheme and domain: "sip:ann@host" gives "ann". */
    public static String getUsernameFromAddress(String address) {
        if (address == null) return null;
        // The scheme goes first; removing the domain first would leave the scheme on the user
        // part.
        return removeDomainFromAddress(removeScheme(address));
    }

    public static String getDomainFromAddress(String address) {
        // Keeps the port; see the two-argument form.
        return getDomainFromAddress(address, false);
    }

    /** The part after "@" (the whole address if it has none), with or without its port. */
    public static String getDomainFromAddress(String address, boolean removePort) {
        if (address == null) return null;
        // indexOf gives -1 without '@', so substring(0) keeps the whole address. For example,
        // "ann@host:5061" gives "host:5061", or "host" with removePort.
        String domain = address.substring(address.indexOf('@') + 1);
        return removePort ? removePortFromDomain(domain) : domain;
    }

    /** An address that already names a domain is kept; else "@domain" is added. */
    public static String getAddressWithDomain(String user, String domain) {
        // For example, ("ann", "host") gives "ann@host", while "ann@other" is returned as it is.
        if (user == null || user.contains("@")) return user;
        return user + "@" + domain;
    }

    public static String getAddressWithDomain(@NonNull Account account) {
        // Same as getUserAtDomainForAccount; the two-argument form's rule of keeping an existing
        // domain does not apply.
        return getUserAtDomainForAccount(account);
    }

    /** The account's user@domain, domain as configured (its port included). */
    public static String getUserAtDomainForAccount(@NonNull Account account) {
        // The domain keeps any port, such as "ann@host:5060"; Server.tryCreateFromString drops it
        // when a server is built.
        return account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain);
    }

    /**
     * The number an SMS goes to: the phone number without its domain and without the separators
     * people type, so "+1 (555) 010-2030" gives "+15550102030". An SMS API account keeps only
     * digits after a leading "+"; other accounts also keep "*" and "#". Addresses that are not
     * phone numbers only lose their domain.
     */
    public static String getSanitizedSMSNumber(@NonNull PhoneNumber phoneNumber, @NonNull Account account) {
        String number = phoneNumber.getNumber(false);
        // Addresses that are not phone numbers are returned before any filtering.
        if (phoneNumber.getMainType() != PhoneNumber.MainType.PHONE_NUMBER) return number;
        boolean keepKeys = account.getType() != EAccountType.SmsApi;
        StringBuilder sanitized = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // '+' survives only as the first kept char: "++1" gives "+1", "1+2" gives "12", and "
            // +1" gives "+1". Spaces, dashes and brackets fall through. With keepKeys false,
            // "*72#" gives "72".
            if (Character.isDigit(c) || (c == '+' && sanitized.length() == 0) || (keepKeys && (c == '*' || c == '#'))) {
                sanitized.append(c);
            }
        }
        return sanitized.toString();
    }

    /** A roster address without its resource: "ann@host/phone" gives "ann@host". */
    public static String getRemoteAddress(String address) {
        if (address == null) return null;
        int slash = address.indexOf('/');
        // The cut is at the first '/', so a resource that itself holds '/' is removed whole.
        return slash < 0 ? address : address.substring(0, slash);
    }

    /** A SIP URI reduced to user@host: no display name, angle brackets, scheme or parameters. */
    public static String cleanupUri(String uri) {
        if (uri == null) return null;
        // The scheme is removed here and again inside removeExtraStrFromAddress, so both
        // "sip:ann@host" and "\"Ann\" <sip:ann@host;transport=tcp>" give "ann@host".
        return removeExtraStrFromAddress(removeScheme(uri));
    }

    /** Drops a display name and angle brackets, and any ";parameters" or "?headers". */
    public static String removeExtraStrFromAddress(String address) {
        if (address == null) return null;
        String result = address;
        int lt = result.indexOf('<');
        if (lt >= 0) {
            int gt = result.indexOf('>', lt);
            // Text inside the first pair of angle brackets is kept; an unclosed '<' keeps
            // everything after it.
            result = gt > lt ? result.substring(lt + 1, gt) : result.substring(lt + 1);
        }
        // The scheme is removed only after the brackets, because the display-name form starts with
        // the name, not the scheme.
        result = removeScheme(result.trim());
        int cut = result.length();
        // The cut is at whichever of ';' or '?' comes first: "ann@host?subject=x;y" cuts at 8 and
        // gives "ann@host".
        for (char c : new char[]{';', '?'}) {
            int i = result.indexOf(c);
            if (i >= 0 && i < cut) cut = i;
        }
        return result.substring(0, cut);
    }

    private static String removeScheme(String address) {
        // The scheme match ignores case, but the rest keeps its case, and at most one scheme is
        // removed: "SIP:Ann@Host" gives "Ann@Host".
        String lower = address.toLowerCase();
        for (String scheme : new String[]{"sips:", "sip:", "xmpp:", "tel:"}) {
            if (lower.startsWith(scheme)) return address.substring(scheme.length());
        }
        return address;
    }

    /** Local midnight at the start of the day of the given time, in milliseconds. */
    public static long getLocalMidnightTime(long time) {
        // Uses the device's default time zone, so one instant can give different midnights on
        // devices in different zones. Setting the fields, rather than rounding the millis, honours
        // the zone offset: 14:30 local gives 00:00 of that local day.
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
        // Needs at least two chars; a lone trailing high or low surrogate gives false.
        int length = text.length();
        return length >= 2 && Character.isHighSurrogate(text.charAt(length - 2))
                && Character.isLowSurrogate(text.charAt(length - 1));
    }

    /** The account type that carries a conversation of the given ChatType id. */
    public static EAccountType getAccountTypeFromConversationType(int conversationType) {
        // Linear scan of ChatType ids; an id that matches none falls back to the account type of
        // ChatType.INVALID.
        for (ChatType type : ChatType.values()) {
            if (type.getTypeId() == conversationType) return ChatDataKt.getAccountType(type);
        }
        return ChatDataKt.getAccountType(ChatType.INVALID);
    }

    public static boolean isSmsEnabled() {
        // Same settings lookup as the IM checks, here for the SMS flag.
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms);
    }

    /**
     * The XMPP canned presences, by the number the SDK publishes for each; a roster resource
     * reports its presence type in the same numbers.
     */
    private static final EPresenceStatus[] XMPP_CANNED_PRESENCES = {
            EPresenceStatus.Available, EPresenceStatus.Away, EPresenceStatus.BeRightBack,
            EPresenceStatus.OutToLunch, EPresenceStatus.OnVacation, EPresenceStatus.Busy,
            EPresenceStatus.OnThePhone, EPresenceStatus.DoNotDisturb, EPresenceStatus.AppearOffline,
            EPresenceStatus.Offline};

    /** The canned presence to publish for the user's status; Connected is published as Available. */
    public static int getXmppSDKCannedPresenceFromUiPresence(EPresenceStatus status) {
        // Connected has no slot of its own in the table, so it gets Available's index, 0.
        EPresenceStatus published = status == EPresenceStatus.Connected ? EPresenceStatus.Available : status;
        for (int i = 0; i < XMPP_CANNED_PRESENCES.length; i++) {
            if (XMPP_CANNED_PRESENCES[i] == published) return i;
        }
        // A status missing from the table, such as Unknown, also gives 0, the same as Available.
        return 0;
    }

    public static EPresenceStatus getXmppUIPresenceStatusFromSDKCannedStatus(int cannedStatus) {
        // The bounds check keeps an out-of-range SDK value from throwing: 5 gives Busy, while -1
        // or 10 gives Unknown.
        return cannedStatus >= 0 && cannedStatus < XMPP_CANNED_PRESENCES.length ? XMPP_CANNED_PRESENCES[cannedStatus] : EPresenceStatus.Unknown;
    }

    /**
     * The status of one roster resource. Its presence type already names the canned presence, so
     * the user activity (general and specific) does not change it.
     */
    public static EPresenceStatus getXmppUIPresenceStatusFromJni(int presenceType, int generalActivityType, int specificActivityType) {
        return getXmppUIPresenceStatusFromSDKCannedStatus(presenceType);
    }

    /**
     * Which status wins when a buddy's resources differ: the higher number. Busy states win over
     * available ones, which win over away ones; offline and unknown states come last.
     */
    public static int getAggregationPriority(EPresenceStatus status) {
        // For example, resources reporting Away (2) and OnThePhone (5) show OnThePhone. Connected
        // ranks with Available, and AppearOffline, Offline and Unknown all fall to 0.
        switch (status) {
            case DoNotDisturb: return 6;
            case OnThePhone: return 5;
            case Busy: return 4;
            case Available:
            case Connected: return 3;
            case Away:
            case BeRightBack:
            case OutToLunch: return 2;
            case OnVacation: return 1;
            default: return 0;
        }
    }

    /** External id of a SIP message: its handle made unique across sessions. */
    public static String getSipMsgUniqueId(SipInstantMessage message) {
        // Each call draws a new random UUID, so two calls for one message give two different ids;
        // keep the first result rather than computing it again.
        return message.handle() + "_" + UUID.randomUUID();
    }
}

/*
 * Validates and normalizes the strings users dial, receive and enter: SIP user names, phone
 * numbers, IPv4 and IPv6 hosts and call intents. Every method is static and stateless and works
 * from precompiled patterns shared by all callers. Null or empty nullable input yields false or ""
 * rather than an exception. Phone checks strip layout characters with PATTERN_SEPARATORS before
 * matching PATTERN_PHONE_NUMBER, and the sanitizer and emergency check build on that same test, so
 * all three agree on what counts as a number.
 */
package com.lanvino.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rules for the addresses and numbers the user dials, receives and enters.
 */
public final class Validator {

    /** user@domain, where the domain is a host name or IPv4 address with an optional port. */
    public static final Pattern PATTERN_USER_AT_DOMAIN =
            Pattern.compile("^[^@\\s]+@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(:\\d{1,5})?$");

    /** A SIP user part (RFC 3261: unreserved, escaped and user-unreserved characters), with an optional @domain and sip: or sips: scheme. */
    private static final Pattern PATTERN_USER_NAME =
            Pattern.compile("^(sips?:)?([A-Za-z0-9\\-_.!~*'()&=+$,;?/]|%[0-9A-Fa-f]{2})+(@[A-Za-z0-9.\\-\\[\\]:]+)?$");

    /** Digits, * and #, with an optional leading +, and pauses (p, w or ,) between them. */
    private static final Pattern PATTERN_PHONE_NUMBER = Pattern.compile("^\\+?[0-9*#]+([pPwW,;]+[0-9*#]*)*$");

    /** Characters that only lay a number out: spaces, dashes, dots, slashes and brackets. */
    private static final Pattern PATTERN_SEPARATORS = Pattern.compile("[\\s\\-./()]");

    /**
     * Used by isNumeric and so by the number formatter; unlike the phone pattern it rejects *, #
     * and pauses, so "+1604" matches but "*72" does not.
     */
    private static final Pattern PATTERN_NUMERIC = Pattern.compile("^\\+?[0-9]+$");

    /**
     * Matched against a lowercased address, so the constant must stay lowercase for
     * isAnonymousAddress to find anything.
     */
    private static final String ANONYMOUS_DOMAIN = "@anonymous.invalid";

    /**
     * Private, so the class is never instantiated and only groups static helpers.
     */
    private Validator() {
    }

    /** A SIP user name, alone or as user@domain. */
    public static boolean isValidUserName(@Nullable String userName) {
        // The empty check comes first so that null never reaches the matcher; "sips:1001" and
        // "bob%20x" match, while "a b" fails on the space.
        return !TextUtils.isEmpty(userName) && PATTERN_USER_NAME.matcher(userName).matches();
    }

    /** A phone number: digits, *, # and pauses, a leading + and layout characters. */
    public static boolean isValidPhoneNumber(@Nullable String number) {
        // Layout characters are removed before matching, so "+1 (604) 555-1234" is checked as
        // "+16045551234" and passes, while "604-CALL" fails on its letters.
        return !TextUtils.isEmpty(number) && PATTERN_PHONE_NUMBER.matcher(PATTERN_SEPARATORS.matcher(number).replaceAll("")).matches();
    }

    /**
     * A phone number without its layout characters ("+1 (604) 555-1234" gives "+16045551234").
     * Anything that is no phone number is returned trimmed.
     */
    @NonNull
    public static String getSanitizedPhoneNumber(@Nullable String number) {
        if (number == null) {
            return "";
        }
        // Only valid numbers lose their separators; a SIP name such as "alice" comes back trimmed
        // but otherwise unchanged, so callers can pass either kind of target.
        return isValidPhoneNumber(number) ? PATTERN_SEPARATORS.matcher(number).replaceAll("") : number.trim();
    }

    /** Only the digits, +, * and # of the input; empty when there are none. */
    @NonNull
    public static String getNumericPhoneNumber(@Nullable String number) {
        if (number == null) {
            return "";
        }
        // Unlike getSanitizedPhoneNumber this drops pauses and accepts any input: "+1 (604)
        // 555-1234 p22" becomes "+1604555123422", and a + is kept wherever it appears, not only in
        // front.
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /** Digits only, with an optional leading +. */
    public static boolean isNumeric(@Nullable String s) {
        return !TextUtils.isEmpty(s) && PATTERN_NUMERIC.matcher(s).matches();
    }

    /** The input holds a letter. */
    public static boolean containsCharacters(@Nullable String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isLetter counts letters of any script, not only A to Z, so "é1" holds a
            // letter.
            if (Character.isLetter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The number, without its layout characters, is one of the emergency numbers. */
    public static boolean isEmergencyNumber(@Nullable List<String> emergencyNumbers, @Nullable String number) {
        if (emergencyNumbers == null || TextUtils.isEmpty(number)) {
            return false;
        }
        // Both sides go through the same sanitizing, so "9-1-1" matches a list entry "911"; input
        // that is no phone number is only trimmed and must then match exactly. Null list entries
        // are skipped.
        final String sanitized = getSanitizedPhoneNumber(number);
        for (String emergencyNumber : emergencyNumbers) {
            if (emergencyNumber != null && getSanitizedPhoneNumber(emergencyNumber).equals(sanitized)) {
                return true;
            }
        }
        return false;
    }

    /** An address in the anonymous domain of RFC 3323 (anonymous@anonymous.invalid). */
    public static boolean isAnonymousAddress(@Nullable String address) {
        return address != null && address.toLowerCase(Locale.US).contains(ANONYMOUS_DOMAIN);
    }

    /**
     * The host, with or without a port, is an IPv4 address of a private network (RFC 1918:
     * 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16).
     */
    public static boolean isPrivateIpv4(@Nullable String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        final int colon = host.indexOf(':');
        final String address = colon >= 0 && colon == host.lastIndexOf(':') ? host.substring(0, colon) : host;
        // The -1 limit keeps trailing empty parts, so "10.0.0." yields four parts with an empty
        // last one, which the digit check rejects.
        final String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        final int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            // At most three digits keeps parseInt from overflowing; leading zeros are allowed, so
            // "010" reads as 10.
            if (!parts[i].matches("\\d{1,3}")) {
                return false;
            }
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) {
                return false;
            }
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    /** A textual IPv6 address (RFC 4291, section 2.2), with "::" and a trailing IPv4 part allowed. */
    public static boolean isValidIpv6Address(@Nullable String address) {
        if (TextUtils.isEmpty(address) || address.indexOf(':') < 0) {
            return false;
        }
        final int doubleColon = address.indexOf("::");
        // Searching again one past the first "::" catches "1::2::3" and also ":::", whose second
        // "::" starts at index 1.
        if (doubleColon >= 0 && address.indexOf("::", doubleColon + 1) >= 0) {
            return false;
        }
        // The -1 limit keeps the empty groups that "::" and leading or trailing colons produce;
        // the loop skips them in counting and the checks below judge them.
        final String[] groups = address.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            final String group = groups[i];
            if (group.isEmpty()) {
                continue;
            }
            if (i == groups.length - 1 && group.indexOf('.') >= 0) {
                if (!isIpv4(group)) {
                    return false;
                }
                count += 2;
            } else if (group.matches("[0-9A-Fa-f]{1,4}")) {
                count++;
            } else {
                return false;
            }
        }
        // Without "::" all eight groups must be spelled out: "1:2:3:4:5:6:7:8" counts 8 and
        // passes, while seven groups fail.
        if (doubleColon < 0) {
            // no empty group may appear without "::"
            for (String group : groups) {
                if (group.isEmpty()) {
                    return false;
                }
            }
            return count == 8;
        }
        // ':' may stand alone only as part of "::", at the start or end
        if ((address.startsWith(":") && !address.startsWith("::")) || (address.endsWith(":") && !address.endsWith("::"))) {
            return false;
        }
        // "::" must stand for at least one zero group, so fewer than eight explicit groups are
        // required; "::" alone counts 0 and passes.
        return count < 8;
    }

    /**
     * A call intent is valid when its action is one of the call actions and its URI scheme one of
     * the call schemes.
     */
    public static boolean isValidCallUriScheme(@Nullable String action, @Nullable String scheme,
                                               @NonNull Set<String> callActions, @NonNull Set<String> callSchemes) {
        // Only the scheme is lowercased, so callSchemes must hold lowercase entries while actions
        // must match exactly; a "TEL" scheme matches "tel".
        return action != null && scheme != null && callActions.contains(action) && callSchemes.contains(scheme.toLowerCase(Locale.US));
    }

    /**
     * A North American number as shown on Metaswitch builds: ten digits give "(604) 555-1234",
     * eleven starting with 1 give "1 (604) 555-1234"; other numbers are returned as given.
     */
    @NonNull
    public static String getMetaswitchFormattedNumber(@NonNull String number) {
        // An eleven-digit number starting with 1 drops the 1 and formats the rest, so
        // "16045551234" gives "1 (604) 555-1234".
        if (number.length() == 11 && number.charAt(0) == '1' && isNumeric(number)) {
            return "1 " + getMetaswitchFormattedNumber(number.substring(1));
        }
        // isNumeric allows a leading +, so the '+' test keeps a ten-character "+604555123"
        // unformatted.
        if (number.length() == 10 && isNumeric(number) && number.charAt(0) != '+') {
            return "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6);
        }
        return number;
    }

    /**
     * Used by isValidIpv6Address for a trailing dotted part: four parts, each of one to three
     * digits and at most 255, with no port handling.
     */
    private static boolean isIpv4(String address) {
        final String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}

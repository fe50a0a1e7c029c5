/*
 * Picks a SIP contact string apart with plain index searches. The display name is handled first,
 * then the scheme; the last '@' then splits user from host, and the host is cut at parameters,
 * headers and port. Null input leaves all three fields empty.
 */
package com.lanvino.common.util.sip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Parses SIP contacts such as {@code "Alice" <sip:alice@example.com:5060;transport=tcp>}.
 */
public final class SipUri {

    private SipUri() {
    }

    /** The user and domain parts of a SIP contact. */
    public static final class ParsedSipContactInfos {
        /** The user part, "" when the contact has none. */
        @NonNull
        public String userName = "";
        /** The host part without port or parameters, "" when the contact has none. */
        @NonNull
        public String domain = "";
        /** The display name before the angle brackets, without quotes, "" when the contact has none. */
        @NonNull
        public String displayName = "";
    }

    /**
     * Splits the contact into user and domain. The display name, angle brackets, the sip:, sips:
     * or tel: scheme, the port and any parameters or headers are dropped.
     */
    @NonNull
    public static ParsedSipContactInfos parseSipContact(@Nullable String contact) {
        final ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (contact == null) {
            return infos;
        }
        String uri = contact.trim();
        final int open = uri.indexOf('<');
        if (open >= 0) {
            // Only one quote at each end is removed; text before '<' that has no quotes is kept as
            // it is.
            infos.displayName = uri.substring(0, open).trim().replaceAll("^\"|\"$", "");
            final int close = uri.indexOf('>', open);
            // Without a closing '>', the rest of the string is taken as the URI.
            uri = close > open ? uri.substring(open + 1, close) : uri.substring(open + 1);
        }
        final int colon = uri.indexOf(':');
        if (colon >= 0) {
            final String scheme = uri.substring(0, colon).toLowerCase(java.util.Locale.US);
            // The scheme is compared case-insensitively, so "SIP:" is removed too.
            if (scheme.equals("sip") || scheme.equals("sips") || scheme.equals("tel")) {
                uri = uri.substring(colon + 1);
            }
        }
        // The last '@' is used, so an '@' inside the user part stays in the user name.
        final int at = uri.lastIndexOf('@');
        String user = at >= 0 ? uri.substring(0, at) : "";
        String host = at >= 0 ? uri.substring(at + 1) : uri;
        // user parameters (";...") belong to the user part only when there is a host
        final int userParams = user.indexOf(';');
        if (userParams >= 0) {
            user = user.substring(0, userParams);
        }
        host = cut(host, ';');
        host = cut(host, '?');
        if (host.startsWith("[")) {
            final int end = host.indexOf(']');
            // An IPv6 host keeps its brackets and loses any port after them, so "[::1]:5060" gives
            // "[::1]". Without ']' the host is left as it is.
            host = end > 0 ? host.substring(0, end + 1) : host;
        } else {
            host = cut(host, ':');
        }
        if (at < 0) {
            // a tel: URI or a bare number has no domain
            if (!host.contains(".") && !host.startsWith("[")) {
                user = host;
                host = "";
            }
        }
        infos.userName = user;
        infos.domain = host;
        return infos;
    }

    private static String cut(String s, char c) {
        final int index = s.indexOf(c);
        return index >= 0 ? s.substring(0, index) : s;
    }
}

package com.lanvino.common.controller.collaboration.utils.matcher;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

/**
 * Key for matched participants; two keys are equal when ids match and either the SIP number or the
 * XMPP JID match, with two nulls counting as a match.
 */
public class MatcherKey {
    public @Nullable String xmppJid = null;
    public @Nullable String sipNumber = null;
    public int id;

    private boolean equals(@Nullable String a, @Nullable String b) {
        return (a == null && b == null) || (a != null && b != null && a.equals(b));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MatcherKey) {
            MatcherKey otherKey = (MatcherKey) obj;

            return this.id == otherKey.id && (equals(otherKey.sipNumber, sipNumber) || equals(otherKey.xmppJid, xmppJid));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines id and both addresses, so keys equal only through one shared address can still
        // hash differently and miss in hashed lookups.
        return this.id ^
                String.valueOf(this.xmppJid).hashCode() ^
                String.valueOf(this.sipNumber).hashCode();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Unset addresses print as "null".
        return String.format("[%d]{[SIP:%s],[XMPP:%s]}", this.id, this.sipNumber, this.xmppJid);
    }
}

package com.lanvino.common.controller.collaboration.utils.matcher;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

/**
 * Key for matched participants; two keys are equal when ids match and either the SIP number or the
 * XMPP JID match, with two nulls counting as no match.
 */
public class MatcherKey {
    public @Nullable String xmppJid = null;
    public @Nullable String sipNumber = null;
    public int id;

    private boolean equals(@Nullable String a, @Nullable String b) {
        return a != null && a.equals(b);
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
        // Uses only the id, since keys equal through either address always share the same id.
        return this.id;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Unset addresses print as "null".
        return String.format("[%d]{[SIP:%s],[XMPP:%s]}", this.id, this.sipNumber, this.xmppJid);
    }
}

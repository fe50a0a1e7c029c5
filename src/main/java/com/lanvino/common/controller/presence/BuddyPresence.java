/*
 * Holds one party's fixed presence and derives from it the text to show and whether the party
 * counts as online.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

import static com.lanvino.common.controller.presence.refactoring.EPresenceStatus.*;

/** Presence of a remote party: a status and the note the party set. */
public class BuddyPresence {

    private final EPresenceStatus mStatus;
    private final String mNote;

    public BuddyPresence(EPresenceStatus status, String note) {
        mStatus = status;
        // A null note is stored as an empty string, so getPresenceNote needs no null check on it.
        mNote = note == null ? "" : note;
    }

    public EPresenceStatus getStatus() {
        return mStatus;
    }

    /** The note the party set, or the status text when there is none. */
    public String getPresenceNote(Context context) {
        if (!TextUtils.isEmpty(mNote)) {
            return mNote;
        }
        return mStatus != null ? mStatus.getString(context) : "";
    }

    public boolean isStatusOnline() {
        // Online means any non-null status outside this list of offline, blocked, pending and
        // unknown-like values, so any other enum value counts as online.
        return mStatus != null
                && mStatus != Offline
                && mStatus != AppearOffline
                && mStatus != Unknown
                && mStatus != PendingAuthorization
                && mStatus != Blocked
                && mStatus != OfflinePending
                && mStatus != OfflineForbidden
                && mStatus != Indeterminate;
    }
}

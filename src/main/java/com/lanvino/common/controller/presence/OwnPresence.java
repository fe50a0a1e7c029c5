/*
 * Holds the user's own presence status with a note capped at PRESENCE_MAX_NOTE characters, and
 * decides which statuses count as offline.
 */
package com.lanvino.common.controller.presence;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.util.im.SdkStringCutter;

import static com.lanvino.common.controller.presence.refactoring.EPresenceStatus.*;

public class OwnPresence {

    public static final int PRESENCE_MAX_NOTE = 64;

    private String mPresenceNote;
    private EPresenceStatus mStatus;

    public OwnPresence(EPresenceStatus status, String note) {
        mStatus = status;
        // A null note is stored as an empty string. Notes longer than 64 characters are shortened
        // by SdkStringCutter, and shorter ones are kept as given.
        if (note == null) {
            note = "";
        }
        note = note.length() > PRESENCE_MAX_NOTE ? SdkStringCutter.INSTANCE.truncate(note, PRESENCE_MAX_NOTE) : note;
        mPresenceNote = note;
    }

    /**
     * Eight statuses count as offline, among them AppearOffline, Blocked and Indeterminate. Every
     * other status counts as online.
     */
    public boolean isStatusOffline() {
        return mStatus == Offline
                || mStatus == AppearOffline
                || mStatus == Unknown
                || mStatus == PendingAuthorization
                || mStatus == Blocked
                || mStatus == OfflinePending
                || mStatus == OfflineForbidden
                || mStatus == Indeterminate;
    }

    public EPresenceStatus getStatus() {
        return mStatus;
    }

    /* Do not return null if presence note is empty, to simplify the logic */
    @NonNull
    public String getRealPresenceNote() {
        return !TextUtils.isEmpty(mPresenceNote) ? mPresenceNote : "";
    }

    @NonNull
    @Override
    public String toString() {
        return "Status: " + mStatus
                + " Note: " + mPresenceNote;
    }
}

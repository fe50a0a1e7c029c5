/*
 * Saves the user's own presence into the ImPresenceData setting as one string and rebuilds it from
 * there. The string is the status ordinal, then the #!#!# separator, then the URL-encoded note, so
 * a stored value depends on the declaration order of EPresenceStatus. Reading returns a missing
 * Optional when nothing usable is stored. When parts do not parse, it falls back to Unknown status
 * or the still-encoded note.
 */
package com.lanvino.common.controller.presence;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Optional;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class OwnPresenceRepository {

    private static final String TAG = "OwnPresenceRepository";

    private final ISettings<ESetting> mSettings;

    public OwnPresenceRepository(ISettings<ESetting> settings) {
        mSettings = settings;
    }

    public void savePresenceToSettings(@NonNull OwnPresence presence) {
        String saveStr = "";
        saveStr += presence.getStatus().ordinal();
        saveStr += FIELD_SEPARATOR;

        String note = presence.getRealPresenceNote();
        String notePart = "";
        try {
            // URL encoding turns '#' and '!' into %23 and %21, so the encoded note cannot contain
            // the separator. Example: ordinal 3 with note "At lunch" is stored as 3#!#!#At+lunch.
            notePart = URLEncoder.encode(note, "UTF-8");
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
        saveStr += notePart;
        mSettings.set(ESetting.ImPresenceData, saveStr);
    }

    @NonNull
    public Optional<OwnPresence> getPresenceFromSettings() {
        String presence = mSettings.getStr(ESetting.ImPresenceData);
        if (TextUtils.isEmpty(presence)) {
            return Optional.missing();
        }
        // A value equal to the bare separator would split into zero parts, leaving no status to
        // read.
        if (presence.equals(FIELD_SEPARATOR)) {
            return Optional.missing();
        }
        if (!presence.contains(FIELD_SEPARATOR)) {
            return Optional.missing();
        }
        String[] presenceParts = presence.split(FIELD_SEPARATOR);
        String statusStr = presenceParts[0];

        EPresenceStatus status = getPresenceStatus(statusStr);

        String note = "";
        // An empty note leaves nothing after the separator, and split drops that trailing empty
        // string, so the note stays empty.
        if (presenceParts.length > 1) {
            note = presenceParts[1];
            try {
                note = URLDecoder.decode(note, "UTF-8");
            } catch (Exception e) {
                CrashInDebug.with(TAG, e);
            }
        }
        return Optional.strict(new OwnPresence(status, note));
    }

    /* Save presence in settings with format:
     * First string - presence status value's ordinal number,
     * then separator for fields,
     * then encoded String with presence note - note may be empty
     */
    private static final String FIELD_SEPARATOR = "#!#!#";

    /**
     * Returns the constant whose ordinal equals the parsed number. An out-of-range number yields
     * Unknown, and so does non-numeric text, which is also reported through CrashInDebug.
     */
    private EPresenceStatus getPresenceStatus(String statusStr) {
        EPresenceStatus status = EPresenceStatus.Unknown;
        try {
            int ordinal = Integer.parseInt(statusStr);
            for (EPresenceStatus eStatus : EPresenceStatus.values()) {
                if (eStatus.ordinal() == ordinal) {
                    status = eStatus;
                    break;
                }
            }
        } catch (Exception e) {
            String msg = "statusStr: " + statusStr;
            CrashInDebug.with(TAG, new RuntimeException(msg, e));
        }
        return status;
    }
}

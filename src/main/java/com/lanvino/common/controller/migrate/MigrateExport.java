/*
 * Serves another app's import over intents. Each request intent names a request, a Messenger for
 * the reply and a session id. handleRequest checks those three extras, opens a session on
 * discover, then checks the id and key before reading settings, call log, IM or contacts through
 * their migration helpers, sending one reply per request. mSessionId and mSessionKey hold the
 * single open session: a new discover replaces it and an end-session request clears it, so only
 * the latest requester is served.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.calllog.db.migration.CallLogRoomDbMigrationHelper;
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.im.migrate.ImDbStorioMigrationHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * The export side of a migration: answers the requests MigrateImport of another app sends. A
 * discover request opens a session and hands out its key; every later request must carry the same
 * session id and key, or it is denied. Replies go to the requester's Messenger with the
 * MigrateConst message codes.
 */
public class MigrateExport {
    private static final String TAG = "MigrateExport";

    private final Context mContext;
    /**
     * Both session fields are null until the first discover and again after an end-session
     * request; while they are null, every request other than discover is denied.
     */
    private String mSessionId;
    private String mSessionKey;

    public MigrateExport(Context context) {
        mContext = context;
    }

    public void handleRequest(Settings settings, Intent intent, IAccounts accounts) {
        String request = intent.getStringExtra(MigrateConst.INTENT_EXTRA_REQUEST);
        Messenger messenger = intent.getParcelableExtra(MigrateConst.INTENT_EXTRA_MESSENGER);
        String sessionId = intent.getStringExtra(MigrateConst.INTENT_EXTRA_SESSION_ID);
        // A reply needs both the Messenger and the session id, so a request missing any of the
        // three extras is only logged and gets no answer.
        if (request == null || messenger == null || sessionId == null) {
            Log.e(TAG, "handleRequest - incomplete request: " + intent);
            return;
        }
        Log.d(TAG, "handleRequest - " + request);

        if (MigrateConst.INTENT_EXTRA_REQUEST_DISCOVER.equals(request)) {
            mSessionId = sessionId;
            // The key is a fresh random UUID string, unrelated to the requester's id; the
            // requester learns it only from this reply.
            mSessionKey = MigrateUtil.generateSessionId();
            Bundle data = new Bundle();
            data.putParcelable(MigrateConst.RESPONSE_DATA, new MigrateUtil.DiscoverResponse(mSessionKey));
            reply(messenger, MigrateConst.MSG_DISCOVER_RESPONSE, sessionId, data);
            return;
        }

        String sessionKey = intent.getStringExtra(MigrateConst.INTENT_EXTRA_SESSION_KEY);
        // The session id must equal the one from discover and the key must be the one handed out.
        // For example, after a discover with id A, a request with id A and a wrong key is denied,
        // and so is one with id B. Before any discover mSessionKey is null, so every request is
        // denied.
        if (!TextUtils.equals(sessionId, mSessionId) || mSessionKey == null || !mSessionKey.equals(sessionKey)) {
            Log.e(TAG, "handleRequest - unknown session, request denied");
            // A denial carries only the session id, in an otherwise empty bundle.
            reply(messenger, MigrateConst.MSG_REQUEST_DENIED, sessionId, new Bundle());
            return;
        }

        Bundle data = new Bundle();
        switch (request) {
            case MigrateConst.INTENT_EXTRA_REQUEST_GET_SETTINGS:
                // This flag is set alongside the current-format list that readSettings builds, one
                // GetSettingsResponse_new per name.
                data.putBoolean(MigrateConst.RESPONSE_DATA_NEW_SETTINGS, true);
                // A request without a settings name array gets an empty list back.
                data.putParcelableArrayList(MigrateConst.RESPONSE_DATA,
                        readSettings(settings, intent.getStringArrayExtra(MigrateConst.INTENT_EXTRA_SETTINGS)));
                reply(messenger, MigrateConst.MSG_GET_SETTINGS_RESPONSE, sessionId, data);
                break;
            case MigrateConst.INTENT_EXTRA_REQUEST_GET_CALLLOG:
                data.putParcelableArrayList(MigrateConst.RESPONSE_DATA, CallLogRoomDbMigrationHelper.migrateRead(mContext));
                reply(messenger, MigrateConst.MSG_GET_CALLLOG_RESPONSE, sessionId, data);
                break;
            case MigrateConst.INTENT_EXTRA_REQUEST_GET_IM:
                data.putParcelableArrayList(MigrateConst.RESPONSE_DATA, ImDbStorioMigrationHelper.migrateImRead(mContext));
                reply(messenger, MigrateConst.MSG_GET_IM_STORIO_RESPONSE, sessionId, data);
                break;
            case MigrateConst.INTENT_EXTRA_REQUEST_GET_CONTACTS:
                // Contacts go back as a single Parcelable; settings, call log and IM go back as
                // lists.
                data.putParcelable(MigrateConst.RESPONSE_DATA, ContactDbMigrationHelper.migrateContactsRead());
                reply(messenger, MigrateConst.MSG_GET_CONTACTS_RESPONSE, sessionId, data);
                break;
            case MigrateConst.INTENT_EXTRA_REQUEST_END_SESSION:
                // Ending the session sends no reply; any later request is denied until the next
                // discover.
                mSessionId = null;
                mSessionKey = null;
                break;
            default:
                // An unknown request in a valid session is only logged, and the requester gets no
                // reply.
                Log.e(TAG, "handleRequest - unknown request: " + request);
        }
    }

    /** The requested settings in the current format; a name this app does not know gets a null type. */
    private ArrayList<MigrateUtil.GetSettingsResponse_new> readSettings(Settings settings, String[] names) {
        ArrayList<MigrateUtil.GetSettingsResponse_new> result = new ArrayList<>();
        if (names == null) {
            return result;
        }
        for (String name : names) {
            ESetting setting;
            try {
                // Enum.valueOf throws IllegalArgumentException for a name this app's ESetting
                // lacks.
                setting = ESetting.valueOf(name);
            } catch (IllegalArgumentException ex) {
                // An unknown name is still answered, with null type and value, so the list keeps
                // every requested name in the requested order.
                result.add(new MigrateUtil.GetSettingsResponse_new(name, null, null));
                continue;
            }
            AbstractSettingValue<?> value = settings.getSettingValue(setting);
            // The type id comes from the setting's type, and the value is serialized to one
            // string.
            result.add(new MigrateUtil.GetSettingsResponse_new(name, setting.getType().getTypeId(), value.serialize()));
        }
        return result;
    }

    private void reply(Messenger messenger, int what, String sessionId, Bundle data) {
        // Message.obtain takes a message from the platform's pool; the code tells the requester
        // which response this is.
        Message msg = Message.obtain(null, what);
        // The session id is added to every reply's bundle, denials included, so the requester can
        // match the reply to its session.
        data.putString(MigrateConst.RESPONSE_SESSION_ID, sessionId);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException ex) {
            // A failed send is logged and not retried; handleRequest returns normally.
            Log.e(TAG, "reply - could not send message " + what + ": " + ex);
        }
    }
}

/*
 * Runs an import session that pulls data from another installed app through intents and a
 * Messenger. sendRequest sends a discover request to the other app's migration service, and every
 * reply comes back into MessengerHandler. The handler checks the session ID and the current state,
 * writes the received data locally and then calls sendNextRequest. That method takes the next
 * requested block (settings, call log, IM or contacts) from a queue, or ends the session with
 * ImportSuccess when the queue is empty. Every state change is reported to the observer. A
 * 30-second timeout is armed after each block request, and once a final state is reached all later
 * messages are dropped.
 */
package com.lanvino.common.controller.migrate;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.lanvino.common.controller.calllog.db.migration.CallLogRoomDbMigrationHelper;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.im.db.ImDbDirectSQLiteMigrationHelper;
import com.lanvino.common.controller.im.migrate.ImDbStorioMigrationHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.upgrade.SettingsUpgradeHelper;
import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingType_v1;
import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingValue_v1;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.jsoup.helper.StringUtil;

public class MigrateImport {
    public static final String TAG = "MigrateImport";

    /**
     * The context is held weakly, and every request and every local write calls get() on it.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Read once in the constructor; sendGetSettingsRequest uses it to choose which list of setting
     * names it asks for.
     */
    private final String mPackageName;
    private EMigrateApp mImportApp;
    /**
     * Class name of the remote service, chosen by EMigrateApp from the installed version of the
     * remote app; every request intent uses it as its component.
     */
    private String mServicePath;
    /**
     * Set only when a valid discover reply arrives; every later request sends its sessionKey, so
     * no block request may be sent before the discover reply.
     */
    private MigrateUtil.DiscoverResponse mDiscoverResponse;

    private IMigrateImportStateObserver mObserver;
    /**
     * Current step of the session; handleMessage uses it to reject replies that arrive out of
     * order and to ignore everything after a final state.
     */
    private EMigrateImportState mImportState;
    private ISettings<ESetting> mSettings;
    /**
     * A new ID is made for each sendRequest call. Replies and timeout messages must carry it under
     * "response_session_id" or they are dropped, so messages left over from an earlier session are
     * ignored.
     */
    private String mImportSessionId;
    /**
     * Blocks still to request, in the order the caller gave; sendNextRequest removes them from the
     * front.
     */
    private ArrayList<EImportBlock> mImportBlocks;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs MigrateImport; that thread needs a Looper.
     */
    private Handler mHandler = new MessengerHandler();
    /**
     * Sent in every request as "migrate_messenger" so the remote service can post its replies into
     * MessengerHandler.handleMessage.
     */
    private Messenger mMessenger = new Messenger(mHandler);

    /**
     * Created once in sendRequest for the remote service component; each send passes its own
     * intent with the action and extras for that request.
     */
    PendingIntent mPendingIntent;

    /**
     * Only stores the context and this app's package name; the session starts with sendRequest.
     */
    public MigrateImport(Context context) {
        mContextRef = new WeakReference<>(context);
        mPackageName = context.getApplicationContext().getPackageName();
    }

    /**
     * Starts a session. A null blocks array returns at once with no state change and no observer
     * call. The array is copied, so later changes to it have no effect. An empty array still sends
     * the discover request; after the reply, sendNextRequest finds the queue empty and goes
     * straight to the end-session request and ImportSuccess. For example, {Settings, Contacts}
     * gives discover, get settings, get contacts, end session.
     */
    public void sendRequest(EMigrateApp app, ISettings<ESetting> settings, IMigrateImportStateObserver callback, EImportBlock[] blocks) {
        if (blocks == null) {
            return;
        }
        mImportBlocks = new ArrayList<>(blocks.length);
        mImportBlocks.addAll(Arrays.asList(blocks));

        mImportApp = app;

        // Looks up the installed version of the remote app through the package manager, so that
        // the service path fits that version.
        mServicePath = mImportApp.getServicePath(MigrateUtil.getVersionNumber(mContextRef.get().getPackageManager(), mImportApp.getPackageName()));

        mSettings = settings;
        mObserver = callback;

        Intent i = new Intent();
        i.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        mPendingIntent = PendingIntent.getService(mContextRef.get(), 0, i, 0);

        i.setAction("migrate");
        i.putExtra("request", "request_discover");
        i.putExtra("migrate_messenger", mMessenger);
        // A fresh ID is made before sending, so replies still arriving for a previous session now
        // fail the session check.
        mImportSessionId = MigrateUtil.generateSessionId();
        i.putExtra("migrate_session_id", mImportSessionId);

        Log.d(TAG, "Sending request with: " + i + ", extras: " + i.getExtras());

        try {
            // A canceled send is only logged. The state still becomes DiscoverRequestSent and the
            // timeout is armed, so with no reply the session ends in RequestTimeout after 30
            // seconds.
            mPendingIntent.send(mContextRef.get(), 0, i);
        }
        catch (PendingIntent.CanceledException ex) {
            Log.e(TAG, "sendRequest - exception while sending pending intent: " + ex);
        }

        // Replies come through the handler's message queue, so when sendRequest runs on the
        // handler's thread a reply can only be handled after this state is set.
        setImportState(EMigrateImportState.DiscoverRequestSent);

        setupTimeout();
    }

    /**
     * Schedules MSG_TIMEOUT to this same handler after 30 seconds. It carries the current session ID
     * so it passes the session check in handleMessage. Each response handler calls
     * removeMessages(MSG_TIMEOUT) before moving on, so only the request still waiting can time out.
     */
    private void setupTimeout() {
        Message msg = Message.obtain();
        msg.what = MigrateConst.MSG_TIMEOUT;
        Bundle data = new Bundle(1);
        data.putString("response_session_id", mImportSessionId);
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 30000L);
    }

    /**
     * Notifies the observer at once on every change, including the intermediate Received and
     * Processed steps; with no observer the change is silent.
     */
    private void setImportState(EMigrateImportState state) {
        mImportState = state;
        if (mObserver != null) {
            mObserver.onImportStateChanged(mImportState);
        }
    }

    /**
     * Called after each reply has been processed. If the queue is empty, the end-session request
     * is sent and the state becomes the final ImportSuccess, with no timeout armed. Otherwise the
     * head block is removed, its request is sent, and the matching RequestSent state is set; that
     * state is the one the reply case in handleMessage checks for.
     */
    private void sendNextRequest() {
        if (mImportBlocks.size() == 0) {
            sendEndSessionRequest();
            setImportState(EMigrateImportState.ImportSuccess);
        }
        else {
            EImportBlock bl = mImportBlocks.remove(0);
            // The switch has no default case; it covers all four EImportBlock constants.
            switch (bl) {
                case Settings:
                    sendGetSettingsRequest();
                    setImportState(EMigrateImportState.GetSettingsRequestSent);
                    break;
                case CallLog:
                    sendGetCallLogRequest();
                    setImportState(EMigrateImportState.GetCallLogsRequestSent);
                    break;
                case Contacts:
                    sendGetContactsRequest();
                    setImportState(EMigrateImportState.GetContactsRequestSent);
                    break;
                case Im:
                    sendGetImRequest();
                    setImportState(EMigrateImportState.GetImRequestSent);
                    break;
            }

            // Armed for every block request; the reply case for the previous request has already
            // removed the earlier timeout.
            setupTimeout();
        }
    }

    /**
     * Asks the remote app for specific settings, sent by name as an array of enum constant names
     * under "migrate_settings".
     */
    private void sendGetSettingsRequest() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        i.setAction("migrate");
        i.putExtra("request", "request_get_settngs");
        i.putExtra("migrate_messenger", mMessenger);
        i.putExtra("migrate_session_id", mImportSessionId);
        i.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        String settings[];
        // False when this app's package name is blank; only the user settings list is requested
        // then.
        boolean ownersMigrate = !(StringUtil.isBlank(mPackageName));
        if (!ownersMigrate) {
            Log.e(TAG, "The package name of the importing application could not have been obtained. Importing the smallest set of settings.");
        }
        // The generic settings are appended only when this app's package name equals this exact
        // value. For example, 3 user settings and 2 generic ones give an array of 5: user names at
        // 0 to 2 and generic names at 3 and 4.
        if (ownersMigrate && (mPackageName.equals("com.rendator.bria"))) {
            settings = new String[MigrateConst.USER_SETTINGS.length + MigrateConst.GENERIC_USER_SETTINGS.length];
            for (int k = 0; k < MigrateConst.USER_SETTINGS.length; k++) {
                settings[k] = MigrateConst.USER_SETTINGS[k].name();
            }

            // k indexes the generic list and j the target array, starting just after the user
            // settings.
            for (int k = 0, j = MigrateConst.USER_SETTINGS.length, max = MigrateConst.GENERIC_USER_SETTINGS.length + j; j < max; j++, k++) {
                settings[j] = MigrateConst.GENERIC_USER_SETTINGS[k].name();
            }
        } else {
            settings = new String[MigrateConst.USER_SETTINGS.length];
            for (int k = 0; k < MigrateConst.USER_SETTINGS.length; k++) {
                settings[k] = MigrateConst.USER_SETTINGS[k].name();
            }
        }

        i.putExtra("migrate_settings", settings);
        try {
            mPendingIntent.send(mContextRef.get(), 0, i);
        }
        catch (PendingIntent.CanceledException ex) {
            Log.e(TAG, "sendGetSettingsRequest - exception while sending pending intent: " + ex);
        }
    }

    /**
     * Carries only the session ID and key; the request names no filter, so what is returned is up
     * to the remote service.
     */
    private void sendGetCallLogRequest() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        i.setAction("migrate");
        i.putExtra("request", "request_get_calllog");
        i.putExtra("migrate_messenger", mMessenger);
        i.putExtra("migrate_session_id", mImportSessionId);
        i.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContextRef.get(), 0, i);
        } catch (PendingIntent.CanceledException ex) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + ex);
        }
    }

    /**
     * Built like the call log request, with only the request name changed.
     */
    private void sendGetImRequest() {

        Intent i = new Intent();
        i.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        i.setAction("migrate");
        i.putExtra("request", "request_get_im");
        i.putExtra("migrate_messenger", mMessenger);
        i.putExtra("migrate_session_id", mImportSessionId);
        i.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContextRef.get(), 0, i);
        }
        catch (PendingIntent.CanceledException ex) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + ex);
        }
    }

    /**
     * Built like the other block requests; the reply is a single parcel rather than a list.
     */
    private void sendGetContactsRequest() {

        Intent i = new Intent();
        i.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        i.setAction("migrate");
        i.putExtra("request", "request_get_contacts");
        i.putExtra("migrate_messenger", mMessenger);
        i.putExtra("migrate_session_id", mImportSessionId);
        i.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContextRef.get(), 0, i);
        }
        catch (PendingIntent.CanceledException ex) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + ex);
        }
    }

    /**
     * Tells the remote service the session is over. No timeout is armed afterwards, and because
     * ImportSuccess is final, handleMessage drops anything that arrives later.
     */
    private void sendEndSessionRequest() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(mImportApp.getPackageName(), mServicePath));
        i.setAction("migrate");
        i.putExtra("request", "request_end_session");
        i.putExtra("migrate_messenger", mMessenger);
        i.putExtra("migrate_session_id", mImportSessionId);
        i.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContextRef.get(), 0, i);
        }
        catch (PendingIntent.CanceledException ex) {
            Log.e(TAG, "sendEndSessionRequest - exception while sending pending intent: " + ex);
        }
    }

    /**
     * Handles the older settings reply format. For each entry it skips a null type (the setting
     * does not exist remotely), builds a v1 value of the reported type and deserializes the string
     * into it, skipping the entry if that throws. It then converts the value to the current
     * setting type of the matching ESetting and stores it.
     */
    private void importSettings(Bundle data) {
        // The class loader must be set before reading the parcelable list, or the bundle cannot
        // rebuild the response class.
        data.setClassLoader(MigrateUtil.GetSettingsResponse.class.getClassLoader());
        ArrayList<MigrateUtil.GetSettingsResponse> settings = data.getParcelableArrayList("response_data");
        if (settings == null) {
            Log.e(TAG, "importSettings - Invalid get settings response");
            return;
        }

        Iterator<MigrateUtil.GetSettingsResponse> iterator = settings.iterator();
        while (iterator.hasNext()) {
            MigrateUtil.GetSettingsResponse respSetting = iterator.next();
            
            if (respSetting.type == null) {
                Log.w(TAG, "importSettings - setting do not exist in remote app: " + respSetting.setting);
                continue;
            }

            SettingType_v1 type = SettingType_v1.getType(respSetting.type);
            SettingValue_v1 val = type.getInstance();
            try {
                val.deserialize(respSetting.value);
            }
            catch (Exception ex) {
                Log.w(TAG, "importSettings - could not deserialize setting value for setting: " + respSetting.setting);
                Log.w(TAG, "importSettings - exception: " + ex);
                continue;
            }
            ESetting b2bSett = ESetting.valueOf(respSetting.setting);
            // newSettingValue converts the v1 value to the type that the local ESetting declares,
            // so a setting whose type changed between formats is still stored as the local type.
            mSettings.set(b2bSett, val.newSettingValue(b2bSett.getType()));
        }

        // Runs after the loop, even if every entry was skipped, but not when the list was null
        // because of the early return. It is passed the settings store and the account templates
        // from the app graph.
        SettingsUpgradeHelper.addMissingAccSettingDefaultValuesFromBranding(mSettings,
                BriaGraph.INSTANCE.getSettings().getAccountTemplatesProvider().getAccountTemplates());
    }

    /**
     * Handles the newer settings format, which the reply marks with "response_data_new_settings".
     * Each value deserializes straight into the current setting type and is stored without
     * conversion; null types and values that fail to parse are skipped, as in the older path.
     */
    private void importSettings_new(Bundle data) {
        data.setClassLoader(MigrateUtil.GetSettingsResponse_new.class.getClassLoader());
        ArrayList<MigrateUtil.GetSettingsResponse_new> settings = data.getParcelableArrayList("response_data");
        if (settings == null) {
            Log.e(TAG, "importSettings_new - Invalid get settings response");
            return;
        }

        Iterator<MigrateUtil.GetSettingsResponse_new> iterator = settings.iterator();
        while (iterator.hasNext()) {
            MigrateUtil.GetSettingsResponse_new respSetting = iterator.next();
            
            if (respSetting.type == null) {
                Log.w(TAG, "importSettings_new - setting do not exist in remote app: " + respSetting.setting);
                continue;
            }

            SettingType new_type = SettingType.getType(respSetting.type);
            AbstractSettingValue val = new_type.getInstance();
            try {
                val.deserialize(respSetting.value);
            }
            catch (Exception ex) {
                Log.w(TAG, "importSettings_new - could not deserialize setting value for setting: " + respSetting.setting);
                Log.w(TAG, "importSettings_new - exception: " + ex);
                continue;
            }

            ESetting b2bSett = ESetting.valueOf(respSetting.setting);
            mSettings.set(b2bSett, val);

        }

        SettingsUpgradeHelper.addMissingAccSettingDefaultValuesFromBranding(mSettings,
                BriaGraph.INSTANCE.getSettings().getAccountTemplatesProvider().getAccountTemplates());
    }

    /**
     * Receives both the remote replies and the local timeout message on the handler's Looper
     * thread; every state change after sendRequest starts here or in the call log callbacks.
     */
    private class MessengerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Before sendRequest the state is null, and after a final state it is frozen, so in
            // both cases every message is ignored, including a late timeout.
            if (mImportState == null || mImportState.isFinalState()) {
                Log.e(TAG, "handleMessage - Can not handle message in sate: " + mImportState);
                return;
            }

            Bundle data = msg.getData();
            // Set for the discover reply type before the first read; the other cases set the
            // loader for their own parcel types.
            data.setClassLoader(MigrateUtil.DiscoverResponse.class.getClassLoader());
            String responseSessionId = data.getString("response_session_id");

            // Timeout messages carry the session ID too (see setupTimeout), so a timeout left over
            // from an earlier session is dropped here.
            if (mImportSessionId == null || !mImportSessionId.equals(responseSessionId)) {
                Log.e(TAG, "handleMessage - Invalid response session ID");
                return;
            }

            switch (msg.what) {
                case MigrateConst.MSG_DISCOVER_RESPONSE: { // discover response
                    // Each reply is accepted only in its matching RequestSent state. A duplicate
                    // finds the state already moved on and is ignored.
                    if (mImportState != EMigrateImportState.DiscoverRequestSent) {
                        Log.e(TAG, "handleMessage - Discover response received in invalid state: " + mImportState);
                        return;
                    }

                    MigrateUtil.DiscoverResponse response = data.getParcelable("response_data");
                    // A missing payload returns without removing the timeout, so unless a valid
                    // reply comes first the session ends in RequestTimeout. The other reply cases
                    // follow the same rule.
                    if (response == null) {
                        Log.e(TAG, "handleMessage - Invalid discover response");
                        return;
                    }

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.DiscoverResponseReceived);

                    // Stored before sendNextRequest because the next request reads sessionKey from
                    // it.
                    mDiscoverResponse = response;
                    
                    sendNextRequest();
                    break;
                }
                case MigrateConst.MSG_GET_SETTINGS_RESPONSE: { // settings response
                    if (mImportState != EMigrateImportState.GetSettingsRequestSent) {
                        Log.e(TAG, "handleMessage - Get settings response received in invalid state: " + mImportState);
                        return;
                    }

                    // A missing flag reads as false and selects the older parser, importSettings.
                    boolean new_type = data.getBoolean("response_data_new_settings", false);

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.GetSettingsResponseReceived);

                    if (new_type) {
                        importSettings_new(data);
                    } else {
                        importSettings(data);
                    }

                    // Set even when the settings list was null and nothing was imported, so the
                    // session still moves on to the next block.
                    setImportState(EMigrateImportState.GetSettingsResponseProcessed);

                    sendNextRequest();
                    break;
                }
                case MigrateConst.MSG_GET_CALLLOG_RESPONSE: { // call log response
                    Log.d(TAG, "MSG_GET_CALLLOG_RESPONSE start...");
                    // Set for the call log parcel class before the list is read.
                    data.setClassLoader(CallLogRoomDbMigrationHelper.CallLogParcel.class.getClassLoader());
                    if (mImportState != EMigrateImportState.GetCallLogsRequestSent) {
                        Log.e(TAG, "handleMessage - MSG_GET_CALLLOG_RESPONSE received in invalid state: " + mImportState);
                        return;
                    }

                    ArrayList<CallLogRoomDbMigrationHelper.CallLogParcel> callLogs = data.getParcelableArrayList("response_data");
                    if (callLogs == null) {
                        Log.e(TAG, "handleMessage - MSG_GET_CALLLOG_RESPONSE invalid RESPONSE_DATA");
                        return;
                    }

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.GetCallLogsResponseReceived);

                    // The call log rows are written at once on this thread. The recording upgrade
                    // then runs on an IO thread. The state stays GetCallLogsResponseReceived, with
                    // no timeout armed, until the upgrade finishes on the main thread. If the
                    // upgrade fails, the error is logged and the session still moves on.
                    CallLogRoomDbMigrationHelper.migrateWrite(mContextRef.get(), callLogs);
                    Observable.fromCallable(() -> RecordingUtils.upgradeFromBria(mContextRef.get(), mImportApp.getAppName()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isDone -> {
                                        setImportState(EMigrateImportState.GetCallLogsResponseProcessed);
                                        sendNextRequest();
                                    },
                                    error -> {
                                        Log.e(TAG, "MSG_GET_CALLLOG_RESPONSE error", error);
                                        setImportState(EMigrateImportState.GetCallLogsResponseProcessed);
                                        sendNextRequest();
                                    });

                    // Logged as soon as the background step is scheduled, before it has finished.
                    Log.d(TAG, "MSG_GET_CALLLOG_RESPONSE done");

                    break;
                }
                // Older call log format: a different parcel class, written by migrateWriteOld,
                // then followed by the same background step as the newer format.
                case MigrateConst.MSG_GET_CALLLOG_OLD_RESPONSE: { // call log response in the old format
                    Log.d(TAG, "MSG_GET_CALLLOG_OLD_RESPONSE start...");
                    data.setClassLoader(CallLogDbMigrationHelper.CallLogParcel.class.getClassLoader());
                    if (mImportState != EMigrateImportState.GetCallLogsRequestSent) {
                        Log.e(TAG, "handleMessage - MSG_GET_CALLLOG_OLD_RESPONSE received in invalid state: " + mImportState);
                        return;
                    }

                    ArrayList<CallLogDbMigrationHelper.CallLogParcel> callLogs = data.getParcelableArrayList("response_data");
                    if (callLogs == null) {
                        Log.e(TAG, "handleMessage - MSG_GET_CALLLOG_OLD_RESPONSE invalid RESPONSE_DATA");
                        return;
                    }

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.GetCallLogsResponseReceived);

                    CallLogRoomDbMigrationHelper.migrateWriteOld(mContextRef.get(), callLogs);

                    // As in the newer format, the session continues only from these callbacks, on
                    // the main thread.
                    Observable.fromCallable(() -> RecordingUtils.upgradeFromBria(mContextRef.get(), mImportApp.getAppName()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isDone -> {
                                        setImportState(EMigrateImportState.GetCallLogsResponseProcessed);
                                        sendNextRequest();
                                    },
                                    error -> {
                                        Log.e(TAG, "MSG_GET_CALLLOG_OLD_RESPONSE error", error);
                                        setImportState(EMigrateImportState.GetCallLogsResponseProcessed);
                                        sendNextRequest();
                                    });
                    Log.d(TAG, "MSG_GET_CALLLOG_OLD_RESPONSE done");
                    break;
                }
                // IM rows are written on this thread before the next request is sent, so the whole
                // write happens between two messages.
                case MigrateConst.MSG_GET_IM_RESPONSE: { // IM response
                    data.setClassLoader(ImDbDirectSQLiteMigrationHelper.ImDbParcel.class.getClassLoader());
                    if (mImportState != EMigrateImportState.GetImRequestSent) {
                        Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + mImportState);
                        return;
                    }

                    ArrayList<ImDbDirectSQLiteMigrationHelper.ImDbParcel> imParcels = data.getParcelableArrayList("response_data");
                    if (imParcels == null) {
                        Log.e(TAG, "handleMessage - Invalid get IM response");
                        return;
                    }

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.GetImResponseReceived);

                    ImDbDirectSQLiteMigrationHelper.migrateImWrite(mContextRef.get(), imParcels, mImportApp);

                    setImportState(EMigrateImportState.GetImResponseProcessed);

                    sendNextRequest();

                    break;
                }
                // The older IM format uses another parcel class and helper; both IM cases accept a
                // reply only in GetImRequestSent.
                case MigrateConst.MSG_GET_IM_STORIO_RESPONSE: { // IM response in the old format
                    data.setClassLoader(ImDbStorioMigrationHelper.ImDbStorioParcel.class.getClassLoader());
                    if (mImportState != EMigrateImportState.GetImRequestSent) {
                        Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + mImportState);
                        return;
                    }

                    ArrayList<ImDbStorioMigrationHelper.ImDbStorioParcel> imParcels = data.getParcelableArrayList("response_data");
                    if (imParcels == null) {
                        Log.e(TAG, "handleMessage - Invalid get IM response");
                        return;
                    }

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.GetImResponseReceived);

                    ImDbStorioMigrationHelper.migrateImWrite(mContextRef.get(), imParcels, mImportApp);

                    setImportState(EMigrateImportState.GetImResponseProcessed);

                    sendNextRequest();

                    break;
                }
                // Contacts arrive as one parcel and are written on this thread.
                case MigrateConst.MSG_GET_CONTACTS_RESPONSE: { // contacts response
                    data.setClassLoader(ContactDbMigrationHelper.ContactDbParcel.class.getClassLoader());
                    if (mImportState != EMigrateImportState.GetContactsRequestSent) {
                        // Both error messages here say IM, but this branch handles the contacts
                        // reply.
                        Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + mImportState);
                        return;
                    }

                    ContactDbMigrationHelper.ContactDbParcel contacts = data.getParcelable("response_data");
                    if (contacts == null) {
                        Log.e(TAG, "handleMessage - Invalid get IM response");
                        return;
                    }

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.GetContactsResponseReceived);

                    ContactDbMigrationHelper.migrateContactsWrite(contacts);

                    setImportState(EMigrateImportState.GetContactsResponseProcessed);

                    sendNextRequest();

                    break;
                }
                // A denial is accepted only while the settings request is waiting. In any other
                // state it is logged and ignored, and the armed timeout stays. RequestDenied is
                // final, and no end-session request is sent.
                case MigrateConst.MSG_REQUEST_DENIED: { // request denied
                    if (mImportState != EMigrateImportState.GetSettingsRequestSent) {
                        Log.e(TAG, "handleMessage - Denied response received in invalid state: " + mImportState);
                        return;
                    }

                    mHandler.removeMessages(MigrateConst.MSG_TIMEOUT);

                    setImportState(EMigrateImportState.RequestDenied);
                    break;
                }
                // A timeout counts only while a request is waiting; in a Received or Processed
                // state it is logged and ignored. RequestTimeout is final, and no end-session
                // request is sent.
                case MigrateConst.MSG_TIMEOUT: { // request timeout
                    if (mImportState != EMigrateImportState.DiscoverRequestSent &&
                            mImportState != EMigrateImportState.GetSettingsRequestSent &&
                            mImportState != EMigrateImportState.GetCallLogsRequestSent &&
                            mImportState != EMigrateImportState.GetContactsRequestSent &&
                            mImportState != EMigrateImportState.GetImRequestSent) {
                        Log.e(TAG, "handleMessage - Timeout received in invalid state: " + mImportState);
                        return;
                    }

                    Log.e(TAG, "handleMessage - Request timed out in state: " + mImportState);

                    setImportState(EMigrateImportState.RequestTimeout);
                    break;
                }
                // Unknown codes change neither the state nor the armed timeout.
                default:
                    Log.e(TAG, "handleMessage - Unknown message: " + msg.what);
            }
        }
    }

    /**
     * The order in the caller's array decides the order in which the blocks are requested.
     */
    public enum EImportBlock {
        Settings,
        CallLog,
        Im,
        Contacts,
    }

    /**
     * Each constant records whether it is final; a final state makes handleMessage ignore every
     * later message.
     */
    public static enum EMigrateImportState {
        DiscoverRequestSent(false),
        DiscoverResponseReceived(false),
        GetSettingsRequestSent(false),
        GetSettingsResponseReceived(false),
        GetSettingsResponseProcessed(false),
        GetCallLogsRequestSent(false),
        GetCallLogsResponseReceived(false),
        GetCallLogsResponseProcessed(false),
        GetImRequestSent(false),
        GetImResponseReceived(false),
        GetImResponseProcessed(false),
        GetContactsRequestSent(false),
        GetContactsResponseReceived(false),
        GetContactsResponseProcessed(false),
        /**
         * The only three final states: the session stops on timeout, on denial or after the
         * end-session request.
         */
        RequestTimeout(true),
        RequestDenied(true),
        ImportSuccess(true),
        ;

        private boolean mFinalState;

        EMigrateImportState(boolean isFinalState) {
            mFinalState = isFinalState;
        }

        public boolean isFinalState() {
            return mFinalState;
        }
    }

    /**
     * Called synchronously from setImportState, on the thread that called sendRequest, on the
     * handler thread, or on the main thread from the call log callbacks.
     */
    public interface IMigrateImportStateObserver {
        public void onImportStateChanged(EMigrateImportState state);
    }
}

/*
 * Imports conversations and messages from the owner's previous IM database into the new store
 * behind IImData. convert reads the legacy file read-only on an io thread, turns each conversation
 * row and its message rows into new-store entities, and hands them to the main thread.
 * Conversations the store already holds get their messages directly. New ones are added, and their
 * messages wait in a map keyed by type and remote key until the conversation-added stream reports
 * the stored conversation with its id. setupConvert must run first, and successful completion
 * marks conversations and messages as converted.
 */
package com.lanvino.common.controller.im.storiodb.convert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ImDbConverter {

    private static final String TAG = "ImDbConverter";

    /**
     * getPreviousDbName fills in the owner, so "alice" maps to IM{alice}.db.
     */
    private static final String PREV_DATABASE_NAME = "IM{%s}.db";

    private final Context mContext;
    private final String mOwner;

    /**
     * Holds messages of converted conversations that the new store did not yet contain, keyed by
     * createRemoteKeyType. Each entry waits until the conversation-added stream reports the stored
     * conversation and its id.
     */
    private HashMap<String, ArrayList<InstantMessageData>> mMapConversationImData = new HashMap<>();
    private Disposable mDisposable;
    private IImData mImData;

    public ImDbConverter(Context context, String owner) {
        Log.d(TAG, "ImDbConverter");
        mContext = context;
        mOwner = owner;
    }

    /**
     * The subscription is made before convert runs, because convert's onNext calls addConversation
     * and depends on this stream to attach the parked messages. Errors from the added stream are
     * dropped.
     */
    public void setupConvert(IImData imData) {
        mImData = imData;

        mDisposable = mImData.getObservableOnConversationAdded()
                .subscribe(imConversationData -> {
                    // When an added conversation matches a parked key, every parked message takes
                    // the new conversation's id in place of the legacy one and the batch is added.
                    // The key is then removed, so a later addition with the same key adds nothing.
                    if (mMapConversationImData.containsKey(createRemoteKeyType(imConversationData.getRemoteKey(), imConversationData.getType()))) {

                        ArrayList<InstantMessageData> messages = mMapConversationImData
                                .get(createRemoteKeyType(imConversationData.getRemoteKey(), imConversationData.getType()));
                        for (InstantMessageData message : messages) {
                            message.setConversationId(imConversationData.getId());
                        }
                        mImData.addMessages(messages);
                        mMapConversationImData.remove(createRemoteKeyType(imConversationData.getRemoteKey(), imConversationData.getType()));
                    }
                }, error -> {});

        convert();
    }

    /**
     * Reading happens on an io thread and delivery on the main thread. Only conversations with at
     * least one message are emitted, and their messages come in ascending time order.
     */
    private void convert() {
        Observable.<Pair<ImConversationData, ArrayList<InstantMessageData>>>create(emitter -> {
            SQLiteDatabase db = null;
            File file = mContext.getDatabasePath(getPreviousDbName(mOwner));
            if (file != null && file.exists()) {
                db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            }
            // With no legacy file, the source returns without emitting or completing. onComplete
            // below then does not run, and the converted flags are left as they were.
            if (db == null) return;
            try (Cursor cursorConversation = db.query("ImConversations", null, null, null, null, null, null)) {

                if (cursorConversation != null && cursorConversation.moveToFirst()) {
                    do {
                        ImConversationData imConversationData = convertConversation(cursorConversation);

                        // Messages are fetched by the legacy conversation Id, which convertMessage
                        // also copies into each message until a store id replaces it.
                        try (Cursor cursorMessage = db.query("ImMessages", null, "ConversationId = ?",
                                new String[]{String.valueOf(cursorConversation.getLong(cursorConversation.getColumnIndex("Id")))},
                                null, null, "Time ASC")) {
                            if (cursorMessage != null && cursorMessage.moveToFirst()) {
                                ArrayList<InstantMessageData> instantMessageDataList = new ArrayList<>();
                                do {
                                    instantMessageDataList.add(convertMessage(cursorConversation, cursorMessage));
                                } while (cursorMessage.moveToNext());
                                emitter.onNext(new Pair<>(imConversationData, instantMessageDataList));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error " + e.getMessage());
                            // Rethrowing lets Observable.create pass the exception to onError,
                            // which logs it and ends the import without onComplete.
                            throw e;
                        }
                    } while (cursorConversation.moveToNext());
                }
            } catch (Exception e) {
                Log.e(TAG, "error " + e.getMessage());
                throw e;
            }
            emitter.onComplete();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Pair<ImConversationData, ArrayList<InstantMessageData>>>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(Pair<ImConversationData, ArrayList<InstantMessageData>> pair) {
                        // Once the store reports its conversations as converted, further pairs are
                        // ignored.
                        if (!mImData.areConversationsConverted()) {

                            ImConversationData im = mImData.getConversationByRemoteKeyAndType(pair.first.getRemoteKey(), pair.first.getType());
                            // A conversation the store lacks is added, and its messages are parked
                            // until the added event supplies its id. If an earlier pair with the
                            // same type and remote key already parked messages, this batch is
                            // appended to them.
                            if (im == null) {
                                ArrayList<InstantMessageData> messages = mMapConversationImData.get(createRemoteKeyType(pair.first.getRemoteKey(), pair.first.getType()));
                                if (messages != null && !messages.isEmpty()) {
                                    messages.addAll(pair.second);
                                } else {
                                    messages = pair.second;
                                }
                                mMapConversationImData.put(createRemoteKeyType(pair.first.getRemoteKey(), pair.first.getType()), messages);

                                mImData.addConversation(pair.first);
                            } else {
                                // The stored conversation already has an id, so the messages are
                                // relinked to it and added at once.
                                for (InstantMessageData message : pair.second) {
                                    message.setConversationId(im.getId());
                                }
                                mImData.addMessages(pair.second);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }

                    @Override
                    public void onComplete() {
                        // Both flags are set only after every pair has been delivered without an
                        // error.
                        mImData.conversationsConverted();
                        mImData.messagesConverted();
                    }
                });
    }

    /**
     * Joining type and key keeps the same remote key under different chat types distinct, so type
     * 3 and key k give 3|k.
     */
    private String createRemoteKeyType(String remoteKey, int type) {
        return type + "|" + remoteKey;
    }

    /**
     * Maps a legacy conversation row to the new store's form, resolving the account by the
     * nickname stored in the AccountId column.
     */
    private ImConversationData convertConversation(Cursor cursor) {
        int sessionType = cursor.getInt(cursor.getColumnIndex("Type"));
        String remoteAddress = cursor.getString(cursor.getColumnIndex("ImAddress"));
        String name = cursor.getString(cursor.getColumnIndex("DisplayName"));
        int contactId = cursor.getInt(cursor.getColumnIndex("ContactId"));
        String accountNickname = cursor.getString(cursor.getColumnIndex("AccountId"));
        long modTime = cursor.getLong(cursor.getColumnIndex("ModTime"));
        String externalId = cursor.getString(cursor.getColumnIndex("ExternalId"));
        String mucRoom = cursor.getString(cursor.getColumnIndex("MUCRoom"));
        long deleted = cursor.getLong(cursor.getColumnIndex("Deleted"));

        // Only a stored 1 counts as deleted; any other value is false.
        boolean isDeleted = deleted == 1;

        Account account = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(accountNickname);
        String participants = "";

        // The type stays -1 for an IM session without a SIP or XMPP account, including when no
        // account is found. It also stays -1 for any session type other than IM or SMS.
        int type = -1;

        if (sessionType == ImSession.ESessionType.eIM.ordinal()) {
            if (account != null && account.getType() == EAccountType.Sip) {
                type = ChatType.SIP.getTypeId();
            } else if (account != null && account.getType() == EAccountType.Xmpp) {
                type = TextUtils.isEmpty(mucRoom) ? ChatType.XMPP.getTypeId() : ChatType.GROUPCHAT_XMPP.getTypeId();
            }
        } else if (sessionType == ImSession.ESessionType.eSMS.ordinal()) {
            type = ChatType.SMS.getTypeId();
        }

        // One-to-one chats get a buddy key built from the account type, the account's user@domain
        // and the remote address. Without an account, the raw remote address is used.
        if (TextUtils.isEmpty(mucRoom)) {
            if (account != null) {
                participants = BuddyKeyUtils.getNewBuddyKey(account.getType(), account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain), remoteAddress);
            } else {
                participants = remoteAddress;
            }
        } else {
            // Normalizes the room list, so ",a|x,,b|y," becomes "a|x,b|y", which splits into two
            // peers whose resources are a and b.
            mucRoom = mucRoom.replaceAll(",,", ",");
            if (mucRoom.startsWith(",")) {
                mucRoom = mucRoom.substring(1, mucRoom.length());
            }
            if (mucRoom.endsWith(",")) {
                mucRoom = mucRoom.substring(0, mucRoom.length() - 1);
            }
            String[] peerList = mucRoom.split(",");
            HashSet<String> parcipicants = new HashSet<>();
            for (String peer : peerList) {
                String[] peerInfo = peer.split("\\|");
                // Peers without a "|" are skipped. With no account, every peer adds the same
                // nickname, so the set holds at most one entry.
                if(peerInfo.length > 1) {
                    String resource = peerInfo[0];
                    if (account != null) {
                        parcipicants.add(BuddyKeyUtils.getNewBuddyKey(account.getType(), account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain), resource + "@" + account.getStr(EAccountSetting.Domain)));
                    } else {
                        parcipicants.add(accountNickname);
                    }
                }
            }
            participants = BuddyKeyUtils.getStringFromBuddyKeys(parcipicants);
        }

        if (TextUtils.isEmpty(name)) {
            // An empty display name becomes a single space.
            name = " ";
        }
        String myAddress = account != null ? account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain): accountNickname;

        String remoteKey = type == ChatType.GROUPCHAT_XMPP.getTypeId() ? remoteAddress.substring(0, remoteAddress.lastIndexOf("@")) : participants;

        return new ImConversationData.ImConversationDataBuilder()
                .setType(type)
                .setParticipants(participants)
                .setDisplayName(name)
                .setContactId(contactId)
                .setAccountId(myAddress)
                .setModTime(modTime)
                .setRemoteKey(remoteKey)
                .setDeleted(isDeleted)
                .createImConversationData();

    }

    /**
     * Builds a message from a legacy message row plus its conversation row, so both cursors must
     * sit on matching rows.
     */
    private InstantMessageData convertMessage(Cursor cursorConversation, Cursor cursorMessage) {
        Long sql_id = cursorConversation.getLong(cursorConversation.getColumnIndex("Id"));
        String im_from = cursorConversation.getString(cursorConversation.getColumnIndex("ImAddress"));
        String im_chatRoom = cursorConversation.getString(cursorConversation.getColumnIndex("MUCRoom"));
        int im_type = cursorMessage.getInt(cursorMessage.getColumnIndex("Incoming"));
        int im_read = cursorMessage.getInt(cursorMessage.getColumnIndex("Read"));
        long im_time = cursorMessage.getLong(cursorMessage.getColumnIndex("Time"));
        long im_modtime = cursorMessage.getLong(cursorMessage.getColumnIndex("ModTime"));
        String im_text = cursorMessage.getString(cursorMessage.getColumnIndex("Message"));
        String im_extId = cursorMessage.getString(cursorMessage.getColumnIndex("ExternalId"));
        int im_pend = cursorMessage.getInt(cursorMessage.getColumnIndex("Pending"));
        int im_deliv = cursorMessage.getInt(cursorMessage.getColumnIndex("Delivery"));
        int im_deleted = cursorMessage.getInt(cursorMessage.getColumnIndex("Deleted"));
        int im_error = cursorMessage.getInt(cursorMessage.getColumnIndex("Error"));
        int im_serverId = cursorMessage.getInt(cursorMessage.getColumnIndex("ServerId"));
        String im_xmpp_thread = cursorMessage.getString(cursorMessage.getColumnIndex("XmppThreadId"));
        String im_sync_rev = cursorMessage.getString(cursorMessage.getColumnIndex("SyncRev"));
        String real_jid = cursorMessage.getString(cursorMessage.getColumnIndex("RemoteAddress"));

        // Only a stored 1 counts as read or deleted; any other value is false.
        boolean read = im_read == 1;
        long conversationID = sql_id;
        // Status codes of the new message store
        int status = -1;
        // Incoming messages map by read state to 11 or 10. Outgoing ones check Pending before
        // Delivery, so a pending message gets 1 even when marked delivered. Local messages get 20,
        // and any other Incoming value leaves -1.
        if (im_type == InstantMessage.EInstantMessageType.Incoming.ordinal()) {
            if (read) {
                status = 11;
            } else {
                status = 10;
            }
        } else if (im_type == InstantMessage.EInstantMessageType.Outgoing.ordinal()) {
            if (im_pend == 1) {
                status = 1;
            } else if (im_deliv == 1) {
                status = 4;
            } else {
                status = 5;
            }
        } else if (im_type == InstantMessage.EInstantMessageType.Local.ordinal()) {
            status = 20;
        }
        boolean deleted = im_deleted == 1;
        String remoteAddress = "";
        // The conversation address is used when either the message's remote address or the room is
        // empty; otherwise the message's own remote address is used.
        if (TextUtils.isEmpty(real_jid) || TextUtils.isEmpty(im_chatRoom)) {
            remoteAddress = im_from;
        } else {
            remoteAddress = real_jid;
        }

        // An empty SyncRev becomes 0. Any other value is parsed as a long, and a non-numeric one
        // throws, which ends the import through onError.
        return new InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversationID)
                .setMessage(im_text)
                .setStatus(status)
                .setTime(im_time)
                .setModTime(im_modtime)
                .setDeleted(deleted)
                .setError(im_error)
                .setExternalId(im_extId)
                .setRemoteAddress(remoteAddress)
                .setServerId(im_serverId)
                .setXmppThreadId(im_xmpp_thread)
                .setSyncRev(TextUtils.isEmpty(im_sync_rev) ? 0L : Long.valueOf(im_sync_rev))
                .createInstantMessageData();
    }

    /**
     * Lists the files in the app's databases folder named IM{...}.db and returns the text between
     * the first "{" and the last "}", so IM{alice}.db yields alice.
     */
    private static ArrayList<String> getListOfImUsers(final Context context) {
        final ArrayList<String> users = new ArrayList<>();
        final String[] dbs = Factories.getIOFactory()
                .newFile(context.getFilesDir().getParentFile(), "databases").list(new FilenameFilter() {

                    @Override
                    public boolean accept(final File dir, final String filename) {
                        return filename.startsWith("IM{") && filename.endsWith("}.db");
                    }
                });
        for (final String name : dbs) {
            users.add(name.substring(name.indexOf("{") + 1, name.lastIndexOf("}")));
        }
        return users;
    }

    /**
     * An empty login returns the pattern unformatted, with the braces and placeholder still in it.
     */
    private static String getPreviousDbName(final String sipLogin) {
        if (TextUtils.isEmpty(sipLogin)) {
            return PREV_DATABASE_NAME;
        }
        return String.format(PREV_DATABASE_NAME, sipLogin);
    }
}

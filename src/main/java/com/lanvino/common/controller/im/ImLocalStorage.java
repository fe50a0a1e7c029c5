/*
 * Stores IM conversations, messages and conversion marker rows in an SQLite database through
 * StorIO, and tells registered observers about each change. Most writes run as Rx Singles on the
 * io scheduler and fire observer notifications from their success callbacks, so listeners hear of
 * a change only after the row has been written. Reads mostly block on the caller's thread; a few
 * unread queries return Singles instead. Message writes feed back into conversations by moving the
 * conversation's modTime. Migration happens in two steps: everything is read into a parcel, then
 * conversations are written first and their parked messages are attached once the conversations
 * have ids.
 */
package com.lanvino.common.controller.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.im.migrate.ImDbStorioMigrationHelper;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.ImDatabase;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData;
import com.lanvino.common.controller.im.storiodb.entities.ImMetaDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData;
import com.lanvino.common.controller.im.storiodb.entities.ImStatusDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageDataSQLiteTypeMapping;
import com.lanvino.common.controller.im.storiodb.resolvers.CascadeDeleteConversationResolver;
import com.lanvino.common.controller.im.storiodb.resolvers.MarkReadResolver;
import com.lanvino.common.controller.im.storiodb.table.ImConversationTable;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.sqlite.CpcStorIOSQLite;
import com.pushtorefresh.storio3.sqlite.StorIOSQLite;
import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResult;
import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResults;
import com.pushtorefresh.storio3.sqlite.operations.put.PutResult;
import com.pushtorefresh.storio3.sqlite.operations.put.PutResults;
import com.pushtorefresh.storio3.sqlite.queries.Query;
import com.pushtorefresh.storio3.sqlite.queries.RawQuery;

import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Local storage for IM conversations and messages
 */
class ImLocalStorage implements DatabaseErrorHandler, IImLocalStorage
{
    private static final String TAG = "ImLocalStorage";
    /**
     * Receives the conversation-added hook from addConversation and the migrated messages handed
     * over by flushMessages.
     */
    private final ImData mImData;
    private final StorIOSQLite mStorio;
    private final ImDatabase mDatabase;
    /**
     * Holds messages from migrationWrite while they wait for their conversation to get a database
     * id. Keys have the form "remoteKey|type", so remoteKey "a" with type 1 gives "a|1".
     * flushMessages removes an entry once a conversation with the same key has been stored.
     */
    private HashMap<String,ArrayList<InstantMessageData>> mMessagesWithoutConversation;
    /**
     * Set by migrationWrite and cleared by flushMessages. addConversations reads it in its success
     * callback to decide whether parked messages should be attached to the conversations it just
     * stored.
     */
    private boolean isMigrationStarted;

    /**
     * Static, so all instances share one observer list: an observer attached through any instance
     * receives the events fired by every instance.
     */
    private static SyncObservableDelegate<IImLocalStorageObserver> observers = new SyncObservableDelegate<IImLocalStorageObserver>();


    /**
     * Opens the database and runs the conversion check synchronously, so construction performs
     * blocking queries on the calling thread.
     */
    ImLocalStorage(Context context, String dbName, ImData imData, MigrateCtrl migrate)
    {
        mMessagesWithoutConversation = new HashMap<String, ArrayList<InstantMessageData>> ();
        Log.d(TAG, "owner: " + dbName);
        mImData = imData;
        // Passes this object as the DatabaseErrorHandler, so a corrupt database ends in the
        // exception thrown by onCorruption.
        mDatabase = new ImDatabase(context, dbName, this);
        // Each entity class that is read or written through get(), put().object(s) or
        // delete().object(s) below needs a type mapping registered here. The four mappings cover
        // conversations, messages, status data and the meta marker rows.
        mStorio = CpcStorIOSQLite.builder()
                                 .sqliteOpenHelper(mDatabase)
                                 .addTypeMapping(ImConversationData.class, new ImConversationDataSQLiteTypeMapping())
                                 .addTypeMapping(InstantMessageData.class, new InstantMessageDataSQLiteTypeMapping())
                                 .addTypeMapping(ImStatusData.class, new ImStatusDataSQLiteTypeMapping())
                                 .addTypeMapping(ImMetaData.class, new ImMetaDataSQLiteTypeMapping())
                                 .build();
        // Must run after mStorio is built, because the marker checks query through it.
        convertDB(mImData, migrate);
    }

    @Override
    public void attachObserver(IImLocalStorageObserver iIMLocalStorageObserver) {
        // Registration goes through the shared static delegate described at its field.
        observers.attachWeakObserver(iIMLocalStorageObserver);
    }

    @Override
    public void detachObserver(IImLocalStorageObserver iIMLocalStorageObserver) {
        observers.detachObserver(iIMLocalStorageObserver);
    }

    /**
     * Hands the action to the delegate, which calls execute for the attached observers. Every fire
     * method below goes through here.
     */
    private void notifyObserver(INotificationAction<IImLocalStorageObserver> notify){
        observers.notifyObservers(notify);
    }

    /**
     * Skips conversion entirely when the migration controller reports that an import is eligible.
     * Otherwise conversion is set up whenever either marker row is absent, so it is set up again
     * on each construction until both conversationsConverted and messagesConverted have stored
     * their markers.
     */
    private void convertDB(ImData imData, MigrateCtrl migrateCtrl){
        if(migrateCtrl.isImportEligible())
            return;
        if(!areConversationsConverted() ||!areMessagesConverted())
            setupConvert(imData);
    }

    /**
     * The platform calls this when it detects corruption. Instead of the default recovery, it logs
     * and throws, so the failure reaches the code that opened the database.
     */
    @Override
    public void onCorruption(SQLiteDatabase sqLiteDatabase) {
        Log.e(TAG, "Data at " + sqLiteDatabase + " is corrupted");
        throw new IllegalStateException("IM DB corruption error");
    }

    /**
     * Delegates to the database helper and passes it the ImData. convertDB calls this when a
     * marker row is missing.
     */
    void setupConvert(ImData imData){
        mDatabase.setupConvert(imData);
   }

    /**
     * Returns true only when an im_meta row exists with Name "conversations" and Value
     * "conversations converted"; conversationsConverted writes that row. A single-object get
     * returns null when no row matches, which yields false.
     */
    boolean areConversationsConverted(){
        return mStorio.get()
                .object(ImMetaData.class)
                .withQuery(Query.builder()
                        .table("im_meta")
                        .where("Name=? AND Value=?")
                        .whereArgs("conversations","conversations converted")
                        .build())
                .prepare()
                .executeAsBlocking()!=null?true:false;
    }

    /**
     * Same check as areConversationsConverted, here for the "messages" marker written by
     * messagesConverted.
     */
    boolean areMessagesConverted(){
        return mStorio.get()
                .object(ImMetaData.class)
                .withQuery(Query.builder()
                        .table("im_meta")
                        .where("Name=? AND Value=?")
                        .whereArgs("messages","messages converted")
                        .build())
                .prepare()
                .executeAsBlocking()!=null?true:false;
    }

    //Only update conversation if the message is newer.
    private void updateConversationModTime(long modTime, long conversationId){
        // A blocking read on the current thread; when called from a put callback, that thread is
        // the io thread. A missing conversation leaves everything unchanged.
        ImConversationData conversationData = getConversationById(conversationId);
        // modTime only moves forward. For a conversation at 100, a message time of 150 sets 150
        // and a message time of 90 does nothing. Callers pass the message's time, not its modTime.
        if(conversationData!=null && conversationData.getModTime() < modTime) {
            conversationData.setModTime(modTime);
            // Cleared on the in-memory object before the async put in updateConversation writes
            // it.
            conversationData.setSyncMe(false);
            updateConversation(conversationData);
        }
    }

    //update conversation mod time if it is not older than the removed message mod time. Takes mod time of the last message of the conversation for the update.
    private void updateConversationModTimeForRemovedMessage(long modTime, long conversationId){
        // Callers reach this after a message delete has succeeded, so the removed row is no longer
        // returned by the last-message query.
        ImConversationData conversationData = getConversationById(conversationId);
        // Acts only when the conversation's modTime is not older than the removed message's
        // modTime, meaning the removed message may be the one that set it.
        if(conversationData!=null && conversationData.getModTime() >= modTime) {
            // Finds the newest remaining message by time, skipping deleted rows and status 20.
            // Example: conversation modTime 200, removed message modTime 200, newest remaining
            // message modTime 150 gives 150. If no message remains, modTime stays unchanged.
            InstantMessageData lastMessageData = getLastMessageForConversation(conversationId);
            if(lastMessageData!=null){
                conversationData.setModTime(lastMessageData.getModTime());
                conversationData.setSyncMe(false);
                updateConversation(conversationData);
            }
        }
    }

    /**
     * Writes one conversation asynchronously and returns at once. The id and the notifications
     * follow on the io thread once the put succeeds.
     */
    void addConversation(@NonNull final ImConversationData conversation)
    {
        // The put runs on the io scheduler, so the caller returns before the row exists; a read
        // made right after this call may not see it.
        mStorio.put()
               .object(conversation)
               .prepare()
               .asRxSingle()
               .subscribeOn(Schedulers.io())
               .subscribe(new Consumer<PutResult>() {
                   @Override
                   public void accept(PutResult putResult) {
                       // The insertedId is assigned only when the put returned one; an update
                       // keeps the conversation's existing id.
                       if (putResult.wasInserted() || putResult.wasUpdated()) {
                           // insertedId is null on an update, so an updated conversation keeps the
                           // id it already had.
                           if (putResult.insertedId() != null)
                               conversation.setId(putResult.insertedId());
                           // Fires five notifications in this order: the single add, a one-element
                           // list, a one-entry map keyed by id, the ImData hook, then a generic
                           // data change. Observers listening for any one of these shapes see the
                           // new conversation.
                           fireOnConversationAdded(conversation);
                           ArrayList<ImConversationData> conv = new ArrayList<>();
                           conv.add(conversation);
                           fireOnConversationListAdded(conv);
                           // The key is read after the id assignment above, so for an insert it is
                           // the new row id.
                           HashMap<Long, ImConversationData> collection = new HashMap<>();
                           collection.put(conversation.getId(), conversation);
                           fireOnBulkConversationsAdded(collection);
                           mImData.fireOnConversationAdded(conversation);
                           fireOnDataChanged(conversation);
                       }
                   }
               }, new Consumer<Throwable>() {
                   @Override
                   public void accept(Throwable throwable) {
                       // Failures are only logged: no observer is told and the caller is not
                       // informed.
                       Log.e(TAG, throwable.getMessage());
                       Log.e(TAG, String.valueOf(throwable.getCause()));
                   }
               });
    }

    /**
     * Bulk form of addConversation, also used by migrationWrite. On success it assigns ids,
     * notifies observers with the stored set, and during migration passes the stored conversations
     * to flushMessages.
     */
    void addConversations(@NonNull final List<ImConversationData> conversations)
    {
        Log.d(TAG, "addConversations");
        // Keyed by conversation id after the ids are assigned, so entries that share an id
        // collapse into one entry in the notifications.
        final HashMap<Long, ImConversationData> collection = new HashMap<>();
        mStorio.put()
                .objects(conversations)
                .prepare()
                .asRxSingle()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResults<ImConversationData>>() {
                    @Override
                    public void accept(PutResults<ImConversationData> putResults) {
                        Log.d(TAG, "onNext, size: " + conversations.size());
                        // Nothing is fired unless at least one row was inserted or updated.
                        if (putResults.numberOfInserts() > 0 || putResults.numberOfUpdates() > 0) {
                            for(Map.Entry<ImConversationData, PutResult> e : putResults.results().entrySet()){
                                // The map is keyed by conversation id; updates keep their
                                // existing id, inserts take the insertedId.
                                if(e.getValue().insertedId()!=null)
                                    e.getKey().setId(e.getValue().insertedId());
                                collection.put( e.getKey().getId(), e.getKey());
                            }
                            if(conversations.size()>0) {
                                fireOnBulkConversationsAdded(collection);
                                // The list is built from the map's values, so its order follows
                                // the HashMap and not the input list.
                                fireOnConversationListAdded(new ArrayList<ImConversationData>(collection.values()));
                                fireOnDataChanged(collection);
                            }
                            // Parked messages are attached only here, after the conversations have
                            // ids, because flushMessages copies each stored conversation's id into
                            // its messages.
                            if(isMigrationStarted)
                                flushMessages(new ArrayList<ImConversationData>(collection.values()));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Writes one message asynchronously. On success it assigns the inserted id, notifies observers
     * and advances the conversation's modTime to the message time.
     */
    void addMessage(@NonNull final InstantMessageData message){
        Log.d(TAG, "add to db: " + message.getExternalId() + ", conv: " + message.getConversationId());
        mStorio.put()
                .object(message)
                .prepare()
                .asRxSingle()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResult>() {
                    @Override
                    public void accept(PutResult putResult) {
                        Log.d(TAG,"insertedId: " + putResult.insertedId());
                        if (putResult.wasInserted() || putResult.wasUpdated()) {
                            if (putResult.insertedId() != null)
                                message.setId(putResult.insertedId());
                            fireOnMessageAdded(message.getId(), message);
                            ArrayList<InstantMessageData> messages = new ArrayList<>();
                            messages.add(message);
                            fireOnListMessagesAdded(messages);
                            // Runs a blocking conversation read on the io thread and may queue a
                            // second async put through updateConversation.
                            updateConversationModTime(message.getTime(),message.getConversationId());
                            fireOnDataChanged(message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Bulk message write. On success it assigns inserted ids and advances each affected
     * conversation's modTime once, using that conversation's latest message. It then fires the
     * bulk, list and data-change notifications. During migration, flushMessages reaches this
     * through ImData.
     */
    void addMessages(@NonNull final List<InstantMessageData> messages)
    {
        Log.d(TAG, "addMessages");
        // Collects the stored messages in the iteration order of the results map.
        final List<InstantMessageData> input = new ArrayList<>();
        final HashMap<Long, InstantMessageData> collection = new HashMap<>();
        mStorio.put()
                .objects(messages)
                .prepare()
                .asRxSingle()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResults<InstantMessageData>>() {
                    @Override
                    public void accept(PutResults<InstantMessageData> putResults) {
                        Log.d(TAG, "onNext, size: " + messages.size());
                        if (putResults.numberOfInserts() > 0 || putResults.numberOfUpdates() > 0) {
                            if(!messages.isEmpty()){
                                for(Map.Entry<InstantMessageData, PutResult> e : putResults.results().entrySet()){
                                    // The map key is the put's insertedId, read before that id is
                                    // set on the message.
                                    collection.put(e.getValue().insertedId(), e.getKey());
                                    InstantMessageData message = e.getKey();
                                    if(e.getValue().insertedId()!=null)
                                        message.setId(e.getValue().insertedId());
                                    Log.d("FT_TEST", "file transfer msg ID: " + e.getValue().insertedId());
                                    input.add(message);
                                }
                            }
                            if(!messages.isEmpty()){
                                // One modTime update per conversation rather than one per message;
                                // see findLastMessagePerConversation.
                                for(InstantMessageData m : findLastMessagePerConversation(messages)){
                                    updateConversationModTime(m.getTime(), m.getConversationId());}
                            }
                            // Observers are notified in this order: bulk map, list, then generic
                            // data change.
                            fireOnBulkMessagesAdded(collection);
                            fireOnListMessagesAdded(input);
                            fireOnDataChanged(collection);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Async put of a conversation. On success observers hear of the update, and if the
     * conversation is flagged deleted, removeConversation starts next.
     */
    void updateConversation(@NonNull final ImConversationData conversation)
    {
        mStorio.put()
               .object(conversation)
               .prepare()
               .asRxSingle()
               .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResult>() {
                    @Override
                    public void accept(PutResult putResult) {
                        // The returned id is not used; success is judged only by the updated and
                        // inserted flags.
                        putResult.insertedId();
                        if (putResult.wasUpdated() || putResult.wasInserted()) {
                            fireOnConversationUpdated(conversation);
                            // The flagged conversation is written first, then a second async
                            // operation deletes it with the cascade resolver. The removal
                            // notifications come from that delete's callback.
                            if(conversation.isDeleted()) removeConversation(conversation);
                            fireOnDataChanged(conversation);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });

    }

    /**
     * Async put of one message. On success it fires the single, list and generic-change
     * notifications. Unlike addMessage, it does not touch the conversation's modTime.
     */
    void updateMessage(@NonNull final InstantMessageData message)
    {
        Log.d(TAG, "updateMessage: " + message.getExternalId() + ", conv: " + message.getConversationId() + ", isRead: " + message.isRead() + ", revision: " + message.getSyncRev());
        mStorio.put()
               .object(message)
               .prepare()
               .asRxSingle()
               .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResult>() {
                    @Override
                    public void accept(PutResult putResult) {
                        putResult.insertedId();
                        if (putResult.wasUpdated() || putResult.wasInserted()) {
                            // Logs the file-transfer status text produced by the Kotlin extension
                            // for this message.
                            Log.d("FileTransfer", "Message Status:" + FileTransferExtensionsKt.getStatusDescription(message));
                            fireOnMessageUpdated(message);
                            List<InstantMessageData> messages = new ArrayList<>();
                            messages.add(message);
                            fireOnUpdateMessages(messages);
                            fireOnDataChanged(message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Async put of a list. Observers receive the whole input list, not just the rows the put
     * reports as written.
     */
    void updateMessages(@NonNull final List<InstantMessageData> messages)
    {
        mStorio.put()
                .objects(messages)
                .prepare()
                .asRxSingle()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResults<InstantMessageData>>() {
                    @Override
                    public void accept(PutResults<InstantMessageData> putResults) {
                        if (putResults.numberOfUpdates() > 0 || putResults.numberOfInserts() >0) {
                            fireOnUpdateMessages(messages);
                            fireOnDataChanged(messages);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Deletes through CascadeDeleteConversationResolver instead of the mapping's default delete
     * resolver, then notifies observers if any row was removed.
     */
    void removeConversation(@NonNull final ImConversationData conversation)
    {
        mStorio.delete()
               .object(conversation)
               .withDeleteResolver(new CascadeDeleteConversationResolver())
               .prepare()
               .asRxSingle()
               .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<DeleteResult>() {
                    @Override
                    public void accept(DeleteResult deleteResult) throws Exception {
                        // When no row was deleted, observers are not told.
                        if (deleteResult.numberOfRowsDeleted() > 0) {
                            fireOnConversationRemove(conversation);
                            fireOnDataChanged(conversation);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Loads the conversation's messages that have a non-zero serverId and deleted=0, newest first,
     * and removes them in bulk. With keepSycMeStatus false, syncMe is cleared on each object
     * before it goes to the delete and to observers.
     */
    void removeMessages(@NonNull final ImConversationData conversation, boolean keepSycMeStatus){
        final List<InstantMessageData> messages = getAllMessagesForConversation(conversation.getId(), true);
        if(!keepSycMeStatus){
            for(InstantMessageData m : messages){
                m.setSyncMe(false);
            }
        }
        removeBulkMessages(messages);
    }

    /**
     * Async delete of one message. On success the conversation's modTime may move back to its
     * newest remaining message, and then observers are notified.
     */
    void removeMessage(@NonNull final InstantMessageData message){
        Log.d(TAG, "removeMessage: " + message.getExternalId() + ", conv: " + message.getConversationId());
        mStorio.delete()
                .object(message)
                .prepare()
                .asRxSingle()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<DeleteResult>() {
                    @Override
                    public void accept(DeleteResult deleteResult) {
                        if (deleteResult.numberOfRowsDeleted() > 0){
                            // Passes the removed message's modTime;
                            // updateConversationModTimeForRemovedMessage describes the comparison.
                            updateConversationModTimeForRemovedMessage(message.getModTime(),message.getConversationId());
                            fireOnMessageRemoved(message);
                            ArrayList<InstantMessageData> messages = new ArrayList<>();
                            messages.add(message);
                            fireOnListMessagesRemoved(messages);
                            fireOnDataChanged(message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Async bulk delete. Only entries whose delete removed at least one row are reported as
     * removed.
     */
    void removeBulkMessages(@NonNull final List<InstantMessageData> messages){
        mStorio.delete()
                .objects(messages)
                .prepare()
                .asRxSingle()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<DeleteResults<InstantMessageData>>() {
                    @Override
                    public void accept(DeleteResults<InstantMessageData> deleteResults)  throws  Exception{
                        List<InstantMessageData> removedMessages = new ArrayList<>();
                        for(Map.Entry<InstantMessageData, DeleteResult> e : deleteResults.results().entrySet()){
                            if(e.getValue().numberOfRowsDeleted()>0)
                                removedMessages.add(e.getKey());
                        }
                        if(removedMessages.size()>0) {
                            InstantMessageData lastMessage = null;
                            // Picks the removed message with the smallest time; on equal times,
                            // the one met later in the results map wins. Only that message's
                            // conversation gets its modTime recomputed. Example: removed times 50,
                            // 30 and 40 select 30.
                            for(InstantMessageData message: removedMessages){
                                if(lastMessage == null || lastMessage.getTime() >= message.getTime())
                                    lastMessage = message;
                            }
                            if(lastMessage != null) updateConversationModTimeForRemovedMessage(lastMessage.getModTime(), lastMessage.getConversationId());
                        }
                        // Runs even when nothing was removed, so observers can receive an empty
                        // list.
                        fireOnListMessagesRemoved(removedMessages);
                        fireOnDataChanged(removedMessages);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Writes messages the caller has already changed and, on success, reports the whole list as
     * read.
     */
    void markMessagesRead(@NonNull final List<InstantMessageData> listIm){
        mStorio.put()
               .objects(listIm)
               .prepare()
               .asRxSingle()
               .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResults<InstantMessageData>>() {
                    @Override
                    public void accept(PutResults<InstantMessageData> putResults) throws Exception {
                        if(putResults.numberOfUpdates() > 0 || putResults.numberOfInserts() > 0) {
                            fireOnMessagesRead(listIm);
                            fireOnDataChanged(listIm);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }


    /**
     * Splits the conversation's unread messages. Messages with status 10 or 12 are set to 11 in
     * memory; all others are marked read by the file-transfer extension and written through the
     * list overload. A put with MarkReadResolver and the status and conversationId values then
     * runs, and its success fires the conversation and status-11 notifications.
     */
    void markMessagesRead(final ImConversationData conversation){
        Log.d(TAG, "markMessagesRead");
        final List<InstantMessageData> unread = getUnreadMessagesForConversation(conversation.getId());
        // With no unread messages there are no writes and no notifications.
        if(unread.isEmpty()) return;
        List<InstantMessageData> readEntries = new ArrayList<>();
        final List<InstantMessageData> updatedMessages = new ArrayList<>();
        for(InstantMessageData im : unread){
            // new file transfers (10, 12) are switched to status 11
            if(im.getStatus() == 10 || im.getStatus() == 12){
                im.setStatus(11);
                updatedMessages.add(im);
            }
            else
            {
                // Changes only the object; the put happens in markMessagesRead(readEntries) below.
                FileTransferExtensionsKt.markRead(im);
                readEntries.add(im);
            }
        }
        // Starts its own async put. Its notifications are independent of the resolver put below
        // and may arrive in either order.
        markMessagesRead(readEntries);
        // Sized for the two values put into it; the resolver receives these values rather than an
        // entity.
        final ContentValues values = new ContentValues(2);
        values.put("status", Integer.valueOf(11));
        values.put("conversationId", conversation.getId());
        mStorio.put()
                .contentValues(values)
                .withPutResolver(new MarkReadResolver())
                .prepare()
                .asRxSingle()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PutResult>() {
                    @Override
                    public void accept(PutResult putResult) throws Exception {
                        // Only wasUpdated counts here; an insert result fires nothing.
                        if (putResult.wasUpdated()) {
                            fireOnConversationMarkRead(conversation);
                            fireOnConversationUpdated(conversation);
                            // The status-11 messages were changed only in memory in this method;
                            // observers receive them after the resolver reports an update.
                            fireOnMessagesRead(updatedMessages);
                            fireOnDataChanged(updatedMessages);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage());
                        Log.e(TAG, String.valueOf(throwable.getCause()));
                    }
                });
    }

    /**
     * Looks the conversation up with a blocking read before marking it.
     */
    void markMessagesRead(long id){
        markMessagesRead(getConversationById(id));
    }

    List<InstantMessageData> getAllMessagesForConversation(long conversationId){
        return getAllMessagesForConversation(conversationId, false);
    }

    /**
     * With internalOnly true, rows whose serverId is 0 are left out. Deleted rows are excluded in
     * both branches. Results are ordered newest first by time, and the read is blocking.
     */
    List<InstantMessageData> getAllMessagesForConversation(long conversationId, boolean internalOnly){
        Query query;
        if(internalOnly)
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>?")
                    .whereArgs(conversationId, 0, 0)
                    .orderBy("time DESC")
                    .build();
        else
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=?")
                    .whereArgs(conversationId, 0)
                    .orderBy("time DESC")
                    .build();
        // Returns a list, which is empty when nothing matches.
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Returns null when no conversation has this _id.
     */
    ImConversationData getConversationById(long conversationId){
        return mStorio.get()
                      .object(ImConversationData.class)
                      .withQuery(Query.builder()
                                      .table("Conversations")
                                      .where("_id=?")
                                      .whereArgs(conversationId)
                                      .build())
                      .prepare()
                      .executeAsBlocking();
    }
    
    /**
     * Matches the participants string exactly. get().object maps only the first matching row.
     */
    ImConversationData getConversationByParticipants(String participants){
        return mStorio.get()
                .object(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("participants=?")
                        .whereArgs(participants)
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Returns every conversation of the account, with no ORDER BY.
     */
    List<ImConversationData> getConversationByAccount(String accountId){
        return mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("accountId=?")
                        .whereArgs(accountId)
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    /**
     * The type is bound as an Integer. Returns null when no row matches.
     */
    ImConversationData getConversationByRemoteKeyAndType(String remoteKey, int type){
        return mStorio.get()
                      .object(ImConversationData.class)
                      .withQuery(Query.builder().table("Conversations")
                                      .where("remoteKey=? AND type=?")
                                      .whereArgs(remoteKey, Integer.valueOf(type))
                                      .build())
                      .prepare()
                      .executeAsBlocking();
    }

    /**
     * Matches by externalId across all conversations, including deleted rows.
     */
    InstantMessageData getMessageByExternalId(String externalId){
        return mStorio.get()
                .object(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("externalId=?")
                        .whereArgs(externalId)
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    InstantMessageData getMessageById(long id){
        return mStorio.get()
                      .object(InstantMessageData.class)
                      .withQuery(Query.builder()
                                      .table("Messages")
                                      .where("_id=?")
                                      .whereArgs(id)
                                      .build())
                      .prepare()
                      .executeAsBlocking();
    }

    /**
     * Returns the newest row by time (limit 1), using the same filters as
     * getAllMessagesForConversation. Unlike getLastMessageForConversation, it does not skip status
     * 20.
     */
    InstantMessageData getLastItemForConversation(long conversationId, boolean internalOnly)
    {
        Query query;
        if(internalOnly)
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>?")
                    .whereArgs(conversationId, 0, 0)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();
        else
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=?")
                    .whereArgs(conversationId, 0)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();
        return mStorio.get().object(InstantMessageData.class).withQuery(query).prepare().executeAsBlocking();
    }

    InstantMessageData getLastItemForConversation(long conversationId){
       return getLastItemForConversation(conversationId, false);
    }

    /**
     * Same as getLastItemForConversation, except that rows with status 20 are skipped.
     * updateConversationModTimeForRemovedMessage uses this form.
     */
    InstantMessageData getLastMessageForConversation(long conversationId, boolean internalOnly)
    {
        Query query;
        if(internalOnly)
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>? AND status != ?")
                    .whereArgs(conversationId, 0, 0, 20)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();
        else
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND status != ?")
                    .whereArgs(conversationId, 0, 20)
                    .orderBy("time DESC")
                    .limit(1)
                    .build();

        return mStorio.get().object(InstantMessageData.class).withQuery(query).prepare().executeAsBlocking();
    }

    InstantMessageData getLastMessageForConversation(long conversationId){
        return getLastMessageForConversation(conversationId, false);
    }

    /**
     * Builds len bound-parameter markers for an SQL IN clause. For example, len 3 gives "?,?,?" in
     * a builder sized 2*3-1=5. A len of zero or less throws.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Returns one page of a conversation, newest first. limit(offset, limit) skips offset rows and
     * then returns up to limit rows, so offset 20 with limit 10 returns the 21st to 30th newest.
     */
    List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int limit, boolean internalOnly){
        Query query;
        if(internalOnly)
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? AND serverId<>? ")
                    .whereArgs(conversationId, 0, 0)
                    .orderBy("time DESC")
                    .limit(offset, limit)
                    .build();
        else
            query = Query.builder()
                    .table("Messages")
                    .where("conversationId=? AND deleted=? ")
                    .whereArgs(conversationId, 0)
                    .orderBy("time DESC")
                    .limit(offset, limit)
                    .build();
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(query)
                .prepare()
                .executeAsBlocking();
    }

    List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int limit){
        return getNMessageWithOffsetForConversation(conversationId, offset, limit, false);
    }

    /**
     * Returns the position of m in the newest-first list from getAllMessagesForConversation, using
     * the list's indexOf, so the result is -1 when no element equals m. With stored times 30, 20
     * and 10, a message equal to the one at 20 is at position 1.
     */
    int getMessagePositionForConversation(long conversationId, InstantMessageData m){
      return getAllMessagesForConversation(conversationId).indexOf(m);
    }

    /**
     * The unread status values are written into the SQL text as a parenthesised list; only
     * conversationId and deleted are bound.
     */
    int getNumberOfUnreadMessagesForConversation(long conversationId){
        return mStorio.get()
                .numberOfResults()
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("conversationId=? AND deleted=?" + " AND " + "status IN " + getCommaSeparatedList(InstantMessageData.getUnread()))
                        .whereArgs(conversationId, 0)
                        .build()
                )
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Counts all non-deleted messages across every conversation.
     */
    int getNumberOfMessages(){
        return mStorio.get()
                .numberOfResults()
                .withQuery(
                        Query.builder()
                                .table("Messages")
                                .where("deleted =? ")
                                .whereArgs(0)
                                .build()
                )
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Applies the same status filter as the per-conversation count, across every conversation.
     */
    int getNumberOfUnreadMessages(){
        return mStorio.get()
                .numberOfResults()
                .withQuery(
                        Query.builder()
                                .table("Messages")
                                .where("status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) + " AND " + "deleted =? ")
                                .whereArgs(0)
                                .build()
                )
                .prepare()
                .executeAsBlocking();
    }

    /**
     * The number of type placeholders comes from isIM().length, while four type ids are bound,
     * followed by the deleted value. These counts must stay equal so that the args line up with
     * the markers.
     */
    int getNumberOfUnreadIMs(){
        return mStorio.get()
                .numberOfResults()
                .withQuery(RawQuery.builder()
                        .query("SELECT * " +
                                "FROM Messages JOIN Conversations" +
                                " ON Messages.conversationId = Conversations._id" +
                                " WHERE type IN "
                                + "("+makePlaceholders(ImConversationData.isIM().length)+")" +
                                " AND Messages.status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) +
                                " AND Messages.deleted=?")
                        .args(ChatType.SIP.getTypeId(),
                              ChatType.XMPP.getTypeId(),
                              ChatType.GROUPCHAT_SIP.getTypeId(),
                              ChatType.GROUPCHAT_XMPP.getTypeId(),
                              0)
                        .build())
                .prepare()
                .executeAsBlocking();
    }
    /**
     * Counts messages in SMS-type conversations whose status equals 10. The three bound type ids
     * must match the placeholder count taken from isSMS().length, and the status value follows
     * them.
     */
    int getNumberOfUnreadSMSs(){
        return mStorio.get()
                .numberOfResults()
                .withQuery(RawQuery.builder()
                        .query("SELECT * " +
                                "FROM Messages JOIN Conversations" +
                                " ON Messages.conversationId = Conversations._id" +
                                " WHERE type IN "
                                + "("+makePlaceholders(ImConversationData.isSMS().length)+")" +
                                " AND status=?")
                        .args(ChatType.SMS.getTypeId(),
                              ChatType.GROUPCHAT_SMS.getTypeId(),
                              ChatType.SMS_API.getTypeId(),
                              10)
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Counts group-collaboration messages with status 12. One type id is bound, matching a
     * placeholder count taken from isCollab().length.
     */
    int getNumberOfUnreadCollabMessages(){
        return mStorio.get()
                .numberOfResults()
                .withQuery(RawQuery.builder()
                        .query("SELECT * " +
                                "FROM Messages JOIN Conversations" +
                                " ON Messages.conversationId = Conversations._id" +
                                " WHERE type IN "
                                + "("+makePlaceholders(ImConversationData.isCollab().length)+")" +
                                " AND status=?")
                        .args(ChatType.GROUPCHAT_COLLAB.getTypeId(),
                              12)
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Returns a Single instead of blocking; the query runs when a caller subscribes. Results are
     * oldest first.
     */
    Single<List<InstantMessageData>> getUnreadMessages(){
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) + " AND " + "deleted =? ")
                        .whereArgs(0)
                        .orderBy("time ASC")
                        .build()
                ).prepare().asRxSingle();
    }

    /**
     * Raw join in which the type and status values are written directly into the SQL text, so no
     * args are bound. Unlike getNumberOfUnreadIMs, it has no deleted filter.
     */
    Single<List<InstantMessageData>> getUnreadIMs(){
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(RawQuery.builder()
                        .query("SELECT Messages.*" +
                                " FROM Messages JOIN Conversations" +
                                " ON Messages.conversationId = Conversations._id" +
                                " WHERE Conversations.type IN "
                                + getCommaSeparatedList(ImConversationData.isIM()) +
                                " AND Messages.status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) + " ORDER BY time ASC")
                        .build())
                .prepare()
                .asRxSingle();
    }

    /**
     * Same as getUnreadIMs, over the SMS conversation types.
     */
    Single<List<InstantMessageData>> getUnreadSMSs(){
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(RawQuery.builder()
                        .query("SELECT Messages.*" +
                                " FROM Messages JOIN Conversations" +
                                " ON Messages.conversationId = Conversations._id" +
                                " WHERE Conversations.type IN "
                                + getCommaSeparatedList(ImConversationData.isSMS()) +
                                " AND Messages.status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) + " ORDER BY time ASC")
                        .build())
                .prepare()
                .asRxSingle();
    }

    /**
     * Like getUnreadMessages, further limited to rows whose swiped column is 0.
     */
    Single<List<InstantMessageData>> getUnreadMessagesNotSwiped() {
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) + " AND swiped = 0 AND " + "deleted =? ")
                        .whereArgs(0)
                        .orderBy("time ASC")
                        .build()
                ).prepare().asRxSingle();
    }

    /**
     * getUnreadIMs limited to rows with swiped = 0.
     */
    Single<List<InstantMessageData>> getUnreadIMsNotSwiped(){
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(RawQuery.builder()
                        .query("SELECT Messages.*" +
                                " FROM Messages JOIN Conversations" +
                                " ON Messages.conversationId = Conversations._id" +
                                " WHERE Conversations.type IN "
                                + getCommaSeparatedList(ImConversationData.isIM()) +
                                " AND Messages.status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) +
                                " AND Messages.swiped = 0" + " ORDER BY time ASC")
                        .build())
                .prepare()
                .asRxSingle();
    }

    /**
     * getUnreadSMSs limited to rows with swiped = 0.
     */
    Single<List<InstantMessageData>> getUnreadSMSsNotSwiped(){
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(RawQuery.builder()
                        .query("SELECT Messages.*" +
                                " FROM Messages JOIN Conversations" +
                                " ON Messages.conversationId = Conversations._id" +
                                " WHERE Conversations.type IN "
                                + getCommaSeparatedList(ImConversationData.isSMS()) +
                                " AND Messages.status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) +
                                " AND Messages.swiped = 0" + " ORDER BY time ASC")
                        .build())
                .prepare()
                .asRxSingle();
    }

    /**
     * Blocking, oldest first. The ORDER BY is part of the where text, so it is appended after the
     * bound conditions.
     */
    List<InstantMessageData> getUnreadMessagesForConversation(long conversationId){
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("conversationId=? AND status IN " + getCommaSeparatedList(InstantMessageData.getUnread()) + " AND deleted=?  ORDER BY time ASC")
                        .whereArgs(conversationId, 0)
                        .build()
                )
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Counts as unread only messages whose status is exactly 10, oldest first.
     */
    List<InstantMessageData> getUnreadNonTransferMessagesForConversation(long conversationId){
        return mStorio.get()
                .listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder()
                        .table("Messages")
                        .where("conversationId=? AND status=? AND deleted=?  ORDER BY time ASC")
                        .whereArgs(conversationId, 10, 0)
                        .build()
                )
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Uses the table's predefined query to return every conversation.
     */
    List<ImConversationData> getAllConversations(){
        return mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(ImConversationTable.QUERY_ALL)
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Returns all conversation types, newest modTime first.
     */
    List<ImConversationData> getAllConversationsByModTime(){
        return mStorio.get()
                      .listOfObjects(ImConversationData.class)
                      .withQuery(Query.builder()
                                      .table("Conversations")
                                      .orderBy("modTime DESC")
                                      .build())
                      .prepare()
                      .executeAsBlocking();
    }

    /*
    * IMPORTANT: returned list of conversations is not limited to (IM) conversations related to currently logged in user!!
     */
    List<ImConversationData> getAllImConversationsByModTime() {
        // Starts at offset 0.
        return getAllImConversationsByModTime(0);
    }
    /**
     * Returns conversations whose type is one of the four IM chat types, newest modTime first. The
     * placeholder count taken from isIM().length must equal the four bound type ids.
     */
    List<ImConversationData> getAllImConversationsByModTime(int offset){
        return mStorio.get()
                      .listOfObjects(ImConversationData.class)
                      .withQuery(Query.builder()
                              .table("Conversations")
                              .where("type IN " + "("+makePlaceholders(ImConversationData.isIM().length)+")")
                              .whereArgs(ChatType.SIP.getTypeId(),
                                    ChatType.XMPP.getTypeId(),
                                    ChatType.GROUPCHAT_SIP.getTypeId(),
                                    ChatType.GROUPCHAT_XMPP.getTypeId())
                              .orderBy("modTime DESC")
                              .build())
                      .prepare()
                      .executeAsBlocking();
    }
    /**
     * SMS types: three bound ids, with the placeholder count taken from isSMS().length.
     */
    List<ImConversationData> getAllSmsConversationsByModTime(){
        return mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("type IN " + "("+makePlaceholders(ImConversationData.isSMS().length)+")")
                        .whereArgs(ChatType.SMS.getTypeId(),
                                ChatType.GROUPCHAT_SMS.getTypeId(),
                                ChatType.SMS_API.getTypeId())
                        .orderBy("modTime DESC")
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Returns the account's XMPP group chats that have participants set, newest first.
     */
    List<ImConversationData> getAllGroupChatConversations(String accountId){
        return mStorio.get()
                .listOfObjects(ImConversationData.class)
                .withQuery(Query.builder()
                        .table("Conversations")
                        .where("type= ? AND accountId= ? AND participants IS NOT NULL ")
                        .whereArgs(ChatType.GROUPCHAT_XMPP.getTypeId(),accountId)
                        .orderBy("modTime DESC")
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Keeps one message per conversation: the one with the largest time, where a later message in
     * the list wins on equal times because of <=. Example: (conv 1, t 5), (conv 1, t 9), (conv 2,
     * t 3) gives conv 1 at t 9 and conv 2 at t 3.
     */
    private Collection<InstantMessageData> findLastMessagePerConversation(List<InstantMessageData> messages) {
        Map<Long, InstantMessageData> lasts = new HashMap<>();
        for(InstantMessageData m : messages){
            if(!lasts.containsKey(m.getConversationId()) || lasts.get(m.getConversationId()).getTime()<= m.getTime()) {
                lasts.put(m.getConversationId(), m);
            }
        }
        return lasts.values();
    }

    /**
     * Writes the conversations marker that areConversationsConverted checks. The write is
     * asynchronous on the io scheduler, and failures are only logged.
     */
    void conversationsConverted(){
        ImMetaData m = new ImMetaData("conversations", "conversations converted");
        mStorio.put()
                .object(m)
                .prepare()
                .asRxCompletable()
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver(){

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }
                });
    }

    /**
     * Writes the messages marker that areMessagesConverted checks, with the same async handling as
     * conversationsConverted.
     */
    void messagesConverted(){
        ImMetaData m = new ImMetaData("messages", "messages converted");
        mStorio.put()
                .object(m)
                .prepare()
                .asRxCompletable()
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver(){

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                        Log.e(TAG, String.valueOf(e.getCause()));
                    }
                });
    }

    /**
     * Wraps raw values in parentheses for an IN clause, without binding them. For example,
     * {"1","2"} gives "(1, 2)", and an empty array gives "()".
     */
    private String getCommaSeparatedList(String[] list){
        StringBuilder listString = new StringBuilder("(");
        for(int i = 0; i < list.length; i++){
            listString.append(list[i]);
            if(i < list.length - 1)
                listString.append(", ");
        }
        listString.append(")");
        return listString.toString();
    }

    //-----------------------------------------------------------------------------------------
    // Observers

    void fireOnConversationAdded(final ImConversationData conversation)
    {
        // Each fire method wraps one observer callback in a notification action and sends it
        // through notifyObserver. It runs on whatever thread calls it, which for the write
        // callbacks is the io scheduler.
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localConversationAdded(conversation);
            }
        });
    }

    /**
     * addConversation fires this with a one-element list, and addConversations fires it with the
     * map's values.
     */
    private void fireOnConversationListAdded(final ArrayList<ImConversationData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localConversationListAdded(input);
            }
        });
    }

    void fireOnBulkConversationsAdded(final HashMap<Long, ImConversationData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localBulkConversationsAdded(input);
            }
        });
    }

    void fireOnMessageAdded(final Long id, final InstantMessageData message)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localMessageAdded(id, message);
            }
        });
    }

    void fireOnListMessagesAdded(final List<InstantMessageData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localListMessagesAdded(input);
            }
        });
    }

    /**
     * replaceMessages fires this instead of the add and data-change notifications.
     */
    void fireOnListMessagesReplaced(final List<InstantMessageData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localMessagesReplaced(input);
            }
        });
    }


    void fireOnBulkMessagesAdded(final HashMap<Long, InstantMessageData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localBulkMessagesAdded(input);
            }
        });
    }

    void fireOnConversationRemove(final ImConversationData conversation)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localConversationRemoved(conversation);
            }
        });
    }

    void fireOnConversationMarkRead(final ImConversationData conversation)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localConversationMarkedRead(conversation);
            }
        });
    }

    void fireOnMessageRemoved(final InstantMessageData message)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localMessageRemoved(message);
            }
        });
    }

    void fireOnListMessagesRemoved(final List<InstantMessageData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localListMessagesRemoved(input);
            }
        });
    }

    void fireOnConversationUpdated(final ImConversationData conversation)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localConversationUpdated(conversation);
            }
        });
    }

    void fireOnMessageUpdated(final InstantMessageData message)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localMessageUpdated(message);
            }
        });
    }

    void fireOnUpdateMessages(final List<InstantMessageData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localMessagesUpdated(input);
            }
        });
    }

    void fireOnMessagesRead(final List<InstantMessageData> input)
    {
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localMessagesRead(input);
            }
        });
    }

    /**
     * data may be a conversation, a message, a list or a map depending on the caller, so observers
     * must check its type.
     */
    private void fireOnDataChanged(final Object data){
        notifyObserver(new INotificationAction<IImLocalStorageObserver>()
        {
            @Override
            public void execute(IImLocalStorageObserver observer)
            {
                observer.localDataChanged(data);
            }
        });
    }

    /**
     * Returns file-transfer messages whose status is one of the unfinished values, across all
     * conversations and including deleted rows. No argument is bound.
     */
    public List<InstantMessageData> getUnfinishedFileTransfers() {
        return mStorio.get().listOfObjects(InstantMessageData.class)
                .withQuery(Query.builder().table("Messages")
                        .where("status IN " + getCommaSeparatedList(InstantMessageData.getUnfinishedFT()))
                        .whereArgs()
                        .build())
                .prepare()
                .executeAsBlocking();
    }

    /**
     * Reads every conversation and its non-deleted messages with blocking queries into a parcel
     * for migrationWrite. Conversation ids are not copied; messages are linked to conversations
     * again by remoteKey and type when written.
     */
    public ImDbStorioMigrationHelper.ImDbStorioParcel migrationRead() {
        Log.d(TAG, "migrationReadImConversations - start!");
        long start = System.currentTimeMillis();
        ImDbStorioMigrationHelper.ImDbStorioParcel parcel = new ImDbStorioMigrationHelper.ImDbStorioParcel();
        List<ImConversationData> imConversations = getAllConversations();
        for (ImConversationData session : imConversations) {
            ImDbStorioMigrationHelper.ImConversationStorioParcel c = new ImDbStorioMigrationHelper.ImConversationStorioParcel();
            parcel.conversationsParcels.add(c);
            c.remoteKey = session.getRemoteKey();
            c.participants = session.getParticipants();
            c.accountId = session.getAccountId();
            c.contactId = session.getContactId();
            c.deleted = session.isDeleted();
            c.displayName = session.getDisplayName();
            c.modTime = session.getModTime();
            c.type = session.getType();
            // Uses the non-internal query, so messages with serverId 0 are included and deleted
            // messages are left out.
            for (InstantMessageData message : getAllMessagesForConversation(session.getId())) {
                ImDbStorioMigrationHelper.ImStorioParcel m = new ImDbStorioMigrationHelper.ImStorioParcel();
                c.messages.add(m);
                m.xmppThreadId = message.getXmppThreadId();
                m.time = message.getTime();
                m.syncRev = message.getSyncRev();
                m.serverId = message.getServerId();
                m.modTime = message.getModTime();
                m.message = message.getMessage();
                m.conversationId = message.getConversationId();
                m.status = message.getStatus();
                m.externalId = message.getExternalId();
                m.deleted = message.getDeleted();
                m.error = message.getError();
                m.remoteAddress = message.getRemoteAddress();
                m.fileTransferState = message.getFileTransferState();
                m.filePath = message.getFilePath();
                m.fileSize = message.getFileSize();

            }
        }
        long end = System.currentTimeMillis();
        Log.d(TAG, "migrationReadImSessions - end! time(ms): " + (end - start) + ", number of conversations: " + imConversations.size());
        return parcel;
    }
    /**
     * Returns true once the conversations are queued for an async put, before any row is written,
     * and false only for a null parcel or list. Messages are not written here: they are parked per
     * conversation key and written by flushMessages after addConversations has stored the
     * conversations.
     */
    public boolean migrationWrite(ImDbStorioMigrationHelper.ImDbStorioParcel parcel) {
        if (parcel == null || parcel.conversationsParcels == null) {
            Log.w(TAG, "migrationWriteImDb - invalid params");
            return false;
        }
        Log.d(TAG, "migrationWriteImDb - start! No. of sessions for import: " + parcel.conversationsParcels.size());
        long start = System.currentTimeMillis();
        ArrayList<ImConversationData> tempConversations = new ArrayList<ImConversationData>();


        for (ImDbStorioMigrationHelper.ImConversationStorioParcel p : parcel.conversationsParcels) {
            // Set inside the loop, so an empty parcel leaves it false and no flush follows.
            isMigrationStarted = true;

            ImConversationData c = new ImConversationData.ImConversationDataBuilder().setDisplayName(p.displayName).
                    setAccountId(p.accountId).
                    setContactId(p.contactId).
                    setDeleted(p.deleted).
                    setModTime(p.modTime).
                    setParticipants(p.participants).
                    setRemoteKey(p.remoteKey).
                    setType(p.type).
                    createImConversationData();
            // syncMe is cleared on every migrated conversation here and on every migrated message
            // below.
            c.setSyncMe(false);
            tempConversations.add(c);
            for (ImDbStorioMigrationHelper.ImStorioParcel i : p.messages) {
                // conversationId starts at -1; flushMessages later sets it to the stored
                // conversation's id.
                InstantMessageData message = new InstantMessageData.InstantMessageDataBuilder().
                        setStatus(i.status).
                        setConversationId(-1L).
                        setDeleted(i.deleted).
                        setError(i.error).
                        setExternalId(i.externalId).
                        setFilePath(i.filePath).
                        setFileSize(i.fileSize).
                        setFileTransferState(i.fileTransferState).
                        setMessage(i.message).
                        setModTime(i.modTime).
                        setRemoteAddress(i.remoteAddress).
                        setServerId(i.serverId).
                        setSyncRev(i.syncRev).
                        setTime(i.time).
                        setXmppThreadId(i.xmppThreadId).
                        createInstantMessageData();
                message.setSyncMe(false);
                // Parcels that share remoteKey and type feed the same list, so two parcels keyed
                // "a|1" end up in one entry.
                if(mMessagesWithoutConversation.get(c.getRemoteKey() + "|" + c.getType())!=null)
                    mMessagesWithoutConversation.get(c.getRemoteKey() + "|" + c.getType()).add(message);
                else{
                    ArrayList<InstantMessageData> parkedMessages = new ArrayList<>();
                    parkedMessages.add(message);
                    mMessagesWithoutConversation.put(c.getRemoteKey() + "|" + c.getType(), parkedMessages);
                }
            }
        }
        // Issues one bulk put for all conversations; its success callback triggers flushMessages.
        addConversations(tempConversations);
        long end = System.currentTimeMillis();
        Log.d(TAG, "migrationWriteImDb - end! time(ms): " + (end - start));
        return true;
    }

    /**
     * Runs in the success callback of addConversations, on the io thread. For each stored
     * conversation it takes the parked list out of the map and copies the new id into each
     * message. It then stores all of them through ImData.addMessages.
     */
    private void flushMessages(ArrayList<ImConversationData> input) {
        if(input.isEmpty()) return;
        Log.d(TAG, "flushing messages");
        List<InstantMessageData> msgs = new ArrayList<>();
        for(ImConversationData d : input){
            // Uses remove rather than get, so each parked list is handed over once; a second
            // conversation with the same key finds nothing.
            ArrayList<InstantMessageData> parkedMessages = mMessagesWithoutConversation.remove(d.getRemoteKey() + "|" + d.getType());
            if (parkedMessages != null) {
                for (InstantMessageData m : parkedMessages){
                    if(m!=null) {
                        m.setConversationId(d.getId());
                        msgs.add(m);
                    }
                }
            }
        }
        // Cleared even when no parked messages matched, so a later addConversations outside
        // migration does not flush.
        isMigrationStarted = false;
        // The write goes through ImData rather than directly through this class's addMessages.
        mImData.addMessages(msgs);
    }

    /**
     * Removes the conversation's messages that have a server id set and inserts newMessages instead.
     * The work is run on the IM executor service.
     */
    public void replaceMessages(@NotNull ImConversationData conversationData, @NotNull ArrayList<InstantMessageData> newMessages) {
        // The read of the existing messages blocks on the executor thread; the delete and the put
        // then run on the io scheduler.
        BriaGraph.INSTANCE.getImExecutorService()
                                    .execute(()->
                                    {
                                        // Only messages known to the server (serverId not 0) are
                                        // replaced; local-only messages stay.
                                        List<InstantMessageData> existingMessages = getAllMessagesForConversation(conversationData.getId(), true);
                                        for(InstantMessageData m : existingMessages){
                                            m.setSyncMe(false);
                                        }
                                        Log.d(TAG, "replaceMessages");
                                        // The put is chained with flatMap, so it starts only after
                                        // the delete Single succeeds. A failed delete skips the
                                        // put and goes to the error consumer.
                                        mStorio.delete()
                                                .objects(existingMessages)
                                                .prepare()
                                                .asRxSingle()
                                                .flatMap(deleteResults ->
                                                        mStorio.put()
                                                                .objects(newMessages)
                                                                .prepare()
                                                                .asRxSingle())

                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new Consumer<PutResults<InstantMessageData>>() {
                                                    @Override
                                                    public void accept(PutResults<InstantMessageData> putResults) {
                                                        Log.d(TAG, "onNext, size: " + newMessages.size());
                                                        // Ids and modTimes are updated as in addMessages,
                                                        // but observers get only the replaced notification,
                                                        // with no add or data-change events.
                                                        if (putResults.numberOfInserts() > 0 || putResults.numberOfUpdates() > 0) {
                                                            if (!newMessages.isEmpty()) {
                                                                for (Map.Entry<InstantMessageData, PutResult> e : putResults.results().entrySet()) {
                                                                    if (e.getValue().insertedId() != null)
                                                                        e.getKey().setId(e.getValue().insertedId());
                                                                }
                                                            }
                                                            if (!newMessages.isEmpty()) {
                                                                for (InstantMessageData m : findLastMessagePerConversation(newMessages)) {
                                                                    updateConversationModTime(m.getTime(), m.getConversationId());
                                                                }
                                                            }
                                                            fireOnListMessagesReplaced(newMessages);
                                                        }
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(Throwable throwable) {
                                                        Log.e(TAG, throwable.getMessage());
                                                        Log.e(TAG, String.valueOf(throwable.getCause()));
                                                    }
                                                });
                                    });
    }
}

/*
 * Stores chat messages in the SQLite table `messages` through Room, turning each Message into a
 * 19-column row and each row back into a new Message. Every write runs in its own transaction on
 * the shared RoomDatabase, so a failure before setTransactionSuccessful leaves the table as it
 * was. Reads look up column positions by name on a SELECT * cursor and copy each column through
 * the Message setters, using the two converter instances for chat type and read state. Maybe and
 * Single methods bind their arguments at call time but query only when subscribed; synchronous
 * reads query immediately and release their pooled query in finally.
 */
package com.lanvino.common.controller.im.roomdb;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements MessageDao on top of one RoomDatabase. The unchecked warning is suppressed because
 * the adapter fields are declared with raw types while the anonymous instances stored in them are
 * typed to Message, so calls such as insertAndReturnId(message) go through the raw signatures.
 */
@SuppressWarnings("unchecked")
public class MessageDao_Impl implements MessageDao {
    /**
     * The database every method works through. Writes open transactions on it, reads pass their
     * queries to it, and every adapter and shared statement is built against it in the
     * constructor, so all of them compile their SQL on this same database.
     */
    private final RoomDatabase __db;

    /**
     * Turns one Message or a list of them into INSERT OR IGNORE rows. Because of OR IGNORE, a row
     * whose insert hits a constraint conflict is skipped instead of raising an error, and the
     * insert methods receive -1 for that row in place of a row id.
     */
    private final EntityInsertionAdapter __insertionAdapterOfMessage;

    /**
     * Deletes rows by id only; handleMultiple on it returns how many rows were actually removed,
     * so Messages whose id is not in the table add nothing to the total.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessage;

    /**
     * Rewrites all 19 columns of the row whose id equals the Message's id. Columns are overwritten
     * from the object as it stands, so a Message loaded long ago and updated later puts back its
     * old values over any newer ones in the table.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfMessage;

    /**
     * Compiled once and reused for each deleteMessagesForChat call; acquire and release bracket
     * every use so the same statement object is handed out again afterwards.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesForChat;

    /**
     * Shared statement behind markReadChat, reused across calls in the same acquire and release
     * pattern as the chat delete statement.
     */
    private final SharedSQLiteStatement __preparedStmtOfMarkReadChat;

    /**
     * Converts between the chat type on a Message and the integer stored in the chatType column;
     * used in both bind methods and in every read that builds a Message.
     */
    private final ChatTypeConverters __chatTypeConverters = new ChatTypeConverters();

    /**
     * Converts between the Message read state and the integer stored in the read column, in both
     * directions.
     */
    private final MessageTypeConverters __messageTypeConverters = new MessageTypeConverters();

    public MessageDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Each adapter is an anonymous subclass that supplies its SQL in createQuery and fills the
        // placeholders in bind; the adapter compiles the SQL and calls bind once per Message it
        // writes.
        this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
            @Override
            public String createQuery() {
                // The first placeholder goes through nullif, so an id of 0 is written as NULL
                // while any other id is stored as given. For a key column that SQLite assigns
                // itself, a new Message with id 0 therefore gets a fresh key, which insertMessage
                // returns.
                return "INSERT OR IGNORE INTO `messages`(`id`,`chatId`,`chatType`,`status`,`creationTime`,`modificationTime`,`text`,`externalId`,`xmppThreadId`,`error`,`deleted`,`read`,`serverId`,`syncRev`,`remoteAddress`,`filePath`,`fileSize`,`fileProgress`,`xmppThreadIdValid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Message value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getChatId());
                // Chat type is not stored directly but as the integer toChatTypeId returns; every
                // read maps it back with toChatType, so both directions have to stay consistent
                // for round trips to work.
                stmt.bindLong(3, __chatTypeConverters.toChatTypeId(value.getChatType()));
                stmt.bindLong(4, value.getStatus());
                stmt.bindLong(5, value.getCreationTime());
                stmt.bindLong(6, value.getModificationTime());
                // Each nullable String column is checked first and sent as SQL NULL when absent,
                // rather than passing null to bindString. The same pattern repeats for externalId,
                // remoteAddress, filePath and xmppThreadIdValid.
                if (value.getText() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getText());
                }
                if (value.getExternalId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getExternalId());
                }
                stmt.bindLong(9, value.getXmppThreadId());
                stmt.bindLong(10, value.getError());
                final int _tmp;
                // The boolean is stored as 1 for true and 0 for false; reads treat any non-zero
                // value in the deleted column as true, so a row holding 2 would load as deleted.
                _tmp = value.getDeleted() ? 1 : 0;
                stmt.bindLong(11, _tmp);
                // The read state is stored as the integer the converter returns. Reads decode it
                // with toMessageReadState, and the raw SQL in markRead and markReadChat writes 1
                // directly into the same column.
                stmt.bindLong(12, __messageTypeConverters.toReadStateValue(value.getReadState()));
                stmt.bindLong(13, value.getServerId());
                stmt.bindLong(14, value.getSyncRev());
                if (value.getRemoteAddress() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getRemoteAddress());
                }
                if (value.getFilePath() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getFilePath());
                }
                stmt.bindLong(17, value.getFileSize());
                stmt.bindLong(18, value.getFileProgress());
                if (value.getXmppThreadIdValid() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getXmppThreadIdValid());
                }
            }
        };
        // Delete adapter: createQuery and bind together delete a Message's row using nothing but
        // its id.
        this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `messages` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Message value) {
                // Only the id is bound; every other field of the Message is ignored, so a stale or
                // partly filled object still deletes the right row as long as its id is correct.
                stmt.bindLong(1, value.getId());
            }
        };
        // Update adapter: binds all 19 columns in the same order as the insert adapter, then binds
        // the id once more for the WHERE clause.
        this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation stop this statement and raise an
                // exception. Inside updateMessages that exception skips setTransactionSuccessful,
                // so endTransaction rolls back every row already updated in the same call.
                return "UPDATE OR ABORT `messages` SET `id` = ?,`chatId` = ?,`chatType` = ?,`status` = ?,`creationTime` = ?,`modificationTime` = ?,`text` = ?,`externalId` = ?,`xmppThreadId` = ?,`error` = ?,`deleted` = ?,`read` = ?,`serverId` = ?,`syncRev` = ?,`remoteAddress` = ?,`filePath` = ?,`fileSize` = ?,`fileProgress` = ?,`xmppThreadIdValid` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Message value) {
                // Indexes 1 to 19 match the SET list in the same order as the insert adapter uses;
                // the two bind methods differ only in the extra twentieth placeholder.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getChatId());
                stmt.bindLong(3, __chatTypeConverters.toChatTypeId(value.getChatType()));
                stmt.bindLong(4, value.getStatus());
                stmt.bindLong(5, value.getCreationTime());
                stmt.bindLong(6, value.getModificationTime());
                if (value.getText() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getText());
                }
                if (value.getExternalId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getExternalId());
                }
                stmt.bindLong(9, value.getXmppThreadId());
                stmt.bindLong(10, value.getError());
                final int _tmp;
                _tmp = value.getDeleted() ? 1 : 0;
                stmt.bindLong(11, _tmp);
                // Same read-state encoding as the insert path, so a row updated here and a row
                // inserted earlier store equal integers for equal states.
                stmt.bindLong(12, __messageTypeConverters.toReadStateValue(value.getReadState()));
                stmt.bindLong(13, value.getServerId());
                stmt.bindLong(14, value.getSyncRev());
                if (value.getRemoteAddress() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getRemoteAddress());
                }
                if (value.getFilePath() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getFilePath());
                }
                stmt.bindLong(17, value.getFileSize());
                stmt.bindLong(18, value.getFileProgress());
                if (value.getXmppThreadIdValid() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getXmppThreadIdValid());
                }
                // The WHERE clause uses the Message's current id. Changing a Message's id and then
                // updating it looks up the row with the new id; if none exists, nothing changes
                // and that Message adds 0 to the returned count.
                stmt.bindLong(20, value.getId());
            }
        };
        // Both chatId and chatType must match for a row to be deleted. For example, with chatId 7
        // only the rows of the given chat type are removed, and rows with chatId 7 under a
        // different type stay.
        this.__preparedStmtOfDeleteMessagesForChat = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM messages WHERE chatId = ? AND chatType = ?";
            }
        };
        // Sets the read column to the literal 1 for every row of one chat. The value skips the
        // read-state converter, so it has to stay the same integer that the converter uses for the
        // read state.
        this.__preparedStmtOfMarkReadChat = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET read = 1 WHERE chatId = ? AND chatType = ?";
            }
        };
    }

    @Override
    public Long insertMessage(final Message message) {
        // The single insert still gets a transaction; a failure inside insertAndReturnId skips
        // setTransactionSuccessful, and endTransaction in finally then rolls back.
        __db.beginTransaction();
        try {
            // Returns the new row id, or -1 when OR IGNORE skipped the row because of a conflict;
            // callers can tell a skipped insert from a successful one by checking for -1.
            Long _result = __insertionAdapterOfMessage.insertAndReturnId(message);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Long[] insertMessages(final List<Message> messages) {
        // All messages are written inside one transaction, so an exception part-way through rolls
        // back the rows already inserted in this call.
        __db.beginTransaction();
        try {
            // The returned array lines up with the input list by position. Example: for three
            // messages where the second conflicts with an existing row, the result looks like [41,
            // -1, 42], with the second entry -1 and the others the new keys.
            Long[] _result = __insertionAdapterOfMessage.insertAndReturnIdsArrayBox(messages);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteMessages(final List<Message> entities) {
        int _total = 0;
        // One transaction for the whole list, so the deletes either all take effect or, on an
        // exception, none do.
        __db.beginTransaction();
        try {
            // handleMultiple runs the delete once per Message and adds up the rows each one
            // removed. Example: deleting three Messages whose ids are 3, 4 and 99, with no row 99
            // in the table, returns 2.
            _total += __deletionAdapterOfMessage.handleMultiple(entities);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int updateMessages(final List<Message> messages) {
        int _total = 0;
        // All updates share one transaction, so the result is either every row rewritten or, after
        // an exception, none.
        __db.beginTransaction();
        try {
            // The total counts rows matched by id. A Message whose id has no row adds 0, so a
            // result smaller than the list size means some objects were not found.
            _total += __updateAdapterOfMessage.handleMultiple(messages);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteMessagesForChat(final long chatId, final int chatType) {
        // The shared statement is acquired before the transaction starts and released only after
        // it ends, inside finally, so it goes back for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesForChat.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // Arguments are bound in placeholder order: chatId first, then chatType, matching the
            // WHERE clause of the shared delete.
            _stmt.bindLong(_argIndex, chatId);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, chatType);
            // The number of deleted rows is thrown away; the method reports nothing, so a chat
            // with no messages and a chat that lost many look the same to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Releasing after endTransaction keeps the statement out of reuse for the whole
            // transaction; moving the release earlier would let another caller rebind it while
            // this one is still running.
            __preparedStmtOfDeleteMessagesForChat.release(_stmt);
        }
    }

    @Override
    public int markReadChat(final long chatId, final int chatType) {
        // Same acquire, bind, execute, release order as deleteMessagesForChat, on the separate
        // shared statement for marking read.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkReadChat.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, chatId);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, chatType);
            // SQLite counts every row the WHERE clause matched, including rows already holding 1.
            // A chat with five messages, three already read, therefore returns 5, not 2.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfMarkReadChat.release(_stmt);
        }
    }

    @Override
    public Maybe<Message> getMessageById(long messageId) {
        // IS behaves like = for a non-null value; the id is a primitive long, so it is never NULL
        // here.
        final String _sql = "SELECT * FROM messages WHERE id IS ?";
        // The query object comes from Room's pool with room for one argument, and the id is bound
        // now, when the method is called, not when the Maybe is subscribed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, messageId);
        // Maybe.fromCallable turns a null return from call into an empty completion, so a missing
        // id reaches subscribers as onComplete without a value, not as an error.
        return Maybe.fromCallable(new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                // The query runs each time the Maybe is subscribed; subscribing twice reads the
                // table twice with the same bound id, and each run can see different data.
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Column positions are looked up by name once per query. getColumnIndexOrThrow
                    // throws if a column is missing from the result, so the SELECT * has to keep
                    // returning all 19 columns.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
                    final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
                    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                    final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
                    final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
                    final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
                    final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
                    final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
                    final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
                    final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
                    final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
                    final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
                    final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
                    final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
                    final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
                    final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
                    final Message _result;
                    // Only the first row is mapped; if several rows matched, the rest would be
                    // ignored. With no row, _result stays null and the Maybe completes empty.
                    if(_cursor.moveToFirst()) {
                        _result = new Message();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        _result.setChatId(_tmpChatId);
                        final int _tmpChatType;
                        _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                        // The stored integer is turned back into the chat type through the same
                        // converter instance that encoded it on insert and update.
                        _result.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _result.setStatus(_tmpStatus);
                        final long _tmpCreationTime;
                        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                        _result.setCreationTime(_tmpCreationTime);
                        final long _tmpModificationTime;
                        _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                        _result.setModificationTime(_tmpModificationTime);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        _result.setText(_tmpText);
                        final String _tmpExternalId;
                        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                        _result.setExternalId(_tmpExternalId);
                        final long _tmpXmppThreadId;
                        _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                        _result.setXmppThreadId(_tmpXmppThreadId);
                        final int _tmpError;
                        _tmpError = _cursor.getInt(_cursorIndexOfError);
                        _result.setError(_tmpError);
                        final boolean _tmpDeleted;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        // Any non-zero integer in the deleted column reads as true; only 0 reads
                        // as false.
                        _tmpDeleted = _tmp != 0;
                        _result.setDeleted(_tmpDeleted);
                        final int _tmpReadState;
                        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                        // The raw integer from the read column becomes the Message read state
                        // through toMessageReadState, the inverse of the encoding used when
                        // binding.
                        _result.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                        final long _tmpServerId;
                        _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                        _result.setServerId(_tmpServerId);
                        final long _tmpSyncRev;
                        _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                        _result.setSyncRev(_tmpSyncRev);
                        final String _tmpRemoteAddress;
                        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                        _result.setRemoteAddress(_tmpRemoteAddress);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        _result.setFilePath(_tmpFilePath);
                        final long _tmpFileSize;
                        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                        _result.setFileSize(_tmpFileSize);
                        final int _tmpFileProgress;
                        _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                        _result.setFileProgress(_tmpFileProgress);
                        final String _tmpXmppThreadIdValid;
                        _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                        _result.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed in finally, so it is released even when a column lookup
                    // or a setter throws.
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                // The pooled query goes back to Room only when this Callable is finalized, that
                // is, once the returned Maybe and everything holding the Callable are unreachable,
                // so it cannot be reused while a subscription might still run it.
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<Message>> getNMessageWithOffsetForChat(long chatId, int chatType,
            int offset, int number) {
        // Pages through one chat from the most recently modified message backwards. Example:
        // offset 20 and number 10 return the 21st to 30th newest rows. Rows with equal
        // modificationTime have no defined order among themselves, so their position across pages
        // is not fixed.
        final String _sql = "SELECT * FROM messages WHERE chatId = ? AND chatType = ? ORDER BY modificationTime DESC LIMIT ? OFFSET ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chatId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, chatType);
        _argIndex = 3;
        // The limit (number) goes to the third placeholder and the offset to the fourth, matching
        // LIMIT ? OFFSET ? in the SQL even though the method receives offset before number.
        _statement.bindLong(_argIndex, number);
        _argIndex = 4;
        _statement.bindLong(_argIndex, offset);
        // The Single emits the page as a list, which may be empty when the offset passes the end
        // of the chat; it does not signal an error for an empty page.
        return Single.fromCallable(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
                    final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
                    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                    final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
                    final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
                    final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
                    final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
                    final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
                    final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
                    final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
                    final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
                    final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
                    final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
                    final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
                    final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
                    final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
                    // getCount is used only to size the list up front; the list still grows
                    // normally if more rows arrive.
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    // A fresh cursor starts before the first row, so moveToNext visits every row
                    // exactly once, in the ORDER BY sequence; each iteration builds a separate
                    // Message.
                    while(_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        _item.setChatId(_tmpChatId);
                        final int _tmpChatType;
                        _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                        _item.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final long _tmpCreationTime;
                        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                        _item.setCreationTime(_tmpCreationTime);
                        final long _tmpModificationTime;
                        _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                        _item.setModificationTime(_tmpModificationTime);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        _item.setText(_tmpText);
                        final String _tmpExternalId;
                        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                        _item.setExternalId(_tmpExternalId);
                        final long _tmpXmppThreadId;
                        _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                        _item.setXmppThreadId(_tmpXmppThreadId);
                        final int _tmpError;
                        _tmpError = _cursor.getInt(_cursorIndexOfError);
                        _item.setError(_tmpError);
                        final boolean _tmpDeleted;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        _tmpDeleted = _tmp != 0;
                        _item.setDeleted(_tmpDeleted);
                        final int _tmpReadState;
                        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                        _item.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                        final long _tmpServerId;
                        _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                        _item.setServerId(_tmpServerId);
                        final long _tmpSyncRev;
                        _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                        _item.setSyncRev(_tmpSyncRev);
                        final String _tmpRemoteAddress;
                        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                        _item.setRemoteAddress(_tmpRemoteAddress);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        _item.setFilePath(_tmpFilePath);
                        final long _tmpFileSize;
                        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                        _item.setFileSize(_tmpFileSize);
                        final int _tmpFileProgress;
                        _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                        _item.setFileProgress(_tmpFileProgress);
                        final String _tmpXmppThreadIdValid;
                        _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                        _item.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                        // Messages are added in cursor order, so the list stays newest first as
                        // the query sorted it.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                // As in the single-message query, the pooled query object is returned only when
                // the Callable is finalized.
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<Message> getLastMessageForChat(long chatId, int chatType) {
        // Picks the one message of the chat with the largest modificationTime. When several share
        // that time, the SQL does not say which of them comes back.
        final String _sql = "SELECT * FROM messages WHERE chatId = ? AND chatType = ? ORDER BY modificationTime DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chatId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, chatType);
        // Completes empty when the chat has no messages, because call returns null and
        // Maybe.fromCallable treats that as no value.
        return Maybe.fromCallable(new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
                    final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
                    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                    final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
                    final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
                    final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
                    final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
                    final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
                    final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
                    final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
                    final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
                    final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
                    final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
                    final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
                    final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
                    final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
                    final Message _result;
                    // moveToFirst fails on an empty result, which is the only path to the null
                    // that makes the Maybe complete empty.
                    if(_cursor.moveToFirst()) {
                        _result = new Message();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        _result.setChatId(_tmpChatId);
                        final int _tmpChatType;
                        _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                        _result.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _result.setStatus(_tmpStatus);
                        final long _tmpCreationTime;
                        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                        _result.setCreationTime(_tmpCreationTime);
                        final long _tmpModificationTime;
                        _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                        _result.setModificationTime(_tmpModificationTime);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        _result.setText(_tmpText);
                        final String _tmpExternalId;
                        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                        _result.setExternalId(_tmpExternalId);
                        final long _tmpXmppThreadId;
                        _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                        _result.setXmppThreadId(_tmpXmppThreadId);
                        final int _tmpError;
                        _tmpError = _cursor.getInt(_cursorIndexOfError);
                        _result.setError(_tmpError);
                        final boolean _tmpDeleted;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        _tmpDeleted = _tmp != 0;
                        _result.setDeleted(_tmpDeleted);
                        final int _tmpReadState;
                        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                        _result.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                        final long _tmpServerId;
                        _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                        _result.setServerId(_tmpServerId);
                        final long _tmpSyncRev;
                        _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                        _result.setSyncRev(_tmpSyncRev);
                        final String _tmpRemoteAddress;
                        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                        _result.setRemoteAddress(_tmpRemoteAddress);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        _result.setFilePath(_tmpFilePath);
                        final long _tmpFileSize;
                        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                        _result.setFileSize(_tmpFileSize);
                        final int _tmpFileProgress;
                        _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                        _result.setFileProgress(_tmpFileProgress);
                        final String _tmpXmppThreadIdValid;
                        _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                        _result.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                // Same release on finalize as the other reactive reads; the statement stays bound
                // to this chat until then.
                _statement.release();
            }
        });
    }

    @Override
    public Single<Integer> getNumberOfUnreadMessages() {
        // Counts across every chat the rows whose status is exactly 10 and whose read column holds
        // 0. COUNT(status) skips NULL status values, but the status = 10 condition already
        // excludes those, so this equals a plain row count of the matches.
        final String _sql = "SELECT COUNT(status) FROM messages WHERE status = 10 AND read = 0";
        // No arguments are bound; the pooled query is acquired with an argument count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Integer _result;
                    // An aggregate query without GROUP BY yields one row, so moveToFirst normally
                    // succeeds and column 0 holds the count, 0 when nothing matches.
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        // The NULL check exists because the column is read into an Integer; a NULL
                        // count is treated the same as a missing row.
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    // A missing or NULL count is raised as EmptyResultSetException, which reaches
                    // subscribers of the Single as onError with the SQL text in the message, not
                    // as a null value.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    // The cursor is closed whether the count was returned or the exception was
                    // thrown.
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public List<Message> getFilteredMessagesWithOffsetForChat(long chatId, int chatType,
            int offset, int number, String filter) {
        // Matches messages of one chat whose text contains the filter as a substring, newest
        // first, paged like getNMessageWithOffsetForChat. A null filter makes the pattern NULL, so
        // no row matches; rows with NULL text never match; % and _ inside the filter act as
        // wildcards; SQLite's LIKE ignores ASCII case by default.
        final String _sql = "SELECT * FROM messages WHERE chatId = ? AND chatType = ? AND text LIKE '%' || ? || '%' ORDER BY modificationTime DESC LIMIT ? OFFSET ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chatId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, chatType);
        _argIndex = 3;
        // The filter is the only nullable argument; it is bound as SQL NULL when absent because
        // bindString is not given null.
        if (filter == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, filter);
        }
        _argIndex = 4;
        // Placeholders four and five take number and then offset, again the reverse of the
        // parameter order, to match LIMIT ? OFFSET ?.
        _statement.bindLong(_argIndex, number);
        _argIndex = 5;
        _statement.bindLong(_argIndex, offset);
        // Unlike the Rx methods, this query runs at once on the calling thread, and the method
        // blocks until all matching rows are read.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
            final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
            final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
            final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
            final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
            final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
            final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
            final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
            final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
            final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
            final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
            final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
            final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
            // The list is pre-sized from the row count; an empty match gives an empty list, never
            // null.
            final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Message _item;
                _item = new Message();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final long _tmpChatId;
                _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                _item.setChatId(_tmpChatId);
                final int _tmpChatType;
                _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                _item.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _item.setStatus(_tmpStatus);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                _item.setCreationTime(_tmpCreationTime);
                final long _tmpModificationTime;
                _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                _item.setModificationTime(_tmpModificationTime);
                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _item.setText(_tmpText);
                final String _tmpExternalId;
                _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                _item.setExternalId(_tmpExternalId);
                final long _tmpXmppThreadId;
                _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                _item.setXmppThreadId(_tmpXmppThreadId);
                final int _tmpError;
                _tmpError = _cursor.getInt(_cursorIndexOfError);
                _item.setError(_tmpError);
                final boolean _tmpDeleted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _tmpDeleted = _tmp != 0;
                _item.setDeleted(_tmpDeleted);
                final int _tmpReadState;
                _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                _item.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                final long _tmpServerId;
                _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                _item.setServerId(_tmpServerId);
                final long _tmpSyncRev;
                _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                _item.setSyncRev(_tmpSyncRev);
                final String _tmpRemoteAddress;
                _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                _item.setRemoteAddress(_tmpRemoteAddress);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                _item.setFilePath(_tmpFilePath);
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                _item.setFileSize(_tmpFileSize);
                final int _tmpFileProgress;
                _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                _item.setFileProgress(_tmpFileProgress);
                final String _tmpXmppThreadIdValid;
                _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                _item.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor comes before releasing the statement; both are in finally, so the
            // pooled query returns to the pool even when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Message> getMessagesForChat(long chatId, int chatType) {
        // Returns every message of one chat with no ORDER BY and no limit, so the row order is
        // whatever SQLite produces and the whole chat is loaded into memory in one call.
        final String _sql = "SELECT * FROM messages WHERE chatId = ? AND chatType = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chatId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, chatType);
        // Runs immediately on the calling thread and returns a plain list, empty when the chat has
        // no rows.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
            final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
            final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
            final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
            final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
            final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
            final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
            final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
            final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
            final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
            final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
            final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
            final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
            final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
            // Each row becomes its own Message; the loop has no cap, so the list holds as many
            // objects as the chat has rows.
            while(_cursor.moveToNext()) {
                final Message _item;
                _item = new Message();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final long _tmpChatId;
                _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                _item.setChatId(_tmpChatId);
                final int _tmpChatType;
                _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                _item.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _item.setStatus(_tmpStatus);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                _item.setCreationTime(_tmpCreationTime);
                final long _tmpModificationTime;
                _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                _item.setModificationTime(_tmpModificationTime);
                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _item.setText(_tmpText);
                final String _tmpExternalId;
                _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                _item.setExternalId(_tmpExternalId);
                final long _tmpXmppThreadId;
                _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                _item.setXmppThreadId(_tmpXmppThreadId);
                final int _tmpError;
                _tmpError = _cursor.getInt(_cursorIndexOfError);
                _item.setError(_tmpError);
                final boolean _tmpDeleted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _tmpDeleted = _tmp != 0;
                _item.setDeleted(_tmpDeleted);
                final int _tmpReadState;
                _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                _item.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                final long _tmpServerId;
                _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                _item.setServerId(_tmpServerId);
                final long _tmpSyncRev;
                _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                _item.setSyncRev(_tmpSyncRev);
                final String _tmpRemoteAddress;
                _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                _item.setRemoteAddress(_tmpRemoteAddress);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                _item.setFilePath(_tmpFilePath);
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                _item.setFileSize(_tmpFileSize);
                final int _tmpFileProgress;
                _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                _item.setFileProgress(_tmpFileProgress);
                final String _tmpXmppThreadIdValid;
                _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                _item.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The pooled query is released right after the cursor closes, since nothing outlives
            // this call.
            _statement.release();
        }
    }

    @Override
    public Message getMessageByExternalId(String extId) {
        // IS differs from = for NULL: a null extId matches rows whose externalId is NULL and
        // returns the first such row, while = would match nothing.
        final String _sql = "SELECT * FROM messages WHERE externalId IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null argument is bound as SQL NULL so that the IS comparison above can pick up rows
        // without an external id.
        if (extId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, extId);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
            final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
            final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
            final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
            final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
            final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
            final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
            final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
            final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
            final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
            final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
            final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
            final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
            final Message _result;
            // Only the first matching row is mapped; the method returns null when no row matches,
            // so callers must handle a null Message.
            if(_cursor.moveToFirst()) {
                _result = new Message();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final long _tmpChatId;
                _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                _result.setChatId(_tmpChatId);
                final int _tmpChatType;
                _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                _result.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _result.setStatus(_tmpStatus);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                _result.setCreationTime(_tmpCreationTime);
                final long _tmpModificationTime;
                _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                _result.setModificationTime(_tmpModificationTime);
                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _result.setText(_tmpText);
                final String _tmpExternalId;
                _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                _result.setExternalId(_tmpExternalId);
                final long _tmpXmppThreadId;
                _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                _result.setXmppThreadId(_tmpXmppThreadId);
                final int _tmpError;
                _tmpError = _cursor.getInt(_cursorIndexOfError);
                _result.setError(_tmpError);
                final boolean _tmpDeleted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _tmpDeleted = _tmp != 0;
                _result.setDeleted(_tmpDeleted);
                final int _tmpReadState;
                _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                _result.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                final long _tmpServerId;
                _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                _result.setServerId(_tmpServerId);
                final long _tmpSyncRev;
                _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                _result.setSyncRev(_tmpSyncRev);
                final String _tmpRemoteAddress;
                _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                _result.setRemoteAddress(_tmpRemoteAddress);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                _result.setFilePath(_tmpFilePath);
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                _result.setFileSize(_tmpFileSize);
                final int _tmpFileProgress;
                _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                _result.setFileProgress(_tmpFileProgress);
                final String _tmpXmppThreadIdValid;
                _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                _result.setXmppThreadIdValid(_tmpXmppThreadIdValid);
            } else {
                _result = null;
            }
            // A null result here is the normal outcome for an unknown external id, not an error.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Single<List<Message>> getMessagesWithIds(List<Long> messageIds) {
        // Builds the IN list at call time, because the number of placeholders depends on how many
        // ids are passed. Example: three ids give IN (?,?,?).
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM messages WHERE id IN (");
        // The list is read at once; a null list throws here before any Single is created, and
        // later changes to the list do not affect the query.
        final int _inputSize = messageIds.size();
        // One placeholder per id. SQLite limits how many parameters one statement may bind, so a
        // very long list can exceed that limit and fail when the statement is compiled.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count equals the list size because the IN list has the only placeholders in
        // this query.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Ids are bound in list order from index 1. A null element is bound as SQL NULL, which
        // never equals any id, so it matches no row.
        for (Long _item : messageIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        // The Single emits the rows found when subscribed. Ids with no row are skipped, duplicate
        // ids yield one row, and the result order is SQLite's, not the order of the input list.
        return Single.fromCallable(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
                    final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
                    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                    final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
                    final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
                    final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
                    final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
                    final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
                    final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
                    final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
                    final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
                    final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
                    final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
                    final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
                    final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
                    final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
                    // With an empty id list the IN list is empty, which SQLite accepts, and the
                    // result is an empty list.
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Message _item_1;
                        _item_1 = new Message();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item_1.setId(_tmpId);
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        _item_1.setChatId(_tmpChatId);
                        final int _tmpChatType;
                        _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                        _item_1.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _item_1.setStatus(_tmpStatus);
                        final long _tmpCreationTime;
                        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                        _item_1.setCreationTime(_tmpCreationTime);
                        final long _tmpModificationTime;
                        _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                        _item_1.setModificationTime(_tmpModificationTime);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        _item_1.setText(_tmpText);
                        final String _tmpExternalId;
                        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                        _item_1.setExternalId(_tmpExternalId);
                        final long _tmpXmppThreadId;
                        _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                        _item_1.setXmppThreadId(_tmpXmppThreadId);
                        final int _tmpError;
                        _tmpError = _cursor.getInt(_cursorIndexOfError);
                        _item_1.setError(_tmpError);
                        final boolean _tmpDeleted;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        _tmpDeleted = _tmp != 0;
                        _item_1.setDeleted(_tmpDeleted);
                        final int _tmpReadState;
                        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                        _item_1.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                        final long _tmpServerId;
                        _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                        _item_1.setServerId(_tmpServerId);
                        final long _tmpSyncRev;
                        _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                        _item_1.setSyncRev(_tmpSyncRev);
                        final String _tmpRemoteAddress;
                        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                        _item_1.setRemoteAddress(_tmpRemoteAddress);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        _item_1.setFilePath(_tmpFilePath);
                        final long _tmpFileSize;
                        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                        _item_1.setFileSize(_tmpFileSize);
                        final int _tmpFileProgress;
                        _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                        _item_1.setFileProgress(_tmpFileProgress);
                        final String _tmpXmppThreadIdValid;
                        _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                        _item_1.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                        _result.add(_item_1);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                // The pooled query, already holding one binding per id, is released when the
                // Callable is finalized.
                _statement.release();
            }
        });
    }

    @Override
    public Single<Integer> getNumberOfMessages() {
        // Counts every row in the table, across all chats and all statuses, including rows whose
        // deleted flag is set.
        final String _sql = "SELECT COUNT(*) FROM messages";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Integer _result;
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    // As with the unread count, a missing or NULL result is turned into
                    // EmptyResultSetException and delivered through onError; an empty table yields
                    // 0, not this error.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<Message>> getUnreadMessagesForChatUpToTime(long chatId, int chatType,
            long upToTime) {
        // Selects one chat's messages whose status is one of 10, 12 or 20, whose read value is not
        // 1, and whose creationTime is at or before upToTime. The bound is inclusive: with
        // upToTime 1000, a message created at 1000 is included. A NULL read value makes read != 1
        // NULL, so such rows are left out.
        final String _sql = "SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = ? AND chatType = ? AND creationTime <= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // chatId, chatType and upToTime fill the three placeholders in the order they appear in
        // the WHERE clause.
        _statement.bindLong(_argIndex, chatId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, chatType);
        _argIndex = 3;
        _statement.bindLong(_argIndex, upToTime);
        // No ORDER BY, so callers that need the messages in time order must sort the emitted list
        // themselves.
        return Single.fromCallable(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
                    final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
                    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                    final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
                    final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
                    final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
                    final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
                    final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
                    final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
                    final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
                    final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
                    final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
                    final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
                    final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
                    final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
                    final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        _item.setChatId(_tmpChatId);
                        final int _tmpChatType;
                        _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                        _item.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final long _tmpCreationTime;
                        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                        _item.setCreationTime(_tmpCreationTime);
                        final long _tmpModificationTime;
                        _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                        _item.setModificationTime(_tmpModificationTime);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        _item.setText(_tmpText);
                        final String _tmpExternalId;
                        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                        _item.setExternalId(_tmpExternalId);
                        final long _tmpXmppThreadId;
                        _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                        _item.setXmppThreadId(_tmpXmppThreadId);
                        final int _tmpError;
                        _tmpError = _cursor.getInt(_cursorIndexOfError);
                        _item.setError(_tmpError);
                        final boolean _tmpDeleted;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        _tmpDeleted = _tmp != 0;
                        _item.setDeleted(_tmpDeleted);
                        final int _tmpReadState;
                        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                        _item.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                        final long _tmpServerId;
                        _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                        _item.setServerId(_tmpServerId);
                        final long _tmpSyncRev;
                        _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                        _item.setSyncRev(_tmpSyncRev);
                        final String _tmpRemoteAddress;
                        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                        _item.setRemoteAddress(_tmpRemoteAddress);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        _item.setFilePath(_tmpFilePath);
                        final long _tmpFileSize;
                        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                        _item.setFileSize(_tmpFileSize);
                        final int _tmpFileProgress;
                        _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                        _item.setFileProgress(_tmpFileProgress);
                        final String _tmpXmppThreadIdValid;
                        _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                        _item.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                        _result.add(_item);
                    }
                    // The returned list can be handed to markRead by id, which sets read to 1 and
                    // removes those rows from the next run of this query.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<Message>> getUnfinishedFileTransfers() {
        // Selects messages from all chats whose status is in this fixed set of ten literal values,
        // with no chat filter and no ordering. Adding a status to the set means editing this SQL
        // string.
        final String _sql = "SELECT * FROM messages WHERE status IN (256, 257, 512, 513, 786, 787, 768, 769, 770, 771)";
        // With no arguments the pooled query is acquired with a count of 0 and bound to nothing.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Single.fromCallable(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
                    final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
                    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                    final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
                    final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
                    final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
                    final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
                    final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
                    final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
                    final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
                    final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
                    final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
                    final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
                    final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
                    final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
                    final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
                    // An empty table or no matching status gives an empty list, emitted as a
                    // normal success.
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        _item.setChatId(_tmpChatId);
                        final int _tmpChatType;
                        _tmpChatType = _cursor.getInt(_cursorIndexOfChatType);
                        _item.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
                        final int _tmpStatus;
                        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final long _tmpCreationTime;
                        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                        _item.setCreationTime(_tmpCreationTime);
                        final long _tmpModificationTime;
                        _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
                        _item.setModificationTime(_tmpModificationTime);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        _item.setText(_tmpText);
                        final String _tmpExternalId;
                        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
                        _item.setExternalId(_tmpExternalId);
                        final long _tmpXmppThreadId;
                        _tmpXmppThreadId = _cursor.getLong(_cursorIndexOfXmppThreadId);
                        _item.setXmppThreadId(_tmpXmppThreadId);
                        final int _tmpError;
                        _tmpError = _cursor.getInt(_cursorIndexOfError);
                        _item.setError(_tmpError);
                        final boolean _tmpDeleted;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        _tmpDeleted = _tmp != 0;
                        _item.setDeleted(_tmpDeleted);
                        final int _tmpReadState;
                        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                        _item.setReadState(__messageTypeConverters.toMessageReadState(_tmpReadState));
                        final long _tmpServerId;
                        _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
                        _item.setServerId(_tmpServerId);
                        final long _tmpSyncRev;
                        _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
                        _item.setSyncRev(_tmpSyncRev);
                        final String _tmpRemoteAddress;
                        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
                        _item.setRemoteAddress(_tmpRemoteAddress);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        _item.setFilePath(_tmpFilePath);
                        final long _tmpFileSize;
                        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                        _item.setFileSize(_tmpFileSize);
                        final int _tmpFileProgress;
                        _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
                        _item.setFileProgress(_tmpFileProgress);
                        final String _tmpXmppThreadIdValid;
                        _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
                        _item.setXmppThreadIdValid(_tmpXmppThreadIdValid);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
            @Override
            protected void finalize() {
                // The pooled query is released when the Callable is finalized, as in every other
                // reactive read here.
                _statement.release();
            }
        });
    }

    @Override
    public void markRead(List<Long> messageIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Builds the UPDATE at call time with one placeholder per id, writing the literal 1 into
        // read. Example: ids [4, 8] give WHERE id in (?,?) and mark those two rows read.
        _stringBuilder.append("UPDATE messages SET read = 1 WHERE id in (");
        // A null list throws here, before anything is compiled. An empty list gives an empty IN
        // list, which matches no row, so nothing changes.
        final int _inputSize = messageIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // A new statement is compiled on each call because the placeholder count changes with the
        // list size, which rules out a single shared statement like the ones the chat-wide methods
        // use.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Binding happens before the transaction starts; null ids are bound as NULL and update
        // nothing.
        for (Long _item : messageIds) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        // The update runs in its own transaction, so all listed rows are marked together, or none
        // are if executeUpdateDelete throws.
        __db.beginTransaction();
        try {
            // The count of updated rows is discarded; ids with no row are silently skipped, and
            // rows already read are written with 1 again.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}

/*
 * Reads and writes chat rows in the `chats` table, and reads unread rows from the `messages`
 * table, all through one RoomDatabase. The constructor builds four reusable statement holders:
 * insert, delete, full update, and a modification-time update. Each write method runs one of them
 * inside its own transaction, which commits only if the statement finishes without throwing. Read
 * methods bind their arguments right away but run the SQL only when the returned Maybe or Single
 * is subscribed. Each cursor row is then mapped column by column into a ChatData or Message, with
 * the two converter instances translating the type, participants and read columns.
 */
package com.lanvino.common.controller.im.roomdb;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.lanvino.common.controller.im.roomdb.entities.ChatData;
import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The three adapter fields are declared with raw types, so passing entities through them would
 * otherwise raise unchecked warnings.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class ChatDao_Impl implements ChatDao {
  // Shared by every adapter, shared statement and query below; every transaction and cursor in
  // this class comes from this one database.
  private final RoomDatabase __db;

  // Holder for the insert statement, built once in the constructor and reused by insertChat on
  // every call.
  private final EntityInsertionAdapter __insertionAdapterOfChatData;

  // One converter instance serves both the bind code that writes `type` and `participants` and
  // every read method that decodes them, so a value written here round-trips through the same
  // conversion pair.
  private final ChatTypeConverters __chatTypeConverters = new ChatTypeConverters();

  // Holder for the delete statement; it matches rows by `id` only, so deleteChat ignores every
  // other field of the ChatData it is given.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChatData;

  // Used only to decode the `read` column of message rows; nothing in this class writes messages.
  private final MessageTypeConverters __messageTypeConverters = new MessageTypeConverters();

  // Holder for the full-row update used by updateChat; it rewrites all seven columns of the row
  // whose `id` matches.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChatData;

  // Single reusable statement for updateChatTime; callers must acquire it before binding and
  // release it afterwards so it can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfUpdateChatTime;

  // Only builds the statement holders and stores the database; no SQL runs here, so constructing
  // the dao has no side effect on the data.
  public ChatDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatData = new EntityInsertionAdapter<ChatData>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL instead of inserting a literal 0. Because of
        // OR REPLACE, a row that conflicts with an existing row on a key replaces that row instead
        // of failing the insert.
        return "INSERT OR REPLACE INTO `chats`(`id`,`type`,`participants`,`accountID`,`modTime`,`displayName`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatData value) {
        // Positions 1 to 7 follow the column list in createQuery, so adding or reordering a column
        // means renumbering every bind call after it.
        stmt.bindLong(1, value.getId());
        // The type is stored as the integer the converter yields; read methods reverse it with
        // toChatType, and getChatsByType expects this same integer.
        stmt.bindLong(2, __chatTypeConverters.toChatTypeId(value.getType()));
        final String _tmp;
        // Participants are serialized into one string; a null result is stored as SQL NULL instead
        // of going through bindString.
        _tmp = __chatTypeConverters.toString(value.getParticipants());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // A null account id is stored as NULL. The account-filtered queries compare `accountID =
        // ?`, which is never true for NULL, so such a row is invisible to them.
        if (value.getAccountId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccountId());
        }
        stmt.bindLong(5, value.getModificationTime());
        if (value.getDisplayName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDisplayName());
        }
        final int _tmp_1;
        // The flag is stored as 1 or 0; readers treat any nonzero value as true.
        _tmp_1 = value.getDeleted() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
      }
    };
    this.__deletionAdapterOfChatData = new EntityDeletionOrUpdateAdapter<ChatData>(__db) {
      @Override
      public String createQuery() {
        // Only the id identifies the row to delete. A ChatData whose id matches no row deletes
        // nothing, and handle reports 0.
        return "DELETE FROM `chats` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatData value) {
        // The id is the sole binding, at position 1, matching the single placeholder.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfChatData = new EntityDeletionOrUpdateAdapter<ChatData>(__db) {
      @Override
      public String createQuery() {
        // Parameter 8 is the WHERE key. UPDATE OR ABORT makes a constraint violation fail this
        // statement and throw, and updateChat then ends its transaction without marking it
        // successful.
        return "UPDATE OR ABORT `chats` SET `id` = ?,`type` = ?,`participants` = ?,`accountID` = ?,`modTime` = ?,`displayName` = ?,`deleted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatData value) {
        // Positions 1 to 7 mirror the insert binding, so both statements must change together if a
        // column is added.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, __chatTypeConverters.toChatTypeId(value.getType()));
        final String _tmp;
        _tmp = __chatTypeConverters.toString(value.getParticipants());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getAccountId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccountId());
        }
        stmt.bindLong(5, value.getModificationTime());
        if (value.getDisplayName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDisplayName());
        }
        final int _tmp_1;
        _tmp_1 = value.getDeleted() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        // The WHERE id is taken from the same getId as position 1, so this update can never move a
        // row to a different key.
        stmt.bindLong(8, value.getId());
      }
    };
    this.__preparedStmtOfUpdateChatTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Touches only modTime, so updateChatTime avoids rebinding the whole row when only the
        // time changes.
        final String _query = "UPDATE chats SET modTime = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insertChat(ChatData chatData) {
    // Each write has its own transaction. Reaching setTransactionSuccessful before endTransaction
    // is what commits it; an exception from the adapter skips that call, and the finally block
    // ends the transaction uncommitted.
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the SQLite row id of the row just written; it is boxed into the
      // Long this method returns.
      long _result = __insertionAdapterOfChatData.insertAndReturnId(chatData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteChat(ChatData chatData) {
    // Starts at 0 and receives the adapter's affected-row count, so the result is 0 when no row
    // had the given id.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfChatData.handle(chatData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChat(ChatData chatData) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded, so a caller cannot tell whether any row
      // matched the id.
      __updateAdapterOfChatData.handle(chatData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChatTime(final long updateTime, final long chatId) {
    // Acquired before the transaction and released in the finally block after endTransaction, so
    // the shared statement is handed back even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChatTime.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Argument 1 is the new time and argument 2 the row key, following the SQL text. For
      // example, updateChatTime(5000, 7) sets modTime to 5000 on the row with id 7; swapping the
      // two values would look for a row with id 5000.
      _stmt.bindLong(_argIndex, updateTime);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, chatId);
      // An id that matches no row changes nothing and is not reported, because the count returned
      // here is ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateChatTime.release(_stmt);
    }
  }

  @Override
  public Maybe<ChatData> getChatById(final long id) {
    // The `SELECT *` result is mapped by column name below, not by position, so column order in
    // the table does not matter.
    final String _sql = "SELECT * FROM chats WHERE id = ?";
    // The query comes from a shared pool sized for one argument, and the id is bound now, at call
    // time. The SQL itself runs only when the Maybe is subscribed, and again on every later
    // subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return Maybe.fromCallable(new Callable<ChatData>() {
      @Override
      public ChatData call() throws Exception {
        // Runs on whichever thread subscribes, so the caller's choice of scheduler decides where
        // the database work happens.
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow throws IllegalArgumentException when a name is missing from the
          // result, so renaming a column in the table breaks this mapping at query time.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountID");
          final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final ChatData _result;
          // Only the first row is mapped; any further rows the cursor holds are ignored.
          if(_cursor.moveToFirst()) {
            _result = new ChatData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfType);
            // The stored integer is turned back into the chat type with the converter paired with
            // toChatTypeId in the insert and update binds.
            _result.setType(__chatTypeConverters.toChatType(_tmp));
            final String _tmpParticipants;
            _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
            // Reverses the serialization done by toString when the row was written.
            _result.setParticipants(__chatTypeConverters.toJidSet(_tmpParticipants));
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _result.setAccountId(_tmpAccountId);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            _result.setModificationTime(_tmpModificationTime);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            _result.setDisplayName(_tmpDisplayName);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            // Any nonzero value reads as true: 1 gives true, 0 gives false, and a stray 2 would
            // also give true.
            _tmpDeleted = _tmp_1 != 0;
            _result.setDeleted(_tmpDeleted);
          } else {
            // Maybe.fromCallable treats a null return as "no value", so an unknown id makes the
            // Maybe complete empty instead of emitting or failing.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed even when a converter or a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this callable is garbage collected, not after
        // call(). That keeps the bound arguments valid for repeated subscriptions, at the cost of
        // holding the statement until collection.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<ChatData>> getAllChats() {
    // No placeholders, so the query is acquired with an argument count of 0.
    final String _sql = "SELECT * FROM chats";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Each subscription re-runs the query, so a Single kept by the caller reflects the table as it
    // is at subscription time, not at the time getAllChats was called.
    return Single.fromCallable(new Callable<List<ChatData>>() {
      @Override
      public List<ChatData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountID");
          final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          // The list is pre-sized to the row count; an empty table yields an empty list rather
          // than an error.
          final List<ChatData> _result = new ArrayList<ChatData>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row exactly once
          // and stops after the last one.
          while(_cursor.moveToNext()) {
            final ChatData _item;
            _item = new ChatData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfType);
            _item.setType(__chatTypeConverters.toChatType(_tmp));
            final String _tmpParticipants;
            _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
            _item.setParticipants(__chatTypeConverters.toJidSet(_tmpParticipants));
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            _item.setModificationTime(_tmpModificationTime);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            _item.setDisplayName(_tmpDisplayName);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            _item.setDeleted(_tmpDeleted);
            // There is no ORDER BY, so the list follows whatever order SQLite returns the rows in.
            _result.add(_item);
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
  public Single<List<ChatData>> getAllChatsForAccount(final String accountId) {
    // Filters by exact account id equality; rows of other accounts and rows with a NULL account
    // are excluded.
    final String _sql = "SELECT * FROM chats WHERE accountID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and `accountID = NULL` is never true in SQL, so a null accountId
    // yields an empty list rather than the rows with no account.
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    return Single.fromCallable(new Callable<List<ChatData>>() {
      @Override
      public List<ChatData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountID");
          final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final List<ChatData> _result = new ArrayList<ChatData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatData _item;
            _item = new ChatData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfType);
            _item.setType(__chatTypeConverters.toChatType(_tmp));
            final String _tmpParticipants;
            _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
            _item.setParticipants(__chatTypeConverters.toJidSet(_tmpParticipants));
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            _item.setModificationTime(_tmpModificationTime);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            _item.setDisplayName(_tmpDisplayName);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            _item.setDeleted(_tmpDeleted);
            _result.add(_item);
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
  public Single<List<ChatData>> getChatByParticipant(final String participant,
      final String accountId) {
    // `participants` is matched with LIKE against the serialized participants string, not against
    // individual members of the set.
    final String _sql = "SELECT * FROM chats WHERE accountID = ? AND participants LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    _argIndex = 2;
    // The participant is used as the LIKE pattern unchanged; no wildcards are added. Passing `a@x`
    // matches only rows whose whole serialized string equals it, ignoring ASCII case, while
    // `%a@x%` finds it anywhere in the string. Any `%` or `_` inside the value itself acts as a
    // wildcard.
    if (participant == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, participant);
    }
    return Single.fromCallable(new Callable<List<ChatData>>() {
      @Override
      public List<ChatData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountID");
          final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          // The same row-to-ChatData mapping as getAllChats; only the WHERE clause and its two
          // bound arguments differ.
          final List<ChatData> _result = new ArrayList<ChatData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatData _item;
            _item = new ChatData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfType);
            _item.setType(__chatTypeConverters.toChatType(_tmp));
            final String _tmpParticipants;
            _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
            _item.setParticipants(__chatTypeConverters.toJidSet(_tmpParticipants));
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            _item.setModificationTime(_tmpModificationTime);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            _item.setDisplayName(_tmpDisplayName);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            _item.setDeleted(_tmpDeleted);
            _result.add(_item);
          }
          // An account with no matching chats yields an empty list; a list with more than one chat
          // is possible because LIKE can match several rows.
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
  public Single<List<ChatData>> getChatsByType(final int type) {
    // Compared against the stored integer, so the caller must pass the id produced by
    // toChatTypeId, not some other numbering.
    final String _sql = "SELECT * FROM chats WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int argument is widened to long for binding; the comparison is numeric.
    _statement.bindLong(_argIndex, type);
    return Single.fromCallable(new Callable<List<ChatData>>() {
      @Override
      public List<ChatData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountID");
          final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final List<ChatData> _result = new ArrayList<ChatData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatData _item;
            _item = new ChatData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfType);
            _item.setType(__chatTypeConverters.toChatType(_tmp));
            final String _tmpParticipants;
            _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
            _item.setParticipants(__chatTypeConverters.toJidSet(_tmpParticipants));
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            _item.setModificationTime(_tmpModificationTime);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            _item.setDisplayName(_tmpDisplayName);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            _item.setDeleted(_tmpDeleted);
            _result.add(_item);
          }
          // Every chat of the given type is returned regardless of account or deleted flag, since
          // the query filters on type alone.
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
  public Maybe<ChatData> getChatByRemoteAddressAndType(final String remoteAddress, final int type,
      final String accountId) {
    // Uses `=` rather than LIKE, so a row matches only when its entire serialized participants
    // string equals remoteAddress exactly, including case, together with the account id and type.
    final String _sql = "SELECT * FROM chats WHERE accountID = ? AND participants = ? AND type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    _argIndex = 2;
    // A null remoteAddress binds NULL, which can never equal a stored value, so the Maybe then
    // completes empty.
    if (remoteAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, remoteAddress);
    }
    _argIndex = 3;
    // Bound as the third argument to follow the order of the placeholders in the SQL; it is the
    // same integer id scheme as in getChatsByType.
    _statement.bindLong(_argIndex, type);
    return Maybe.fromCallable(new Callable<ChatData>() {
      @Override
      public ChatData call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountID");
          final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final ChatData _result;
          // When several rows meet all three conditions, only the first returned is emitted.
          if(_cursor.moveToFirst()) {
            _result = new ChatData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfType);
            _result.setType(__chatTypeConverters.toChatType(_tmp));
            final String _tmpParticipants;
            _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
            _result.setParticipants(__chatTypeConverters.toJidSet(_tmpParticipants));
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _result.setAccountId(_tmpAccountId);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            _result.setModificationTime(_tmpModificationTime);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            _result.setDisplayName(_tmpDisplayName);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            _result.setDeleted(_tmpDeleted);
          } else {
            // No match gives null, which makes the Maybe complete without a value, as in
            // getChatById.
            _result = null;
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
  public Single<List<Message>> getUnreadNotSwipedMessagesForChats() {
    // Selects messages whose status is 10 or 20, whose chatType is not -10, and whose read column
    // is exactly 0. Rows with a NULL read value fail `read = 0` and are excluded.
    final String _sql = "SELECT * FROM messages WHERE status IN (10, 20) AND chatType != -10 AND read = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // All nineteen names below must exist in the `messages` table, or getColumnIndexOrThrow
          // throws when the query runs.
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
          // The SQL column `read` is mapped to the readState property rather than to a field named
          // read.
          final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("read");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
          final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
          final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
          final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
          final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
          final int _cursorIndexOfXmppThreadIdValid = _cursor.getColumnIndexOrThrow("xmppThreadIdValid");
          // One Message is built per row and appended, so the list length always equals the number
          // of matching rows.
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
            // messages.chatType is decoded with the same chat converter as chats.type, so the
            // stored integers of both columns go through one mapping.
            _item.setChatType(__chatTypeConverters.toChatType(_tmpChatType));
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            // Status stays a raw int here; only chatType and read are passed through converters.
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfReadState);
            // The read value is turned into a read state by the message converter; the integer
            // itself is not kept on the Message.
            _item.setReadState(__messageTypeConverters.toMessageReadState(_tmp_1));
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
            // fileSize is read as a long and fileProgress as an int, matching the getter used for
            // each.
            _item.setFileSize(_tmpFileSize);
            final int _tmpFileProgress;
            _tmpFileProgress = _cursor.getInt(_cursorIndexOfFileProgress);
            _item.setFileProgress(_tmpFileProgress);
            final String _tmpXmppThreadIdValid;
            _tmpXmppThreadIdValid = _cursor.getString(_cursorIndexOfXmppThreadIdValid);
            // xmppThreadIdValid is read as a string, not as a flag, even though xmppThreadId
            // itself is read as a long.
            _item.setXmppThreadIdValid(_tmpXmppThreadIdValid);
            _result.add(_item);
          }
          // An empty result gives an empty list, so subscribers get onSuccess with no items rather
          // than an error.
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
  public Single<List<Message>> getUnreadMessagesForChat(final long chatId, final int chatType) {
    // Differs from the query above: status 12 is also accepted, there is no chatType exclusion,
    // and `read != 1` replaces `read = 0`. A row with read 2 therefore appears here but not there.
    // Rows with a NULL read value fail `!=` too and are excluded.
    final String _sql = "SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = ? AND chatType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // chatId is bound first and chatType second, matching the order of the placeholders; both are
    // compared exactly.
    _statement.bindLong(_argIndex, chatId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, chatType);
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
            // Decoded like chatType in getUnreadNotSwipedMessagesForChats, so both message queries
            // build identical Message objects for the same row.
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfReadState);
            // The read column becomes a read state here just as in the other message query; any
            // change to that converter affects both lists.
            _item.setReadState(__messageTypeConverters.toMessageReadState(_tmp_1));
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
          // Only messages of the one chat, with the requested type, are included. A chat with no
          // unread messages gives an empty list.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in every query above, the pooled statement is held until this callable is collected,
        // so the Single can be resubscribed with the same chatId and chatType.
        _statement.release();
      }
    });
  }
}

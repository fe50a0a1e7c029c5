package com.lanvino.common.controller.im.roomdb;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomPassword;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomTypeConverters;
import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ChatRoomDao_Impl implements ChatRoomDao {
  /**
   * One instance of each converter is kept for the life of the DAO and shared by every binder and
   * reader below.
   */
  private final ChatRoomTypeConverters __chatRoomTypeConverters = new ChatRoomTypeConverters();

  private final ChatTypeConverters __chatTypeConverters = new ChatTypeConverters();

  private final MessageTypeConverters __messageTypeConverters = new MessageTypeConverters();

  /**
   * Every transaction, query and statement adapter in this class runs against this database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChatRoom;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChatRoom;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChatRoom;

  private final SharedSQLiteStatement __preparedStmtOfUpdateChatTime;

  /**
   * The statement adapters are built once here. Their SQL is compiled lazily and reused across
   * calls.
   */
  public ChatRoomDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatRoom = new EntityInsertionAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE deletes any row that conflicts on a unique or primary key and writes
        // this one in its place, so inserting a room whose id already exists overwrites every
        // column of the old row rather than failing. The nullif(?, 0) on the first placeholder
        // turns an id of 0 into NULL. When the id column is an integer primary key, SQLite then
        // picks a fresh key, so a ChatRoom with id 0 is treated as new and any other id is treated
        // as a replacement.
        return "INSERT OR REPLACE INTO `rooms`(`id`,`type`,`chatKey`,`jid`,`name`,`description`,`owners`,`members`,`invited`,`password`,`color`,`accountId`,`publicRoom`,`modTime`,`creationTime`,`state`,`joinTime`,`topic`,`notificationsLevel`,`isOpen`,`isModerated`,`isPersistent`,`roomCreator`,`anonymousMode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        // The bind positions must follow the column order in the INSERT list above. Adding or
        // reordering a column means shifting every later index here, in the update binder, and in
        // the SQL.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        final String _tmp;
        // The chatKey goes through the same converter as jid. On read it is restored with toJid,
        // so both directions must keep using matching converter pairs.
        _tmp = __chatRoomTypeConverters.toString(value.getChatKey());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __chatRoomTypeConverters.toString(value.getJid());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp_2;
        // Owners, members and invited are each stored as one string column. The matching
        // toParticipantsSet call on read must understand whatever format toParticipantsString
        // writes.
        _tmp_2 = __chatRoomTypeConverters.toParticipantsString(value.getOwners());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __chatRoomTypeConverters.toParticipantsString(value.getMembers());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __chatRoomTypeConverters.toParticipantsString(value.getInvited());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
        final String _tmp_5;
        // The password is stored in the form produced by toEncryptedPassword. Every reader passes
        // the column through toPlainPassword, so changing one side without the other makes stored
        // passwords unreadable.
        _tmp_5 = __chatRoomTypeConverters.toEncryptedPassword(value.getPassword());
        if (_tmp_5 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_5);
        }
        stmt.bindLong(11, value.getColor());
        if (value.getAccountId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAccountId());
        }
        final int _tmp_6;
        // Booleans are stored as 1 or 0. Readers treat any non-zero value as true.
        _tmp_6 = value.getPublicRoom() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        stmt.bindLong(14, value.getModTime());
        stmt.bindLong(15, value.getCreationTime());
        final String _tmp_7;
        // Room state, notification level and anonymous mode are stored as strings from their
        // converters. The readers map them back with the matching to... methods.
        _tmp_7 = __chatRoomTypeConverters.toStateString(value.getState());
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_7);
        }
        stmt.bindLong(17, value.getJoinTime());
        if (value.getTopic() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTopic());
        }
        final String _tmp_8;
        _tmp_8 = __chatRoomTypeConverters.toChatRoomNotificationLevelString(value.getNotificationsLevel());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_8);
        }
        final int _tmp_9;
        _tmp_9 = value.getOpen() ? 1 : 0;
        stmt.bindLong(20, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getModerated() ? 1 : 0;
        stmt.bindLong(21, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.getPersistent() ? 1 : 0;
        stmt.bindLong(22, _tmp_11);
        if (value.getRoomCreator() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getRoomCreator());
        }
        final String _tmp_12;
        _tmp_12 = __chatRoomTypeConverters.toChatRoomAnonymousModeString(value.getAnonymousMode());
        if (_tmp_12 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_12);
        }
      }
    };
    // Only the id is used, so the other fields of the ChatRoom passed in do not affect which row
    // is deleted.
    this.__deletionAdapterOfChatRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `rooms` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfChatRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement and undoes its change on a constraint conflict. The
        // enclosing transaction in updateChatRoom is then never marked successful. If no row has
        // the given id, nothing is changed and no error is raised.
        return "UPDATE OR ABORT `rooms` SET `id` = ?,`type` = ?,`chatKey` = ?,`jid` = ?,`name` = ?,`description` = ?,`owners` = ?,`members` = ?,`invited` = ?,`password` = ?,`color` = ?,`accountId` = ?,`publicRoom` = ?,`modTime` = ?,`creationTime` = ?,`state` = ?,`joinTime` = ?,`topic` = ?,`notificationsLevel` = ?,`isOpen` = ?,`isModerated` = ?,`isPersistent` = ?,`roomCreator` = ?,`anonymousMode` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        // The binding order must match the SET list in the UPDATE above, with the id repeated at
        // position 25 for the WHERE clause.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        final String _tmp;
        _tmp = __chatRoomTypeConverters.toString(value.getChatKey());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __chatRoomTypeConverters.toString(value.getJid());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp_2;
        _tmp_2 = __chatRoomTypeConverters.toParticipantsString(value.getOwners());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __chatRoomTypeConverters.toParticipantsString(value.getMembers());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __chatRoomTypeConverters.toParticipantsString(value.getInvited());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
        final String _tmp_5;
        // The same password conversion as the insert path, so updated rows stay readable by
        // toPlainPassword.
        _tmp_5 = __chatRoomTypeConverters.toEncryptedPassword(value.getPassword());
        if (_tmp_5 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_5);
        }
        stmt.bindLong(11, value.getColor());
        if (value.getAccountId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAccountId());
        }
        final int _tmp_6;
        _tmp_6 = value.getPublicRoom() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        stmt.bindLong(14, value.getModTime());
        stmt.bindLong(15, value.getCreationTime());
        final String _tmp_7;
        _tmp_7 = __chatRoomTypeConverters.toStateString(value.getState());
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_7);
        }
        stmt.bindLong(17, value.getJoinTime());
        if (value.getTopic() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTopic());
        }
        final String _tmp_8;
        _tmp_8 = __chatRoomTypeConverters.toChatRoomNotificationLevelString(value.getNotificationsLevel());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_8);
        }
        final int _tmp_9;
        _tmp_9 = value.getOpen() ? 1 : 0;
        stmt.bindLong(20, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getModerated() ? 1 : 0;
        stmt.bindLong(21, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.getPersistent() ? 1 : 0;
        stmt.bindLong(22, _tmp_11);
        if (value.getRoomCreator() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getRoomCreator());
        }
        final String _tmp_12;
        _tmp_12 = __chatRoomTypeConverters.toChatRoomAnonymousModeString(value.getAnonymousMode());
        if (_tmp_12 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_12);
        }
        // The 25th placeholder is the WHERE id, and it binds the same getId() as placeholder 1.
        // The SET id = ? is therefore always a no-op on the key, and a room cannot be moved to a
        // new id through this statement. If the two bindings ever differed, the row matched by the
        // WHERE would be renumbered instead.
        stmt.bindLong(25, value.getId());
      }
    };
    // A single reusable statement. acquire and release in updateChatTime guard its use, so
    // concurrent callers do not share bound values.
    this.__preparedStmtOfUpdateChatTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE rooms SET modTime = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insertRoom(final ChatRoom chatRoom) {
    // The transaction is marked successful only after the insert returns. An exception skips
    // setTransactionSuccessful, and endTransaction then rolls the insert back.
    __db.beginTransaction();
    try {
      // This is the rowid of the written row. With REPLACE it is the rowid of the replacing row.
      final Long _result = __insertionAdapterOfChatRoom.insertAndReturnId(chatRoom);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteRoom(final ChatRoom chatRoom) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows deleted: 0 when no row has this room's id, and at most 1
      // because the match is on id.
      _total += __deletionAdapterOfChatRoom.handle(chatRoom);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChatRoom(final ChatRoom chatRoom) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle is dropped, so updating a room that is not stored
      // succeeds silently.
      __updateAdapterOfChatRoom.handle(chatRoom);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChatTime(final long modTime, final long chatId) {
    // The shared statement is acquired before the transaction starts. It is released in the
    // finally block after endTransaction, so it goes back to reuse even if binding or execution
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChatTime.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, modTime);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, chatId);
      // The number of changed rows is discarded. An unknown chatId updates nothing and is not
      // reported.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release must come after endTransaction. Releasing first would let another caller
      // rebind the statement while this one is still in use.
      __preparedStmtOfUpdateChatTime.release(_stmt);
    }
  }

  @Override
  public Single<List<ChatRoom>> getAllRooms(final int type) {
    // The highest modTime comes first. updateChatTime changes modTime, so calling it moves a room
    // to the top of this list on the next subscription.
    final String _sql = "SELECT * FROM rooms WHERE type = ? ORDER BY modTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // type is bound now, and every subscription queries with this same value.
    _statement.bindLong(_argIndex, type);
    return Single.fromCallable(new Callable<List<ChatRoom>>() {
      @Override
      public List<ChatRoom> call() throws Exception {
        // The query runs on whatever scheduler subscribes to the Single, not at the time
        // getAllRooms is called. Only the parameter binding happens at call time.
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow throws IllegalArgumentException if the rooms table lacks a
          // column, so a schema that drops or renames one fails here, before any row is read.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
          final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
          final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
          final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
          final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
          final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
          final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
          final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
          final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
          final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
          final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
          // getCount sizes the list up front. An empty result gives an empty list, never null.
          final List<ChatRoom> _result = new ArrayList<ChatRoom>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatRoom _item;
            _item = new ChatRoom();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpType;
            _tmpType = _cursor.getLong(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfChatKey);
            // A NULL chatKey column reaches toJid as null, so the converter decides what the
            // ChatRoom receives.
            _item.setChatKey(__chatRoomTypeConverters.toJid(_tmp));
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfJid);
            _item.setJid(__chatRoomTypeConverters.toJid(_tmp_2));
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfOwners);
            _item.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp_4));
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfMembers);
            _item.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_6));
            final String _tmp_8;
            _tmp_8 = _cursor.getString(_cursorIndexOfInvited);
            _item.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_8));
            final String _tmp_10;
            _tmp_10 = _cursor.getString(_cursorIndexOfPassword);
            final ChatRoomPassword _tmp_11;
            // The stored value is converted back with toPlainPassword before it is set, so
            // ChatRoom never holds the stored form.
            _tmp_11 = __chatRoomTypeConverters.toPlainPassword(_tmp_10);
            _item.setPassword(_tmp_11);
            final int _tmpColor;
            // getInt narrows the column to int. The value was written with bindLong from getColor,
            // so it round-trips when getColor fits in an int.
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            _item.setColor(_tmpColor);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final boolean _tmpPublicRoom;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfPublicRoom);
            // Any non-zero value counts as true, matching the 1 or 0 written by the binder.
            _tmpPublicRoom = _tmp_12 != 0;
            _item.setPublicRoom(_tmpPublicRoom);
            final long _tmpModTime;
            _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
            _item.setModTime(_tmpModTime);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            _item.setCreationTime(_tmpCreationTime);
            final String _tmp_13;
            _tmp_13 = _cursor.getString(_cursorIndexOfState);
            _item.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_13));
            final long _tmpJoinTime;
            _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
            _item.setJoinTime(_tmpJoinTime);
            final String _tmpTopic;
            _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
            _item.setTopic(_tmpTopic);
            final String _tmp_15;
            _tmp_15 = _cursor.getString(_cursorIndexOfNotificationsLevel);
            _item.setNotificationsLevel(__chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_15));
            final boolean _tmpOpen;
            final int _tmp_17;
            _tmp_17 = _cursor.getInt(_cursorIndexOfOpen);
            _tmpOpen = _tmp_17 != 0;
            _item.setOpen(_tmpOpen);
            final boolean _tmpModerated;
            final int _tmp_18;
            _tmp_18 = _cursor.getInt(_cursorIndexOfModerated);
            _tmpModerated = _tmp_18 != 0;
            _item.setModerated(_tmpModerated);
            final boolean _tmpPersistent;
            final int _tmp_19;
            _tmp_19 = _cursor.getInt(_cursorIndexOfPersistent);
            _tmpPersistent = _tmp_19 != 0;
            _item.setPersistent(_tmpPersistent);
            final String _tmpRoomCreator;
            _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
            _item.setRoomCreator(_tmpRoomCreator);
            final String _tmp_20;
            _tmp_20 = _cursor.getString(_cursorIndexOfAnonymousMode);
            _item.setAnonymousMode(__chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_20));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is released only when this Callable is garbage collected, not after call()
      // returns. Every subscription to the returned Single reruns the query with the same bound
      // statement. Releasing it inside call() would leave later subscriptions with a recycled
      // statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public ChatRoom getRoom(final long id) {
    // IS behaves like = for a non-null bound value. Since a long is never bound as NULL here, this
    // matches at most the row with that id.
    final String _sql = "SELECT * FROM rooms WHERE id IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Unlike the Single and Maybe methods, this query runs on the calling thread at once.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
      final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
      final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
      final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
      final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
      final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
      final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
      final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
      final ChatRoom _result;
      // Only the first row is read; any further matches are ignored.
      if(_cursor.moveToFirst()) {
        _result = new ChatRoom();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpType;
        _tmpType = _cursor.getLong(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfChatKey);
        _result.setChatKey(__chatRoomTypeConverters.toJid(_tmp));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfJid);
        _result.setJid(__chatRoomTypeConverters.toJid(_tmp_2));
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _result.setDescription(_tmpDescription);
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfOwners);
        _result.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp_4));
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfMembers);
        _result.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_6));
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfInvited);
        _result.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_8));
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfPassword);
        final ChatRoomPassword _tmp_11;
        _tmp_11 = __chatRoomTypeConverters.toPlainPassword(_tmp_10);
        _result.setPassword(_tmp_11);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        _result.setColor(_tmpColor);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final boolean _tmpPublicRoom;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfPublicRoom);
        _tmpPublicRoom = _tmp_12 != 0;
        _result.setPublicRoom(_tmpPublicRoom);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        _result.setCreationTime(_tmpCreationTime);
        final String _tmp_13;
        _tmp_13 = _cursor.getString(_cursorIndexOfState);
        _result.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_13));
        final long _tmpJoinTime;
        _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
        _result.setJoinTime(_tmpJoinTime);
        final String _tmpTopic;
        _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
        _result.setTopic(_tmpTopic);
        final String _tmp_15;
        _tmp_15 = _cursor.getString(_cursorIndexOfNotificationsLevel);
        _result.setNotificationsLevel(__chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_15));
        final boolean _tmpOpen;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfOpen);
        _tmpOpen = _tmp_17 != 0;
        _result.setOpen(_tmpOpen);
        final boolean _tmpModerated;
        final int _tmp_18;
        _tmp_18 = _cursor.getInt(_cursorIndexOfModerated);
        _tmpModerated = _tmp_18 != 0;
        _result.setModerated(_tmpModerated);
        final boolean _tmpPersistent;
        final int _tmp_19;
        _tmp_19 = _cursor.getInt(_cursorIndexOfPersistent);
        _tmpPersistent = _tmp_19 != 0;
        _result.setPersistent(_tmpPersistent);
        final String _tmpRoomCreator;
        _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
        _result.setRoomCreator(_tmpRoomCreator);
        final String _tmp_20;
        _tmp_20 = _cursor.getString(_cursorIndexOfAnonymousMode);
        _result.setAnonymousMode(__chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_20));
      } else {
        // A missing room gives null, not an exception, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // This method runs synchronously, so the query statement can be returned to the pool as soon
      // as the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public ChatRoom getRoomByRoomKey(final String chatKey) {
    // With IS, a null chatKey binds NULL and matches rooms whose chatKey column is NULL; the =
    // operator would match nothing in that case. When several rows share a key, only the first one
    // returned is read.
    final String _sql = "SELECT * FROM rooms WHERE chatKey IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatKey);
    }
    // Runs on the calling thread at once.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
      final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
      final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
      final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
      final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
      final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
      final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
      final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
      final ChatRoom _result;
      if(_cursor.moveToFirst()) {
        _result = new ChatRoom();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpType;
        _tmpType = _cursor.getLong(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfChatKey);
        _result.setChatKey(__chatRoomTypeConverters.toJid(_tmp));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfJid);
        _result.setJid(__chatRoomTypeConverters.toJid(_tmp_2));
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _result.setDescription(_tmpDescription);
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfOwners);
        _result.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp_4));
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfMembers);
        _result.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_6));
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfInvited);
        _result.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_8));
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfPassword);
        final ChatRoomPassword _tmp_11;
        _tmp_11 = __chatRoomTypeConverters.toPlainPassword(_tmp_10);
        _result.setPassword(_tmp_11);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        _result.setColor(_tmpColor);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final boolean _tmpPublicRoom;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfPublicRoom);
        _tmpPublicRoom = _tmp_12 != 0;
        _result.setPublicRoom(_tmpPublicRoom);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        _result.setCreationTime(_tmpCreationTime);
        final String _tmp_13;
        _tmp_13 = _cursor.getString(_cursorIndexOfState);
        _result.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_13));
        final long _tmpJoinTime;
        _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
        _result.setJoinTime(_tmpJoinTime);
        final String _tmpTopic;
        _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
        _result.setTopic(_tmpTopic);
        final String _tmp_15;
        _tmp_15 = _cursor.getString(_cursorIndexOfNotificationsLevel);
        _result.setNotificationsLevel(__chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_15));
        final boolean _tmpOpen;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfOpen);
        _tmpOpen = _tmp_17 != 0;
        _result.setOpen(_tmpOpen);
        final boolean _tmpModerated;
        final int _tmp_18;
        _tmp_18 = _cursor.getInt(_cursorIndexOfModerated);
        _tmpModerated = _tmp_18 != 0;
        _result.setModerated(_tmpModerated);
        final boolean _tmpPersistent;
        final int _tmp_19;
        _tmp_19 = _cursor.getInt(_cursorIndexOfPersistent);
        _tmpPersistent = _tmp_19 != 0;
        _result.setPersistent(_tmpPersistent);
        final String _tmpRoomCreator;
        _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
        _result.setRoomCreator(_tmpRoomCreator);
        final String _tmp_20;
        _tmp_20 = _cursor.getString(_cursorIndexOfAnonymousMode);
        _result.setAnonymousMode(__chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_20));
      } else {
        // Null is returned when no room has this chatKey.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // This method runs synchronously, so the query statement can be released as soon as the
      // cursor is closed.
      _statement.release();
    }
  }

  @Override
  public Maybe<Message> getLastIncomingMessageForChatRoom(final long chatId) {
    // Rows are sorted by modificationTime in descending order and only the first is kept. The
    // result is the matching message with the largest modificationTime, and ties are left in
    // whatever order SQLite returns them. Only rows whose status is exactly 10 qualify.
    final String _sql = "SELECT * FROM messages WHERE chatId = ? AND status = 10 ORDER BY modificationTime DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // chatId is bound when the method is called. Later subscriptions reuse that value.
    _statement.bindLong(_argIndex, chatId);
    // A Maybe completes empty when the Callable returns null. A chat with no matching message
    // therefore completes without a value instead of signalling an error.
    return Maybe.fromCallable(new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        // The query runs at subscription time on the subscriber's scheduler.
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
          if(_cursor.moveToFirst()) {
            _result = new Message();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            _result.setChatId(_tmpChatId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            // chatType is stored as an integer and mapped back through the ChatTypeConverters
            // instance.
            _result.setChatType(__chatTypeConverters.toChatType(_tmp));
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
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            // A non-zero deleted value counts as true.
            _tmpDeleted = _tmp_2 != 0;
            _result.setDeleted(_tmpDeleted);
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfReadState);
            // The read column is an integer mapped through MessageTypeConverters.toMessageReadState.
            // The same column is compared against 0 and 1 in the unread queries.
            _result.setReadState(__messageTypeConverters.toMessageReadState(_tmp_3));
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
            // A null result makes the Maybe complete without emitting a value.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released on garbage collection for the same reason as in getAllRooms: the Maybe may be
      // subscribed more than once and each run reuses this bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<Integer> getNumberOfUnreadMessagesForChatRoom(final long chatId) {
    // COUNT always yields exactly one row, holding 0 when nothing matches, so an empty chat gives
    // 0 rather than the empty-result error below. The condition read != 1 is NULL, and therefore
    // false, for rows whose read column is NULL, so those rows are not counted.
    final String _sql = "SELECT COUNT(status) FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The query runs at subscription time, so the count reflects the table when the Single is
        // subscribed, not when the method was called.
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // The NULL check keeps a NULL column from being read as 0 by getInt, so that case
            // reaches the empty-result error instead.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          // A Single may not emit null, so a missing or NULL first column is reported as
          // EmptyResultSetException through onError instead.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released on garbage collection, because the Single may be subscribed repeatedly and each
      // run needs the bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Message>> getUnreadMessagesAllChatRooms() {
    // Matches rows whose status is 10, 12 or 20 and whose read value is anything but 1. Rows with
    // a NULL read value are excluded, because NULL != 1 is not true in SQL. The query has no
    // chatId filter, so messages of every chat are returned.
    final String _sql = "SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1";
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
          // A query with no matches yields an empty list, never null.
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
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            _item.setChatType(__chatTypeConverters.toChatType(_tmp));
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
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            _item.setDeleted(_tmpDeleted);
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfReadState);
            _item.setReadState(__messageTypeConverters.toMessageReadState(_tmp_3));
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

      // Deferred release so that repeated subscriptions of the Single can still use the statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Message>> getUnreadNotSwipedMessagesForChatRooms() {
    // Differs from the other unread queries: status 12 is not included, chatType must be -10, and
    // read must equal 0 exactly. A read value such as 2 is counted by the read != 1 queries but
    // not by this one.
    final String _sql = "SELECT * FROM messages WHERE status IN (10, 20) AND chatType = -10 AND read = 0";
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
          // A query with no matches yields an empty list, never null.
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
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            _item.setChatType(__chatTypeConverters.toChatType(_tmp));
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
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            _item.setDeleted(_tmpDeleted);
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfReadState);
            _item.setReadState(__messageTypeConverters.toMessageReadState(_tmp_3));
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

      // Deferred release so that repeated subscriptions of the Single can still use the statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Message>> getUnreadMessagesForChatRoom(final long chatId) {
    // Same status and read rules as getUnreadMessagesAllChatRooms, narrowed to one chatId and to
    // chatType -10. Both the chatId filter and the chatType filter must match.
    final String _sql = "SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = ? AND chatType = -10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // chatId is bound when the method is called. Later subscriptions reuse that value.
    _statement.bindLong(_argIndex, chatId);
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
          // A query with no matches yields an empty list, never null.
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
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            _item.setChatType(__chatTypeConverters.toChatType(_tmp));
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
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            _item.setDeleted(_tmpDeleted);
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfReadState);
            _item.setReadState(__messageTypeConverters.toMessageReadState(_tmp_3));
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

      // Deferred release so that repeated subscriptions of the Single can still use the statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<ChatRoom>> getAllPrivateChatRooms() {
    // There is no WHERE clause, so every row in rooms is returned whatever its type, and in no
    // defined order.
    final String _sql = "SELECT * FROM rooms";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<ChatRoom>>() {
      @Override
      public List<ChatRoom> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
          final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
          final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
          final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
          final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
          final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
          final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
          final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
          final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
          final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
          final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
          // A query with no matches yields an empty list, never null.
          final List<ChatRoom> _result = new ArrayList<ChatRoom>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatRoom _item;
            _item = new ChatRoom();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpType;
            _tmpType = _cursor.getLong(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfChatKey);
            _item.setChatKey(__chatRoomTypeConverters.toJid(_tmp));
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfJid);
            _item.setJid(__chatRoomTypeConverters.toJid(_tmp_2));
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfOwners);
            _item.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp_4));
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfMembers);
            _item.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_6));
            final String _tmp_8;
            _tmp_8 = _cursor.getString(_cursorIndexOfInvited);
            _item.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_8));
            final String _tmp_10;
            _tmp_10 = _cursor.getString(_cursorIndexOfPassword);
            final ChatRoomPassword _tmp_11;
            _tmp_11 = __chatRoomTypeConverters.toPlainPassword(_tmp_10);
            _item.setPassword(_tmp_11);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            _item.setColor(_tmpColor);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final boolean _tmpPublicRoom;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfPublicRoom);
            _tmpPublicRoom = _tmp_12 != 0;
            _item.setPublicRoom(_tmpPublicRoom);
            final long _tmpModTime;
            _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
            _item.setModTime(_tmpModTime);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            _item.setCreationTime(_tmpCreationTime);
            final String _tmp_13;
            _tmp_13 = _cursor.getString(_cursorIndexOfState);
            _item.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_13));
            final long _tmpJoinTime;
            _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
            _item.setJoinTime(_tmpJoinTime);
            final String _tmpTopic;
            _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
            _item.setTopic(_tmpTopic);
            final String _tmp_15;
            _tmp_15 = _cursor.getString(_cursorIndexOfNotificationsLevel);
            _item.setNotificationsLevel(__chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_15));
            final boolean _tmpOpen;
            final int _tmp_17;
            _tmp_17 = _cursor.getInt(_cursorIndexOfOpen);
            _tmpOpen = _tmp_17 != 0;
            _item.setOpen(_tmpOpen);
            final boolean _tmpModerated;
            final int _tmp_18;
            _tmp_18 = _cursor.getInt(_cursorIndexOfModerated);
            _tmpModerated = _tmp_18 != 0;
            _item.setModerated(_tmpModerated);
            final boolean _tmpPersistent;
            final int _tmp_19;
            _tmp_19 = _cursor.getInt(_cursorIndexOfPersistent);
            _tmpPersistent = _tmp_19 != 0;
            _item.setPersistent(_tmpPersistent);
            final String _tmpRoomCreator;
            _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
            _item.setRoomCreator(_tmpRoomCreator);
            final String _tmp_20;
            _tmp_20 = _cursor.getString(_cursorIndexOfAnonymousMode);
            _item.setAnonymousMode(__chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_20));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Deferred release so that repeated subscriptions of the Single can still use the statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}

/*
 * Carries out the emails table queries over a RoomDatabase. Each write runs inside its own
 * transaction, so a failure rolls it back whole, and each read maps cursor rows to
 * VCardEmailEntity objects. The constructor builds the insert adapter and the two delete
 * statements once, and later calls reuse them. Each delete statement is borrowed and handed back
 * around a single execution.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** Room data access for the `emails` table, written as Room 1.1.1 generates it. */
public class VCardEmailDao_Impl implements VCardEmailDao {
  private final RoomDatabase __db;

  /**
   * Binds one entity per execution into a single compiled INSERT, so inserting a list reuses that
   * statement for every row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVCardEmailEntity;

  /**
   * Shared compiled statement that acquire hands out; release must follow so later calls can reuse
   * it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteForBuddy;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInTable;

  public VCardEmailDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVCardEmailEntity = new EntityInsertionAdapter<VCardEmailEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new entity built with id 0 gets a fresh key from
        // SQLite instead of 0; any other id is stored as given. OR ABORT makes a constraint
        // failure throw and undo the current statement.
        return "INSERT OR ABORT INTO `emails`(`id`,`xmpp_buddy_id`,`email_address`,`is_preferred`,`type_home`,`type_work`,`type_internet`,`type_x400`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VCardEmailEntity value) {
        // Placeholder indexes follow the column list above, starting at 1, so moving a column
        // means renumbering every bind after it.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getXmppBuddyId());
        // A null address is written as SQL NULL, because bindString does not accept null.
        if (value.getEmailAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmailAddress());
        }
        // Booleans are stored as 1 or 0, and the four type flags follow the order of
        // VCardEmail.Type.
        stmt.bindLong(4, value.isPreferred() ? 1 : 0);
        stmt.bindLong(5, value.getTypeHome() ? 1 : 0);
        stmt.bindLong(6, value.getTypeWork() ? 1 : 0);
        stmt.bindLong(7, value.getTypeInternet() ? 1 : 0);
        stmt.bindLong(8, value.getTypeX400() ? 1 : 0);
      }
    };
    this.__preparedStmtOfDeleteForBuddy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM emails WHERE xmpp_buddy_id = ?";
      }
    };
    this.__preparedStmtOfDeleteAllInTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM emails";
      }
    };
  }

  @Override
  public void insertAll(List<VCardEmailEntity> emails) {
    // All rows go in within one transaction. If any row fails, setTransactionSuccessful is skipped
    // and endTransaction rolls back the rows already written; for example, a failure on the third
    // of five rows leaves none stored. An empty list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVCardEmailEntity.insert(emails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteForBuddy(long buddyId) {
    // The statement is taken before the transaction begins and released in finally, so it goes
    // back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForBuddy.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Every row with this buddy id is removed; an id with no rows changes nothing and raises no
      // error.
      _stmt.bindLong(_argIndex, buddyId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteForBuddy.release(_stmt);
    }
  }

  @Override
  public void deleteAllInTable() {
    // Follows the same borrow, run and release order as deleteForBuddy, with no parameter to bind,
    // and removes every email row.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllInTable.release(_stmt);
    }
  }

  @Override
  public List<VCardEmailEntity> getAllEmails() {
    final String _sql = "SELECT * FROM emails";
    // Acquires a pooled query object sized for zero arguments; the release call in finally hands
    // it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop, so a missing column throws at
      // once rather than on a later row.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmpp_buddy_id = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      final int _cursorIndexOfEmail_address = _cursor.getColumnIndexOrThrow("email_address");
      final int _cursorIndexOfIs_preferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfType_home = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfType_work = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfType_internet = _cursor.getColumnIndexOrThrow("type_internet");
      final int _cursorIndexOfType_x400 = _cursor.getColumnIndexOrThrow("type_x400");
      // The list is sized to the row count up front; an empty table yields an empty list, never
      // null.
      final List<VCardEmailEntity> _result = new ArrayList<VCardEmailEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardEmailEntity _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmpp_buddy_id = _cursor.getLong(_cursorIndexOfXmpp_buddy_id);
        // getString returns null for a NULL address, and that null is passed on unchanged.
        final String _tmpEmail_address = _cursor.getString(_cursorIndexOfEmail_address);
        // Any nonzero stored value reads back as true.
        final boolean _tmpIs_preferred = _cursor.getInt(_cursorIndexOfIs_preferred) != 0;
        final boolean _tmpType_home = _cursor.getInt(_cursorIndexOfType_home) != 0;
        final boolean _tmpType_work = _cursor.getInt(_cursorIndexOfType_work) != 0;
        final boolean _tmpType_internet = _cursor.getInt(_cursorIndexOfType_internet) != 0;
        final boolean _tmpType_x400 = _cursor.getInt(_cursorIndexOfType_x400) != 0;
        _item = new VCardEmailEntity(_tmpId, _tmpXmpp_buddy_id, _tmpEmail_address, _tmpIs_preferred, _tmpType_home, _tmpType_work, _tmpType_internet, _tmpType_x400);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and this holds even when mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VCardEmailEntity> getAllEmailsForBuddy(long buddyId) {
    final String _sql = "SELECT * FROM emails WHERE xmpp_buddy_id = ?";
    // Reserves one argument slot for the buddy id, which is bound at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, buddyId);
    // Rows come back in whatever order SQLite returns them, because the query has no ORDER BY.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmpp_buddy_id = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      final int _cursorIndexOfEmail_address = _cursor.getColumnIndexOrThrow("email_address");
      final int _cursorIndexOfIs_preferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfType_home = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfType_work = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfType_internet = _cursor.getColumnIndexOrThrow("type_internet");
      final int _cursorIndexOfType_x400 = _cursor.getColumnIndexOrThrow("type_x400");
      final List<VCardEmailEntity> _result = new ArrayList<VCardEmailEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardEmailEntity _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmpp_buddy_id = _cursor.getLong(_cursorIndexOfXmpp_buddy_id);
        final String _tmpEmail_address = _cursor.getString(_cursorIndexOfEmail_address);
        final boolean _tmpIs_preferred = _cursor.getInt(_cursorIndexOfIs_preferred) != 0;
        final boolean _tmpType_home = _cursor.getInt(_cursorIndexOfType_home) != 0;
        final boolean _tmpType_work = _cursor.getInt(_cursorIndexOfType_work) != 0;
        final boolean _tmpType_internet = _cursor.getInt(_cursorIndexOfType_internet) != 0;
        final boolean _tmpType_x400 = _cursor.getInt(_cursorIndexOfType_x400) != 0;
        _item = new VCardEmailEntity(_tmpId, _tmpXmpp_buddy_id, _tmpEmail_address, _tmpIs_preferred, _tmpType_home, _tmpType_work, _tmpType_internet, _tmpType_x400);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

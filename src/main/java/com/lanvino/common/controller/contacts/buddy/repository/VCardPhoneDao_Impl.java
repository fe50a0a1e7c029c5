/*
 * Runs the phones table queries over a RoomDatabase. It turns VCardPhoneEntity objects into rows
 * holding a number, a preferred flag and eleven type flags, and turns those rows back into
 * entities. Each write opens and closes its own transaction, while reads run without one. The
 * compiled insert and delete statements are created once when the object is built and are then
 * shared by every call on it.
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

/** Room data access for the `phones` table, written as Room 1.1.1 generates it. */
public class VCardPhoneDao_Impl implements VCardPhoneDao {
  /**
   * The database that every statement runs against and whose transactions wrap the writes.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT for phones and binds one entity per row into it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVCardPhoneEntity;

  /**
   * Compiled per-buddy delete, lent out by acquire and taken back by release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteForBuddy;

  /**
   * Compiled delete of every phone row, lent out and returned the same way.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInTable;

  public VCardPhoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVCardPhoneEntity = new EntityInsertionAdapter<VCardPhoneEntity>(__db) {
      @Override
      public String createQuery() {
        // Fifteen placeholders match the fifteen listed columns. nullif(?, 0) stores NULL instead
        // of an id of 0, so SQLite assigns the key of a new row. With OR ABORT, a constraint
        // failure throws and the statement's changes are undone.
        return "INSERT OR ABORT INTO `phones`(`id`,`xmpp_buddy_id`,`phoneNumber`,`is_preferred`,`type_cell`,`type_home`,`type_work`,`type_voice`,`type_fax`,`type_pager`,`type_video`,`type_bbs`,`type_modem`,`type_isdn`,`type_pcs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VCardPhoneEntity value) {
        // The id goes in as a plain long; only the nullif in the SQL gives 0 its special meaning.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getXmppBuddyId());
        // A missing number is bound as SQL NULL, because bindString rejects null.
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPhoneNumber());
        }
        // The preferred flag and all type flags are written as 1 or 0.
        stmt.bindLong(4, value.isPreferred() ? 1 : 0);
        // Type flags run from index 5 to 15 in the same order as the constants of
        // VCardPhoneNumber.Type, Cell first and Pcs last. For example, a number flagged only as
        // work binds 1 at index 7 and 0 at the other ten.
        stmt.bindLong(5, value.getTypeCell() ? 1 : 0);
        stmt.bindLong(6, value.getTypeHome() ? 1 : 0);
        stmt.bindLong(7, value.getTypeWork() ? 1 : 0);
        stmt.bindLong(8, value.getTypeVoice() ? 1 : 0);
        stmt.bindLong(9, value.getTypeFax() ? 1 : 0);
        stmt.bindLong(10, value.getTypePager() ? 1 : 0);
        stmt.bindLong(11, value.getTypeVideo() ? 1 : 0);
        stmt.bindLong(12, value.getTypeBbs() ? 1 : 0);
        stmt.bindLong(13, value.getTypeModem() ? 1 : 0);
        stmt.bindLong(14, value.getTypeIsdn() ? 1 : 0);
        stmt.bindLong(15, value.getTypePcs() ? 1 : 0);
      }
    };
    this.__preparedStmtOfDeleteForBuddy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM phones WHERE xmpp_buddy_id = ?";
      }
    };
    this.__preparedStmtOfDeleteAllInTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM phones";
      }
    };
  }

  @Override
  public void insertAll(List<VCardPhoneEntity> phones) {
    // Begins the transaction that makes the batch all-or-nothing: an exception from any row skips
    // setTransactionSuccessful, so endTransaction discards the rows already inserted.
    __db.beginTransaction();
    try {
      // Iterates over the list and executes the shared INSERT once per entity; the ids the rows
      // receive are not returned.
      __insertionAdapterOfVCardPhoneEntity.insert(phones);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteForBuddy(long buddyId) {
    // The statement is borrowed before the transaction opens. The finally block ends the
    // transaction first and then hands the statement back, whether or not the delete succeeded.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForBuddy.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Arguments are numbered from 1, matching the single placeholder.
      _stmt.bindLong(_argIndex, buddyId);
      // Removes all of this buddy's phone rows at once; the affected row count is dropped, so zero
      // matches pass silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteForBuddy.release(_stmt);
    }
  }

  @Override
  public void deleteAllInTable() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInTable.acquire();
    __db.beginTransaction();
    try {
      // There are no arguments to bind; the statement empties the phones table inside its own
      // transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllInTable.release(_stmt);
    }
  }

  @Override
  public List<VCardPhoneEntity> getAllPhones() {
    final String _sql = "SELECT * FROM phones";
    // Pooled query object with room for no arguments, returned to the pool in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Resolving every column index before reading means that a schema lacking one of these
      // columns throws IllegalArgumentException before any row is mapped.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmpp_buddy_id = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      // This column is named phoneNumber, unlike the snake_case names around it, and must be
      // looked up by exactly that name.
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfIs_preferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfType_cell = _cursor.getColumnIndexOrThrow("type_cell");
      final int _cursorIndexOfType_home = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfType_work = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfType_voice = _cursor.getColumnIndexOrThrow("type_voice");
      final int _cursorIndexOfType_fax = _cursor.getColumnIndexOrThrow("type_fax");
      final int _cursorIndexOfType_pager = _cursor.getColumnIndexOrThrow("type_pager");
      final int _cursorIndexOfType_video = _cursor.getColumnIndexOrThrow("type_video");
      final int _cursorIndexOfType_bbs = _cursor.getColumnIndexOrThrow("type_bbs");
      final int _cursorIndexOfType_modem = _cursor.getColumnIndexOrThrow("type_modem");
      final int _cursorIndexOfType_isdn = _cursor.getColumnIndexOrThrow("type_isdn");
      final int _cursorIndexOfType_pcs = _cursor.getColumnIndexOrThrow("type_pcs");
      // Capacity comes from the cursor's row count; no rows gives an empty list.
      final List<VCardPhoneEntity> _result = new ArrayList<VCardPhoneEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardPhoneEntity _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmpp_buddy_id = _cursor.getLong(_cursorIndexOfXmpp_buddy_id);
        // A NULL number comes back as null and is handed to the entity as is.
        final String _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        // Each flag is true for any nonzero stored integer, which reverses the 1 or 0 written by
        // bind.
        final boolean _tmpIs_preferred = _cursor.getInt(_cursorIndexOfIs_preferred) != 0;
        final boolean _tmpType_cell = _cursor.getInt(_cursorIndexOfType_cell) != 0;
        final boolean _tmpType_home = _cursor.getInt(_cursorIndexOfType_home) != 0;
        final boolean _tmpType_work = _cursor.getInt(_cursorIndexOfType_work) != 0;
        final boolean _tmpType_voice = _cursor.getInt(_cursorIndexOfType_voice) != 0;
        final boolean _tmpType_fax = _cursor.getInt(_cursorIndexOfType_fax) != 0;
        final boolean _tmpType_pager = _cursor.getInt(_cursorIndexOfType_pager) != 0;
        final boolean _tmpType_video = _cursor.getInt(_cursorIndexOfType_video) != 0;
        final boolean _tmpType_bbs = _cursor.getInt(_cursorIndexOfType_bbs) != 0;
        final boolean _tmpType_modem = _cursor.getInt(_cursorIndexOfType_modem) != 0;
        final boolean _tmpType_isdn = _cursor.getInt(_cursorIndexOfType_isdn) != 0;
        final boolean _tmpType_pcs = _cursor.getInt(_cursorIndexOfType_pcs) != 0;
        // Constructor arguments follow the same order as the insert columns, id first and the
        // eleven type flags last.
        _item = new VCardPhoneEntity(_tmpId, _tmpXmpp_buddy_id, _tmpPhoneNumber, _tmpIs_preferred, _tmpType_cell, _tmpType_home, _tmpType_work, _tmpType_voice, _tmpType_fax, _tmpType_pager, _tmpType_video, _tmpType_bbs, _tmpType_modem, _tmpType_isdn, _tmpType_pcs);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if building an entity throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VCardPhoneEntity> getAllPhonesForBuddy(long buddyId) {
    final String _sql = "SELECT * FROM phones WHERE xmpp_buddy_id = ?";
    // Sized for one argument, the buddy id, which is bound next at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, buddyId);
    // Because there is no ORDER BY, a buddy's numbers arrive in SQLite's order; VCard.sortPhones
    // can move preferred ones to the front afterwards.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfXmpp_buddy_id = _cursor.getColumnIndexOrThrow("xmpp_buddy_id");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfIs_preferred = _cursor.getColumnIndexOrThrow("is_preferred");
      final int _cursorIndexOfType_cell = _cursor.getColumnIndexOrThrow("type_cell");
      final int _cursorIndexOfType_home = _cursor.getColumnIndexOrThrow("type_home");
      final int _cursorIndexOfType_work = _cursor.getColumnIndexOrThrow("type_work");
      final int _cursorIndexOfType_voice = _cursor.getColumnIndexOrThrow("type_voice");
      final int _cursorIndexOfType_fax = _cursor.getColumnIndexOrThrow("type_fax");
      final int _cursorIndexOfType_pager = _cursor.getColumnIndexOrThrow("type_pager");
      final int _cursorIndexOfType_video = _cursor.getColumnIndexOrThrow("type_video");
      final int _cursorIndexOfType_bbs = _cursor.getColumnIndexOrThrow("type_bbs");
      final int _cursorIndexOfType_modem = _cursor.getColumnIndexOrThrow("type_modem");
      final int _cursorIndexOfType_isdn = _cursor.getColumnIndexOrThrow("type_isdn");
      final int _cursorIndexOfType_pcs = _cursor.getColumnIndexOrThrow("type_pcs");
      // A buddy id with no phone rows yields an empty list, not null.
      final List<VCardPhoneEntity> _result = new ArrayList<VCardPhoneEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VCardPhoneEntity _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpXmpp_buddy_id = _cursor.getLong(_cursorIndexOfXmpp_buddy_id);
        final String _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final boolean _tmpIs_preferred = _cursor.getInt(_cursorIndexOfIs_preferred) != 0;
        final boolean _tmpType_cell = _cursor.getInt(_cursorIndexOfType_cell) != 0;
        final boolean _tmpType_home = _cursor.getInt(_cursorIndexOfType_home) != 0;
        final boolean _tmpType_work = _cursor.getInt(_cursorIndexOfType_work) != 0;
        final boolean _tmpType_voice = _cursor.getInt(_cursorIndexOfType_voice) != 0;
        final boolean _tmpType_fax = _cursor.getInt(_cursorIndexOfType_fax) != 0;
        final boolean _tmpType_pager = _cursor.getInt(_cursorIndexOfType_pager) != 0;
        final boolean _tmpType_video = _cursor.getInt(_cursorIndexOfType_video) != 0;
        final boolean _tmpType_bbs = _cursor.getInt(_cursorIndexOfType_bbs) != 0;
        final boolean _tmpType_modem = _cursor.getInt(_cursorIndexOfType_modem) != 0;
        final boolean _tmpType_isdn = _cursor.getInt(_cursorIndexOfType_isdn) != 0;
        final boolean _tmpType_pcs = _cursor.getInt(_cursorIndexOfType_pcs) != 0;
        _item = new VCardPhoneEntity(_tmpId, _tmpXmpp_buddy_id, _tmpPhoneNumber, _tmpIs_preferred, _tmpType_cell, _tmpType_home, _tmpType_work, _tmpType_voice, _tmpType_fax, _tmpType_pager, _tmpType_video, _tmpType_bbs, _tmpType_modem, _tmpType_isdn, _tmpType_pcs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

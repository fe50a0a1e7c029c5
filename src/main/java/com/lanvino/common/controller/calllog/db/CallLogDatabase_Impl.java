/*
 * Room database backed by a single calllog table at schema version 4. createOpenHelper builds a
 * RoomOpenHelper whose delegate creates, drops and validates that table and stores the identity
 * hash in room_master_table, which Room compares on open to detect schema changes.
 * createInvalidationTracker watches calllog for change notifications. clearAllTables empties the
 * table and compacts the file, and callLogDao lazily builds one shared CallLogDao_Impl.
 */
package com.lanvino.common.controller.calllog.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class CallLogDatabase_Impl extends CallLogDatabase {
  /**
   * volatile, so the unlocked first read in callLogDao sees a fully published instance created on
   * another thread.
   */
  private volatile CallLogDao _callLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 is the schema version. The two strings after the delegate are the identity hash and
    // the legacy hash that RoomOpenHelper checks against the value stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL, so inserts must supply every field except id, which
        // AUTOINCREMENT assigns when none is given.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `calllog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `callType` TEXT NOT NULL, `date` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `provisioningUser` TEXT NOT NULL, `accountId` INTEGER NOT NULL, `accountUsername` TEXT NOT NULL, `accountDomain` TEXT NOT NULL, `remoteDomain` TEXT NOT NULL, `remoteName` TEXT NOT NULL, `recordFileName` TEXT NOT NULL, `forwardedTo` TEXT NOT NULL, `hostedCollab` INTEGER NOT NULL, `externalId` TEXT NOT NULL, `unread` INTEGER NOT NULL, `uniqueId` TEXT NOT NULL, `serverId` INTEGER NOT NULL, `syncRevision` INTEGER NOT NULL, `deviceName` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash; it is the same string passed to RoomOpenHelper below,
        // which compares them on each open.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f6793ccf4f1b999a2b80a6bf72719e3d\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only calllog is dropped; room_master_table stays, and createAllTables replaces its row
        // through INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `calllog`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null when no callbacks were added, so the loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker and the user callbacks run, so both can
        // use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each entry gives the name, type, notNull flag and primary-key position, which is 1 for
        // id and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsCalllog = new HashMap<String, TableInfo.Column>(20);
        _columnsCalllog.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCalllog.put("number", new TableInfo.Column("number", "TEXT", true, 0));
        _columnsCalllog.put("callType", new TableInfo.Column("callType", "TEXT", true, 0));
        _columnsCalllog.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsCalllog.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0));
        _columnsCalllog.put("provisioningUser", new TableInfo.Column("provisioningUser", "TEXT", true, 0));
        _columnsCalllog.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0));
        _columnsCalllog.put("accountUsername", new TableInfo.Column("accountUsername", "TEXT", true, 0));
        _columnsCalllog.put("accountDomain", new TableInfo.Column("accountDomain", "TEXT", true, 0));
        _columnsCalllog.put("remoteDomain", new TableInfo.Column("remoteDomain", "TEXT", true, 0));
        _columnsCalllog.put("remoteName", new TableInfo.Column("remoteName", "TEXT", true, 0));
        _columnsCalllog.put("recordFileName", new TableInfo.Column("recordFileName", "TEXT", true, 0));
        _columnsCalllog.put("forwardedTo", new TableInfo.Column("forwardedTo", "TEXT", true, 0));
        _columnsCalllog.put("hostedCollab", new TableInfo.Column("hostedCollab", "INTEGER", true, 0));
        _columnsCalllog.put("externalId", new TableInfo.Column("externalId", "TEXT", true, 0));
        _columnsCalllog.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0));
        _columnsCalllog.put("uniqueId", new TableInfo.Column("uniqueId", "TEXT", true, 0));
        _columnsCalllog.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 0));
        _columnsCalllog.put("syncRevision", new TableInfo.Column("syncRevision", "INTEGER", true, 0));
        _columnsCalllog.put("deviceName", new TableInfo.Column("deviceName", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalllog = new HashSet<TableInfo.ForeignKey>(0);
        // With no foreign keys and no indices declared, a migrated table that has any of them
        // fails the comparison below.
        final HashSet<TableInfo.Index> _indicesCalllog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCalllog = new TableInfo("calllog", _columnsCalllog, _foreignKeysCalllog, _indicesCalllog);
        final TableInfo _existingCalllog = TableInfo.read(_db, "calllog");
        // The migrated calllog schema is read back and compared with the expected one; any
        // difference in a column's type, nullability or key position throws, and the message shows
        // both schemas.
        if (! _infoCalllog.equals(_existingCalllog)) {
          throw new IllegalStateException("Migration didn't properly handle calllog(com.lanvino.common.controller.calllog.db.CallLogEntity).\n"
                  + " Expected:\n" + _infoCalllog + "\n"
                  + " Found:\n" + _existingCalllog);
        }
      }
    }, "f6793ccf4f1b999a2b80a6bf72719e3d", "600951740985671b612633ce28319d81");
    // The helper is configured with the database name and the callback above, and the factory that
    // builds it comes from the DatabaseConfiguration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only calllog is tracked, so observers are invalidated when that table changes.
    return new InvalidationTracker(this, "calllog");
  }

  @Override
  public void clearAllTables() {
    // Checked first, so the blocking delete, checkpoint and VACUUM never start on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE removes only the rows; the table and its schema remain.
      _db.execSQL("DELETE FROM `calllog`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits or rolls back before the cleanup steps in this finally block run.
      super.endTransaction();
      // The full WAL checkpoint writes logged pages back into the main database file before
      // compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so when clearAllTables runs within an outer
      // transaction the rows are deleted but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CallLogDao callLogDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check under the lock stops two threads from each creating one.
    if (_callLogDao != null) {
      return _callLogDao;
    } else {
      synchronized(this) {
        if(_callLogDao == null) {
          _callLogDao = new CallLogDao_Impl(this);
        }
        return _callLogDao;
      }
    }
  }
}

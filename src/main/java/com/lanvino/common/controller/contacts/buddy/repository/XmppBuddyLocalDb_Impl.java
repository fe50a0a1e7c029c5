/*
 * Implements XmppBuddyLocalDb on Room's open-helper machinery. The delegate passed to
 * RoomOpenHelper creates the buddies, phones and emails tables and their indices, records the
 * schema identity hash, and drops the tables on request. validateMigration compares the expected
 * layout of each table with what is on disk and fails on any difference. The invalidation tracker
 * watches the same three tables. clearAllTables empties them in one transaction and then compacts
 * the file. Each DAO is created once, on first request, and shared afterwards.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** Room database implementation for XmppBuddyLocalDb, written as Room 1.1.1 generates it. */
public class XmppBuddyLocalDb_Impl extends XmppBuddyLocalDb {
  /**
   * Each DAO field is volatile so that the unlocked first read in its accessor sees an instance
   * another thread has fully built.
   */
  private volatile XmppBuddyDao _xmppBuddyDao;

  private volatile VCardPhoneDao _vCardPhoneDao;

  private volatile VCardEmailDao _vCardEmailDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the @Database version; the two hash strings after the delegate
    // are checked by RoomOpenHelper against the row stored in room_master_table when the database
    // opens, and a mismatch stops the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only account_identifier and bare_jid are NOT NULL, matching the non-null Kotlin
        // properties; id autoincrements, so an entity inserted with id 0 receives a fresh id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `buddies` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_identifier` TEXT NOT NULL, `bare_jid` TEXT NOT NULL, `display_name` TEXT, `vcard_given_name` TEXT, `vcard_middle_name` TEXT, `vcard_family_name` TEXT, `vcard_formatted_name` TEXT, `vcard_organization` TEXT, `vcard_softphone` TEXT, `vcard_url` TEXT, `vcard_collab` TEXT, `vcard_avatar` BLOB)");
        // Boolean flags are stored as INTEGER NOT NULL; xmpp_buddy_id refers to buddies.id, but no
        // FOREIGN KEY clause is declared, so SQLite does not remove phone rows when their buddy
        // row is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xmpp_buddy_id` INTEGER NOT NULL, `phoneNumber` TEXT NOT NULL, `is_preferred` INTEGER NOT NULL, `type_cell` INTEGER NOT NULL, `type_home` INTEGER NOT NULL, `type_work` INTEGER NOT NULL, `type_voice` INTEGER NOT NULL, `type_fax` INTEGER NOT NULL, `type_pager` INTEGER NOT NULL, `type_video` INTEGER NOT NULL, `type_bbs` INTEGER NOT NULL, `type_modem` INTEGER NOT NULL, `type_isdn` INTEGER NOT NULL, `type_pcs` INTEGER NOT NULL)");
        // Runs without IF NOT EXISTS because createAllTables runs only on a new file or right
        // after dropAllTables, and dropping a table in SQLite also drops its indexes.
        _db.execSQL("CREATE  INDEX `index_phones_xmpp_buddy_id` ON `phones` (`xmpp_buddy_id`)");
        // Same layout as phones, with email_address and four type flags instead of the phone
        // number and its eleven flags.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `emails` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xmpp_buddy_id` INTEGER NOT NULL, `email_address` TEXT NOT NULL, `is_preferred` INTEGER NOT NULL, `type_home` INTEGER NOT NULL, `type_work` INTEGER NOT NULL, `type_internet` INTEGER NOT NULL, `type_x400` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_emails_xmpp_buddy_id` ON `emails` (`xmpp_buddy_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 is the single row RoomOpenHelper reads back; INSERT OR REPLACE overwrites it
        // when the tables are created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fd5b786099f2fd17bb3b27b4e0fb3ae8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three entity tables; room_master_table stays and is rewritten when
        // createAllTables runs next.
        _db.execSQL("DROP TABLE IF EXISTS `buddies`");
        _db.execSQL("DROP TABLE IF EXISTS `phones`");
        _db.execSQL("DROP TABLE IF EXISTS `emails`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks registered on the database builder and is null when none
        // were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised on this connection, and
        // the builder callbacks run last, so they see a fully set-up database.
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
        // Capacity 13 equals the column count; TableInfo.Column takes name, affinity, NOT NULL and
        // primary-key position, with 1 only for id and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsBuddies = new HashMap<String, TableInfo.Column>(13);
        _columnsBuddies.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsBuddies.put("account_identifier", new TableInfo.Column("account_identifier", "TEXT", true, 0));
        _columnsBuddies.put("bare_jid", new TableInfo.Column("bare_jid", "TEXT", true, 0));
        _columnsBuddies.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0));
        _columnsBuddies.put("vcard_given_name", new TableInfo.Column("vcard_given_name", "TEXT", false, 0));
        _columnsBuddies.put("vcard_middle_name", new TableInfo.Column("vcard_middle_name", "TEXT", false, 0));
        _columnsBuddies.put("vcard_family_name", new TableInfo.Column("vcard_family_name", "TEXT", false, 0));
        _columnsBuddies.put("vcard_formatted_name", new TableInfo.Column("vcard_formatted_name", "TEXT", false, 0));
        _columnsBuddies.put("vcard_organization", new TableInfo.Column("vcard_organization", "TEXT", false, 0));
        _columnsBuddies.put("vcard_softphone", new TableInfo.Column("vcard_softphone", "TEXT", false, 0));
        _columnsBuddies.put("vcard_url", new TableInfo.Column("vcard_url", "TEXT", false, 0));
        _columnsBuddies.put("vcard_collab", new TableInfo.Column("vcard_collab", "TEXT", false, 0));
        _columnsBuddies.put("vcard_avatar", new TableInfo.Column("vcard_avatar", "BLOB", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBuddies = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBuddies = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBuddies = new TableInfo("buddies", _columnsBuddies, _foreignKeysBuddies, _indicesBuddies);
        // TableInfo.read loads the on-disk table description, and equals compares columns, foreign
        // keys and indices; a migration that leaves a column or index different fails here, and
        // the message shows both layouts.
        final TableInfo _existingBuddies = TableInfo.read(_db, "buddies");
        if (! _infoBuddies.equals(_existingBuddies)) {
          throw new IllegalStateException("Migration didn't properly handle buddies(com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyEntity).\n"
                  + " Expected:\n" + _infoBuddies + "\n"
                  + " Found:\n" + _existingBuddies);
        }
        // Fifteen phone columns, all NOT NULL, plus the index that createAllTables adds.
        final HashMap<String, TableInfo.Column> _columnsPhones = new HashMap<String, TableInfo.Column>(15);
        _columnsPhones.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPhones.put("xmpp_buddy_id", new TableInfo.Column("xmpp_buddy_id", "INTEGER", true, 0));
        _columnsPhones.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0));
        _columnsPhones.put("is_preferred", new TableInfo.Column("is_preferred", "INTEGER", true, 0));
        _columnsPhones.put("type_cell", new TableInfo.Column("type_cell", "INTEGER", true, 0));
        _columnsPhones.put("type_home", new TableInfo.Column("type_home", "INTEGER", true, 0));
        _columnsPhones.put("type_work", new TableInfo.Column("type_work", "INTEGER", true, 0));
        _columnsPhones.put("type_voice", new TableInfo.Column("type_voice", "INTEGER", true, 0));
        _columnsPhones.put("type_fax", new TableInfo.Column("type_fax", "INTEGER", true, 0));
        _columnsPhones.put("type_pager", new TableInfo.Column("type_pager", "INTEGER", true, 0));
        _columnsPhones.put("type_video", new TableInfo.Column("type_video", "INTEGER", true, 0));
        _columnsPhones.put("type_bbs", new TableInfo.Column("type_bbs", "INTEGER", true, 0));
        _columnsPhones.put("type_modem", new TableInfo.Column("type_modem", "INTEGER", true, 0));
        _columnsPhones.put("type_isdn", new TableInfo.Column("type_isdn", "INTEGER", true, 0));
        _columnsPhones.put("type_pcs", new TableInfo.Column("type_pcs", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhones = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhones = new HashSet<TableInfo.Index>(1);
        // The index arguments are name, unique = false, and the indexed column list; the name must
        // equal the one used in CREATE INDEX.
        _indicesPhones.add(new TableInfo.Index("index_phones_xmpp_buddy_id", false, Arrays.asList("xmpp_buddy_id")));
        final TableInfo _infoPhones = new TableInfo("phones", _columnsPhones, _foreignKeysPhones, _indicesPhones);
        final TableInfo _existingPhones = TableInfo.read(_db, "phones");
        if (! _infoPhones.equals(_existingPhones)) {
          throw new IllegalStateException("Migration didn't properly handle phones(com.lanvino.common.controller.contacts.buddy.repository.VCardPhoneEntity).\n"
                  + " Expected:\n" + _infoPhones + "\n"
                  + " Found:\n" + _existingPhones);
        }
        // Eight email columns, checked the same way as phones.
        final HashMap<String, TableInfo.Column> _columnsEmails = new HashMap<String, TableInfo.Column>(8);
        _columnsEmails.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEmails.put("xmpp_buddy_id", new TableInfo.Column("xmpp_buddy_id", "INTEGER", true, 0));
        _columnsEmails.put("email_address", new TableInfo.Column("email_address", "TEXT", true, 0));
        _columnsEmails.put("is_preferred", new TableInfo.Column("is_preferred", "INTEGER", true, 0));
        _columnsEmails.put("type_home", new TableInfo.Column("type_home", "INTEGER", true, 0));
        _columnsEmails.put("type_work", new TableInfo.Column("type_work", "INTEGER", true, 0));
        _columnsEmails.put("type_internet", new TableInfo.Column("type_internet", "INTEGER", true, 0));
        _columnsEmails.put("type_x400", new TableInfo.Column("type_x400", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmails = new HashSet<TableInfo.Index>(1);
        _indicesEmails.add(new TableInfo.Index("index_emails_xmpp_buddy_id", false, Arrays.asList("xmpp_buddy_id")));
        final TableInfo _infoEmails = new TableInfo("emails", _columnsEmails, _foreignKeysEmails, _indicesEmails);
        final TableInfo _existingEmails = TableInfo.read(_db, "emails");
        if (! _infoEmails.equals(_existingEmails)) {
          throw new IllegalStateException("Migration didn't properly handle emails(com.lanvino.common.controller.contacts.buddy.repository.VCardEmailEntity).\n"
                  + " Expected:\n" + _infoEmails + "\n"
                  + " Found:\n" + _existingEmails);
        }
      }
    }, "fd5b786099f2fd17bb3b27b4e0fb3ae8", "6ad069a722a8b731aed473bd789ee993");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the database builder decides which SQLite
    // implementation backs this helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers can watch only the tables named here; a table added to the schema needs its name
    // here, or its changes notify no one.
    return new InvalidationTracker(this, "buddies","phones","emails");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so a failure partway leaves every table as it
      // was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `buddies`");
      _db.execSQL("DELETE FROM `phones`");
      _db.execSQL("DELETE FROM `emails`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint copies the write-ahead log into the main file before VACUUM shrinks it.
      // VACUUM cannot run inside a transaction, so when clearAllTables is called within an outer
      // transaction, the deletes still happen but compaction is skipped.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public XmppBuddyDao buddyDao() {
    // Fast path without locking; inside the lock the field is checked again, so two threads racing
    // on first use still share one instance.
    if (_xmppBuddyDao != null) {
      return _xmppBuddyDao;
    } else {
      synchronized(this) {
        if(_xmppBuddyDao == null) {
          _xmppBuddyDao = new XmppBuddyDao_Impl(this);
        }
        return _xmppBuddyDao;
      }
    }
  }

  @Override
  public VCardPhoneDao phoneDao() {
    // Same lazy, double-checked creation as buddyDao, for the phone DAO.
    if (_vCardPhoneDao != null) {
      return _vCardPhoneDao;
    } else {
      synchronized(this) {
        if(_vCardPhoneDao == null) {
          _vCardPhoneDao = new VCardPhoneDao_Impl(this);
        }
        return _vCardPhoneDao;
      }
    }
  }

  @Override
  public VCardEmailDao emailDao() {
    // Same lazy, double-checked creation as buddyDao, for the email DAO.
    if (_vCardEmailDao != null) {
      return _vCardEmailDao;
    } else {
      synchronized(this) {
        if(_vCardEmailDao == null) {
          _vCardEmailDao = new VCardEmailDao_Impl(this);
        }
        return _vCardEmailDao;
      }
    }
  }
}

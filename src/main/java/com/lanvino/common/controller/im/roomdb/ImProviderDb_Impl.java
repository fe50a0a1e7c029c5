/*
 * Room database for chat rooms, messages and chats at schema version 4. Room calls
 * createOpenHelper, which pairs a RoomOpenHelper delegate (create, drop, validate and open hooks
 * for the three tables) with a SQLite helper built from Room's DatabaseConfiguration. The DAO
 * getters each hand out one lazily created DAO bound to this database, and clearAllTables empties
 * all three tables in one transaction. The three table names recur in the create and drop
 * statements, the validation, the invalidation tracker and clearAllTables, so a table change has
 * to be made in all of them.
 */
package com.lanvino.common.controller.im.roomdb;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class ImProviderDb_Impl extends ImProviderDb {
    /**
     * Cached DAO instances. They are volatile so that the unlocked first check in each getter sees
     * an instance fully published by another thread.
     */
    private volatile ChatRoomDao _chatRoomDao;

    private volatile MessageDao _messageDao;

    private volatile ChatDao _chatDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 4 is what Room compares with the on-disk version to choose between creating,
        // migrating or dropping and recreating. The hash strings after the delegate are checked by
        // RoomOpenHelper against the value stored in room_master_table when the database opens.
        // The first must equal the one inserted in createAllTables, so a schema change must update
        // both together.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Runs only for a new database. Every column is NOT NULL and id is an
                // AUTOINCREMENT primary key, and this column list must match _columnsRooms in
                // validateMigration exactly.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `chatKey` TEXT NOT NULL, `jid` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `owners` TEXT NOT NULL, `members` TEXT NOT NULL, `invited` TEXT NOT NULL, `password` TEXT NOT NULL, `color` INTEGER NOT NULL, `accountId` TEXT NOT NULL, `publicRoom` INTEGER NOT NULL, `modTime` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, `state` TEXT NOT NULL, `joinTime` INTEGER NOT NULL, `topic` TEXT NOT NULL, `notificationsLevel` TEXT NOT NULL, `isOpen` INTEGER NOT NULL, `isModerated` INTEGER NOT NULL, `isPersistent` INTEGER NOT NULL, `roomCreator` TEXT NOT NULL, `anonymousMode` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatId` INTEGER NOT NULL, `chatType` INTEGER NOT NULL, `status` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, `modificationTime` INTEGER NOT NULL, `text` TEXT NOT NULL, `externalId` TEXT NOT NULL, `xmppThreadId` INTEGER NOT NULL, `error` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `read` INTEGER NOT NULL, `serverId` INTEGER NOT NULL, `syncRev` INTEGER NOT NULL, `remoteAddress` TEXT NOT NULL, `filePath` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileProgress` INTEGER NOT NULL, `xmppThreadIdValid` TEXT NOT NULL)");
                // A second message with an existing externalId violates this unique constraint;
                // validateMigration expects the index under this exact name.
                _db.execSQL("CREATE UNIQUE INDEX `index_messages_externalId` ON `messages` (`externalId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `participants` TEXT NOT NULL, `accountID` TEXT NOT NULL, `modTime` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `deleted` INTEGER NOT NULL)");
                // Room's bookkeeping table: its single row holds the identity hash that
                // RoomOpenHelper compares on later opens, and INSERT OR REPLACE keeps it at one
                // row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"66b5610a4a29a4ba4932dfc0dfd6a858\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `rooms`");
                _db.execSQL("DROP TABLE IF EXISTS `messages`");
                _db.execSQL("DROP TABLE IF EXISTS `chats`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks comes from the RoomDatabase base class and is null when no callbacks
                // were registered; they run in registration order.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Order matters: the database reference and invalidation tracker are set up before
                // user callbacks run, so those callbacks can already use this database.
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
                final HashMap<String, TableInfo.Column> _columnsRooms = new HashMap<String, TableInfo.Column>(24);
                // Column arguments are name, type affinity, not-null flag and primary-key
                // position: 1 marks id as the first and only key column, 0 marks a non-key column.
                _columnsRooms.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsRooms.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                _columnsRooms.put("chatKey", new TableInfo.Column("chatKey", "TEXT", true, 0));
                _columnsRooms.put("jid", new TableInfo.Column("jid", "TEXT", true, 0));
                _columnsRooms.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsRooms.put("description", new TableInfo.Column("description", "TEXT", true, 0));
                _columnsRooms.put("owners", new TableInfo.Column("owners", "TEXT", true, 0));
                _columnsRooms.put("members", new TableInfo.Column("members", "TEXT", true, 0));
                _columnsRooms.put("invited", new TableInfo.Column("invited", "TEXT", true, 0));
                _columnsRooms.put("password", new TableInfo.Column("password", "TEXT", true, 0));
                _columnsRooms.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
                _columnsRooms.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0));
                _columnsRooms.put("publicRoom", new TableInfo.Column("publicRoom", "INTEGER", true, 0));
                _columnsRooms.put("modTime", new TableInfo.Column("modTime", "INTEGER", true, 0));
                _columnsRooms.put("creationTime", new TableInfo.Column("creationTime", "INTEGER", true, 0));
                _columnsRooms.put("state", new TableInfo.Column("state", "TEXT", true, 0));
                _columnsRooms.put("joinTime", new TableInfo.Column("joinTime", "INTEGER", true, 0));
                _columnsRooms.put("topic", new TableInfo.Column("topic", "TEXT", true, 0));
                _columnsRooms.put("notificationsLevel", new TableInfo.Column("notificationsLevel", "TEXT", true, 0));
                _columnsRooms.put("isOpen", new TableInfo.Column("isOpen", "INTEGER", true, 0));
                _columnsRooms.put("isModerated", new TableInfo.Column("isModerated", "INTEGER", true, 0));
                _columnsRooms.put("isPersistent", new TableInfo.Column("isPersistent", "INTEGER", true, 0));
                _columnsRooms.put("roomCreator", new TableInfo.Column("roomCreator", "TEXT", true, 0));
                _columnsRooms.put("anonymousMode", new TableInfo.Column("anonymousMode", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRooms = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRooms = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRooms = new TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms);
                final TableInfo _existingRooms = TableInfo.read(_db, "rooms");
                if (! _infoRooms.equals(_existingRooms)) {
                    throw new IllegalStateException("Migration didn't properly handle rooms(com.lanvino.common.controller.im.roomdb.entities.ChatRoom).\n"
                            + " Expected:\n" + _infoRooms + "\n"
                            + " Found:\n" + _existingRooms);
                }
                final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(19);
                _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsMessages.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 0));
                _columnsMessages.put("chatType", new TableInfo.Column("chatType", "INTEGER", true, 0));
                _columnsMessages.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                _columnsMessages.put("creationTime", new TableInfo.Column("creationTime", "INTEGER", true, 0));
                _columnsMessages.put("modificationTime", new TableInfo.Column("modificationTime", "INTEGER", true, 0));
                _columnsMessages.put("text", new TableInfo.Column("text", "TEXT", true, 0));
                _columnsMessages.put("externalId", new TableInfo.Column("externalId", "TEXT", true, 0));
                _columnsMessages.put("xmppThreadId", new TableInfo.Column("xmppThreadId", "INTEGER", true, 0));
                _columnsMessages.put("error", new TableInfo.Column("error", "INTEGER", true, 0));
                _columnsMessages.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                _columnsMessages.put("read", new TableInfo.Column("read", "INTEGER", true, 0));
                _columnsMessages.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 0));
                _columnsMessages.put("syncRev", new TableInfo.Column("syncRev", "INTEGER", true, 0));
                _columnsMessages.put("remoteAddress", new TableInfo.Column("remoteAddress", "TEXT", true, 0));
                _columnsMessages.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0));
                _columnsMessages.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0));
                _columnsMessages.put("fileProgress", new TableInfo.Column("fileProgress", "INTEGER", true, 0));
                _columnsMessages.put("xmppThreadIdValid", new TableInfo.Column("xmppThreadIdValid", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(1);
                // Must match the name, uniqueness and single-column list of the CREATE UNIQUE
                // INDEX in createAllTables.
                _indicesMessages.add(new TableInfo.Index("index_messages_externalId", true, Arrays.asList("externalId")));
                final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
                final TableInfo _existingMessages = TableInfo.read(_db, "messages");
                if (! _infoMessages.equals(_existingMessages)) {
                    throw new IllegalStateException("Migration didn't properly handle messages(com.lanvino.common.controller.im.roomdb.entities.Message).\n"
                            + " Expected:\n" + _infoMessages + "\n"
                            + " Found:\n" + _existingMessages);
                }
                final HashMap<String, TableInfo.Column> _columnsChats = new HashMap<String, TableInfo.Column>(7);
                _columnsChats.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsChats.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                _columnsChats.put("participants", new TableInfo.Column("participants", "TEXT", true, 0));
                // Spelled accountID here, unlike rooms.accountId. The comparison keys columns by
                // this exact name, so the spelling must stay as in createAllTables.
                _columnsChats.put("accountID", new TableInfo.Column("accountID", "TEXT", true, 0));
                _columnsChats.put("modTime", new TableInfo.Column("modTime", "INTEGER", true, 0));
                _columnsChats.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0));
                _columnsChats.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChats = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChats = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoChats = new TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats);
                final TableInfo _existingChats = TableInfo.read(_db, "chats");
                if (! _infoChats.equals(_existingChats)) {
                    throw new IllegalStateException("Migration didn't properly handle chats(com.lanvino.common.controller.im.roomdb.entities.ChatData).\n"
                            + " Expected:\n" + _infoChats + "\n"
                            + " Found:\n" + _existingChats);
                }
            }
        }, "66b5610a4a29a4ba4932dfc0dfd6a858", "a4d079ba784afcb53e3f28c3a66231e8");
        // Combines the callback with the database name from Room's configuration and lets the
        // configured factory build the SQLite helper. No database is opened here; that happens on
        // the first getWritableDatabase or getReadableDatabase.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers of any of these tables are notified after writes to them; a table left out
        // here would change without notifying its observers.
        return new InvalidationTracker(this, "rooms","messages","chats");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the deletes and VACUUM run synchronously.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes share one transaction, so either every table is emptied or, on
            // failure, none is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `rooms`");
            _db.execSQL("DELETE FROM `messages`");
            _db.execSQL("DELETE FROM `chats`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even on failure, after the transaction ends. The full WAL checkpoint copies
            // logged pages into the main database file, and the cursor is closed at once because
            // only that side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. It is skipped when the caller had an outer
            // transaction open, which endTransaction above did not close.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ChatRoomDao getChatRoomDao() {
        // Double-checked locking: the fast path reads the volatile field without a lock. Only when
        // it is null does the thread lock on this database and check again, so concurrent first
        // callers share one ChatRoomDao_Impl.
        if (_chatRoomDao != null) {
            return _chatRoomDao;
        } else {
            synchronized(this) {
                if(_chatRoomDao == null) {
                    _chatRoomDao = new ChatRoomDao_Impl(this);
                }
                return _chatRoomDao;
            }
        }
    }

    @Override
    public MessageDao getMessageDao() {
        // Same lazy single-instance pattern as getChatRoomDao, for MessageDao_Impl.
        if (_messageDao != null) {
            return _messageDao;
        } else {
            synchronized(this) {
                if(_messageDao == null) {
                    _messageDao = new MessageDao_Impl(this);
                }
                return _messageDao;
            }
        }
    }

    @Override
    public ChatDao getChatDao() {
        // Same pattern for ChatDao_Impl. All three getters lock on this, so the first creation of
        // one DAO briefly blocks the first creation of another.
        if (_chatDao != null) {
            return _chatDao;
        } else {
            synchronized(this) {
                if(_chatDao == null) {
                    _chatDao = new ChatDao_Impl(this);
                }
                return _chatDao;
            }
        }
    }
}

/*
 * Stores call-log records in the SQLite table calllog through Room and reads them back as RxJava
 * streams. The constructor builds statement helpers once: an insert, a delete and an update
 * adapter for whole entities, plus three shared bulk statements. Every write method runs one of
 * these helpers, or a statement compiled per call, inside a database transaction. Read methods
 * bind their arguments as soon as they are called, but run the query only when the returned Maybe,
 * Single or Flowable is subscribed, and then map each cursor row back into a CallLogEntity. Most
 * statements take a provisioningUser that limits the work to that user's rows when non-null and to
 * all rows when null; getLast is the one that treats null as a literal value.
 */
package com.lanvino.common.controller.calllog.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.lanvino.common.controller.calllog.db.convertors.CallTypeConverter;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements CallLogDao against a single RoomDatabase. Its only state is the database handle, the
 * helpers created in the constructor and one CallTypeConverter, which every bind and every row
 * read shares.
 */
public class CallLogDao_Impl implements CallLogDao {
  /**
   * Every query, compiled statement and transaction in this class runs on this database. It is
   * also passed to each helper so that each one compiles its SQL against the same connection pool.
   */
  private final RoomDatabase __db;

  /**
   * Runs the INSERT OR REPLACE below and reports row ids. put and putAll use it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCallLogEntity;

  /**
   * Deletes by id alone, so the other fields of the entity passed in play no part in which row is
   * removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCallLogEntity;

  /**
   * Overwrites all twenty columns of the row whose id equals the entity's id. OR ABORT means a
   * constraint conflict fails the statement and rolls back the surrounding transaction, instead of
   * replacing some other row.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCallLogEntity;

  /**
   * Statement that is compiled once and reused through acquire and release. deleteAll binds the
   * same provisioningUser to both of its placeholders.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Reusable statement for markAllRead. Like the delete-all statement, it reads the
   * provisioningUser argument twice.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAllRead;

  /**
   * Reusable statement for deleteRest. Its single parameter is the number of newest-by-id rows to
   * keep.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRest;

  /**
   * Converts between CallType and the text kept in the callType column. The inserts, updates, row
   * reads, getLast and the IN list of delete(CallType[]) all go through this one instance, so
   * stored values and query arguments use the same text.
   */
  private final CallTypeConverter __callTypeConverter = new CallTypeConverter();

  public CallLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallLogEntity = new EntityInsertionAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so such an entity is inserted without an
        // explicit id. Any other id is written as given. Because of OR REPLACE, an entity whose id
        // already exists replaces that row (for example, putting an entity with id 42 twice leaves
        // one row 42 holding the later values).
        return "INSERT OR REPLACE INTO `calllog`(`id`,`number`,`callType`,`date`,`durationSeconds`,`provisioningUser`,`accountId`,`accountUsername`,`accountDomain`,`remoteDomain`,`remoteName`,`recordFileName`,`forwardedTo`,`hostedCollab`,`externalId`,`unread`,`uniqueId`,`serverId`,`syncRevision`,`deviceName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        // The parameter order from here to 20 must match the column list in createQuery exactly. A
        // column added to one without the other would shift every later value into the wrong
        // column.
        stmt.bindLong(1, value.getId());
        // A nullable text getter is checked first so that a null value is bound as SQL NULL rather
        // than handed to bindString, which does not accept null.
        if (value.getNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNumber());
        }
        final String _tmp;
        // The stored form of the call type comes from the converter. If it yields null, the column
        // is written as NULL, and such rows never match the literal 'MISSED' or 'BLOCKED' filters
        // used further down.
        _tmp = __callTypeConverter.fromCallType(value.getCallType());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // date and durationSeconds are bound without a null check. The read side orders and limits
        // on date, so its value decides which row getLast returns.
        stmt.bindLong(4, value.getDate());
        stmt.bindLong(5, value.getDurationSeconds());
        if (value.getProvisioningUser() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getProvisioningUser());
        }
        stmt.bindLong(7, value.getAccountId());
        if (value.getAccountUsername() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAccountUsername());
        }
        if (value.getAccountDomain() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAccountDomain());
        }
        if (value.getRemoteDomain() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteDomain());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getRemoteName());
        }
        if (value.getRecordFileName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getRecordFileName());
        }
        if (value.getForwardedTo() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getForwardedTo());
        }
        final int _tmp_1;
        // Booleans are written as 1 or 0. Reads turn any nonzero value back into true, so a value
        // round-trips unchanged, and the unread = 1 filters match exactly the rows written with
        // unread true.
        _tmp_1 = value.getHostedCollab() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        if (value.getExternalId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getExternalId());
        }
        final int _tmp_2;
        // The unread flag is what markAllRead clears and what both unread-missed queries filter
        // on.
        _tmp_2 = value.getUnread() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        if (value.getUniqueId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUniqueId());
        }
        // serverId is the value that getByServerId looks up. syncRevision is stored alongside it
        // without any interpretation here.
        stmt.bindLong(18, value.getServerId());
        stmt.bindLong(19, value.getSyncRevision());
        if (value.getDeviceName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getDeviceName());
        }
      }
    };
    this.__deletionAdapterOfCallLogEntity = new EntityDeletionOrUpdateAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only, so an entity whose id is not in the table deletes nothing and raises
        // no error.
        return "DELETE FROM `calllog` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        // The entity's id is its only input. With an unsaved entity (id 0), the delete matches a
        // row only if one has id 0.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfCallLogEntity = new EntityDeletionOrUpdateAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // Twenty SET parameters plus a twenty-first for the WHERE clause. Each call binds all 21,
        // so a partial update is not possible through this statement.
        return "UPDATE OR ABORT `calllog` SET `id` = ?,`number` = ?,`callType` = ?,`date` = ?,`durationSeconds` = ?,`provisioningUser` = ?,`accountId` = ?,`accountUsername` = ?,`accountDomain` = ?,`remoteDomain` = ?,`remoteName` = ?,`recordFileName` = ?,`forwardedTo` = ?,`hostedCollab` = ?,`externalId` = ?,`unread` = ?,`uniqueId` = ?,`serverId` = ?,`syncRevision` = ?,`deviceName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        // Parameters 1 to 20 follow the same order as the insert binding. Keep the two bind
        // methods and their column lists in step when the schema changes.
        stmt.bindLong(1, value.getId());
        if (value.getNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNumber());
        }
        final String _tmp;
        // The same converter call as on insert, so an update cannot store a different text form
        // for the same CallType.
        _tmp = __callTypeConverter.fromCallType(value.getCallType());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getDate());
        stmt.bindLong(5, value.getDurationSeconds());
        if (value.getProvisioningUser() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getProvisioningUser());
        }
        stmt.bindLong(7, value.getAccountId());
        if (value.getAccountUsername() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAccountUsername());
        }
        if (value.getAccountDomain() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAccountDomain());
        }
        if (value.getRemoteDomain() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteDomain());
        }
        if (value.getRemoteName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getRemoteName());
        }
        if (value.getRecordFileName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getRecordFileName());
        }
        if (value.getForwardedTo() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getForwardedTo());
        }
        final int _tmp_1;
        _tmp_1 = value.getHostedCollab() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        if (value.getExternalId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getExternalId());
        }
        final int _tmp_2;
        _tmp_2 = value.getUnread() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        if (value.getUniqueId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUniqueId());
        }
        stmt.bindLong(18, value.getServerId());
        stmt.bindLong(19, value.getSyncRevision());
        if (value.getDeviceName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getDeviceName());
        }
        // Parameter 21 locates the row by the entity's current id. Parameter 1 writes that same id
        // back, so this statement never renumbers a row; an entity whose id is not present updates
        // zero rows.
        stmt.bindLong(21, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With a null argument the first test is true for every row, so the whole table is
        // deleted. With a value such as "u1", only rows whose provisioningUser IS "u1" go. IS is
        // used instead of = so the comparison yields true or false even where the column is NULL.
        final String _query = "DELETE FROM calllog WHERE ? IS NULL OR provisioningUser IS ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows that are currently unread are written, so rows already read are left
        // untouched. The user filter works as in delete-all: null means every user.
        final String _query = "UPDATE calllog SET unread = 0 WHERE unread = 1 AND (? IS NULL OR provisioningUser IS ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the rows with the highest ids and deletes the rest. For example, with ids 1 to 10
        // and a bound limit of 3, the subquery returns 10, 9 and 8, and rows 1 to 7 are deleted. A
        // limit of 0 makes the subquery empty and deletes everything. A negative limit means no
        // limit in SQLite, so nothing is deleted.
        final String _query = "DELETE FROM calllog WHERE id NOT IN (SELECT id FROM calllog ORDER BY id DESC LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  public long put(CallLogEntity entity) {
    // The insert runs inside a transaction. If it throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for this insert. For an id of 0 that is the newly
      // assigned id; otherwise it is the id the entity already carried.
      long _result = __insertionAdapterOfCallLogEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> putAll(List<CallLogEntity> entities) {
    __db.beginTransaction();
    try {
      // One id per entity, in the order of the input list. Because the whole list shares one
      // transaction, a failure on any element leaves none of them stored.
      List<Long> _result = __insertionAdapterOfCallLogEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CallLogEntity entity) {
    __db.beginTransaction();
    try {
      // handle binds the entity into the delete statement and executes it. A missing row is not an
      // error.
      __deletionAdapterOfCallLogEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<CallLogEntity> entities) {
    __db.beginTransaction();
    try {
      // Every entity is deleted inside the same transaction, so a failure part way through also
      // undoes the earlier deletes.
      __deletionAdapterOfCallLogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(CallLogEntity entity) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // The returned count is the number of rows the update changed: 1 when the id exists and 0
      // when it does not. Callers can use 0 to detect an entity that was never stored.
      _total += __updateAdapterOfCallLogEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(List<CallLogEntity> entities) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple adds up the per-entity row counts. For example, a list of three entities of
      // which one id is absent returns 2.
      _total += __updateAdapterOfCallLogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(String provisioningUser) {
    // The shared statement is acquired before the transaction opens. It is released in the finally
    // block after endTransaction, so it goes back to the helper even when binding or execution
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The same argument feeds both placeholders of "? IS NULL OR provisioningUser IS ?". Binding
      // only one of them would leave the other at its previous or default value.
      if (provisioningUser == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, provisioningUser);
      }
      _argIndex = 2;
      if (provisioningUser == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, provisioningUser);
      }
      // The number of rows deleted is discarded, so callers cannot tell how many records were
      // removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing lets the next deleteAll call reuse the compiled statement instead of compiling
      // it again.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void markAllRead(String provisioningUser) {
    // Follows the same acquire, transaction and release order as deleteAll. Any subscribed
    // Flowable over calllog, such as the unread counts, is refreshed once this commits.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllRead.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (provisioningUser == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, provisioningUser);
      }
      // Parameter 2 repeats parameter 1, so a null user clears the unread flag on every row in the
      // table.
      _argIndex = 2;
      if (provisioningUser == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, provisioningUser);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllRead.release(_stmt);
    }
  }

  @Override
  public void deleteRest(int callHistoryMaxSize) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRest.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The limit is bound as a long. Values of 0 or below behave as described at the statement: 0
      // deletes everything and a negative value deletes nothing.
      _stmt.bindLong(_argIndex, callHistoryMaxSize);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRest.release(_stmt);
    }
  }

  @Override
  public Maybe<CallLogEntity> get(long id, String provisioningUser) {
    // Matches one id within one user's rows, or any user's rows when provisioningUser is null. A
    // record stored under another user is therefore not found when a specific user is given.
    final String _sql = "SELECT * FROM calllog WHERE id IS ? AND (? IS NULL OR provisioningUser IS ?)";
    // Takes a pooled query sized for the three placeholders. The arguments are bound now, at call
    // time, not when the Maybe is subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    _argIndex = 3;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    // The query runs on subscription, on whatever scheduler the caller chooses, and runs again for
    // each new subscription. A null result from call() makes the Maybe complete without a value.
    return Maybe.fromCallable(new Callable<CallLogEntity>() {
      @Override
      public CallLogEntity call() throws Exception {
        // The cursor is created here and closed in the finally block below, whether the mapping
        // succeeds or throws.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name, so the column order produced by SELECT * does
          // not matter. If a column is missing, getColumnIndexOrThrow throws and the Maybe ends
          // with that error.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final CallLogEntity _result;
          // Only the first row is mapped. Should several rows share the id, the rest are ignored.
          if(_cursor.moveToFirst()) {
            _result = new CallLogEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _result.setNumber(_tmpNumber);
            final CallType _tmpCallType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            // The text from the callType column goes back through the same converter used when
            // binding, so stored values map back to the CallType that produced them.
            _tmpCallType = __callTypeConverter.toCallType(_tmp);
            _result.setCallType(_tmpCallType);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _result.setDate(_tmpDate);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _result.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpProvisioningUser;
            _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
            _result.setProvisioningUser(_tmpProvisioningUser);
            final int _tmpAccountId;
            _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            _result.setAccountId(_tmpAccountId);
            final String _tmpAccountUsername;
            _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
            _result.setAccountUsername(_tmpAccountUsername);
            final String _tmpAccountDomain;
            _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
            _result.setAccountDomain(_tmpAccountDomain);
            final String _tmpRemoteDomain;
            _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
            _result.setRemoteDomain(_tmpRemoteDomain);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            _result.setRemoteName(_tmpRemoteName);
            final String _tmpRecordFileName;
            _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
            _result.setRecordFileName(_tmpRecordFileName);
            final String _tmpForwardedTo;
            _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
            _result.setForwardedTo(_tmpForwardedTo);
            final boolean _tmpHostedCollab;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
            // Any nonzero integer counts as true, mirroring the 1 or 0 written on insert and
            // update.
            _tmpHostedCollab = _tmp_1 != 0;
            _result.setHostedCollab(_tmpHostedCollab);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _result.setExternalId(_tmpExternalId);
            final boolean _tmpUnread;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUnread);
            _tmpUnread = _tmp_2 != 0;
            _result.setUnread(_tmpUnread);
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _result.setUniqueId(_tmpUniqueId);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            _result.setServerId(_tmpServerId);
            final long _tmpSyncRevision;
            _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
            _result.setSyncRevision(_tmpSyncRevision);
            final String _tmpDeviceName;
            _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            _result.setDeviceName(_tmpDeviceName);
          } else {
            // No matching row produces null, which the Maybe turns into an empty completion rather
            // than an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is garbage-collected. That keeps
        // the bound arguments usable for every re-subscription of the returned Maybe.
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<CallLogEntity> getLast(CallType callType, String provisioningUser) {
    // Unlike the other user filters, this one has no "? IS NULL" escape. A null provisioningUser
    // matches only rows whose provisioningUser is NULL, not all rows. ORDER BY date DESC LIMIT 1
    // picks the most recent call of the given type; rows with the same date come back in no
    // particular order.
    final String _sql = "SELECT * FROM calllog WHERE (callType IS ? AND provisioningUser IS ?) ORDER BY date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final String _tmp;
    // The call type is converted exactly as on insert, so the IS comparison meets the stored text.
    // A type that converts to null matches only rows whose callType is NULL.
    _tmp = __callTypeConverter.fromCallType(callType);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Only one user placeholder exists here, so the user is bound once, at index 2.
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    return Maybe.fromCallable(new Callable<CallLogEntity>() {
      @Override
      public CallLogEntity call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final CallLogEntity _result;
          // LIMIT 1 means the cursor holds at most one row. moveToFirst returning false means no
          // call of that type exists for that user.
          if(_cursor.moveToFirst()) {
            _result = new CallLogEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _result.setNumber(_tmpNumber);
            final CallType _tmpCallType;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
            _tmpCallType = __callTypeConverter.toCallType(_tmp_1);
            _result.setCallType(_tmpCallType);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _result.setDate(_tmpDate);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _result.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpProvisioningUser;
            _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
            _result.setProvisioningUser(_tmpProvisioningUser);
            final int _tmpAccountId;
            _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            _result.setAccountId(_tmpAccountId);
            final String _tmpAccountUsername;
            _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
            _result.setAccountUsername(_tmpAccountUsername);
            final String _tmpAccountDomain;
            _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
            _result.setAccountDomain(_tmpAccountDomain);
            final String _tmpRemoteDomain;
            _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
            _result.setRemoteDomain(_tmpRemoteDomain);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            _result.setRemoteName(_tmpRemoteName);
            final String _tmpRecordFileName;
            _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
            _result.setRecordFileName(_tmpRecordFileName);
            final String _tmpForwardedTo;
            _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
            _result.setForwardedTo(_tmpForwardedTo);
            final boolean _tmpHostedCollab;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHostedCollab);
            _tmpHostedCollab = _tmp_2 != 0;
            _result.setHostedCollab(_tmpHostedCollab);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _result.setExternalId(_tmpExternalId);
            final boolean _tmpUnread;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfUnread);
            _tmpUnread = _tmp_3 != 0;
            _result.setUnread(_tmpUnread);
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _result.setUniqueId(_tmpUniqueId);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            _result.setServerId(_tmpServerId);
            final long _tmpSyncRevision;
            _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
            _result.setSyncRevision(_tmpSyncRevision);
            final String _tmpDeviceName;
            _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            _result.setDeviceName(_tmpDeviceName);
          } else {
            // An empty result gives null, so the Maybe completes empty and does not signal an
            // error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in get, the query is returned to the pool only when the callable is collected.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<CallLogEntity>> getAll(String provisioningUser) {
    // Returns every record for the user, or for all users when the argument is null, newest date
    // first.
    final String _sql = "SELECT * FROM calllog WHERE (? IS NULL OR provisioningUser IS ?) ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    // RxRoom re-runs the callable whenever the calllog table is reported changed. Every write
    // method in this class therefore causes a fresh list to be emitted to subscribers.
    return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<List<CallLogEntity>>() {
      @Override
      public List<CallLogEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          // The list is pre-sized to the cursor's row count, so it does not grow while the rows
          // are added.
          final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row exactly once. An
          // empty table yields an empty list, not null.
          while(_cursor.moveToNext()) {
            final CallLogEntity _item;
            _item = new CallLogEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _item.setNumber(_tmpNumber);
            final CallType _tmpCallType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            _tmpCallType = __callTypeConverter.toCallType(_tmp);
            _item.setCallType(_tmpCallType);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _item.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpProvisioningUser;
            _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
            _item.setProvisioningUser(_tmpProvisioningUser);
            final int _tmpAccountId;
            _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final String _tmpAccountUsername;
            _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
            _item.setAccountUsername(_tmpAccountUsername);
            final String _tmpAccountDomain;
            _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
            _item.setAccountDomain(_tmpAccountDomain);
            final String _tmpRemoteDomain;
            _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
            _item.setRemoteDomain(_tmpRemoteDomain);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            _item.setRemoteName(_tmpRemoteName);
            final String _tmpRecordFileName;
            _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
            _item.setRecordFileName(_tmpRecordFileName);
            final String _tmpForwardedTo;
            _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
            _item.setForwardedTo(_tmpForwardedTo);
            final boolean _tmpHostedCollab;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
            _tmpHostedCollab = _tmp_1 != 0;
            _item.setHostedCollab(_tmpHostedCollab);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _item.setExternalId(_tmpExternalId);
            final boolean _tmpUnread;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUnread);
            _tmpUnread = _tmp_2 != 0;
            _item.setUnread(_tmpUnread);
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _item.setUniqueId(_tmpUniqueId);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            _item.setServerId(_tmpServerId);
            final long _tmpSyncRevision;
            _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
            _item.setSyncRevision(_tmpSyncRevision);
            final String _tmpDeviceName;
            _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            _item.setDeviceName(_tmpDeviceName);
            // Each row becomes a new entity. No instance is shared between emissions, so changing
            // one list does not affect a later one.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Keeps the bound query alive for the whole life of the Flowable, which may run it many
        // times.
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<CallLogEntity> getByServerId(long serverId, String provisioningUser) {
    // Looks a record up by serverId rather than by the local id, with the same optional user
    // filter as get. Where several rows share a serverId, only the first returned is mapped.
    final String _sql = "SELECT * FROM calllog WHERE serverId IS ? AND (? IS NULL OR provisioningUser IS ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // serverId is bound as a long at index 1, and the user value takes indexes 2 and 3.
    _statement.bindLong(_argIndex, serverId);
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    _argIndex = 3;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    return Maybe.fromCallable(new Callable<CallLogEntity>() {
      @Override
      public CallLogEntity call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final CallLogEntity _result;
          // moveToFirst false means no row has this serverId for the user, and the Maybe then
          // completes empty.
          if(_cursor.moveToFirst()) {
            _result = new CallLogEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _result.setNumber(_tmpNumber);
            final CallType _tmpCallType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            _tmpCallType = __callTypeConverter.toCallType(_tmp);
            _result.setCallType(_tmpCallType);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _result.setDate(_tmpDate);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _result.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpProvisioningUser;
            _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
            _result.setProvisioningUser(_tmpProvisioningUser);
            final int _tmpAccountId;
            _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            _result.setAccountId(_tmpAccountId);
            final String _tmpAccountUsername;
            _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
            _result.setAccountUsername(_tmpAccountUsername);
            final String _tmpAccountDomain;
            _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
            _result.setAccountDomain(_tmpAccountDomain);
            final String _tmpRemoteDomain;
            _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
            _result.setRemoteDomain(_tmpRemoteDomain);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            _result.setRemoteName(_tmpRemoteName);
            final String _tmpRecordFileName;
            _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
            _result.setRecordFileName(_tmpRecordFileName);
            final String _tmpForwardedTo;
            _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
            _result.setForwardedTo(_tmpForwardedTo);
            final boolean _tmpHostedCollab;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
            _tmpHostedCollab = _tmp_1 != 0;
            _result.setHostedCollab(_tmpHostedCollab);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _result.setExternalId(_tmpExternalId);
            final boolean _tmpUnread;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUnread);
            _tmpUnread = _tmp_2 != 0;
            _result.setUnread(_tmpUnread);
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _result.setUniqueId(_tmpUniqueId);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            _result.setServerId(_tmpServerId);
            final long _tmpSyncRevision;
            _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
            _result.setSyncRevision(_tmpSyncRevision);
            final String _tmpDeviceName;
            _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            _result.setDeviceName(_tmpDeviceName);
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
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<Integer> getCountOfUnreadMissedCalls(String provisioningUser) {
    // Counts unread rows whose type text is 'MISSED' or 'BLOCKED'. These literals are compared
    // with the stored text, so they only match if the converter writes exactly these strings. The
    // getUnreadMissedCalls list below filters on 'MISSED' alone, so its size can be smaller than
    // this count.
    final String _sql = "SELECT COUNT(id) FROM calllog WHERE unread = 1 AND (callType = 'MISSED' OR callType = 'BLOCKED') AND (? IS NULL OR provisioningUser IS ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    // Emits a new count each time calllog changes, for example after markAllRead or a new put.
    return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            // COUNT always produces exactly one non-null row, so in normal use the count is read
            // from column 0 and these null branches are not taken.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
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
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<CallLogEntity>> getUnreadMissedCalls(String provisioningUser) {
    // Only 'MISSED' rows are returned here, with the same user filter as the count. Without an
    // ORDER BY, the order of the list is whatever SQLite returns.
    final String _sql = "SELECT * FROM calllog WHERE unread = 1 AND callType = 'MISSED' AND (? IS NULL OR provisioningUser IS ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    // Like getAll, this list is re-emitted on every change to calllog.
    return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<List<CallLogEntity>>() {
      @Override
      public List<CallLogEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          // Pre-sized from the cursor count. When nothing matches, the loop adds nothing and an
          // empty list is emitted.
          final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CallLogEntity _item;
            _item = new CallLogEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _item.setNumber(_tmpNumber);
            final CallType _tmpCallType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            _tmpCallType = __callTypeConverter.toCallType(_tmp);
            _item.setCallType(_tmpCallType);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _item.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpProvisioningUser;
            _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
            _item.setProvisioningUser(_tmpProvisioningUser);
            final int _tmpAccountId;
            _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            _item.setAccountId(_tmpAccountId);
            final String _tmpAccountUsername;
            _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
            _item.setAccountUsername(_tmpAccountUsername);
            final String _tmpAccountDomain;
            _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
            _item.setAccountDomain(_tmpAccountDomain);
            final String _tmpRemoteDomain;
            _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
            _item.setRemoteDomain(_tmpRemoteDomain);
            final String _tmpRemoteName;
            _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
            _item.setRemoteName(_tmpRemoteName);
            final String _tmpRecordFileName;
            _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
            _item.setRecordFileName(_tmpRecordFileName);
            final String _tmpForwardedTo;
            _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
            _item.setForwardedTo(_tmpForwardedTo);
            final boolean _tmpHostedCollab;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
            _tmpHostedCollab = _tmp_1 != 0;
            _item.setHostedCollab(_tmpHostedCollab);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _item.setExternalId(_tmpExternalId);
            final boolean _tmpUnread;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUnread);
            _tmpUnread = _tmp_2 != 0;
            _item.setUnread(_tmpUnread);
            final String _tmpUniqueId;
            _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _item.setUniqueId(_tmpUniqueId);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            _item.setServerId(_tmpServerId);
            final long _tmpSyncRevision;
            _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
            _item.setSyncRevision(_tmpSyncRevision);
            final String _tmpDeviceName;
            _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            _item.setDeviceName(_tmpDeviceName);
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
  public Single<Integer> getCount(String provisioningUser) {
    // Counts every row for the user, or the whole table when the argument is null. Unlike the
    // unread count, this is a one-shot Single and does not track later changes.
    final String _sql = "SELECT COUNT(id) FROM calllog WHERE ? IS NULL OR provisioningUser IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    // Single.fromCallable runs the count on each subscription. Here a null result becomes the
    // exception below rather than a value.
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          // If the count could not be read, the Single fails with EmptyResultSetException, whose
          // message includes the SQL. Because COUNT always returns a row, this only guards the
          // case where the cursor has none.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released on finalization, as in the other reads, so repeated
        // subscriptions reuse the same bound arguments.
        _statement.release();
      }
    });
  }

  @Override
  public void delete(CallType[] callTypes, String provisioningUser) {
    // The SQL is assembled per call because the IN list has as many placeholders as there are call
    // types, so no single shared statement fits every call. callTypes must be non-null, since its
    // length is read directly.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM calllog WHERE callType IN (");
    final int _inputSize = callTypes.length;
    // Appends one "?" per element, separated by commas. For two types the text becomes "DELETE
    // FROM calllog WHERE callType IN (?,?) AND (? IS NULL OR provisioningUser IS ?)".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR provisioningUser IS ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // A fresh statement is compiled for each call and is not pooled, unlike the shared statements
    // used by deleteAll and markAllRead.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // The call types fill indexes 1 to n, in array order. Each is converted to its stored text;
    // one that converts to null is bound as NULL, and NULL never satisfies IN.
    for (CallType _item : callTypes) {
      final String _tmp;
      _tmp = __callTypeConverter.fromCallType(_item);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      _argIndex ++;
    }
    // The user placeholders come right after the n type placeholders. With two types,
    // provisioningUser is bound at indexes 3 and 4; with a null user, the matching types are
    // deleted for every user.
    _argIndex = 1 + _inputSize;
    if (provisioningUser == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, provisioningUser);
    }
    _argIndex = 2 + _inputSize;
    if (provisioningUser == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, provisioningUser);
    }
    // Only the execution runs inside the transaction. Building and binding happen before it opens,
    // so an exception there leaves no transaction to roll back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}

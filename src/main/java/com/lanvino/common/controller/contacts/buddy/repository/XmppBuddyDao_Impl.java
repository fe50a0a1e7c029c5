/*
 * Stores XmppBuddyEntity objects in the buddies table over a RoomDatabase and reads them back.
 * Each entity becomes one row: an id, an account identifier, a bare JID, a display name, eight
 * vCard text columns and the avatar blob. Insert, update and delete each bind one entity through
 * an adapter inside their own transaction, while the three reads map cursor rows back column by
 * column. The constructor builds the adapters and the clear-table statement once, and every call
 * reuses them.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** Room data access for the `buddies` table, written as Room 1.1.1 generates it. */
public class XmppBuddyDao_Impl implements XmppBuddyDao {
  /**
   * The database that opens the cursors and owns the transactions wrapping every write.
   */
  private final RoomDatabase __db;

  /**
   * Binds an entity's thirteen columns into the compiled INSERT and reports the new row id.
   */
  private final EntityInsertionAdapter __insertionAdapterOfXmppBuddyEntity;

  /**
   * Binds only the entity's id into the compiled DELETE.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfXmppBuddyEntity;

  /**
   * Binds all thirteen columns, plus the id again for the WHERE clause, into the compiled UPDATE.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfXmppBuddyEntity;

  /**
   * Compiled table-clearing statement, lent out by acquire and taken back by release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInTable;

  public XmppBuddyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter supplies its SQL through createQuery and its values through bind.
    this.__insertionAdapterOfXmppBuddyEntity = new EntityInsertionAdapter<XmppBuddyEntity>(__db) {
      @Override
      public String createQuery() {
        // Thirteen columns take thirteen placeholders in the same order. nullif(?, 0) writes NULL
        // for an id of 0, so SQLite hands out a new key and insert returns it. OR ABORT makes a
        // constraint violation throw and undo this statement.
        return "INSERT OR ABORT INTO `buddies`(`id`,`account_identifier`,`bare_jid`,`display_name`,`vcard_given_name`,`vcard_middle_name`,`vcard_family_name`,`vcard_formatted_name`,`vcard_organization`,`vcard_softphone`,`vcard_url`,`vcard_collab`,`vcard_avatar`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
        // The id is bound even for a new buddy; the nullif above turns 0 into NULL.
        stmt.bindLong(1, value.getId());
        // Every text column follows the same rule: a null value is bound as SQL NULL, because
        // bindString rejects null, and any other value is bound as text.
        if (value.getAccountIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountIdentifier());
        }
        if (value.getBareJid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBareJid());
        }
        // Index 4 holds the display name, and indexes 5 to 12 hold the vCard columns from given
        // name to collab.
        if (value.getDisplayName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDisplayName());
        }
        if (value.getVcardGivenName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVcardGivenName());
        }
        if (value.getVcardMiddleName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVcardMiddleName());
        }
        if (value.getVcardFamilyName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVcardFamilyName());
        }
        if (value.getVcardFormattedName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVcardFormattedName());
        }
        if (value.getVcardOrganization() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getVcardOrganization());
        }
        if (value.getVcardSoftphone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVcardSoftphone());
        }
        if (value.getVcardUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVcardUrl());
        }
        if (value.getVcardCollab() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVcardCollab());
        }
        // The avatar is kept as a blob, with a null array becoming SQL NULL, so the stored bytes
        // read back unchanged through getBlob.
        if (value.getVcardAvatar() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindBlob(13, value.getVcardAvatar());
        }
      }
    };
    this.__deletionAdapterOfXmppBuddyEntity = new EntityDeletionOrUpdateAdapter<XmppBuddyEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches by id alone and ignores the entity's other fields, so a stale copy with the
        // right id still deletes the row.
        return "DELETE FROM `buddies` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
        // An id that matches no row deletes nothing and raises no error.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfXmppBuddyEntity = new EntityDeletionOrUpdateAdapter<XmppBuddyEntity>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose id matches, including the id, which is set to the
        // same value. OR ABORT makes a constraint violation throw and leaves the row as it was.
        return "UPDATE OR ABORT `buddies` SET `id` = ?,`account_identifier` = ?,`bare_jid` = ?,`display_name` = ?,`vcard_given_name` = ?,`vcard_middle_name` = ?,`vcard_family_name` = ?,`vcard_formatted_name` = ?,`vcard_organization` = ?,`vcard_softphone` = ?,`vcard_url` = ?,`vcard_collab` = ?,`vcard_avatar` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
        // Index 1 sets the id column and index 14 selects the row. Both take the same id, so
        // update never changes the key.
        stmt.bindLong(1, value.getId());
        if (value.getAccountIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountIdentifier());
        }
        if (value.getBareJid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBareJid());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDisplayName());
        }
        if (value.getVcardGivenName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVcardGivenName());
        }
        if (value.getVcardMiddleName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVcardMiddleName());
        }
        if (value.getVcardFamilyName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVcardFamilyName());
        }
        if (value.getVcardFormattedName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVcardFormattedName());
        }
        if (value.getVcardOrganization() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getVcardOrganization());
        }
        if (value.getVcardSoftphone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVcardSoftphone());
        }
        if (value.getVcardUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVcardUrl());
        }
        if (value.getVcardCollab() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVcardCollab());
        }
        if (value.getVcardAvatar() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindBlob(13, value.getVcardAvatar());
        }
        // The WHERE id comes last, after the thirteen SET values; an id with no matching row makes
        // update a no-op.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllInTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM buddies";
      }
    };
  }

  @Override
  public long insert(XmppBuddyEntity buddy) {
    // Runs the insert in a transaction and returns the new row id. That id is the key SQLite
    // assigned when the entity's id was 0, and the given id otherwise. A constraint failure throws
    // before setTransactionSuccessful, so nothing is kept and no id is returned.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfXmppBuddyEntity.insertAndReturnId(buddy);
      __db.setTransactionSuccessful();
      // Returning inside try still runs endTransaction in finally, which commits because the
      // transaction was marked successful.
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(XmppBuddyEntity buddy) {
    __db.beginTransaction();
    try {
      // handle binds the id and executes the DELETE; the count of removed rows is not passed on.
      __deletionAdapterOfXmppBuddyEntity.handle(buddy);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(XmppBuddyEntity buddy) {
    __db.beginTransaction();
    try {
      // Uses the same pattern as delete: one transaction around one statement, with its affected
      // row count dropped, so an update that matched no row returns normally.
      __updateAdapterOfXmppBuddyEntity.handle(buddy);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllInTable() {
    // The statement is borrowed before the transaction and released in finally after the
    // transaction ends, even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInTable.acquire();
    __db.beginTransaction();
    try {
      // Removes every buddy row in one statement; this method does not touch rows in the phones
      // and emails tables.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllInTable.release(_stmt);
    }
  }

  @Override
  public List<XmppBuddyEntity> getAllBuddies() {
    final String _sql = "SELECT * FROM buddies";
    // Pooled query holder for zero arguments, given back in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each column index is found once by name, and a column missing from the result throws
      // before the first row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAccount_identifier = _cursor.getColumnIndexOrThrow("account_identifier");
      final int _cursorIndexOfBare_jid = _cursor.getColumnIndexOrThrow("bare_jid");
      final int _cursorIndexOfDisplay_name = _cursor.getColumnIndexOrThrow("display_name");
      final int _cursorIndexOfVcard_given_name = _cursor.getColumnIndexOrThrow("vcard_given_name");
      final int _cursorIndexOfVcard_middle_name = _cursor.getColumnIndexOrThrow("vcard_middle_name");
      final int _cursorIndexOfVcard_family_name = _cursor.getColumnIndexOrThrow("vcard_family_name");
      final int _cursorIndexOfVcard_formatted_name = _cursor.getColumnIndexOrThrow("vcard_formatted_name");
      final int _cursorIndexOfVcard_organization = _cursor.getColumnIndexOrThrow("vcard_organization");
      final int _cursorIndexOfVcard_softphone = _cursor.getColumnIndexOrThrow("vcard_softphone");
      final int _cursorIndexOfVcard_url = _cursor.getColumnIndexOrThrow("vcard_url");
      final int _cursorIndexOfVcard_collab = _cursor.getColumnIndexOrThrow("vcard_collab");
      final int _cursorIndexOfVcard_avatar = _cursor.getColumnIndexOrThrow("vcard_avatar");
      // Presized to the row count; an empty table gives an empty list.
      final List<XmppBuddyEntity> _result = new ArrayList<XmppBuddyEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final XmppBuddyEntity _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        // Text columns read back as null wherever SQL NULL was stored, mirroring the null checks
        // in bind.
        final String _tmpAccount_identifier = _cursor.getString(_cursorIndexOfAccount_identifier);
        final String _tmpBare_jid = _cursor.getString(_cursorIndexOfBare_jid);
        final String _tmpDisplay_name = _cursor.getString(_cursorIndexOfDisplay_name);
        final String _tmpVcard_given_name = _cursor.getString(_cursorIndexOfVcard_given_name);
        final String _tmpVcard_middle_name = _cursor.getString(_cursorIndexOfVcard_middle_name);
        final String _tmpVcard_family_name = _cursor.getString(_cursorIndexOfVcard_family_name);
        final String _tmpVcard_formatted_name = _cursor.getString(_cursorIndexOfVcard_formatted_name);
        final String _tmpVcard_organization = _cursor.getString(_cursorIndexOfVcard_organization);
        final String _tmpVcard_softphone = _cursor.getString(_cursorIndexOfVcard_softphone);
        final String _tmpVcard_url = _cursor.getString(_cursorIndexOfVcard_url);
        final String _tmpVcard_collab = _cursor.getString(_cursorIndexOfVcard_collab);
        // getBlob returns null for a NULL avatar and otherwise returns the stored bytes.
        final byte[] _tmpVcard_avatar = _cursor.getBlob(_cursorIndexOfVcard_avatar);
        // The constructor takes the columns in table order, id first and avatar last.
        _item = new XmppBuddyEntity(_tmpId, _tmpAccount_identifier, _tmpBare_jid, _tmpDisplay_name, _tmpVcard_given_name, _tmpVcard_middle_name, _tmpVcard_family_name, _tmpVcard_formatted_name, _tmpVcard_organization, _tmpVcard_softphone, _tmpVcard_url, _tmpVcard_collab, _tmpVcard_avatar);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<XmppBuddyEntity> getAllBuddies(List<String> accounts) {
    // The SQL is built at call time because the number of placeholders depends on the size of the
    // list.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM buddies WHERE account_identifier IN (");
    final int _inputSize = accounts.size();
    // Appends one comma-separated placeholder per account; for example, three accounts give "IN
    // (?,?,?)" and three arguments. An empty list gives "IN ()", which SQLite accepts and which
    // matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size, because the query has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the accounts in list order starting at index 1. A null entry is bound as NULL, which
    // never equals any account_identifier, so it adds no rows. A repeated account matches the same
    // rows only once, because IN tests membership.
    for (String _item : accounts) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Rows come in no set order, because the query has no ORDER BY.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Uses the same column lookup and row mapping as the no-argument getAllBuddies; only the
      // WHERE clause differs.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAccount_identifier = _cursor.getColumnIndexOrThrow("account_identifier");
      final int _cursorIndexOfBare_jid = _cursor.getColumnIndexOrThrow("bare_jid");
      final int _cursorIndexOfDisplay_name = _cursor.getColumnIndexOrThrow("display_name");
      final int _cursorIndexOfVcard_given_name = _cursor.getColumnIndexOrThrow("vcard_given_name");
      final int _cursorIndexOfVcard_middle_name = _cursor.getColumnIndexOrThrow("vcard_middle_name");
      final int _cursorIndexOfVcard_family_name = _cursor.getColumnIndexOrThrow("vcard_family_name");
      final int _cursorIndexOfVcard_formatted_name = _cursor.getColumnIndexOrThrow("vcard_formatted_name");
      final int _cursorIndexOfVcard_organization = _cursor.getColumnIndexOrThrow("vcard_organization");
      final int _cursorIndexOfVcard_softphone = _cursor.getColumnIndexOrThrow("vcard_softphone");
      final int _cursorIndexOfVcard_url = _cursor.getColumnIndexOrThrow("vcard_url");
      final int _cursorIndexOfVcard_collab = _cursor.getColumnIndexOrThrow("vcard_collab");
      final int _cursorIndexOfVcard_avatar = _cursor.getColumnIndexOrThrow("vcard_avatar");
      final List<XmppBuddyEntity> _result = new ArrayList<XmppBuddyEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final XmppBuddyEntity _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpAccount_identifier = _cursor.getString(_cursorIndexOfAccount_identifier);
        final String _tmpBare_jid = _cursor.getString(_cursorIndexOfBare_jid);
        final String _tmpDisplay_name = _cursor.getString(_cursorIndexOfDisplay_name);
        final String _tmpVcard_given_name = _cursor.getString(_cursorIndexOfVcard_given_name);
        final String _tmpVcard_middle_name = _cursor.getString(_cursorIndexOfVcard_middle_name);
        final String _tmpVcard_family_name = _cursor.getString(_cursorIndexOfVcard_family_name);
        final String _tmpVcard_formatted_name = _cursor.getString(_cursorIndexOfVcard_formatted_name);
        final String _tmpVcard_organization = _cursor.getString(_cursorIndexOfVcard_organization);
        final String _tmpVcard_softphone = _cursor.getString(_cursorIndexOfVcard_softphone);
        final String _tmpVcard_url = _cursor.getString(_cursorIndexOfVcard_url);
        final String _tmpVcard_collab = _cursor.getString(_cursorIndexOfVcard_collab);
        final byte[] _tmpVcard_avatar = _cursor.getBlob(_cursorIndexOfVcard_avatar);
        _item = new XmppBuddyEntity(_tmpId, _tmpAccount_identifier, _tmpBare_jid, _tmpDisplay_name, _tmpVcard_given_name, _tmpVcard_middle_name, _tmpVcard_family_name, _tmpVcard_formatted_name, _tmpVcard_organization, _tmpVcard_softphone, _tmpVcard_url, _tmpVcard_collab, _tmpVcard_avatar);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public XmppBuddyEntity getBuddy(String accountIdentifier, String bareJid) {
    // LIMIT 1 keeps at most one row, even if several rows share the account and bare JID.
    final String _sql = "SELECT * FROM buddies WHERE account_identifier = ? AND bare_jid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument is bound as NULL. Because NULL never satisfies =, a null account identifier
    // or bare JID always makes this method return null.
    if (accountIdentifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountIdentifier);
    }
    _argIndex = 2;
    if (bareJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bareJid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAccount_identifier = _cursor.getColumnIndexOrThrow("account_identifier");
      final int _cursorIndexOfBare_jid = _cursor.getColumnIndexOrThrow("bare_jid");
      final int _cursorIndexOfDisplay_name = _cursor.getColumnIndexOrThrow("display_name");
      final int _cursorIndexOfVcard_given_name = _cursor.getColumnIndexOrThrow("vcard_given_name");
      final int _cursorIndexOfVcard_middle_name = _cursor.getColumnIndexOrThrow("vcard_middle_name");
      final int _cursorIndexOfVcard_family_name = _cursor.getColumnIndexOrThrow("vcard_family_name");
      final int _cursorIndexOfVcard_formatted_name = _cursor.getColumnIndexOrThrow("vcard_formatted_name");
      final int _cursorIndexOfVcard_organization = _cursor.getColumnIndexOrThrow("vcard_organization");
      final int _cursorIndexOfVcard_softphone = _cursor.getColumnIndexOrThrow("vcard_softphone");
      final int _cursorIndexOfVcard_url = _cursor.getColumnIndexOrThrow("vcard_url");
      final int _cursorIndexOfVcard_collab = _cursor.getColumnIndexOrThrow("vcard_collab");
      final int _cursorIndexOfVcard_avatar = _cursor.getColumnIndexOrThrow("vcard_avatar");
      final XmppBuddyEntity _result;
      // moveToFirst is false on an empty result, which leads to the null branch.
      if(_cursor.moveToFirst()) {
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpAccount_identifier = _cursor.getString(_cursorIndexOfAccount_identifier);
        final String _tmpBare_jid = _cursor.getString(_cursorIndexOfBare_jid);
        final String _tmpDisplay_name = _cursor.getString(_cursorIndexOfDisplay_name);
        final String _tmpVcard_given_name = _cursor.getString(_cursorIndexOfVcard_given_name);
        final String _tmpVcard_middle_name = _cursor.getString(_cursorIndexOfVcard_middle_name);
        final String _tmpVcard_family_name = _cursor.getString(_cursorIndexOfVcard_family_name);
        final String _tmpVcard_formatted_name = _cursor.getString(_cursorIndexOfVcard_formatted_name);
        final String _tmpVcard_organization = _cursor.getString(_cursorIndexOfVcard_organization);
        final String _tmpVcard_softphone = _cursor.getString(_cursorIndexOfVcard_softphone);
        final String _tmpVcard_url = _cursor.getString(_cursorIndexOfVcard_url);
        final String _tmpVcard_collab = _cursor.getString(_cursorIndexOfVcard_collab);
        final byte[] _tmpVcard_avatar = _cursor.getBlob(_cursorIndexOfVcard_avatar);
        _result = new XmppBuddyEntity(_tmpId, _tmpAccount_identifier, _tmpBare_jid, _tmpDisplay_name, _tmpVcard_given_name, _tmpVcard_middle_name, _tmpVcard_family_name, _tmpVcard_formatted_name, _tmpVcard_organization, _tmpVcard_softphone, _tmpVcard_url, _tmpVcard_collab, _tmpVcard_avatar);
      } else {
        // When there is no buddy for this account and bare JID, the method reports null rather
        // than throwing.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and query holder are freed here on both the found and not-found paths.
      _cursor.close();
      _statement.release();
    }
  }
}

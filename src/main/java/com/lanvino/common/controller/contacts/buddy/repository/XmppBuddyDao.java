/*
 * Declares the queries on the buddies table. It can read every row, the rows of a set of accounts,
 * or the single row for an account and bare JID. It can also insert one entity and return its row
 * id, update or delete one entity by id, and clear the table.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface XmppBuddyDao {

    @Query("SELECT * FROM buddies")
    List<XmppBuddyEntity> getAllBuddies();

    @Query("SELECT * FROM buddies WHERE account_identifier IN (:accounts)")
    List<XmppBuddyEntity> getAllBuddies(List<String> accounts);

    @Query("SELECT * FROM buddies WHERE account_identifier = :accountIdentifier AND bare_jid = :bareJid LIMIT 1")
    XmppBuddyEntity getBuddy(String accountIdentifier, String bareJid);

    @Insert
    long insert(XmppBuddyEntity buddy);

    @Update
    void update(XmppBuddyEntity buddy);

    @Delete
    void delete(XmppBuddyEntity buddy);

    @Query("DELETE FROM buddies")
    void deleteAllInTable();
}

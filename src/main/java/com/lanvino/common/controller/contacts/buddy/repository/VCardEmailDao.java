/*
 * Declares the queries on the emails table: read all rows or one buddy's rows, insert a batch, and
 * delete one buddy's rows or the whole table. The xmpp_buddy_id column links each row to a buddy.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface VCardEmailDao {

    @Query("SELECT * FROM emails")
    List<VCardEmailEntity> getAllEmails();

    @Query("SELECT * FROM emails WHERE xmpp_buddy_id = :buddyId")
    List<VCardEmailEntity> getAllEmailsForBuddy(long buddyId);

    @Insert
    void insertAll(List<VCardEmailEntity> emails);

    @Query("DELETE FROM emails WHERE xmpp_buddy_id = :buddyId")
    void deleteForBuddy(long buddyId);

    @Query("DELETE FROM emails")
    void deleteAllInTable();
}

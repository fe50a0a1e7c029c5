/*
 * Declares the queries on the phones table: read all rows or one buddy's rows, insert a batch, and
 * delete one buddy's rows or clear the table. The xmpp_buddy_id column ties each row to a buddy.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface VCardPhoneDao {

    @Query("SELECT * FROM phones")
    List<VCardPhoneEntity> getAllPhones();

    @Query("SELECT * FROM phones WHERE xmpp_buddy_id = :buddyId")
    List<VCardPhoneEntity> getAllPhonesForBuddy(long buddyId);

    @Insert
    void insertAll(List<VCardPhoneEntity> phones);

    @Query("DELETE FROM phones WHERE xmpp_buddy_id = :buddyId")
    void deleteForBuddy(long buddyId);

    @Query("DELETE FROM phones")
    void deleteAllInTable();
}

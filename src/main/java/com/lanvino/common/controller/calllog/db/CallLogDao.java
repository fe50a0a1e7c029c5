/*
 * Room generates these queries against the calllog table. One-shot lookups return Maybe or Single,
 * while getAll and the unread queries return a Flowable that emits again whenever the table
 * changes. The ":provisioningUser IS NULL OR" clause makes a null argument select the rows of all
 * users.
 */
package com.lanvino.common.controller.calllog.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * Access to the "calllog" table. A null provisioningUser matches the rows of every user.
 */
@Dao
public interface CallLogDao {

    /**
     * REPLACE removes a row with the same key and inserts this one; the returned value is the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long put(CallLogEntity entity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> putAll(List<CallLogEntity> entities);

    @Delete
    void delete(CallLogEntity entity);

    @Delete
    void delete(List<CallLogEntity> entities);

    @Update
    int update(CallLogEntity entity);

    @Update
    int update(List<CallLogEntity> entities);

    @Query("DELETE FROM calllog WHERE :provisioningUser IS NULL OR provisioningUser IS :provisioningUser")
    void deleteAll(String provisioningUser);

    @Query("UPDATE calllog SET unread = 0 WHERE unread = 1 AND (:provisioningUser IS NULL OR provisioningUser IS :provisioningUser)")
    void markAllRead(String provisioningUser);

    /**
     * Ignores the user and keeps the callHistoryMaxSize rows with the highest ids across all
     * users. With 150 rows and a size of 100, the 50 lowest ids are deleted; a size of 0 deletes
     * every row.
     */
    @Query("DELETE FROM calllog WHERE id NOT IN (SELECT id FROM calllog ORDER BY id DESC LIMIT :callHistoryMaxSize)")
    void deleteRest(int callHistoryMaxSize);

    @Query("SELECT * FROM calllog WHERE id IS :id AND (:provisioningUser IS NULL OR provisioningUser IS :provisioningUser)")
    Maybe<CallLogEntity> get(long id, String provisioningUser);

    /**
     * Unlike the other queries, this one has no IS NULL clause, so a null user matches only rows
     * whose provisioningUser is null; the newest row of that type is returned.
     */
    @Query("SELECT * FROM calllog WHERE (callType IS :callType AND provisioningUser IS :provisioningUser) ORDER BY date DESC LIMIT 1")
    Maybe<CallLogEntity> getLast(CallType callType, String provisioningUser);

    @Query("SELECT * FROM calllog WHERE (:provisioningUser IS NULL OR provisioningUser IS :provisioningUser) ORDER BY date DESC")
    Flowable<List<CallLogEntity>> getAll(String provisioningUser);

    @Query("SELECT * FROM calllog WHERE serverId IS :serverId AND (:provisioningUser IS NULL OR provisioningUser IS :provisioningUser)")
    Maybe<CallLogEntity> getByServerId(long serverId, String provisioningUser);

    /**
     * 'MISSED' and 'BLOCKED' are compared against the constant names that CallTypeConverter
     * stores.
     */
    @Query("SELECT COUNT(id) FROM calllog WHERE unread = 1 AND (callType = 'MISSED' OR callType = 'BLOCKED') AND (:provisioningUser IS NULL OR provisioningUser IS :provisioningUser)")
    Flowable<Integer> getCountOfUnreadMissedCalls(String provisioningUser);

    @Query("SELECT * FROM calllog WHERE unread = 1 AND callType = 'MISSED' AND (:provisioningUser IS NULL OR provisioningUser IS :provisioningUser)")
    Flowable<List<CallLogEntity>> getUnreadMissedCalls(String provisioningUser);

    @Query("SELECT COUNT(id) FROM calllog WHERE :provisioningUser IS NULL OR provisioningUser IS :provisioningUser")
    Single<Integer> getCount(String provisioningUser);

    /**
     * Room expands the array into one bound parameter per element of the IN list.
     */
    @Query("DELETE FROM calllog WHERE callType IN (:callTypes) AND (:provisioningUser IS NULL OR provisioningUser IS :provisioningUser)")
    void delete(CallType[] callTypes, String provisioningUser);
}

/*
 * Room database at schema version 1 holding the buddies, phones and emails tables, with one DAO
 * accessor for each table.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

/** XMPP buddies of one user with their vCard phones and emails. */
@Database(entities = [XmppBuddyEntity::class, VCardPhoneEntity::class, VCardEmailEntity::class], version = 1)
abstract class XmppBuddyLocalDb : RoomDatabase() {

    abstract fun buddyDao(): XmppBuddyDao

    abstract fun phoneDao(): VCardPhoneDao

    abstract fun emailDao(): VCardEmailDao
}

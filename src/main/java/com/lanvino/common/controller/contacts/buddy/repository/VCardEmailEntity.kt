/*
 * Room entity that stores one email address per row, tied to a buddy through the indexed
 * xmpp_buddy_id column so lookups by buddy avoid a full table scan. Each Boolean flag is stored in
 * its own INTEGER column, marking whether the address is preferred and which types apply.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * The default id of 0 lets Room's autoGenerate assign a fresh key on insert. Because the type
 * flags are independent columns, one row can carry several types at once, or none.
 */
@Entity(tableName = "emails")
data class VCardEmailEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id", typeAffinity = ColumnInfo.INTEGER)
    var id: Long = 0,

    @ColumnInfo(name = "xmpp_buddy_id", index = true, typeAffinity = ColumnInfo.INTEGER)
    val xmppBuddyId: Long,

    @ColumnInfo(name = "email_address", typeAffinity = ColumnInfo.TEXT)
    val emailAddress: String,

    @ColumnInfo(name = "is_preferred", typeAffinity = ColumnInfo.INTEGER)
    val isPreferred: Boolean,

    @ColumnInfo(name = "type_home", typeAffinity = ColumnInfo.INTEGER)
    val typeHome: Boolean,

    @ColumnInfo(name = "type_work", typeAffinity = ColumnInfo.INTEGER)
    val typeWork: Boolean,

    @ColumnInfo(name = "type_internet", typeAffinity = ColumnInfo.INTEGER)
    val typeInternet: Boolean,

    @ColumnInfo(name = "type_x400", typeAffinity = ColumnInfo.INTEGER)
    val typeX400: Boolean
)

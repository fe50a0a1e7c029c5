/*
 * Room entity that stores one phone number per row, tied to a buddy through the indexed
 * xmpp_buddy_id column, in the same shape as the email table. A preferred flag and one Boolean per
 * phone type (cell, home, work, voice, fax, pager, video, bbs, modem, isdn, pcs) are each stored
 * as an INTEGER column. Since every type is its own column, one number can be marked with several
 * types, for example both cell and voice.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * The number column is named "phoneNumber" rather than snake_case like the other columns, so
 * hand-written queries must use that exact name. The default id of 0 lets Room's autoGenerate
 * assign a new key on insert.
 */
@Entity(tableName = "phones")
data class VCardPhoneEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id", typeAffinity = ColumnInfo.INTEGER)
    var id: Long = 0,

    @ColumnInfo(name = "xmpp_buddy_id", index = true, typeAffinity = ColumnInfo.INTEGER)
    val xmppBuddyId: Long,

    @ColumnInfo(name = "phoneNumber", typeAffinity = ColumnInfo.TEXT)
    val phoneNumber: String,

    @ColumnInfo(name = "is_preferred", typeAffinity = ColumnInfo.INTEGER)
    val isPreferred: Boolean,

    @ColumnInfo(name = "type_cell", typeAffinity = ColumnInfo.INTEGER)
    val typeCell: Boolean,

    @ColumnInfo(name = "type_home", typeAffinity = ColumnInfo.INTEGER)
    val typeHome: Boolean,

    @ColumnInfo(name = "type_work", typeAffinity = ColumnInfo.INTEGER)
    val typeWork: Boolean,

    @ColumnInfo(name = "type_voice", typeAffinity = ColumnInfo.INTEGER)
    val typeVoice: Boolean,

    @ColumnInfo(name = "type_fax", typeAffinity = ColumnInfo.INTEGER)
    val typeFax: Boolean,

    @ColumnInfo(name = "type_pager", typeAffinity = ColumnInfo.INTEGER)
    val typePager: Boolean,

    @ColumnInfo(name = "type_video", typeAffinity = ColumnInfo.INTEGER)
    val typeVideo: Boolean,

    @ColumnInfo(name = "type_bbs", typeAffinity = ColumnInfo.INTEGER)
    val typeBbs: Boolean,

    @ColumnInfo(name = "type_modem", typeAffinity = ColumnInfo.INTEGER)
    val typeModem: Boolean,

    @ColumnInfo(name = "type_isdn", typeAffinity = ColumnInfo.INTEGER)
    val typeIsdn: Boolean,

    @ColumnInfo(name = "type_pcs", typeAffinity = ColumnInfo.INTEGER)
    val typePcs: Boolean
)

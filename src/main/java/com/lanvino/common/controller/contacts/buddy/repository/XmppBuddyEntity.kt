package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * One row per XMPP buddy of an account, with the buddy's vCard fields. Phones and emails are in
 * their own tables, linked by this row's id.
 */
@Entity(tableName = "buddies")
data class XmppBuddyEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id", typeAffinity = ColumnInfo.INTEGER)
    var id: Long = 0,

    @ColumnInfo(name = "account_identifier", typeAffinity = ColumnInfo.TEXT)
    val accountIdentifier: String,

    @ColumnInfo(name = "bare_jid", typeAffinity = ColumnInfo.TEXT)
    val bareJid: String,

    @ColumnInfo(name = "display_name", typeAffinity = ColumnInfo.TEXT)
    val displayName: String?,

    @ColumnInfo(name = "vcard_given_name", typeAffinity = ColumnInfo.TEXT)
    val vcardGivenName: String?,

    @ColumnInfo(name = "vcard_middle_name", typeAffinity = ColumnInfo.TEXT)
    val vcardMiddleName: String?,

    @ColumnInfo(name = "vcard_family_name", typeAffinity = ColumnInfo.TEXT)
    val vcardFamilyName: String?,

    @ColumnInfo(name = "vcard_formatted_name", typeAffinity = ColumnInfo.TEXT)
    val vcardFormattedName: String?,

    @ColumnInfo(name = "vcard_organization", typeAffinity = ColumnInfo.TEXT)
    val vcardOrganization: String?,

    @ColumnInfo(name = "vcard_softphone", typeAffinity = ColumnInfo.TEXT)
    val vcardSoftphone: String?,

    @ColumnInfo(name = "vcard_url", typeAffinity = ColumnInfo.TEXT)
    val vcardUrl: String?,

    @ColumnInfo(name = "vcard_collab", typeAffinity = ColumnInfo.TEXT)
    val vcardCollab: String?,

    @ColumnInfo(name = "vcard_avatar", typeAffinity = ColumnInfo.BLOB)
    val vcardAvatar: ByteArray?
)

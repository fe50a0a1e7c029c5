/*
 * Keeps XMPP buddies in a per-user Room database split over three tables: one row per buddy, plus
 * phone and email rows that point back to it through xmppBuddyId. Reads fetch buddy rows, attach
 * their phone and email rows by buddy id, and rebuild each XmppBuddy and its VCard in
 * rowsToDomainObject. Writes run the other way: putBuddy first inserts or updates the buddy row to
 * get its id, then replaces that buddy's child rows. The database opens when the repository is
 * built and stays open until close is called.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.Room
import android.content.Context

import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardEmail
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.xmpp.XmppSubscriptionState

class XmppBuddyLocalDbRepository(context: Context, username: String?) :
    XmppBuddyRepository {

    /**
     * The file name carries the username, so each user gets a separate database; a null username
     * becomes the text "null" through the string template.
     */
    private val mLocalDb: XmppBuddyLocalDb = Room
        .databaseBuilder<XmppBuddyLocalDb>(
            context,
            XmppBuddyLocalDb::class.java,
            "xmpp_buddies_db_$username"
        )
        .openHelperFactory(Factories.getDBFactory().sQLiteOpenHelperFactory)
        .build()

    val localDb: XmppBuddyLocalDb
        get() = mLocalDb

    override fun close() {
        mLocalDb.close()
    }

    /**
     * Phones and emails are each read with a single query and grouped by buddy id, not queried per
     * buddy. A buddy with no phone or email rows gets an empty list, and buddies whose key cannot
     * be built are dropped by filterNotNull.
     */
    override fun getAllBuddies(): List<XmppBuddy> {

        val buddyEntities = localDb.buddyDao().allBuddies

        val phoneRows = localDb.phoneDao().allPhones
        val buddyPhoneRows = phoneRows.groupBy { it.xmppBuddyId }

        val emailRows = localDb.emailDao().allEmails
        val buddyEmailRows = emailRows.groupBy { it.xmppBuddyId }

        return buddyEntities.map {
            rowsToDomainObject(it, buddyPhoneRows.getOrElse(it.id, { emptyList() }), buddyEmailRows.getOrElse(it.id, { emptyList() }))
        }.filterNotNull()
    }

    /**
     * Only the buddy query is limited to the given accounts; the phone and email tables are still
     * read whole, and rows belonging to other accounts are simply never looked up.
     */
    override fun getAllBuddies(accounts: List<String>): List<XmppBuddy> {
        val buddyEntities = localDb.buddyDao().getAllBuddies(accounts)

        val phoneRows = localDb.phoneDao().allPhones
        val buddyPhoneRows = phoneRows.groupBy { it.xmppBuddyId }

        val emailRows = localDb.emailDao().allEmails
        val buddyEmailRows = emailRows.groupBy { it.xmppBuddyId }

        return buddyEntities.map {
            rowsToDomainObject(it, buddyPhoneRows.getOrElse(it.id, { emptyList() }), buddyEmailRows.getOrElse(it.id, { emptyList() }))
        }.filterNotNull()
    }

    /**
     * Each boolean column adds one type to the set, so a row with every flag false yields a number
     * with no types; the pager column maps to Type.PagerVCard.
     */
    private fun rowToDomainObject(phone: VCardPhoneEntity): VCardPhoneNumber {

        val phoneTypes = mutableSetOf<VCardPhoneNumber.Type>()

        if (phone.typeCell) {
            phoneTypes.add(VCardPhoneNumber.Type.Cell)
        }
        if (phone.typeHome) {
            phoneTypes.add(VCardPhoneNumber.Type.Home)
        }
        if (phone.typeWork) {
            phoneTypes.add(VCardPhoneNumber.Type.Work)
        }
        if (phone.typeVoice) {
            phoneTypes.add(VCardPhoneNumber.Type.Voice)
        }
        if (phone.typeFax) {
            phoneTypes.add(VCardPhoneNumber.Type.Fax)
        }
        if (phone.typePager) {
            phoneTypes.add(VCardPhoneNumber.Type.PagerVCard)
        }
        if (phone.typeVideo) {
            phoneTypes.add(VCardPhoneNumber.Type.Video)
        }
        if (phone.typeBbs) {
            phoneTypes.add(VCardPhoneNumber.Type.Bbs)
        }
        if (phone.typeModem) {
            phoneTypes.add(VCardPhoneNumber.Type.Modem)
        }
        if (phone.typeIsdn) {
            phoneTypes.add(VCardPhoneNumber.Type.Isdn)
        }
        if (phone.typePcs) {
            phoneTypes.add(VCardPhoneNumber.Type.Pcs)
        }
        return VCardPhoneNumber(phone.phoneNumber, phoneTypes, phone.isPreferred)
    }

    /**
     * Same flag-to-set mapping as for phones; for example, typeWork and typeInternet both true
     * give the set {Work, Internet}.
     */
    private fun rowToDomainObject(email: VCardEmailEntity): VCardEmail {
        val emailTypes = mutableSetOf<VCardEmail.Type>()

        if (email.typeWork) {
            emailTypes.add(VCardEmail.Type.Work)
        }

        if (email.typeHome) {
            emailTypes.add(VCardEmail.Type.Home)
        }

        if (email.typeInternet) {
            emailTypes.add(VCardEmail.Type.Internet)
        }

        if (email.typeX400) {
            emailTypes.add(VCardEmail.Type.X400)
        }

        return VCardEmail(email.emailAddress, emailTypes, email.isPreferred)
    }

    /**
     * Returns null, after reporting through CrashInDebug, when the account identifier and bare JID
     * stored in the row cannot be turned into a participant key; callers listing buddies drop such
     * rows.
     */
    private fun rowsToDomainObject(
        buddyEntity: XmppBuddyEntity,
        phoneEntities: List<VCardPhoneEntity>,
        emailEntities: List<VCardEmailEntity>
    ): XmppBuddy? {
        val key = XmppChatParticipantKey.fromRawComponents(buddyEntity.accountIdentifier, buddyEntity.bareJid)

        if (key == null) {
            CrashInDebug.with(
                TAG,
                "Failed to produce the key. ${buddyEntity.accountIdentifier}, ${buddyEntity.bareJid}"
            )
            return null
        }

        val buddy = XmppBuddy(key)
        // A null stored display name is read back as an empty string.
        buddy.displayName = buddyEntity.displayName ?: ""

        // Subscription state is not stored in the row, so every buddy loaded here starts as None.
        buddy.subscription = XmppSubscriptionState.None
        buddy.imAddress = key.jid.rawValue

        // Phones and emails go through VCard.sortPhones and VCard.sortEmails, so their order in
        // the result does not depend on the order the rows came back in.
        val vCard = VCard(
            buddyEntity.vcardGivenName,
            buddyEntity.vcardMiddleName,
            buddyEntity.vcardFamilyName,
            buddyEntity.vcardFormattedName,
            buddyEntity.vcardOrganization,
            VCard.sortPhones(phoneEntities.map { rowToDomainObject(it) }),
            buddyEntity.vcardSoftphone,
            VCard.sortEmails(emailEntities.map { rowToDomainObject(it) }),
            buddyEntity.vcardUrl,
            buddyEntity.vcardCollab,
            buddyEntity.vcardAvatar
        )
        buddy.setVCard(vCard)

        // The avatar is rebuilt on every read from the raw avatar bytes kept in the VCard columns.
        buddy.setAvatar(XmppBuddies.decodeAndScaleAvatar(vCard.rawAvatar))

        return buddy
    }

    /**
     * putBuddy passes 0 as the id for a buddy not yet stored and the existing row id for an
     * update. Subscription and imAddress are not written; they are derived again on read.
     */
    private fun buddyDomainObjectToRow(xmppBuddy: XmppBuddy, idForRow: Long): XmppBuddyEntity {
        return XmppBuddyEntity(
            idForRow,
            xmppBuddy.key.accountIdentifier,
            xmppBuddy.key.jid.rawValue,
            xmppBuddy.displayName,
            //VCard Details-
            xmppBuddy.vCard.givenName,
            xmppBuddy.vCard.middleName,
            xmppBuddy.vCard.familyName,
            xmppBuddy.vCard.formattedName,
            xmppBuddy.vCard.organization,
            xmppBuddy.vCard.softphone,
            xmppBuddy.vCard.url,
            xmppBuddy.vCard.collab,
            xmppBuddy.vCard.rawAvatar
        )
    }

    /**
     * A child row must point at a stored buddy, so a buddy id of zero or below throws. The row's
     * own id is always passed as 0, and the flags are positional, so their order must match the
     * VCardPhoneEntity constructor.
     */
    private fun phoneDomainObjectToRow(phone: VCardPhoneNumber, idOfBuddy: Long): VCardPhoneEntity {

        if (idOfBuddy <= 0) {
            throw RuntimeException("Id must be passed for buddy: $idOfBuddy")
        }

        return VCardPhoneEntity(
            0,
            idOfBuddy,
            phone.number,
            phone.isPreferred,
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Cell),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Home),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Work),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Voice),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Fax),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.PagerVCard),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Video),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Bbs),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Modem),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Isdn),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Pcs)
        )
    }

    /**
     * Same buddy id rule as for phones; the four type flags are positional and must match the
     * VCardEmailEntity constructor order.
     */
    private fun emailDomainObjectToRow(email: VCardEmail, idOfBuddy: Long): VCardEmailEntity {

        if (idOfBuddy <= 0) {
            throw RuntimeException("Id must be passed for buddy: $idOfBuddy")
        }

        return VCardEmailEntity(
            0,
            idOfBuddy,
            email.emailAddress,
            email.isPreferred,
            email.types.contains(VCardEmail.Type.Home),
            email.types.contains(VCardEmail.Type.Work),
            email.types.contains(VCardEmail.Type.Internet),
            email.types.contains(VCardEmail.Type.X400)
        )
    }

    /**
     * Matches on account identifier plus raw JID, then loads only that buddy's phone and email
     * rows by its row id.
     */
    override fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? {
        val buddyRow = localDb.buddyDao().getBuddy(key.accountIdentifier, key.jid.rawValue)

        buddyRow?.let {
            val phoneRows = localDb.phoneDao().getAllPhonesForBuddy(it.id)
            val emailRows = localDb.emailDao().getAllEmailsForBuddy(it.id)

            return rowsToDomainObject(it, phoneRows, emailRows)
        }

        return null
    }

    /**
     * Upsert keyed on account identifier and raw JID: an existing row keeps its id and is updated,
     * while a new row takes the id returned by insert.
     */
    override fun putBuddy(xmppBuddy: XmppBuddy) {
        val existingRow = localDb.buddyDao().getBuddy(xmppBuddy.key.accountIdentifier, xmppBuddy.key.jid.rawValue)
        val idOfBuddy: Long

        if (existingRow == null) {
            val newBuddyRow = buddyDomainObjectToRow(xmppBuddy, 0)
            idOfBuddy = localDb.buddyDao().insert(newBuddyRow)
        } else {
            val newBuddyRow = buddyDomainObjectToRow(xmppBuddy, existingRow.id)
            idOfBuddy = existingRow.id
            localDb.buddyDao().update(newBuddyRow)
        }

        //locally sync values
        localDb.phoneDao().deleteForBuddy(idOfBuddy)
        val phoneRows = xmppBuddy.getVCard().phoneList.map { phoneDomainObjectToRow(it, idOfBuddy) }
        localDb.phoneDao().insertAll(phoneRows)

        localDb.emailDao().deleteForBuddy(idOfBuddy)
        val emailRows = xmppBuddy.getVCard().emails.map { emailDomainObjectToRow(it, idOfBuddy) }
        localDb.emailDao().insertAll(emailRows)
    }

    /**
     * Email and phone rows are cleared before the buddy rows that they refer to.
     */
    fun deleteAllInAllTables() {
        localDb.emailDao().deleteAllInTable()
        localDb.phoneDao().deleteAllInTable()
        localDb.buddyDao().deleteAllInTable()
    }

    /**
     * Does nothing when no row matches the key; otherwise the buddy row and its email and phone
     * rows are removed by the buddy's row id.
     */
    override fun deleteBuddy(buddyKey: XmppChatParticipantKey) {
        val buddyRowToRemove = localDb.buddyDao()
            .getBuddy(buddyKey.accountIdentifier, buddyKey.jid.rawValue)

        buddyRowToRemove?.let {
            localDb.buddyDao().delete(it)
            localDb.emailDao().deleteForBuddy(it.id)
            localDb.phoneDao().deleteForBuddy(it.id)
        }
    }

    /**
     * Each key is looked up and deleted on its own, one call per buddy.
     */
    override fun deleteBuddies(buddiesToDelete: List<XmppChatParticipantKey>) {
        buddiesToDelete.forEach { deleteBuddy(it) }
    }

    companion object {
        private const val TAG = "XmppBuddyLocalDbRepository"
    }
}

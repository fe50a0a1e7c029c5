/*
 * A bound, mutable property reference to the mXmppBuddyRepository property of one XmppBuddies
 * instance. get and set cast the stored receiver back and go through that property, while owner,
 * name and signature describe the property to Kotlin reflection.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyRepository
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class XmppBuddyRepositoryReference(buddies: XmppBuddies) : MutablePropertyReference0(buddies) {
    override fun get(): Any? = (receiver as XmppBuddies).mXmppBuddyRepository

    /**
     * The cast throws if value is null or is not an XmppBuddyRepository.
     */
    override fun set(value: Any?) {
        (receiver as XmppBuddies).mXmppBuddyRepository = value as XmppBuddyRepository
    }

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XmppBuddies::class.java)

    override val name: String
        get() = "mXmppBuddyRepository"

    /**
     * JVM getter descriptor: takes no arguments and returns XmppBuddyRepository.
     */
    override fun getSignature(): String =
        "getMXmppBuddyRepository()Lcom/lanvino/common/controller/contacts/buddy/repository/XmppBuddyRepository;"
}

/*
 * Builds the buddy list for the member picker and narrows it by a search query. The full set takes
 * every XMPP buddy accepted by the current availability filter, sorts it with the comparator, then
 * drops buddies whose ids are already present. Changing either the filter or the id set triggers
 * refilter. A buddy matches when each query word is a prefix of some word of its first or last
 * name, ignoring case.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.util.Log

class ChatRoomMembersPickerProvider(private val xmppBuddies: XmppBuddies,
                                 private val buddyComparator: BuddyComparator) : AbstractFilterableListDataProvider<Buddy>() {

    var onlineStatus = BuddyAvailability.All
        set(newValue) {
            field = newValue
            refilter()
        }

    private var mAlreadyPresentBuddyIds = emptySet<String>()

    override fun provideFullDataSet(): List<Buddy> {
        val result = xmppBuddies.allBuddies.filter { onlineStatus.accept(it) }.sortedWith(buddyComparator)
        return result.filter { mAlreadyPresentBuddyIds.contains(it.uniqueIdentifier).not() }
    }

    override fun provideFilteredDataSet(fullDataSet: List<Buddy>, query: String): List<Buddy> {
        return fullDataSet.filter {
            val nameTokens = getNameTokens(it)
            // For example, "jo sm" matches John Smith, but "ohn" matches nothing. A blank query
            // yields no tokens after empties are dropped, so all() is true and every buddy
            // matches.
            getQueryTokens(query).all { query -> nameTokens.any { it.startsWith(query) } }
        }
    }

    // Lower-cased whitespace-separated words, without trailing empty tokens
    private fun tokenize(text: String): List<String> = text.toLowerCase().split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
    private fun getNameTokens(buddy: Buddy): List<String> = tokenize(buddy.firstName) + tokenize(buddy.lastName)
    private fun getQueryTokens(query: String): List<String> = tokenize(query)

    private fun debug(message: String) {
        if (ClientConfig.get().isDebugMode) {
            Log.d(javaClass.simpleName + "-DEBUG", message)
        }
    }

    fun setAlreadyPresentBuddyIds(alreadyPresentBuddyIds: Set<String>) {
        mAlreadyPresentBuddyIds = alreadyPresentBuddyIds
        refilter()
    }

}

/*
 * Looks up a call's party among all known buddies. The domain is removed from the call number and
 * from each buddy's IM address, and the first buddy whose user part matches wins. Only when no
 * number matches is the first buddy with exactly the given display name taken.
 */
package com.lanvino.common.buddy

import android.content.Context
import android.telephony.PhoneNumberUtils
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator

/**
 * Finds the buddy that a call is with: first by the number (the user part of the buddy's address,
 * numbers compared as phone numbers), then by the display name. With [debug] every search is
 * logged.
 */
class BuddyFinderByNumberOrName(private val context: Context, private val debug: Boolean) {

    fun getBuddyByCallInfo(number: String?, displayName: String?): Buddy? {
        val buddies = BriaGraph.buddies.allBuddies.filterNotNull()
        // A null number becomes an empty user, which switches the number search off.
        val user = number?.let { SipAddressUtils.removeDomain(it) }.orEmpty()
        // The empty-user check inside the predicate makes every buddy fail, so the search falls
        // through to the display name; a null or empty display name matches no buddy either.
        val found = buddies.firstOrNull { user.isNotEmpty() && isSameNumber(SipAddressUtils.removeDomain(it.imAddress.orEmpty()), user) }
                ?: buddies.firstOrNull { !displayName.isNullOrEmpty() && displayName == it.displayName }
        if (debug) {
            Log.d(TAG, "getBuddyByCallInfo($number, $displayName): ${found?.imAddress}")
        }
        return found
    }

    private fun isSameNumber(buddyUser: String, user: String): Boolean {
        // Equal strings match at once. Otherwise both must pass the phone number validation before
        // the platform's phone number comparison is used, so two differing non-number names never
        // match.
        if (buddyUser == user) {
            return true
        }
        return Validator.isValidPhoneNumber(buddyUser) && Validator.isValidPhoneNumber(user)
                && PhoneNumberUtils.compare(context, buddyUser, user)
    }

    private companion object {
        const val TAG = "BuddyFinderByNumberOrName"
    }
}

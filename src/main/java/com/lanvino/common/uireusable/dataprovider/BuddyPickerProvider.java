/*
 * Builds the buddy list shown in a picker, in one of three modes chosen by a seed key. The seed is
 * the first already-present participant, or else the first selected buddy. In provideFullDataSet,
 * a chat that cannot become a group chat offers only the seed buddy; a group-capable chat offers
 * same-account XMPP buddies not yet in it; with no seed, all buddies passing the class and
 * availability filters are offered, sorted by the injected comparator. provideFilteredDataSet then
 * narrows that list by word-prefix matching on first and last names. Setting participants or the
 * first selection refilters at once, while availability and class changes wait for the next
 * refilter.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.buddy.BuddyAvailabilityKt;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyComparator;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BuddyPickerProvider extends AbstractFilterableListDataProvider<Buddy> {
    /**
     * Static and non-final; used as the tag for the CrashInDebug report in isEligibleForGroupChat,
     * while debug() builds its own tag.
     */
    private static String TAG = BuddyPickerProvider.class.getSimpleName();

    private final Buddies mBuddies;
    private final XmppBuddies mXmppBuddies;
    private final BuddyComparator mBuddyComparator;

    /**
     * Availability filter used in both group chat and adding modes; setAvailabilityQuery changes
     * it without refiltering.
     */
    private BuddyAvailability mAvailability = BuddyAvailability.All;
    private Optional<Class<? extends Buddy>> mBuddyClass = Optional.missing();

    /**
     * Keys of participants already in the chat; the first entry is the seed key, and all entries
     * are excluded from group chat results.
     */
    private List<String> mAlreadyPresentParticipantKeys = new ArrayList<>();
    private Buddy mFirstSelectedBuddy;

    public BuddyPickerProvider(
            Buddies mBuddies,
            XmppBuddies mXmppBuddies,
            BuddyComparator mBuddyComparator) {
        this.mBuddies = mBuddies;
        this.mXmppBuddies = mXmppBuddies;
        this.mBuddyComparator = mBuddyComparator;
    }

    @NonNull
    @Override
    protected List<Buddy> provideFullDataSet() {

        boolean isInChatMode = getSeedParticipantKey() != null;

        // The not-capable check runs first because it can only be true in chat mode; for a SIP
        // seed or a non-group XMPP seed the result holds at most one buddy.
        if (isGroupChatNotCapable()) {
            return soleBuddy(getSeedParticipantKey());
        } else if (isInChatMode) {
            // group chat is capable
            return groupChatBuddies(mAvailability);
        } else {
            // In Adding Mode.
            return allBuddies(mAvailability);
        }
    }

    @NonNull
    @Override
    protected List<Buddy> provideFilteredDataSet(@NonNull List<Buddy> fullDataSet, @NonNull String filterQuery) {
        // A buddy is kept only when every query token is a prefix of some first- or last-name
        // token, in any order and case-insensitively; e.g. "sm jo" keeps "John Smith", while "sm
        // x" drops it.
        List<Buddy> filtered = new ArrayList<Buddy>();
        for (Buddy buddy : fullDataSet) {
            List<String> nameTokens = getNameTokens(buddy);
            // A separate token list takes the removals so that iterating the second list is not
            // disturbed; the scan stops at the first unmatched token, leaving this list non-empty.
            List<String> unmatchedQueryTokens = getQueryTokens(filterQuery);
            for (String queryToken : getQueryTokens(filterQuery)) {
                boolean hasMatch = false;
                for (String token : nameTokens) {
                    // An empty token, which split yields when the query starts with whitespace, is
                    // a prefix of every name token and so always matches.
                    if (token.startsWith(queryToken)) {
                        hasMatch = true;
                        break;
                    }
                }
                if (!hasMatch) {
                    break;
                } else {
                    // Removes one occurrence per match, so a repeated token such as "jo jo"
                    // empties the list as long as some name token starts with it.
                    unmatchedQueryTokens.remove(queryToken);
                }
            }

            if (unmatchedQueryTokens.isEmpty()) {
                filtered.add(buddy);
            }
        }
        return filtered;
    }

    @NonNull
    private List<Buddy> groupChatBuddies(@NonNull BuddyAvailability query) {
        debug("Getting group chat buddies");
        // Filters by availability first, then by account and already-present checks, then sorts;
        // the final map only widens the element type from XmppBuddy to Buddy.
        List<XmppBuddy> filtered = ListUtils.filter(mXmppBuddies.getAllBuddies(), xmppBuddy -> BuddyAvailabilityKt.accept(query, xmppBuddy));
        filtered = ListUtils.filter(filtered, xmppBuddy -> isEligibleForGroupChat(xmppBuddy));
        Collections.sort(filtered, mBuddyComparator);
        return ListUtils.map(filtered, buddy -> buddy);
    }

    @NonNull
    private List<Buddy> allBuddies(BuddyAvailability query) {
        debug("Retrieving all buddies");
        List<Buddy> filteredBuddies = ListUtils.copy(mBuddies.getAllBuddies());
        // Classes are compared with ==, so when a class is set only exact instances of it survive
        // and subclasses are dropped; with no class every buddy passes.
        filteredBuddies = ListUtils.filter(filteredBuddies, buddy -> mBuddyClass.getHasValue()
                        ? mBuddyClass.getValue() == buddy.getClass()
                        : true);
        filteredBuddies = ListUtils.filter(filteredBuddies, buddy -> {
            return BuddyAvailabilityKt.accept(query, buddy);
        });
        Collections.sort(filteredBuddies, mBuddyComparator);
        return filteredBuddies;
    }

    public void setAvailabilityQuery(BuddyAvailability query) {
        this.mAvailability = query;
    }

    public BuddyAvailability getAvailabilityQuery() {
        return this.mAvailability;
    }

    @NonNull
    private List<Buddy> soleBuddy(String buddyKey) {
        debug("Returning sole buddy for: " + buddyKey);
        List<Buddy> list = new ArrayList<>(1);
        // If no buddy matches the seed key, the result is an empty list rather than null.
        Buddy buddy = mBuddies.getBuddyByNewKey(buddyKey);
        if (buddy != null) {
            list.add(buddy);
        }
        return list;
    }

    private boolean isEligibleForGroupChat(@NonNull XmppBuddy xmppBuddy) {
        // Without a seed there is no account to compare against, so the misuse is reported through
        // CrashInDebug and the buddy is accepted.
        if (getSeedParticipantKey() == null) {
            CrashInDebug.with(TAG, "Do not call isEligibleForGroupChat() without a valid FilteringCriteria!");
            return true;
        }
        String chatAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(getSeedParticipantKey());
        String buddyAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(BuddyKeyUtils.getNewBuddyKey(xmppBuddy));

        // TextUtils.equals treats two null accounts as equal, so a buddy whose key yields no
        // account passes when the seed key also yields none.
        if (!TextUtils.equals(chatAccount, buddyAccount)) {
            debug(xmppBuddy.getImAddress() + " does not match the account specified: " + chatAccount);
            return false;
        }

        // Buddies already in the chat are matched by unique identifier against the stored keys.
        for (String alreadyPresentKey : mAlreadyPresentParticipantKeys) {
            if (xmppBuddy.getUniqueIdentifier().equals(alreadyPresentKey)) {
                return false;
            }
        }

        return true;
    }

    @NonNull
    private List<String> getNameTokens(@NonNull Buddy buddy) {
        // Splitting on runs of whitespace always yields at least one token per name, so every
        // buddy has at least two name tokens.
        String[] firstNameTokens = buddy.getFirstName().toLowerCase().split("\\s+");
        String[] lastNameTokens = buddy.getLastName().toLowerCase().split("\\s+");
        List<String> nameTokens = new ArrayList<String>();
        nameTokens.addAll(Arrays.asList(firstNameTokens));
        nameTokens.addAll(Arrays.asList(lastNameTokens));
        return nameTokens;
    }

    @NonNull
    private List<String> getQueryTokens(@NonNull String filterQuery) {
        String queryTokens[] = filterQuery.toLowerCase().split("\\s+");
        return new ArrayList<String>(Arrays.asList(queryTokens));
    }

    private void debug(String msg) {
        // Reads the flag on every call, so messages are logged only while ClientConfig reports
        // debug mode, under the class name plus "-DEBUG".
        final boolean isDebug = ClientConfig.get().isDebugMode();
        if (isDebug) {
            Log.d(BuddyPickerProvider.class.getSimpleName() + "-DEBUG", msg);
        }
    }

    /**
     * Stores the given list itself and refilters with the current query, because the keys change
     * both the seed key and the exclusions.
     */
    public void setAlreadyPresentParticipantKeys(@NonNull List<String> keys) {
        this.mAlreadyPresentParticipantKeys = keys;
        refilter();
    }

    public boolean isGroupChatNotCapable() {
        boolean isInChatMode = getSeedParticipantKey() != null;

        // With no seed every flag is false, so adding mode never counts as not capable; the chat
        // API is consulted only when a seed key exists.
        boolean isSip = isInChatMode && BuddyKeyUtils.getAccountTypeFromBuddyKey(getSeedParticipantKey()) == EAccountType.Sip;
        boolean isGroupChatCapable = getSeedParticipantKey() != null
                && BriaGraph.INSTANCE.getChatApi().isGroupChatCapable(getSeedParticipantKey());
        boolean isXmppButNotGroupChatCapable = isInChatMode
                && BuddyKeyUtils.getAccountTypeFromBuddyKey(getSeedParticipantKey()) == EAccountType.Xmpp
                && !isGroupChatCapable;

        return isSip || isXmppButNotGroupChatCapable;
    }

    /**
     * The selected buddy becomes the seed only when there are no already-present keys; refiltering
     * right away lets the list switch modes.
     */
    public void setFirstSelectedBuddy(Buddy buddy) {
        this.mFirstSelectedBuddy = buddy;
        refilter();
    }

    /**
     * Like setAvailabilityQuery, this takes effect only on the next filterData or refilter call,
     * and only in adding mode.
     */
    public void setBuddyClass(Optional<Class<? extends Buddy>> clazz) {
        this.mBuddyClass = clazz;
    }

    /**
     * Already-present participants take priority over the first selected buddy; a null result
     * means adding mode.
     */
    @Nullable
    private String getSeedParticipantKey() {
        if (!mAlreadyPresentParticipantKeys.isEmpty()) {
            return mAlreadyPresentParticipantKeys.get(0);
        }
        if (mFirstSelectedBuddy != null) {
            return mFirstSelectedBuddy.getUniqueIdentifier();
        }
        return null;
    }
}

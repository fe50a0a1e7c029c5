/*
 * Builds and parses string keys for chat participants in the form prefix|account|address. Those
 * keys can be joined into one sorted, $-separated string and split back again. The Buddy overload
 * resolves the account by looking up the buddy's account or registered server. The other two
 * overloads take the account and type directly. Every builder strips the port from the address, so
 * keys built from different sources compare equal.
 */
package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.im.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Buddy key format:
 *  SIP|user@host.example|buddy@host.example
 *  || idx=0 is the account type (SIP or XMPP or SmsApi)
 *  || idx=1 is the account
 *  || idx=2 is the buddy address
 *
 *  Multiple buddy keys are sorted and joined by $
 */

public class BuddyKeyUtils {
    public static final String SMALL_SEPARATOR = "|";
    public static final String BIG_SEPARATOR = "$";

    public static final String SIP_PREFIX = "SIP";
    public static final String XMPP_PREFIX = "XMPP";
    public static final String SMSAPI_PREFIX = "SmsApi";

    public static final String REGEX_SMALL_SEPARATOR = "\\|"; // regex has to escape | symbol
    public static final String REGEX_BIG_SEPARATOR = "\\$"; // regex has to escape $ symbol

    /**
     * Account part used when a buddy's account cannot be resolved.
     */
    public static final String NO_ACCOUNT = "NO_ACCOUNT_ID";


    /**
     * Sorting makes the result independent of set order; for example, {"XMPP|a|c", "SIP|a|b"}
     * always gives "SIP|a|b$XMPP|a|c". An empty set gives "".
     */
    public static String getStringFromBuddyKeys(Set<String> buddyKeySet) {
        ArrayList buddyKeyList = new ArrayList<>(buddyKeySet);
        Collections.sort(buddyKeyList);

        StringBuilder keyBuilder = new StringBuilder();
        for (int i=0; i<buddyKeyList.size(); i++){
            keyBuilder.append((String) buddyKeyList.get(i));
            if (i < buddyKeySet.size()-1){
                keyBuilder.append(BIG_SEPARATOR);
            }
        }
        return keyBuilder.toString();
    }

    /**
     * Duplicate keys collapse in the set. An empty input yields a set holding one empty string.
     */
    public static Set<String> getBuddyKeysFromString(String buddyKeys) {
        return new HashSet<>(Arrays.asList(buddyKeys.split(REGEX_BIG_SEPARATOR)));
    }

    /**
     * XMPP and NO_ACCOUNT are the starting values. A SIP buddy switches the prefix and takes the
     * account registered for its server. A buddy of any other class gets an empty prefix.
     */
    public static String getNewBuddyKey(Buddy buddy) {
        String account = NO_ACCOUNT;
        String prefix = XMPP_PREFIX;

        if (buddy instanceof SipBuddy) {
            SipBuddy sipBuddy = (SipBuddy) buddy;
            Optional<Account> registeredAccount = BriaGraph.INSTANCE.getSipBuddyAccounts().findRegisteredAccountForServer(sipBuddy.getKey().getServer());
            // With no registered account for the server, the key keeps NO_ACCOUNT in its middle
            // part.
            if (registeredAccount.getHasValue()) {
                // Port is stripped from the account part here, and from the buddy address
                // below, as in the other overloads.
                account = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(registeredAccount.getValue()));
            }
            prefix = SIP_PREFIX;
        } else if (buddy instanceof XmppBuddy) {
            XmppBuddy xmppBuddy = (XmppBuddy) buddy;
            Account buddyAccount = BriaGraph.INSTANCE.getAccounts().getAccount(xmppBuddy.getKey().getAccountIdentifier());
            if (buddyAccount != null) {
                account = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(buddyAccount));
            }
        } else {
            prefix ="";
        }

        return prefix + SMALL_SEPARATOR + account + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(buddy.getImAddress());
    }

    public static String getNewBuddyKey(EAccountType accountType, String account, @NonNull String imAddress) {
        String prefix;
        // A null accountType throws when the switch runs, while a null account is concatenated as
        // the text "null".
        switch (accountType) {
            case Xmpp:
                prefix = XMPP_PREFIX;
                break;
            case Sip:
                prefix = SIP_PREFIX;
                break;
            case SmsApi:
                prefix = SMSAPI_PREFIX;
                break;
            default:
                prefix = "";
                break;
        }
        // As in the Buddy overload, the address has its port removed, so both forms match.
        return prefix + SMALL_SEPARATOR + account + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(imAddress);
    }

    /**
     * Same layout as the EAccountType overload, keyed by participant type instead.
     */
    public static String getNewBuddyKey(Participant.EParticipantType participantType, String account, String imAddress) {
        String prefix;
        switch (participantType) {
            case XMPP:
                prefix = XMPP_PREFIX;
                break;
            case SIP:
                prefix = SIP_PREFIX;
                break;
            case SMSAPI:
                prefix = SMSAPI_PREFIX;
                break;
            default:
                prefix = "";
                break;
        }
        return prefix + SMALL_SEPARATOR + account + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(imAddress);
    }

    public static String getAccountFromNewBuddyKey(String buddyKey) {
        // split drops trailing empty parts, so "SIP||" yields one part and this returns "".
        String[] buddyDetails = buddyKey.split(REGEX_SMALL_SEPARATOR);
        if (buddyDetails.length > 1) {
            return buddyDetails[1];
        }
        return "";
    }

    public static String getImAdressFromNewBuddyKey(String buddyKey) {
        String[] buddyDetails = buddyKey.split(REGEX_SMALL_SEPARATOR);
        // Needs all three parts; "SIP|acc|" splits into two, so it returns null.
        if (buddyDetails.length >= 3) {
            return buddyDetails[2];
        }
        return null;
    }

    /** The user@domain a buddy key names: its address part, or null when the key has none. */
    public static String getUserAtDomainFromBuddyKey(String buddyKey) {
        return getImAdressFromNewBuddyKey(buddyKey);
    }

    public static EAccountType getAccountTypeFromBuddyKey(String buddyKey) {
        String[] buddyDetails = buddyKey.split(REGEX_SMALL_SEPARATOR);
        // A key with one part, or with a prefix other than the three known ones, gives null.
        if (buddyDetails.length > 1) {
            String accountPrefix = buddyDetails[0];
            switch (accountPrefix) {
                case XMPP_PREFIX:
                    return EAccountType.Xmpp;
                case SIP_PREFIX:
                    return EAccountType.Sip;
                case SMSAPI_PREFIX:
                    return EAccountType.SmsApi;
            }
        }
        return null;
    }

    public static Class<? extends Buddy> getBuddyClassFromBuddyKey(String buddyKey) {
        String[] buddyDetails = buddyKey.split(REGEX_SMALL_SEPARATOR);
        if (buddyDetails.length > 1) {
            String accountPrefix = buddyDetails[0];
            // Only XMPP and SIP map to a class; an SmsApi key returns null.
            switch (accountPrefix) {
                case XMPP_PREFIX:
                    return XmppBuddy.class;
                case SIP_PREFIX:
                    return SipBuddy.class;
            }
        }
        return null;
    }
}

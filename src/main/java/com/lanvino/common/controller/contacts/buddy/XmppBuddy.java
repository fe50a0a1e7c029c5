/*
 * Extends Buddy for a chat participant identified by a fixed key and fills in missing names from a
 * vCard and the address. getFirstName and getLastName run parseNames once, then return the stored
 * names until setDisplayName, setVCard or setPresence clears mNamesCached. getDisplayName instead
 * builds its result on each call. The class also keeps the subscription state and builds a Bundle
 * that identifies the buddy for passing elsewhere.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.xmpp.XmppSubscriptionState;

public class XmppBuddy extends Buddy {

    private final XmppChatParticipantKey mKey;
    private XmppSubscriptionState mSubscriptionState;
    private VCard mVCard = VCard.Companion.getEmpty();
    /**
     * True after parseNames has filled the stored first and last names; every setter that can
     * change the source names resets it.
     */
    private boolean mNamesCached;


    public XmppBuddy(XmppChatParticipantKey key) {
        super();
        mKey = key;
    }

    @Override public String getDisplayName() {

        String name = super.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            if (mVCard != null) {
                // Example: stored display name empty, vCard formatted name empty, given name
                // "Ann", family name "Lee" gives "Ann Lee".
                name = mVCard.getFormattedName();
                if (TextUtils.isEmpty(name)) {
                    if (!TextUtils.isEmpty(mVCard.getGivenName())) {
                        name = mVCard.getGivenName();
                    }
                    if (!TextUtils.isEmpty(mVCard.getFamilyName())) {
                        if (!TextUtils.isEmpty(name)) {
                            name = name + " ";
                        }
                        name = name + mVCard.getFamilyName();
                    }
                }
            }
        }
        // When every source is empty, the address without its domain is shown.
        return TextUtils.isEmpty(name) ? ImpsUtils.removeDomainFromAddress(getImAddress()) : name;
    }

    @Override public void setDisplayName(String name) {
        super.setDisplayName(name);
        // Display name may contain only a first name or "first last".
        // Names are split here and the cached names are invalidated.
        String fn = null;
        String ln = null;
        if (!TextUtils.isEmpty(name)) {
            if (!name.contains(" ")) {
                fn = name;
            } else {
                // Splits at the first space only: "Mary Ann Smith" gives first name "Mary" and
                // last name "Ann Smith".
                fn = name.substring(0,name.indexOf(" ")).trim();
                ln = name.substring(name.indexOf(" ")).trim();
            }
        }
        setFirstName(fn);
        setLastName(ln);
        // The names just set are explicit, so the next getter reruns parseNames, which keeps them
        // because explicit names win.
        mNamesCached = false;
    }

    @Override public String getFirstName() {
        if (!mNamesCached) {
            parseNames();
        }
        return super.getFirstName();
    }

    @Override public String getLastName() {
        if (!mNamesCached) {
            parseNames();
        }
        return super.getLastName();
    }

    public void setVCard(VCard vCard) {
        mVCard = vCard;
        mNamesCached = false;
    }

    public VCard getVCard() {
        return mVCard;
    }

    @Override public void setPresence(BuddyPresence presenceObject) {
        super.setPresence(presenceObject);
        mNamesCached = false;
    }


    private void parseNames() {
        mNamesCached = true;
        // Base getters return only the stored values; this class's getDisplayName would add the
        // vCard and address fallbacks and hide an empty stored name.
        String fn = super.getFirstName();
        String ln = super.getLastName();
        String dn = super.getDisplayName();

        // Names set explicitly win; otherwise the display name is split, and when nothing
        // is set at all the vCard names are used, falling back to the address without domain.
        if (fn != null && !fn.trim().equals("")) {
            fn = fn.trim();
        }
        if (ln != null && !ln.trim().equals("")) {
            ln = ln.trim();
        }
        if (dn != null && !dn.trim().equals("")) {
            dn = dn.trim();
        }

        // no names set at all
        if (TextUtils.isEmpty(fn) && TextUtils.isEmpty(ln) && TextUtils.isEmpty(dn)) {
            // take the names from the vCard
            if (mVCard != null) {
                // Example: nothing stored and a vCard with given name "Ann" and no family name
                // gives first name "Ann" and last name "".
                fn = mVCard.getGivenName();
                ln = mVCard.getFamilyName();
            }

            // without names in the vCard use the address without domain as first name
            if (fn != null && !fn.trim().equals("")) {
                fn = fn.trim();
            }
            if (ln != null && !ln.trim().equals("")) {
                ln = ln.trim();
            }
            if (TextUtils.isEmpty(fn) && TextUtils.isEmpty(ln)) {
                fn = ImpsUtils.removeDomainFromAddress(getImAddress());
            }

            setFirstName(fn == null ? "" : fn);
            setLastName(ln == null ? "" : ln);
        } else {
            // only a display name is set: split it into first and last name
            if (TextUtils.isEmpty(fn) && TextUtils.isEmpty(ln) && !TextUtils.isEmpty(dn)) {
                if (!dn.contains(" ")) {
                    fn = dn;
                } else {
                    fn = dn.substring(0,dn.indexOf(" ")).trim();
                    ln = dn.substring(dn.indexOf(" ")).trim();
                }
            }
            setFirstName(fn == null ? "" : fn);
            setLastName(ln == null ? "" : ln);
        }
    }

    @Override public Bundle toBundle() {
        Bundle b = new Bundle();
        // Receivers read the buddy back by these keys, so the key strings and the identifier from
        // getUniqueIdentifier must stay in step with them.
        b.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
        b.putString("CONTACT_SUB_TYPE", "XMPP");
        b.putString("KEY_BUDDY_ID", getUniqueIdentifier());
        return b;
    }

    public XmppChatParticipantKey getKey() {
        return mKey;
    }

    public boolean userIsSubscribedToThisBuddy() {
        // Only these three states count as subscribed; any other state, or null before
        // setSubscription is called, gives false.
        return mSubscriptionState == XmppSubscriptionState.InOut ||
            mSubscriptionState == XmppSubscriptionState.Out ||
            mSubscriptionState == XmppSubscriptionState.Out_InPending;
    }

    public void setSubscription(XmppSubscriptionState state) {
        mSubscriptionState = state;
    }

    public XmppSubscriptionState getSubscription() {
        return mSubscriptionState;
    }

    @Override public boolean hasCommunityIcon() {
        // Team membership is decided by the teams component from BriaGraph, not by any field held
        // here.
        return BriaGraph.INSTANCE.getTeams().isBuddyFromTeam(this);
    }
}

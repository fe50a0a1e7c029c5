/*
 * Holds a SIP buddy's chat participant key and the id of the local contact it came from, and packs
 * them into a Bundle that marks the entry as a SIP buddy under the buddies filter type. The key is
 * fixed at construction, while the contact id starts empty and is set afterwards.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.os.Bundle;

import com.lanvino.common.controller.im.SipChatParticipantKey;
import com.lanvino.common.util.GlobalConstants;

/**
 * SIP buddy: a local contact with an extension on a SIP account's server, watched for presence
 * through that account. contactId is the id of the local contact it was made from.
 */
public class SipBuddy extends Buddy {

    private final SipChatParticipantKey mKey;
    /**
     * Stays empty until setContactId is called, so toBundle called before then writes an empty
     * CONTACT_ID.
     */
    private String mContactId = "";

    public SipBuddy(SipChatParticipantKey key) {
        super();
        mKey = key;
    }

    public SipChatParticipantKey getKey() {
        return mKey;
    }

    public String getContactId() {
        return mContactId;
    }

    public void setContactId(String contactId) {
        mContactId = contactId;
    }

    @Override public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
        b.putString("CONTACT_ID", mContactId);
        b.putString("CONTACT_SUB_TYPE", "SIP");
        b.putString("KEY_BUDDY_ID", getUniqueIdentifier());
        return b;
    }

    @Override public boolean hasCommunityIcon() {
        return false;
    }
}

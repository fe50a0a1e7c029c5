/*
 * Builds a new Contact on every call from the buddy's names, IM address, presence and photo; the
 * buddy itself is not changed.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.local.Contact;

/** Turns buddies into the Contact the contact screens and lookups work with. */
public class BuddyConversion {

    /**
     * A SIP buddy becomes the local contact it was made from (LOCAL_AND_BUDDY, with the contact's
     * id); an XMPP buddy a BUDDY contact whose id is the buddy key.
     */
    @NonNull
    public static Contact getContact(@NonNull Buddy buddy) {
        Contact contact;
        // Only SipBuddy carries a local contact id, so every other buddy type takes the BUDDY
        // branch.
        if (buddy instanceof SipBuddy) {
            contact = new Contact(Contact.Type.LOCAL_AND_BUDDY, ((SipBuddy) buddy).getContactId());
        } else {
            contact = new Contact(Contact.Type.BUDDY, buddy.getUniqueIdentifier());
        }
        // Set in both branches, so even a SIP contact can be traced back to its buddy.
        contact.setBuddyKey(buddy.getUniqueIdentifier());
        contact.setDisplayName(buddy.getDisplayName());
        contact.setFirstName(buddy.getFirstName());
        contact.setLastName(buddy.getLastName());
        // The IM address goes into the contact's SIP address field for both kinds of buddy.
        contact.setSipAddress(buddy.getImAddress());
        contact.setPresence(buddy.getPresence());
        contact.setPhoto(getPhoto(buddy));
        return contact;
    }

    /** The buddy's avatar, or null when it has none. */
    public static Bitmap getPhoto(@NonNull Buddy buddy) {
        return buddy.getAvatarIcon();
    }
}

/*
 * Immutable result: all five public fields are final and set only by the constructors. Contact,
 * buddy and photo are each optional, while the key is always required.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;

/**
 * The contact and buddy a participant key was matched to, with the name and photo to show.
 */
public class ParticipantMatch {
    public final @Nullable Contact contact;
    public final @Nullable Buddy buddy;
    public final String displayName;
    public final @Nullable Bitmap photo;
    /**
     * The key this match answers; it lets a listener find which participant the match belongs to.
     */
    public final @NonNull MatcherKey key;

    /** No contact or buddy found: only the given name is shown. */
    public ParticipantMatch(@NonNull MatcherKey key, String displayName) {
        this(null, null, displayName, null, key);
    }

    /**
     * Contact, buddy and photo may each be null independently, for example a buddy that has no
     * local contact.
     */
    public ParticipantMatch(@Nullable Contact contact, @Nullable Buddy buddy, String displayName,
                            @Nullable Bitmap photo, @NonNull MatcherKey key) {
        this.contact = contact;
        this.buddy = buddy;
        this.displayName = displayName;
        this.photo = photo;
        this.key = key;
    }
}

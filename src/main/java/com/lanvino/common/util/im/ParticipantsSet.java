/*
 * Holds a conversation's participants as a LinkedHashSet, so iteration follows insertion order and
 * duplicate keys collapse through Participant's key-based equality. The string constructor parses
 * keys with BuddyKeyUtils, and getSerializedParticipantKeys goes back through getSetOfBuddyKeys.
 * The lookup and joining methods all scan the set linearly in insertion order.
 */
package com.lanvino.common.util.im;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.im.BuddyKeyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The participants of a conversation, in the order they were added. Serialized as their buddy
 * keys, sorted and joined by "$" (see {@link BuddyKeyUtils#getStringFromBuddyKeys}).
 */
public class ParticipantsSet extends LinkedHashSet<Participant> {

    public ParticipantsSet() {
    }

    public ParticipantsSet(@NonNull Collection<Participant> participants) {
        super(participants);
    }

    /** From serialized participant keys; empty keys are skipped. */
    public ParticipantsSet(@NonNull String serializedKeys) {
        // A key repeated in the string yields only one participant, because adding an equal
        // Participant to the set changes nothing.
        for (String key : BuddyKeyUtils.getBuddyKeysFromString(serializedKeys)) {
            if (!key.isEmpty()) {
                add(new Participant(key));
            }
        }
    }

    @NonNull
    public Set<String> getSetOfBuddyKeys() {
        // Keys keep the participants' insertion order here.
        final Set<String> keys = new LinkedHashSet<>();
        for (Participant participant : this) {
            keys.add(participant.getKey());
        }
        return keys;
    }

    /** The participant added first, or null when there is none. */
    @Nullable
    public Participant getFirstParticipant() {
        return isEmpty() ? null : iterator().next();
    }

    @NonNull
    public List<Participant> getList() {
        // A copy: changing the list leaves the set untouched.
        return new ArrayList<>(this);
    }

    @NonNull
    public String getSerializedParticipantKeys() {
        return BuddyKeyUtils.getStringFromBuddyKeys(getSetOfBuddyKeys());
    }

    /**
     * Compares whole keys exactly and case-sensitively, scanning in insertion order; a null key
     * matches nothing.
     */
    public boolean containtsBuddyKey(String buddyKey) {
        for (Participant participant : this) {
            if (participant.getKey().equals(buddyKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact string match on the address part only, so the same address under two accounts or types
     * still matches, while "Alice@host" and "alice@host" do not.
     */
    public boolean containsRemoteAddress(String remoteAddress) {
        for (Participant participant : this) {
            if (participant.getRemoteAddress().equals(remoteAddress)) {
                return true;
            }
        }
        return false;
    }

    /** The participants' addresses, joined by commas. */
    @NonNull
    public String getParticipantsString() {
        final StringBuilder builder = new StringBuilder();
        for (Participant participant : this) {
            // The separator goes before every address but the first: {a, b} gives "a, b", one
            // participant gives just its address, and an empty set gives "".
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(participant.getRemoteAddress());
        }
        return builder.toString();
    }

    /** The participants' short names (see {@link Participant#getName()}), joined by commas. */
    @NonNull
    public String getShortParticipantList(@NonNull Context context) {
        final StringBuilder builder = new StringBuilder();
        for (Participant participant : this) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // Uses each participant's current name, which may have been changed after the
            // participant was made.
            builder.append(participant.getName());
        }
        return builder.toString();
    }
}

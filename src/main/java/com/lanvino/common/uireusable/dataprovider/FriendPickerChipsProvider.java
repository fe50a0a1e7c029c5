/*
 * Scans the friend list held by the app's contact module for the first friend whose unique
 * identifier equals the given id.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.modules.BriaGraph;

import java.util.List;

/**
 * Finds a friend picker's item by its unique identifier in the friend list of the contact module.
 */
public class FriendPickerChipsProvider implements IChipsViewDataProvider<GenbandFriendDataObject> {

    @Nullable
    @Override
    public GenbandFriendDataObject getItemById(@NonNull String id) {
        // The list is fetched afresh on every call; a null list yields null.
        final List<GenbandFriendDataObject> friends = BriaGraph.INSTANCE.getGenbandContactModule().getFriendList();
        if (friends == null) {
            return null;
        }
        for (GenbandFriendDataObject friend : friends) {
            // equals is called on the given id, so a friend with a null identifier doesn't throw;
            // the first match wins.
            if (id.equals(friend.getUniqueIdentifier())) {
                return friend;
            }
        }
        return null;
    }
}

/*
 * Extends the unique-key contract with what a person row draws: first, last and display names, an
 * avatar given as a uri or a ready bitmap, and presence. The bitmap getter takes a context, and
 * both avatar getters may return null.
 */
package com.lanvino.common.uireusable.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.presence.BuddyPresence;

/**
 * A row of a person list: the names shown and the avatar, given as an already loaded bitmap or
 * as a uri to load, and its presence.
 */
public interface IPersonListItem extends IdentifiableDataItem {

    String getFirstName();

    String getLastName();

    String getDisplayName();

    @Nullable
    Uri getAvatarUri();

    @Nullable
    Bitmap getPreloadedBitmap(Context context);

    /**
     * Null for an item that carries no presence.
     */
    BuddyPresence getPresence();
}

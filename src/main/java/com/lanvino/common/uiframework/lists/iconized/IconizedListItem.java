/*
 * Model of a list row. getUniqueIdentifier, required by IdentifiableDataItem, is the string form
 * of the id, so ids of different types that print the same give the same identifier.
 */
package com.lanvino.common.uiframework.lists.iconized;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;

/**
 * A row of an iconized list: an id standing for what the row means, the text, an icon on each
 * side (0: none) and an optional badge.
 */
public class IconizedListItem implements IdentifiableDataItem {

    /**
     * A badge on the row's icon: an icon (0 or less: none) and/or a text.
     */
    public static class BadgeInfo {

        @DrawableRes
        public final int iconId;
        @Nullable
        public final String text;

        public BadgeInfo(@DrawableRes int iconId, @Nullable String text) {
            this.iconId = iconId;
            this.text = text;
        }
    }

    @NonNull
    public final Object id;
    /**
     * The only field that is not final, so the text can change while the id, icons and badge stay
     * fixed.
     */
    public String name;
    @DrawableRes
    public final int iconId;
    @DrawableRes
    public final int iconRightId;
    @Nullable
    public final BadgeInfo badge;

    public IconizedListItem(@NonNull Object id, String name, @DrawableRes int iconId, @Nullable BadgeInfo badge, @DrawableRes int iconRightId) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.badge = badge;
        this.iconRightId = iconRightId;
    }

    public IconizedListItem(@NonNull Object id, String name, @DrawableRes int iconId, @Nullable BadgeInfo badge) {
        // Leaves the row without a right icon by passing 0.
        this(id, name, iconId, badge, 0);
    }

    /**
     * A row whose text is its id.
     */
    public IconizedListItem(@NonNull String name, @DrawableRes int iconId) {
        // Uses the name as the id as well, so new IconizedListItem("Help", icon) has the
        // identifier "Help".
        this(name, name, iconId, null, 0);
    }

    @NonNull
    @Override
    public String getUniqueIdentifier() {
        // String.valueOf turns an Integer id 5 into "5", and any other id into its toString.
        return String.valueOf(id);
    }
}

/*
 * Mutable row model for the account list whose equality and hash depend on the account id alone.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

/**
 * A row of the account list. Rows are the same row when they stand for the same account (id).
 */
public class AccountListItemData {

    /**
     * Both equals and hashCode read this field, so changing it while the row sits in a hash-based
     * collection loses the row there.
     */
    public int id;
    public String name;
    @Nullable
    public String info;
    @Nullable
    public String error;
    public boolean isPrimary;
    public boolean isSwitchable;
    public boolean isSwitchedOn;
    @DrawableRes
    public int mainIcon;
    @DrawableRes
    public int gcmIcon;
    @DrawableRes
    public int syncIcon;

    public AccountListItemData(int id, String name, @Nullable String info, @Nullable String error,
                               boolean isPrimary, boolean isSwitchable, boolean isSwitchedOn,
                               @DrawableRes int mainIcon, @DrawableRes int gcmIcon, @DrawableRes int syncIcon) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.error = error;
        this.isPrimary = isPrimary;
        this.isSwitchable = isSwitchable;
        this.isSwitchedOn = isSwitchedOn;
        this.mainIcon = mainIcon;
        this.gcmIcon = gcmIcon;
        this.syncIcon = syncIcon;
    }

    @Override
    public boolean equals(Object other) {
        // Rows of one account are equal even when name, status or icons differ, so anything that
        // compares rows by equals cannot see those changes.
        return other instanceof AccountListItemData && ((AccountListItemData) other).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which matches equals.
        return id;
    }
}

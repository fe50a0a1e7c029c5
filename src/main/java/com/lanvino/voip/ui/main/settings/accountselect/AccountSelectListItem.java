/*
 * Mutable data for one account row, filled entirely by the constructor and read field by field by
 * the list adapter. The id links a clicked row back to its account, and a null badge means the row
 * shows none.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;

public class AccountSelectListItem {

    public int id;
    public boolean selected;
    @DrawableRes
    public int mainIconDrawable;
    @DrawableRes
    public int pushIconDrawable;
    public String name;
    public String info;

    @Nullable
    public BadgeInfo badgeInfo;

    public AccountSelectListItem(int aId, boolean aSelected, @DrawableRes int aMainIconDrawable, @DrawableRes int aPushIconDrawable,
                                 String aName, String aInfo, @Nullable BadgeInfo aBadgeInfo) {
        id = aId;
        selected = aSelected;
        name = aName;
        mainIconDrawable = aMainIconDrawable;
        pushIconDrawable = aPushIconDrawable;
        info = aInfo;
        badgeInfo = aBadgeInfo;
    }
}

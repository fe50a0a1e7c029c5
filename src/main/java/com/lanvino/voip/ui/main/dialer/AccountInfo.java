/*
 * A plain holder with public mutable fields and no logic; the two int fields must hold drawable
 * resource ids, as their @DrawableRes marks require.
 */
package com.lanvino.voip.ui.main.dialer;

import android.support.annotation.DrawableRes;

/**
 * What the dialer and the tablet coordinator show of the primary account: its name, a status text
 * with its icon, the push icon, and whether another account can be picked.
 */
public class AccountInfo {
    public String accountName;
    public String accountStatus;
    @DrawableRes
    public int accountStatusIconResId;
    @DrawableRes
    public int accountPushIconResId;
    public boolean isAccountSelectionPossible;
}

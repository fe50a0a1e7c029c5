/*
 * Tears down accounts by calling destroy; the argument must be a non-null Accounts, or the cast
 * throws.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts

internal object AccountsDestroyer : (IAccounts?) -> Unit {
    override fun invoke(accounts: IAccounts?) { (accounts as Accounts).destroy() }
}

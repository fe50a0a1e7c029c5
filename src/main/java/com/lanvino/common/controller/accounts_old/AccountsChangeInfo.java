/*
 * Filled by the legacy accounts controller in this package through the package-private fields,
 * then read by observers through the getters. The getters hand out the lists themselves, not
 * copies, so a change to a returned list changes this object.
 */
package com.lanvino.common.controller.accounts_old;

import java.util.ArrayList;
import java.util.List;

/**
 * What one change of the legacy accounts did: the accounts added, removed and updated, whether the
 * primary account changed, and the result of the change.
 */
public class AccountsChangeInfo {

	EAccountResult result;
	boolean primaryAccountChanged;
	final List<Account> addedAccounts = new ArrayList<>();
	final List<Account> removedAccounts = new ArrayList<>();
	final List<Account> updatedAccounts = new ArrayList<>();

	public EAccountResult getResult() {
		return result;
	}

	public boolean isPrimaryAccountChanged() {
		return primaryAccountChanged;
	}

	public List<Account> getAddedAccounts() {
		return addedAccounts;
	}

	public List<Account> getRemovedAccounts() {
		return removedAccounts;
	}

	public List<Account> getChangedAccounts() {
		return updatedAccounts;
	}

	public boolean hasAddedAccounts() {
		return !addedAccounts.isEmpty();
	}

	public boolean hasRemovedAccounts() {
		return !removedAccounts.isEmpty();
	}

	public boolean hasUpdatedAccounts() {
		return !updatedAccounts.isEmpty();
	}

	public boolean hasChanges() {
		// A new primary account counts as a change even when every list is empty; the result is
		// not considered.
		return hasAddedAccounts() || hasRemovedAccounts() || hasUpdatedAccounts() || primaryAccountChanged;
	}
}

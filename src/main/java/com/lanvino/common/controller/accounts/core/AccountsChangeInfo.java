/*
 * The result of one accounts operation in AccountsStorage, filled in through its package-private
 * fields and then handed on. Updated accounts keep the order in which they were put in, each
 * paired with the set of settings that changed. The list getters return new lists, so one reader's
 * changes to a list do not reach the record.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one change of the accounts did: the accounts added, removed and updated (with the settings
 * changed in each), whether the primary account changed, and the error that stopped the change.
 */
public class AccountsChangeInfo {

	private static final String TAG = "AccountsChangeInfo";

	List<Account> addedAccounts = new ArrayList<>();
	List<Account> removedAccounts = new ArrayList<>();
	/**
	 * Insertion-ordered; readAccounts fills it slot by slot, so getUpdatedAccounts lists accounts
	 * in slot order.
	 */
	Map<Account, Set<EAccountSetting>> updatedAccounts = new LinkedHashMap<>();
	boolean primaryAccountChanged;
	/**
	 * Set when an operation was refused or stopped; null otherwise. It can sit beside an added
	 * account, as when createAccount returns an account that could not be stored.
	 */
	IAccountError error;

	@NonNull
	public List<Account> getAddedAccounts() {
		return new ArrayList<>(addedAccounts);
	}

	@NonNull
	public List<Account> getRemovedAccounts() {
		return new ArrayList<>(removedAccounts);
	}

	/**
	 * A new list each call, so the caller may add to it.
	 */
	@NonNull
	public List<Account> getUpdatedAccounts() {
		return new ArrayList<>(updatedAccounts.keySet());
	}

	/**
	 * The settings changed in an updated account; empty for an account that was not updated.
	 */
	@NonNull
	public Set<EAccountSetting> getChangedSettings(Account account) {
		Set<EAccountSetting> settings = updatedAccounts.get(account);
		// For an updated account the stored set itself is returned, not a copy.
		return settings == null ? EnumSet.noneOf(EAccountSetting.class) : settings;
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

	public boolean isPrimaryAccountChanged() {
		return primaryAccountChanged;
	}

	public boolean hasError() {
		return error != null;
	}

	public boolean hasChanges() {
		// An error alone does not count as a change, so a refused operation reports false here.
		return hasAddedAccounts() || hasRemovedAccounts() || hasUpdatedAccounts() || primaryAccountChanged;
	}

	void logChanges() {
		for (Account account : addedAccounts)
			AccountsLog.d(TAG, "added: " + account.getIdentifier());
		for (Account account : removedAccounts)
			AccountsLog.d(TAG, "removed: " + account.getIdentifier());
		for (Map.Entry<Account, Set<EAccountSetting>> entry : updatedAccounts.entrySet())
			AccountsLog.d(TAG, "updated: " + entry.getKey().getIdentifier() + " " + entry.getValue());
		if (primaryAccountChanged)
			AccountsLog.d(TAG, "primary account changed");
		if (error != null)
			AccountsLog.d(TAG, "error: " + error.getSource() + " " + error.getCode());
	}
}

/*
 * Entry point to the application's accounts. It covers lookups, the primary account, creation,
 * changes and enabling, observer registration and shutdown. Creation returns a CreateAccountResult
 * instead of throwing, so callers check its error. State observers hear registration changes of
 * every account, and change observers hear the account list itself change. Voicemail counts are
 * reached through getMwi().
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.mwi.IMwi;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/**
 * The accounts of the application: stored ones and temporary ones, their registration and the
 * observers of both.
 */
public interface IAccounts {

	/**
	 * The account made by a create call, and the error that kept it from being stored, if any.
	 */
	class CreateAccountResult {
		public final Account account;
		public final IAccountError error;

		public CreateAccountResult(Account account, IAccountError error) {
			this.account = account;
			this.error = error;
		}
	}

	@Nullable
	Account getAccount(int accountId);

	@Nullable
	Account getAccount(String accountIdentifier);

	@Deprecated
	@Nullable
	Account getAccountByNickname(String name);

	@Nullable
	Account getPrimaryAccount();

	boolean isPrimaryAccount(@NonNull Account account);

	void setPrimaryAccount(@NonNull Account account);

	@NonNull
	List<Account> getAccounts();

	/**
	 * Filters can be combined with AndFilter, OrFilter and NotFilter before being passed here.
	 */
	@NonNull
	List<Account> getAccounts(@NonNull IAccountsFilter filter);

	Account getAccount(@NonNull IAccountsFilter filter);

	@NonNull
	CreateAccountResult createAccount(@NonNull AccountTemplate template);

	@NonNull
	CreateAccountResult createTemporaryAccount(@NonNull AccountTemplate template);

	void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction);

	void deleteAccount(@NonNull Account account);

	void enableAccount(@NonNull Account account);

	void disableAccount(@NonNull Account account);

	void enableAllAccounts();

	void disableAllAccounts();

	/**
	 * Each attach has a matching detach; an attached observer keeps being called until it is
	 * detached.
	 */
	void attachStateObserver(@NonNull IAccountsStateObserver observer);

	void detachStateObserver(@NonNull IAccountsStateObserver observer);

	void attachChangeObserver(@NonNull IAccountsChangeObserver observer);

	void detachChangeObserver(@NonNull IAccountsChangeObserver observer);

	IMwi getMwi();

	/**
	 * True when every account is ready to shut down now. Otherwise the accounts start shutting down
	 * and the listener is told when they are done.
	 */
	boolean prepareShutdown(IAccountsShutdownReadyListener readyListener, boolean callNowIfReady);

	void updateAccountPoints(Account account);
}

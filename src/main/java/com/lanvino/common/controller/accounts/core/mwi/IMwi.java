/*
 * Read side of the voicemail indication. It offers counts and yes-or-no checks over the accounts,
 * each narrowed to active, MWI-subscribed or push-enabled accounts, plus a voicemail number.
 * Changes reach observers through attach and detach.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

/**
 * Voicemail counts of the accounts. Solicited counts come from accounts subscribed to MWI,
 * unsolicited ones from accounts that are not.
 */
public interface IMwi {
	/**
	 * Attached observers get IMwiObserver.onMwiCountChanged with the account whose counts moved.
	 */
	void attachObserver(IMwiObserver observer);

	void detachObserver(IMwiObserver observer);

	int getUnsolicitedVMCountForAllActiveAccounts();

	int getVMCountForAllMwiSubscribedAccounts();

	int getVMCountForAllMwiSubscribedActiveAccounts();

	boolean isThereUnsolicitedVMForActiveAccounts();

	boolean isThereVMForActiveAccounts();

	boolean isThereVM();

	int getCountOfNewMessagesForAllActiveAccounts();

	/**
	 * -1 when the account has voicemail but the count is unknown, 0 when it has none.
	 */
	int getCountOfNewMessagesFor(@NonNull Account account);

	boolean isThereUnsolicitedVMForPushEnabledAccounts();

	boolean isThereVMForPushEnabledAccounts();

	int getVMCountForAllMwiSubscribedPushEnabledAccounts();

	int getUnsolicitedVMCountForAllPushEnabledAccounts();

	String getVoicemailNumber();

	int getTotalVMCount();
}

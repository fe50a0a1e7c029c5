/*
 * Keeps the accounts held in persisted settings in a fixed array of slots, one per AccountN
 * setting with N from 0 to MaxAccounts - 1. It offers lookups, add, remove, update and a full
 * reload. A slot index is also the account's id and gives its nickname "acc_N", which is how the
 * primary account is stored. Each change method writes through a settings Transaction and runs
 * fixPrimaryAccount on that same transaction before committing. The outcome is reported in an
 * AccountsChangeInfo.
 */
package com.lanvino.common.controller.accounts_old;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.Settings.Transaction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps persistant data about accounts, and converts it to Account objects.<br><br>
 */
public class AccountsPersister {

	private static final String		LOG_TAG = "AccountsPersister";
	
	/**
	 * Indexed by account id, with null marking an empty slot. mAccSettings holds the AccountN
	 * setting key for each slot.
	 */
	private Account[]				mAccounts;
	private ESetting[]				mAccSettings;
	private Settings				mSettingsCtrl;
	/**
	 * Holds -1 when no account qualifies as primary.
	 */
	private int						mPrimaryAccountIdx;
	private int						mMaxAccounts;

	AccountsPersister(Settings settingsCtrl) {
		mSettingsCtrl 	= settingsCtrl;
		// MaxAccounts is read only here, so the slot count does not follow later changes to that
		// setting.
		mMaxAccounts 	= mSettingsCtrl.getInt(ESetting.MaxAccounts);
		mAccounts 		= new Account[mMaxAccounts];
		mAccSettings 	= new ESetting[mMaxAccounts];
		
		init();
	}	// constructor
	
	/**
	 * Gets the account at the given index.
	 * @param  index	Index of account.
	 * @return			Account object or null if there is none or the index is invalid.
	 */	
	public Account getAccount(int index) {
		if (index < 0 || index >= mMaxAccounts) {
			Log.w(LOG_TAG, "getAccount - Invalid account ID: " + index);
			return null;
		}
		
		return mAccounts[index];
	}	

	/**
	 * Gets the account with the given nickname.
	 * @param  nickname		Nickname of account.
	 * @return				Account object or null if there is none or the nickname is invalid.
	 */	
	public Account getAccount(String nickname) {
		// An invalid or unknown nickname maps to -1, which getAccount(int) rejects with a warning
		// and null.
		return getAccount(nicknameToIdx(nickname));
	}	

	/**
	 * Gets account being selected as primary.  
	 */	
	public Account getPrimaryAccount() {
		if (	mPrimaryAccountIdx < 0 
			|| 	mPrimaryAccountIdx >= mMaxAccounts) 
		{
			return null;
		}
		
		return mAccounts[mPrimaryAccountIdx];
	}
	
	/**
	 * Makes given account primary. 
	 */
	public synchronized boolean setPrimaryAccount(Account account) {
		
		// account.getId() must lie within 0..MaxAccounts-1, since it indexes the array directly.
		// The stored slot, not the argument, decides the result. No SIP or enabled check is made
		// here, so a later add, remove, update or reload may move the primary again through
		// fixPrimaryAccount.
		Account acc = mAccounts[account.getId()];
		
		if (acc == null) {
			return false;
		}
		
		mPrimaryAccountIdx = acc.getId();
		
		Transaction t = mSettingsCtrl.startTransaction();
		t.set(ESetting.PrimaryAccountNickname, idxToNickname(acc.getId()));	// saves settings
		t.commitUpdates(false);
		
		return true;
	}
		
	@NonNull
	public List<Account> getAccounts() {
		List<Account> list = new ArrayList<Account>();
		for (int i = 0; i < mMaxAccounts; ++i) {
			if (mAccounts[i] != null) {
				list.add(mAccounts[i]);
			}
		}
		return list;
	}

	/**
	 * Return all present accounts that pass the accounts filter.
     */
	@NonNull
	public List<Account> getAccounts(IAccountsFilter filter) {
		List<Account> list = new ArrayList<Account>();
		for (int i = 0; i < mMaxAccounts; ++i) {
			if (mAccounts[i] != null && filter.pass(mAccounts[i])) {
				list.add(mAccounts[i]);
			}
		}
		return list;
	}

	/**
	 * Returns first account that passes the filter.
     */
	@Nullable
	public Account getAccount(IAccountsFilter filter) {
		// Returns the lowest-slot account that passes, or null.
		for (int i = 0; i < mMaxAccounts; ++i) {
			if (mAccounts[i] != null && filter.pass(mAccounts[i])) {
				return mAccounts[i];
			}
		}
		return null;
	}

	@NonNull
	public List<Account> getAccounts(final EAccountType type) {
		return getAccounts(new IAccountsFilter(){
			@Override
			public boolean pass(@NonNull Account account) {
				return type == account.getType();
			}
		});
	}

	/**
	 * Reads every slot again from settings and compares it with the cached array to fill the
	 * added, removed and updated lists. Slots are handled in index order, and lower slots already
	 * hold their reloaded accounts. So of two enabled duplicates, the lower slot stays enabled and
	 * the higher one is disabled.
	 */
	public AccountsChangeInfo reloadAccounts() {
		AccountsChangeInfo result = new AccountsChangeInfo(); 

		Transaction t = mSettingsCtrl.startTransaction();
		
		for (int i = 0; i < mMaxAccounts; ++i) {
			Account acc = mSettingsCtrl.getSettingValue(mAccSettings[i]).convert(null, Account.class);
			
			if (acc != null) {
				acc.setId(i);														// each time account is loaded, ID and Nickname are set.
				acc.setNickname(idxToNickname(i));
				
				EAccountSetting missingSetting = acc.getMissingMandatoryField(); 
				boolean allowEmptySipPassSetting = mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);

				// An enabled account missing a mandatory field is disabled. The one exception is a
				// SIP account whose reported missing field is the password while
				// AllowEmptySIPPassword is on.
				if (acc.isEnabled() && missingSetting != null) {				// disable accounts missing mandatory fields
					if (acc.getType() != EAccountType.Sip)
						acc.disable();
					else 
						if (missingSetting != EAccountSetting.Password || !allowEmptySipPassSetting)  
							acc.disable();
				}
				
				for (int j = i-1; j >= 0; --j) {									// disable duplicated accounts
					Account existingAcc = mAccounts[j];
					if (existingAcc != null && acc.isEnabled() && existingAcc.isEnabled() && existingAcc.isMatching(acc)) {
						acc.disable();
						break;
					}
				}
				
				// Writing the account back persists any disabling done above when the transaction
				// commits.
				t.set(mAccSettings[i], acc.getAccountSettings());	// saves settings
			}
	
			// A cached null with a loaded account counts as added, and a cached account with null
			// counts as removed. If both are present but not equal, the result is updated when
			// isMatching holds, otherwise removed plus added. Equal accounts produce no entry.
			if (!(mAccounts[i] == null && acc == null)) {						// null -> null
			    if (mAccounts[i] == null) {
					result.addedAccounts.add(acc);								// null -> !null
				}
			    else if (acc == null) {				
			    	result.removedAccounts.add(mAccounts[i]);					// !null -> null
			    }
			    else if (!mAccounts[i].equals(acc)) {								
                    if (mAccounts[i].isMatching(acc)) {
						result.updatedAccounts.add(acc);						// !null -> !null
					}
					else {
						result.removedAccounts.add(mAccounts[i]);
						result.addedAccounts.add(acc);								// !null -> !null
					}
                }
			    
			    mAccounts[i] = acc;
			}
		}
		
		result.primaryAccountChanged = fixPrimaryAccount(t);		

		// A single commit saves all slots and any new primary nickname together.
		t.commitUpdates(false);
		
		result.result = EAccountResult.Success;
		
		return result;
	}

	public AccountsChangeInfo addAccount(AccountTemplate accTemplate) {
		AccountsChangeInfo result = new AccountsChangeInfo(); 

		// maxSipAccounts starts at 1 and drops by one per existing SIP account, so it stays 1 only
		// when none exists; with two SIP accounts it ends at -1. The template's own type is not
		// part of that test. The loop does not stop at the first empty slot because it must count
		// every SIP account.
		int idx = -1,
			maxSipAccounts = 1;

		for (int i = 0; i < mMaxAccounts; ++i) {
			Account a = mAccounts[i]; 
			if (a == null) {
				if (idx == -1) {
					idx = i;
				}
			} else if (a.getType() == EAccountType.Sip) {
				maxSipAccounts--;
			}
		}
		
		if (idx == -1) {
			result.result = EAccountResult.MaxAccountsReached;
			return result;
		}
		
		Account acc = new Account(accTemplate);
		acc.setId(idx);
		acc.setNickname(idxToNickname(idx));
		// The slot is filled before the commit, so fixPrimaryAccount below already sees the new
		// account.
		mAccounts[idx] = acc;
		
		Transaction t = mSettingsCtrl.startTransaction();
		t.set(mAccSettings[idx], acc.getAccountSettings());
		
		if (maxSipAccounts == 1) {				// Adding the first SIP account
			//set Global Overrides
			for (ESetting gfs : accTemplate.getGlobalOverrides()) {
				t.set(gfs, accTemplate.getGlobalSettingValue(gfs).clone());
			}
		}
		
		result.primaryAccountChanged = fixPrimaryAccount(t);		
		t.commitUpdates(false);
		result.addedAccounts.add(acc);
		result.result = EAccountResult.Success;
		return result;
	}

	public AccountsChangeInfo removeAccount(Account account) {
		AccountsChangeInfo result = new AccountsChangeInfo(); 

		Account acc = mAccounts[account.getId()];
		if (acc == null) {
			result.result = EAccountResult.NotFound;
			return result;
		}
		
		mAccounts[account.getId()] = null;
		
		Transaction t = mSettingsCtrl.startTransaction();
		// The cast selects the Map overload of set, storing null for this slot's setting.
		t.set(mAccSettings[account.getId()], (Map<EAccountSetting, Object>)null);
		
		// If the removed account was primary, its slot is now empty and fixPrimaryAccount picks
		// another.
		result.primaryAccountChanged = fixPrimaryAccount(t);		
		t.commitUpdates(false);
		
		result.removedAccounts.add(acc);
		result.result = EAccountResult.Success;
		
		return result;
	}

	public AccountsChangeInfo updateAccount(Account account) {
		AccountsChangeInfo result = new AccountsChangeInfo(); 

		// Changes are read from and applied to the stored instance in the slot. With no changes,
		// nothing is written and Success is returned.
		Account acc = mAccounts[account.getId()];
		if (acc == null) {
			result.result = EAccountResult.NotFound;
			return result;
		}
		
		if (!acc.hasChanges()) {
			Log.d(LOG_TAG, "changeAccount - nothing to change.");

			result.result = EAccountResult.Success;
			return result;
		}
		acc.applyChanges();

		Transaction t = mSettingsCtrl.startTransaction();
		t.set(mAccSettings[account.getId()], acc.getAccountSettings());
		
		result.primaryAccountChanged = fixPrimaryAccount(t);		
		t.commitUpdates(false);
		
		result.updatedAccounts.add(acc);
		result.result = EAccountResult.Success;
		
		return result;
	}
	
	/**
	 * Unlike reloadAccounts, this does not disable incomplete or duplicate accounts.
	 * ESetting.valueOf needs an AccountN constant for every slot and throws
	 * IllegalArgumentException otherwise. fixPrimaryAccount receives the settings controller
	 * itself, so a corrected nickname is set directly rather than through a transaction.
	 */
	private void init() {
		for (int i = 0; i < mMaxAccounts; ++i) {
			mAccSettings[i] = ESetting.valueOf("Account" + i);
			mAccounts[i] 	= mSettingsCtrl.getSettingValue(mAccSettings[i]).convert(null, Account.class);

			if (mAccounts[i] != null) {
				mAccounts[i].setId(i);										// each time accounts is loaded, ID and Nickname are set.
				mAccounts[i].setNickname(idxToNickname(i));
			}	
		}
		
		String primNick = mSettingsCtrl.getStr(ESetting.PrimaryAccountNickname);
		mPrimaryAccountIdx = nicknameToIdx(primNick);
		
		fixPrimaryAccount(mSettingsCtrl);
	}

	/**
	 * Parses the text after the first '_', provided that '_' is not the first character, so
	 * "acc_3" gives 3. Null, empty, no '_', non-numeric text, "acc_-1" and indexes at or above
	 * MaxAccounts all give -1 and log an error.
	 */
	private int nicknameToIdx(String nickname) {
		int result = -1;
		if (!TextUtils.isEmpty(nickname)) {
			int idx = nickname.indexOf("_");
			if (idx > 0) {
				try {
					result = Integer.parseInt(nickname.substring(idx+1));
				}
				catch (Exception e) {
					Log.e(LOG_TAG, "nicknameToIdx - Invalid account nickname: " + nickname);
				}
			}	
		}
		
		if (result == -1) {
			Log.e(LOG_TAG, "nicknameToIdx - Invalid account nickname: " + nickname);
		} else if (result < 0 || result >= mMaxAccounts) {
			Log.e(LOG_TAG, "nicknameToIdx - Index out of range for nickname: " + nickname);
			result = -1;
		}

		return result;
	}	

	/**
	 * For -1 this gives "acc_-1", which fixPrimaryAccount stores when no primary exists and which
	 * nicknameToIdx maps back to -1.
	 */
	private String idxToNickname(int idx) {
		return "acc_" + idx;
	}

	/**
	 * Fixes primary account after accounts were changed.
	 * Makes sure Primary SIP account is set properly (enabled, SIP, not the collab account).
	 */
	private synchronized boolean fixPrimaryAccount(ISettings<ESetting> settings) {
		int origPrimAccIdx = mPrimaryAccountIdx;

		boolean fixNeeded = false;

		if (    mPrimaryAccountIdx < 0
				|| mPrimaryAccountIdx >= mMaxAccounts
				|| mAccounts[mPrimaryAccountIdx] == null ||							// if there is no PSA
				(
					mAccounts[mPrimaryAccountIdx].getType() != EAccountType.Sip ||	// or if it's not SIP or it's the collab account
					mAccounts[mPrimaryAccountIdx].getStr(EAccountSetting.AccountName).equals("Collab SIP")
				)
			)
		{
			fixNeeded = true;
		}

		// When the current primary is a valid non-collab SIP account,
		// FeatureDisableChangeDefaultAccount keeps it even if disabled, because the enabled check
		// below is then skipped.
		if (fixNeeded == false &&
				settings.getBool(ESetting.FeatureDisableChangeDefaultAccount)
			) {
			return false;
		}

		if (!fixNeeded && !mAccounts[mPrimaryAccountIdx].getAccountStatus().isEnabled()) {
			fixNeeded = true;
		}

		if (fixNeeded) {
			mPrimaryAccountIdx = -1;

			int idx = 0;
			// Picks the lowest slot holding an enabled SIP account not named "Collab SIP".
			// Example: the primary in slot 2 is disabled, slot 0 is empty and slot 1 holds an
			// enabled SIP account. The index becomes 1, "acc_1" is written and true is returned.
			// With no candidate the index stays -1.
			while (
				idx < mMaxAccounts &&
					(
						mAccounts[idx] == null ||
						mAccounts[idx].getType() != EAccountType.Sip ||
						!mAccounts[idx].getAccountStatus().isEnabled() ||
						mAccounts[idx].getStr(EAccountSetting.AccountName).equals("Collab SIP")
					)
			) {
				idx++;
			}

			if (idx < mMaxAccounts) {
				mPrimaryAccountIdx = idx;
			}
		}

		// The nickname is written only when the index changed, and the return value feeds
		// primaryAccountChanged.
		if (mPrimaryAccountIdx != origPrimAccIdx) {
			settings.set(ESetting.PrimaryAccountNickname, idxToNickname(mPrimaryAccountIdx));	// saves settings
			return true;
		}

		return false;
	}
}	// class AccountsPersister

/*
 * Holds the account objects in an array indexed by slot, mirrored in the settings store, where
 * slot i is the map stored under setting Account<i>. Every change path (readAccounts,
 * createAccount, updateAccount and deleteAccount) runs under the object's lock. Each writes
 * through one settings transaction, runs fixPrimaryAccount before committing, and returns an
 * AccountsChangeInfo describing what differed. The primary account is held as a slot index and
 * stored as a nickname such as acc_2.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the stored accounts in the settings store, one account per slot setting Account0 ..
 * Account(MaxAccounts-1); an account's id is its slot. It reads them back at start and whenever
 * those settings change, and keeps the primary account on an enabled SIP account.
 *
 * An account may only be enabled while the licence checker says the application is licensed and
 * its mandatory fields are filled in.
 */
public class AccountsStorage {

	private static final String TAG = "AccountsStorage";
	/**
	 * The prefix of the stored primary nickname; the slot number follows it.
	 */
	private static final String NICKNAME_PREFIX = "acc_";
	/**
	 * The account name that marks the collaboration account, which fixPrimaryAccount moves the
	 * primary away from and never picks.
	 */
	private static final String COLLAB_ACCOUNT_NAME = "Collab SIP";

	private final Settings mSettings;
	private final Context mContext;
	/**
	 * Not final: setLicenseChecker may replace it, and checkEnable asks it again on every call.
	 */
	private ILicenseChecker mLicenseChecker;
	private final int mMaxAccounts;
	private final ESetting[] mSlots;
	private final Account[] mAccounts;
	/**
	 * -1 means there is no primary account.
	 */
	private int mPrimaryAccountIdx = -1;

	public AccountsStorage(@NonNull Settings settings, @NonNull Context context, @NonNull ILicenseChecker licenseChecker) {
		mSettings = settings;
		mContext = context;
		mLicenseChecker = licenseChecker;
		mMaxAccounts = settings.getInt(ESetting.MaxAccounts);
		// The slot count is read from MaxAccounts once; a later change of that setting does not
		// resize the arrays.
		mSlots = new ESetting[mMaxAccounts];
		mAccounts = new Account[mMaxAccounts];
		for (int i = 0; i < mMaxAccounts; i++)
			mSlots[i] = ESetting.valueOf("Account" + i);

		// Loaded before readAccounts, so the first read reports the primary as changed only when
		// fixPrimaryAccount moves it.
		mPrimaryAccountIdx = nicknameToIdx(settings.getStr(ESetting.PrimaryAccountNickname));
		// The returned change info is dropped here; at construction every stored account would
		// count as added.
		readAccounts();
	}

	public void setLicenseChecker(@NonNull ILicenseChecker licenseChecker) {
		mLicenseChecker = licenseChecker;
	}

	public int getMaxAccounts() {
		return mMaxAccounts;
	}

	/**
	 * The settings that hold the accounts, so their changes can be watched.
	 */
	@NonNull
	public Set<ESetting> getAccountSettings() {
		Set<ESetting> settings = EnumSet.noneOf(ESetting.class);
		for (ESetting slot : mSlots)
			settings.add(slot);
		settings.add(ESetting.PrimaryAccountNickname);
		return settings;
	}

	public boolean isAccountSettingChanged(@NonNull Set<ESetting> changes) {
		for (ESetting setting : getAccountSettings())
			if (changes.contains(setting))
				return true;
		return false;
	}

	@NonNull
	public synchronized List<Account> getAccounts() {
		List<Account> list = new ArrayList<>();
		for (Account account : mAccounts)
			if (account != null)
				list.add(account);
		return list;
	}

	@NonNull
	public synchronized List<Account> getAccounts(@NonNull IAccountsFilter filter) {
		List<Account> list = new ArrayList<>();
		for (Account account : mAccounts)
			if (account != null && filter.pass(account))
				list.add(account);
		return list;
	}

	@Nullable
	public synchronized Account getAccount(int id) {
		// Out-of-range ids, including -1 for no primary, give null rather than an exception.
		if (id < 0 || id >= mMaxAccounts)
			return null;
		return mAccounts[id];
	}

	@Nullable
	public synchronized Account getAccount(String identifier) {
		// A linear search; if two slots hold the same type, user and domain, the lowest slot wins.
		for (Account account : mAccounts)
			if (account != null && account.getIdentifier().equals(identifier))
				return account;
		return null;
	}

	@Nullable
	public Account getAccountByNickname(String nickname) {
		// An unknown or malformed nickname maps to -1, which gives null.
		return getAccount(nicknameToIdx(nickname));
	}

	@Nullable
	public synchronized Account getPrimaryAccount() {
		return getAccount(mPrimaryAccountIdx);
	}

	/**
	 * Only a stored account can become primary.
	 */
	public synchronized void setPrimaryAccount(@NonNull Account account) {
		// An identity check, so a temporary account, or another object with the same id, is
		// ignored.
		if (getAccount(account.getId()) != account)
			return;
		if (mPrimaryAccountIdx != account.getId()) {
			mPrimaryAccountIdx = account.getId();
			// Written with a single set, outside any transaction.
			mSettings.set(ESetting.PrimaryAccountNickname, idxToNickname(mPrimaryAccountIdx));
		}
	}

	/**
	 * Reads every slot again and reports what differs from the accounts held. Enabled accounts that
	 * may not be enabled (unlicensed, or a mandatory field empty) are disabled and stored so.
	 */
	public synchronized AccountsChangeInfo readAccounts() {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		// One transaction collects every write made while reading (accounts that get disabled and
		// a moved primary), committed together at the end.
		Settings.Transaction t = mSettings.startTransaction();

		for (int i = 0; i < mMaxAccounts; i++) {
			@SuppressWarnings("unchecked")
			Map<EAccountSetting, AbstractSettingValue> stored = (Map<EAccountSetting, AbstractSettingValue>) mSettings.getSettingValue(mSlots[i]).convert(null);
			AccountData data = stored == null ? null : new AccountData(stored);

			if (data != null) {
				// The id always comes from the slot index, whatever the stored map holds.
				data.set(EAccountSetting.Id, i);
				data.setStored(true);
				// Example: if the license check now fails, every enabled account is switched off
				// and its slot rewritten. The add or update entries below then show it disabled,
				// with Enabled among the changed settings of an account already held.
				if (data.getBool(EAccountSetting.Enabled) && checkEnable(data.getType(), data.getAccountSettings()) != null) {
					AccountsLog.w(TAG, "readAccounts - disabling account " + i);
					data.set(EAccountSetting.Enabled, false);
					t.set(mSlots[i], data.getAccountSettings());
				}
			}

			// Four cases per slot: newly filled, emptied, the same identifier (an update, only if
			// some setting differs), or a different identifier, reported as a removal plus an
			// addition.
			Account old = mAccounts[i];
			if (old == null && data != null) {
				mAccounts[i] = new Account(mContext, mSlots[i], mSettings.getOwner(), data);
				changes.addedAccounts.add(mAccounts[i]);
			} else if (old != null && data == null) {
				mAccounts[i] = null;
				changes.removedAccounts.add(old);
			} else if (old != null) {
				if (old.getIdentifier().equals(data.getIdentifier())) {
					Set<EAccountSetting> changed = diff(old.getData().getAccountSettings(), data.getAccountSettings());
					if (!changed.isEmpty()) {
						// The same Account object is kept and only its data replaced, so holders
						// of that object see the new settings.
						old.setData(data);
						changes.updatedAccounts.put(old, changed);
					}
				} else {
					mAccounts[i] = new Account(mContext, mSlots[i], mSettings.getOwner(), data);
					changes.removedAccounts.add(old);
					changes.addedAccounts.add(mAccounts[i]);
				}
			}
		}

		// The stored nickname wins over the index held in memory, so a primary changed directly in
		// the store is taken over and reported.
		int storedPrimaryIdx = nicknameToIdx(mSettings.getStr(ESetting.PrimaryAccountNickname));
		changes.primaryAccountChanged = storedPrimaryIdx != mPrimaryAccountIdx;
		mPrimaryAccountIdx = storedPrimaryIdx;
		// Or-ed in, so either a stored change or a fix marks the primary as changed.
		changes.primaryAccountChanged |= fixPrimaryAccount(t);
		t.commitUpdates();
		return changes;
	}

	/**
	 * Stores a new account made from the template in the lowest free slot. The account made is the
	 * first added account of the result even when it could not be stored.
	 */
	public synchronized AccountsChangeInfo createAccount(@NonNull AccountTemplate template) {
		AccountsChangeInfo changes = new AccountsChangeInfo();

		// The lowest empty slot is chosen. firstSipAccount stays true only if no held account is
		// of type Sip.
		int idx = -1;
		boolean firstSipAccount = true;
		for (int i = 0; i < mMaxAccounts; i++) {
			if (mAccounts[i] == null) {
				if (idx == -1)
					idx = i;
			} else if (mAccounts[i].getType() == EAccountType.Sip) {
				firstSipAccount = false;
			}
		}

		if (idx == -1) {
			// Built without a slot, so the account is temporary and is only returned so the caller
			// has it along with the error.
			changes.addedAccounts.add(new Account(mContext, template));
			changes.error = new AccountError(EAccountError.MaxAccountsReached, IAccountError.EAccountErrorSource.ActionCreate);
			return changes;
		}

		Account account = new Account(mContext, mSlots[idx], mSettings.getOwner(), template);
		AccountData data = account.getData();
		// The id is set before the enable check, so a refused account still carries the slot it
		// would have had.
		data.set(EAccountSetting.Id, idx);
		changes.addedAccounts.add(account);

		// A disabled account skips the check, so empty mandatory fields are allowed until someone
		// enables it.
		if (data.getBool(EAccountSetting.Enabled)) {
			EAccountError error = checkEnable(data.getType(), data.getAccountSettings());
			if (error != null) {
				changes.error = new AccountError(error, IAccountError.EAccountErrorSource.ActionCreate);
				return changes;
			}
		}

		// Marked stored and placed in mAccounts before writing, so fixPrimaryAccount below can see
		// it and choose it.
		data.setStored(true);
		mAccounts[idx] = account;

		Settings.Transaction t = mSettings.startTransaction();
		t.set(mSlots[idx], data.getAccountSettings());
		// The template's global settings are taken with the first SIP account only.
		if (firstSipAccount && data.getType() == EAccountType.Sip) {
			for (ESetting setting : template.getGlobalOverrides())
				t.set(setting, template.getGlobalSettingValue(setting).clone());
		}
		changes.primaryAccountChanged = fixPrimaryAccount(t);
		t.commitUpdates();
		return changes;
	}

	/**
	 * Applies the transaction to a stored account and stores it. Enabling is refused, with the
	 * error in the result, when the account may not be enabled. Any other update that leaves such
	 * an account enabled is stored with the account disabled and the error set on the account.
	 */
	public synchronized AccountsChangeInfo updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction, @NonNull IAccountError.EAccountErrorSource source) {
		AccountsChangeInfo changes = new AccountsChangeInfo();

		// An identity check against the slot, so an account deleted or replaced in the meantime is
		// refused with AccountNotFound.
		if (getAccount(account.getId()) != account) {
			changes.error = new AccountError(EAccountError.AccountNotFound, source);
			return changes;
		}

		// Reads the merged view: the pending Enabled value if one is set, else the current one.
		// Example: emptying the password of an enabled SIP account, with empty SIP passwords not
		// allowed, stores the account disabled, with EmptyMandatoryField set on it.
		if (transaction.getBool(EAccountSetting.Enabled)) {
			// checkEnable gets the account data with the pending changes laid over it, so the new
			// field values are checked, not the old ones.
			EAccountError error = checkEnable(account.getType(), transaction.getResult());
			if (error != null) {
				if (source == IAccountError.EAccountErrorSource.ActionEnable) {
					changes.error = new AccountError(error, source);
					return changes;
				}
				transaction.set(EAccountSetting.Enabled, false);
				account.setError(new AccountError(error, source));
			} else {
				account.setError(null);
			}
		} else {
			account.setError(null);
		}

		// Applied even when Enabled was forced to false above; that forced value is then part of
		// the changed set.
		Set<EAccountSetting> changed = transaction.applyUpdates();
		// When no value really changed, nothing is written or reported, and the primary account is
		// not checked again.
		if (!changed.isEmpty()) {
			Settings.Transaction t = mSettings.startTransaction();
			t.set(mSlots[account.getId()], account.getData().getAccountSettings());
			changes.primaryAccountChanged = fixPrimaryAccount(t);
			t.commitUpdates();
			changes.updatedAccounts.put(account, changed);
		}
		return changes;
	}

	/**
	 * Stores the account's settings as they are now, reporting nothing.
	 */
	public synchronized void updateAccountInternal(@NonNull Account account) {
		// Temporary accounts and objects no longer in their slot are skipped, and no primary fix
		// runs.
		if (account.isTemporary() || getAccount(account.getId()) != account)
			return;
		Settings.Transaction t = mSettings.startTransaction();
		t.set(mSlots[account.getId()], account.getData().getAccountSettings());
		t.commitUpdates();
	}

	public synchronized AccountsChangeInfo deleteAccount(@NonNull Account account) {
		AccountsChangeInfo changes = new AccountsChangeInfo();

		if (getAccount(account.getId()) != account) {
			changes.error = new AccountError(EAccountError.AccountNotFound, IAccountError.EAccountErrorSource.ActionDelete);
			return changes;
		}

		// Cleared in memory before fixPrimaryAccount runs, so a deleted primary is replaced by
		// another qualifying SIP account.
		mAccounts[account.getId()] = null;
		Settings.Transaction t = mSettings.startTransaction();
		// A null value empties the slot, which readAccounts reads as no account.
		t.set(mSlots[account.getId()], null);
		changes.primaryAccountChanged = fixPrimaryAccount(t);
		t.commitUpdates();
		changes.removedAccounts.add(account);
		return changes;
	}

	/**
	 * Why an account with these settings may not be enabled, or null when it may.
	 */
	@Nullable
	private EAccountError checkEnable(EAccountType type, Map<EAccountSetting, AbstractSettingValue> settings) {
		// The order decides which error is given: the license first, then the user name, the
		// domain (except for SmsApi), and the password (for XMPP, and for SIP unless empty SIP
		// passwords are allowed).
		if (!mLicenseChecker.isLicensed())
			return EAccountError.LicenseCheckFailed;

		if (isEmpty(settings, EAccountSetting.UserName))
			return EAccountError.EmptyMandatoryField;
		if (type != EAccountType.SmsApi && isEmpty(settings, EAccountSetting.Domain))
			return EAccountError.EmptyMandatoryField;
		if (type == EAccountType.Xmpp && isEmpty(settings, EAccountSetting.Password))
			return EAccountError.EmptyMandatoryField;
		if (type == EAccountType.Sip && isEmpty(settings, EAccountSetting.Password) && !mSettings.getBool(ESetting.AllowEmptySIPPassword))
			return EAccountError.EmptyMandatoryField;
		return null;
	}

	private static boolean isEmpty(Map<EAccountSetting, AbstractSettingValue> settings, EAccountSetting setting) {
		AbstractSettingValue value = settings.get(setting);
		// Judged on the value's toString, so text of whitespace only counts as empty.
		return value == null || TextUtils.isEmpty(value.toString().trim());
	}

	/**
	 * Compares both ways: settings whose values differ, plus keys present on only one side.
	 */
	private static Set<EAccountSetting> diff(Map<EAccountSetting, AbstractSettingValue> a, Map<EAccountSetting, AbstractSettingValue> b) {
		Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
		for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : a.entrySet()) {
			AbstractSettingValue other = b.get(entry.getKey());
			if (!AccountData.sameValue(entry.getValue(), other))
				changed.add(entry.getKey());
		}
		for (EAccountSetting setting : b.keySet())
			if (!a.containsKey(setting))
				changed.add(setting);
		return changed;
	}

	/**
	 * Keeps the primary account on an enabled SIP account other than the collaboration one, the
	 * lowest slot first. With changing the default account turned off, a primary SIP account is
	 * kept even when disabled. Returns whether the primary account changed.
	 */
	private boolean fixPrimaryAccount(Settings.Transaction t) {
		int orig = mPrimaryAccountIdx;
		Account primary = getAccount(mPrimaryAccountIdx);

		// Example: slot 1 is primary and holds a disabled SIP account. With
		// FeatureDisableChangeDefaultAccount off, the search restarts at slot 0 and takes the
		// first enabled SIP account that is not the collaboration one, or -1 when none qualifies.
		boolean fixNeeded = primary == null || primary.getType() != EAccountType.Sip
				|| COLLAB_ACCOUNT_NAME.equals(primary.getStr(EAccountSetting.AccountName));
		// With the feature on, a SIP primary that is not the collaboration account is kept before
		// its enabled state is even looked at.
		if (!fixNeeded && mSettings.getBool(ESetting.FeatureDisableChangeDefaultAccount))
			return false;
		if (!fixNeeded && !primary.isEnabled())
			fixNeeded = true;

		if (fixNeeded) {
			// Reset first, so when no account qualifies the index stays -1. That is stored as
			// acc_-1, which nicknameToIdx reads back as -1.
			mPrimaryAccountIdx = -1;
			for (int i = 0; i < mMaxAccounts; i++) {
				Account a = mAccounts[i];
				if (a != null && a.getType() == EAccountType.Sip && a.isEnabled() && !COLLAB_ACCOUNT_NAME.equals(a.getStr(EAccountSetting.AccountName))) {
					mPrimaryAccountIdx = i;
					break;
				}
			}
		}

		// Only a real move is written, into the caller's transaction, which the caller commits.
		if (mPrimaryAccountIdx != orig) {
			t.set(ESetting.PrimaryAccountNickname, idxToNickname(mPrimaryAccountIdx));
			return true;
		}
		return false;
	}

	/**
	 * "acc_3" gives 3; anything else, or an index outside the slots, gives -1.
	 */
	private int nicknameToIdx(String nickname) {
		if (TextUtils.isEmpty(nickname) || !nickname.startsWith(NICKNAME_PREFIX))
			return -1;
		try {
			int idx = Integer.parseInt(nickname.substring(NICKNAME_PREFIX.length()));
			// Example: with 5 slots, acc_4 gives 4 and acc_7 gives -1.
			return idx >= 0 && idx < mMaxAccounts ? idx : -1;
		} catch (NumberFormatException e) {
			// A suffix that is not a number, such as in acc_x, gives -1.
			return -1;
		}
	}

	private static String idxToNickname(int idx) {
		return NICKNAME_PREFIX + idx;
	}
}

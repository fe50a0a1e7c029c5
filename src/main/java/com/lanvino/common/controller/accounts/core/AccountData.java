/*
 * Holds one account's settings in an EnumMap keyed by setting, and the last registration state per
 * channel; each map is guarded by locking the map itself. The copying getters and setters pass
 * every value through clone(), so the live map is never handed out. Changes are either set one by
 * one, or collected in a Transaction. A Transaction's reads show the pending values, and its
 * applyUpdates writes them in one locked step and reports what actually changed. The typed getters
 * come from AccountSettingsReader and are fed by getSettingValue.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The stored data of one account: its account settings and the last known state of each of its
 * registration channels. Changes are made through a Transaction and applied together.
 */
public class AccountData extends AccountSettingsReader {

	/**
	 * Separator used by getIdentifier; for example, a Sip account with user 100 and domain
	 * host.example gives "Sip|100|host.example".
	 */
	private static final char IDENTIFIER_SEPARATOR = '|';

	private final Map<EAccountSetting, AbstractSettingValue> mSettings = new EnumMap<>(EAccountSetting.class);
	private final Map<ERegistrationChannel, IRegistrationChannelState> mRegistrationState = new EnumMap<>(ERegistrationChannel.class);
	/**
	 * Set by AccountsStorage when the data sits in a slot; it stays false for data built from a
	 * template and never stored.
	 */
	private boolean mStored;

	/**
	 * Takes the template's account settings.
	 */
	public AccountData(@NonNull AccountTemplate template) {
		for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : template.getAccountSettings().entrySet())
			mSettings.put(entry.getKey(), entry.getValue().clone());
	}

	/**
	 * Account data read back from the settings store.
	 */
	public AccountData(@NonNull Map<EAccountSetting, AbstractSettingValue> settings) {
		// The given map itself is not kept; each of its values is put in via clone().
		setAccountSettings(settings);
	}

	public EAccountType getType() {
		return getEnum(EAccountSetting.Type, EAccountType.class);
	}

	public int getId() {
		// For stored accounts AccountsStorage writes the slot index here, so the id is the slot
		// number.
		return getInt(EAccountSetting.Id);
	}

	/**
	 * "type|user|domain", the same for the same account across restarts; chats and buddies are
	 * keyed by it.
	 */
	public String getIdentifier() {
		// The id is not part of it, so a slot whose identifier changes is treated by
		// AccountsStorage as a removed account plus an added one.
		return getType().name() + IDENTIFIER_SEPARATOR + getStr(EAccountSetting.UserName) + IDENTIFIER_SEPARATOR + getStr(EAccountSetting.Domain);
	}

	/**
	 * True unless the data belongs to an account kept in the settings store.
	 */
	public boolean isTemporary() {
		return !mStored;
	}

	void setStored(boolean stored) {
		mStored = stored;
	}

	/**
	 * A copy of the settings, each value copied as well.
	 */
	@NonNull
	public Map<EAccountSetting, AbstractSettingValue> getAccountSettings() {
		Map<EAccountSetting, AbstractSettingValue> copy = new EnumMap<>(EAccountSetting.class);
		// Locks mSettings so that a concurrent set or applyUpdates cannot change the map while it
		// is being copied.
		synchronized (mSettings) {
			for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : mSettings.entrySet())
				copy.put(entry.getKey(), entry.getValue().clone());
		}
		return copy;
	}

	public void setAccountSettings(@NonNull Map<EAccountSetting, AbstractSettingValue> settings) {
		synchronized (mSettings) {
			mSettings.clear();
			for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : settings.entrySet())
				mSettings.put(entry.getKey(), entry.getValue().clone());
		}
	}

	@NonNull
	public Map<ERegistrationChannel, IRegistrationChannelState> getRegistrationState() {
		synchronized (mRegistrationState) {
			// A new EnumMap, so callers can change the returned map without touching the account;
			// the state objects in it are the same ones held here.
			return new EnumMap<>(mRegistrationState);
		}
	}

	public void setRegistrationState(@NonNull Map<ERegistrationChannel, IRegistrationChannelState> states) {
		synchronized (mRegistrationState) {
			mRegistrationState.clear();
			// The state objects are held as given; only the map is the account's own.
			mRegistrationState.putAll(states);
		}
	}

	/**
	 * Sets one setting at once, outside any transaction.
	 */
	public void set(@NonNull EAccountSetting code, Object value) {
		// The value object is built outside the lock; only the put needs it.
		AbstractSettingValue settingValue = newValue(code, value);
		synchronized (mSettings) {
			mSettings.put(code, settingValue);
		}
	}

	@NonNull
	public Transaction getTransaction() {
		return new Transaction();
	}

	/**
	 * Mobile data may carry this account's traffic. The account flag reads the other way round
	 * unless the Genband feature is on.
	 */
	public boolean isMobileDataAllowed(@NonNull ISettingsReader<ESetting> settings) {
		// Example: with the Genband feature off and Disable3gCallAcc false, false == false gives
		// true, so mobile data is allowed. With the feature on, the flag must be true to allow it.
		return settings.getBool(ESetting.FeatureGenband) == getBool(EAccountSetting.Disable3gCallAcc);
	}

	/**
	 * VoIP calls are allowed on this account. The account flag reads the other way round unless
	 * the Genband feature is on.
	 */
	public boolean getAllowVoipCallAcc(@NonNull Context context) {
		// Reads the global feature flag from the store through the context, whereas
		// isMobileDataAllowed is handed the settings reader.
		return Settings.get(context).getBool(ESetting.FeatureGenband) == getBool(EAccountSetting.DisableVoipCallsAcc);
	}

	/**
	 * Puts every setting of this account into the template and returns the template.
	 */
	public AccountTemplate copyValuesToTemplate(@NonNull AccountTemplate template) {
		// The loop runs over the copy from getAccountSettings, not the live map, so no lock is
		// held while the template is filled.
		for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : getAccountSettings().entrySet())
			template.set(entry.getKey(), entry.getValue());
		return template;
	}

	/**
	 * Whether two values of a setting hold the same data. The plain values are compared first,
	 * since the stored form of an encrypted value differs each time it is written.
	 */
	static boolean sameValue(AbstractSettingValue a, AbstractSettingValue b) {
		if (a == null || b == null)
			return a == b;
		// If both plain values are null, Objects.equals gives true, so two unset values count as
		// the same. equals is only the fallback when the plain values differ.
		return Objects.equals(a.getValue(), b.getValue()) || a.equals(b);
	}

	private static AbstractSettingValue newValue(EAccountSetting code, Object value) {
		// A fresh value of the setting's type. A given AbstractSettingValue is carried over
		// through serialize and deserialize; any other object is handed to assign.
		AbstractSettingValue settingValue = code.getType().getInstance();
		if (value instanceof AbstractSettingValue)
			settingValue.deserialize(((AbstractSettingValue) value).serialize());
		else
			settingValue.assign(value);
		return settingValue;
	}

	/**
	 * A setting the account does not hold reads as its default value.
	 */
	@Override
	public AbstractSettingValue getSettingValue(@NonNull EAccountSetting code) {
		synchronized (mSettings) {
			AbstractSettingValue value = mSettings.get(code);
			// A missing setting is not added to the map; each read builds its default value again
			// through newValue.
			return value != null ? value : newValue(code, code.getDefaultValue());
		}
	}

	/**
	 * Changes to the account data, kept aside until applyUpdates(). Reading a setting through the
	 * transaction gives the changed value where there is one.
	 */
	public class Transaction extends AccountSettingsReader implements com.lanvino.common.controller.settings.ISettings<EAccountSetting> {

		/**
		 * Pending values keyed by setting; setting the same code twice keeps only the later value.
		 * Unlike the account's maps, this one is not guarded by a lock.
		 */
		private final Map<EAccountSetting, AbstractSettingValue> mUpdates = new EnumMap<>(EAccountSetting.class);

		public void set(@NonNull EAccountSetting code, Object value) {
			mUpdates.put(code, newValue(code, value));
		}

		public boolean hasUpdates() {
			return !mUpdates.isEmpty();
		}

		/**
		 * Writes the changes into the account data and returns the settings whose value really
		 * changed; the transaction is empty afterwards.
		 */
		@NonNull
		public Set<EAccountSetting> applyUpdates() {
			// Example: setting UserName to the value it already has still writes it, but leaves it
			// out of the returned set. AccountsStorage.updateAccount then stores nothing, because
			// the set is empty.
			Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
			synchronized (mSettings) {
				for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : mUpdates.entrySet()) {
					// The old value is read inside the same lock as the put, so it is exactly the
					// value being replaced.
					AbstractSettingValue old = mSettings.get(entry.getKey());
					if (!sameValue(entry.getValue(), old))
						changed.add(entry.getKey());
					mSettings.put(entry.getKey(), entry.getValue());
				}
			}
			// Cleared after writing, so a second call returns an empty set.
			mUpdates.clear();
			return changed;
		}

		/**
		 * The account data with the changes put over it, without applying them.
		 */
		@NonNull
		Map<EAccountSetting, AbstractSettingValue> getResult() {
			// Starts from a copy of the account data, so putting the updates over it leaves the
			// account unchanged. AccountsStorage checks enabling against this merged view before
			// anything is applied.
			Map<EAccountSetting, AbstractSettingValue> result = getAccountSettings();
			result.putAll(mUpdates);
			return result;
		}

		/**
		 * Puts the account's settings, with the changes over them, into the template and returns
		 * the template.
		 */
		public AccountTemplate copyValuesToTemplate(@NonNull AccountTemplate template) {
			for (Map.Entry<EAccountSetting, AbstractSettingValue> entry : getResult().entrySet())
				template.set(entry.getKey(), entry.getValue());
			return template;
		}

		/**
		 * Keeps the NAT traversal strategy in line with the traversal flags: a strategy the flags
		 * no longer match is replaced by the one they match, or by Custom when they match none.
		 */
		public void ensureNatTraversalStrategyIsConsistent(@NonNull ISettingsReader<ESetting> settings) {
			// Reads through this transaction, so pending changes to the traversal flags decide
			// which strategies are valid. When the current strategy is not among them, the first
			// one the set yields is taken.
			Set<ENatTravStrategy> validValues = ENatTravStrategy.determineStrategy(this, settings);
			ENatTravStrategy strategy = getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class);
			if (validValues.isEmpty())
				set(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.Custom);
			else if (!validValues.contains(strategy))
				set(EAccountSetting.NatTraversalStrategy, validValues.iterator().next());
		}

		/**
		 * Mobile data may carry this account's calls, read as isMobileDataAllowed does.
		 */
		public boolean getAllow3gCallAcc(@NonNull Context context) {
			// Same rule as isMobileDataAllowed, but the account flag is read through the
			// transaction, so a pending change is seen.
			return Settings.get(context).getBool(ESetting.FeatureGenband) == getBool(EAccountSetting.Disable3gCallAcc);
		}

		@Override
		public AbstractSettingValue getSettingValue(@NonNull EAccountSetting code) {
			// The pending value comes first; otherwise the account's own value is used, or its
			// default.
			AbstractSettingValue value = mUpdates.get(code);
			return value != null ? value : AccountData.this.getSettingValue(code);
		}
	}
}

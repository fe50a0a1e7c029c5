/*
 * Extends AccountData for the legacy controllers. The overridden set() stages changes in a
 * transaction taken from the account itself, while enable(), disable(), setId() and setNickname()
 * call super.set and skip the staging. Beside the settings, the class holds the registration
 * status, the error code and text, the transport actually used, and the push tunnel URL and
 * sessions, none of which are settings. applyChanges applies what was staged, then brings the
 * status in line with the Enabled setting.
 */
package com.lanvino.common.controller.accounts_old;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * An account of the legacy accounts controller: the account data of accounts.core, with the
 * registration status the legacy controllers keep on it. Settings changed through set() are kept
 * aside until applyChanges(), which the persister calls when it stores the account; enable(),
 * disable(), setId() and setNickname() take effect at once.
 */
public class Account extends AccountData {

	/** Settings whose change makes a registered account register anew. */
	private static final Set<EAccountSetting> REGISTRATION_SETTINGS = EnumSet.of(
			EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain,
			EAccountSetting.AuthName, EAccountSetting.DisplayName, EAccountSetting.SipTransport);

	private final AccountData.Transaction mChanges = getTransaction();
	/**
	 * Keys staged since the last applyChanges. isReregisterRequired reads this set because the
	 * transaction is only asked whether it has updates; both are guarded by locking mChanges.
	 */
	private final Set<EAccountSetting> mChangedSettings = EnumSet.noneOf(EAccountSetting.class);
	private EAccountStatus mAccountStatus;
	private int mRegistrationErrorCode;
	private String mRegistrationErrorMessage = "";
	private int mActualTransportType;
	private boolean mServerPushLogout;
	private String mStrettoTunnelUrl = "";
	private final List<String> mStrettoSessions = new ArrayList<>();

	public Account(@NonNull AccountTemplate template) {
		super(template);
		// A disabled account starts as Disabled, and an enabled one as Unregistered until the
		// registration reports otherwise.
		mAccountStatus = isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled;
	}

	/** Keeps the change aside until applyChanges(). */
	@Override
	public void set(@NonNull EAccountSetting code, Object value) {
		synchronized (mChanges) {
			mChanges.set(code, value);
			mChangedSettings.add(code);
		}
	}

	public boolean hasChanges() {
		synchronized (mChanges) {
			return mChanges.hasUpdates();
		}
	}

	/** True when a pending change touches what the account registers with. */
	public boolean isReregisterRequired() {
		synchronized (mChanges) {
			// Staging only Nickname gives false, while staging Nickname and Password gives true.
			for (EAccountSetting setting : mChangedSettings) {
				if (REGISTRATION_SETTINGS.contains(setting)) {
					return true;
				}
			}
			return false;
		}
	}

	public void applyChanges() {
		synchronized (mChanges) {
			// Staged values are held in the transaction until this call applies them.
			mChanges.applyUpdates();
			mChangedSettings.clear();
		}
		// Enabled may have changed among the staged settings. Turning it off forces Disabled,
		// turning it on lifts Disabled to Unregistered, and any other status, such as Registered,
		// is kept.
		if (!isEnabled()) {
			mAccountStatus = EAccountStatus.Disabled;
		} else if (mAccountStatus == EAccountStatus.Disabled) {
			mAccountStatus = EAccountStatus.Unregistered;
		}
	}

	public void setId(int id) {
		// super.set bypasses the staging in set(), so the id is applied at once; setNickname does
		// the same.
		super.set(EAccountSetting.Id, id);
	}

	public void setNickname(String nickname) {
		super.set(EAccountSetting.Nickname, nickname);
	}

	public boolean isEnabled() {
		return getBool(EAccountSetting.Enabled);
	}

	public void enable() {
		// The status is only lifted from Disabled, so an account already Registered stays
		// Registered.
		super.set(EAccountSetting.Enabled, true);
		if (mAccountStatus == EAccountStatus.Disabled) {
			mAccountStatus = EAccountStatus.Unregistered;
		}
	}

	public void disable() {
		super.set(EAccountSetting.Enabled, false);
		mAccountStatus = EAccountStatus.Disabled;
	}

	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}

	public void setAccountStatus(EAccountStatus status) {
		mAccountStatus = status;
	}

	public boolean isRegistered() {
		return mAccountStatus.isRegistered();
	}

	public void setRegistrationErrorCode(int code) {
		mRegistrationErrorCode = code;
	}

	public void setRegistrationErrorMessage(String message) {
		mRegistrationErrorMessage = message;
	}

	/** The first setting the account's type requires that is empty, or null. */
	public EAccountSetting getMissingMandatoryField() {
		// Checked in the order user name, domain, password, so an account missing both domain and
		// password reports Domain.
		if (TextUtils.isEmpty(getStr(EAccountSetting.UserName))) {
			return EAccountSetting.UserName;
		}
		if (TextUtils.isEmpty(getStr(EAccountSetting.Domain))) {
			return EAccountSetting.Domain;
		}
		if (TextUtils.isEmpty(getStr(EAccountSetting.Password))) {
			return EAccountSetting.Password;
		}
		return null;
	}

	/** The same account: same type, user and domain. */
	public boolean isMatching(Account other) {
		// TextUtils.equals counts two nulls as equal, so two accounts of one type with neither
		// user nor domain match.
		return other != null && getType() == other.getType()
				&& TextUtils.equals(getStr(EAccountSetting.UserName), other.getStr(EAccountSetting.UserName))
				&& TextUtils.equals(getStr(EAccountSetting.Domain), other.getStr(EAccountSetting.Domain));
	}

	/** Cellular data may carry this account's calls; the flag reads the other way round unless the Genband feature is on. */
	public boolean getAllow3gCallAcc(@NonNull Context context) {
		// True when both are false or both are true: with the feature off, calls are allowed when
		// Disable3gCallAcc is false; with it on, when Disable3gCallAcc is true.
		return Settings.get(context).getBool(ESetting.FeatureGenband) == getBool(EAccountSetting.Disable3gCallAcc);
	}

	/** The SIP transport the registration really uses (SDK numbering: 2 UDP, 3 TCP, 4 TLS). */
	public int getActualTransportType() {
		return mActualTransportType;
	}

	public void setActualTransportType(int transportType) {
		mActualTransportType = transportType;
	}

	public boolean isServerPushLogout() {
		return mServerPushLogout;
	}

	public void setServerPushLogout(boolean serverPushLogout) {
		mServerPushLogout = serverPushLogout;
	}

	public void setStrettoTunnelUrl(String url) {
		mStrettoTunnelUrl = url;
	}

	public void addStrettoSession(String sessionId, int callId) {
		synchronized (mStrettoSessions) {
			mStrettoSessions.add(sessionId);
		}
	}

	/** A push tunnel is set up for this account: it has a tunnel URL and a session. */
	public boolean isStrettoTunnelAccountEnabled() {
		synchronized (mStrettoSessions) {
			// Both are needed: a URL with no session added, or sessions without a URL, gives
			// false.
			return !TextUtils.isEmpty(mStrettoTunnelUrl) && !mStrettoSessions.isEmpty();
		}
	}
}

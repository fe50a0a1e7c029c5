/*
 * Picks the registration manager subclass that matches the account's type and builds it with the
 * given dependencies. The Xmpp manager also receives a settings object and a proxy-account source,
 * both taken from a shared application singleton. Any other type is logged as an error and gives
 * null, so callers must handle a null result.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.rendator.sdk.android.SipPhoneAndroid;

public class RegistrationManagerFactory {
	private static final String TAG = "RegistrationManagerFactory";

	public static AbstractRegistrationManager createInstance(@NonNull Context context, @NonNull SipPhoneAndroid sipPhoneAndroid, @NonNull IRegistrationManagerObserver observer, @NonNull AccountData accountData, boolean isAppInBackground) {
		EAccountType accountType = accountData.getType();
		switch (accountType) {
			case Sip:
				return new SipRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground);
			case Xmpp:
				return new XmppRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground, BriaGraph.INSTANCE.getSettings(),
						BriaGraph.INSTANCE.getXmppProxyAccounts());
			case SmsApi:
				return new RemoteSyncRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground);
			default:
				AccountsLog.e(TAG, "createInstance - unknown account type: " + accountType);
				return null;
		}
	}
}

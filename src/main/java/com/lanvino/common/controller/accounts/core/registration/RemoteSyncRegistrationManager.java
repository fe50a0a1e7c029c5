/*
 * Registration manager for accounts with one RemoteSync channel under the empty id. onCreate
 * creates the channel and registers it if the account is enabled. onEnable registers it under the
 * same check, onDisable unregisters it, and onDelete and onShutdown unregister and then destroy
 * it. Because haveCall() always returns false, setting changes handled by the base class are
 * applied at once, never queued. It always reports itself ready to shut down.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.rendator.sdk.android.SipPhoneAndroid;

public class RemoteSyncRegistrationManager extends AbstractRegistrationManager {
	public RemoteSyncRegistrationManager(@NonNull Context context, @NonNull SipPhoneAndroid sipPhoneAndroid, @NonNull IRegistrationManagerObserver observer, @NonNull AccountData accountData, boolean isAppInBackground) {
        super(context, sipPhoneAndroid, observer, accountData, isAppInBackground);
    }

	@Override
	public RegistrationRequestContext onCreate() {
		RegistrationRequestContext requestContext = super.onCreate();
		// getChannel creates the channel if it is not yet in the map, so the create call here
		// works on a new instance.
		getChannel(ERegistrationChannel.RemoteSync).create(requestContext);
		if (mAccountDataRef.get().getBool(EAccountSetting.Enabled))
			getChannel(ERegistrationChannel.RemoteSync).register(requestContext);

		return requestContext;
	}

	@Override
	public RegistrationRequestContext onEnable() {
		RegistrationRequestContext requestContext = super.onEnable();
		// The Enabled setting is read again here, so enabling does not register an account whose
		// setting is still off.
		if (mAccountDataRef.get().getBool(EAccountSetting.Enabled))
			getChannel(ERegistrationChannel.RemoteSync).register(requestContext);

		return requestContext;
	}

	@Override
	public RegistrationRequestContext onDisable() {
		RegistrationRequestContext requestContext = super.onDisable();
		getChannel(ERegistrationChannel.RemoteSync).unregister(requestContext);

		return requestContext;
	}

	@Override
	public RegistrationRequestContext onDelete() {
		RegistrationRequestContext requestContext = super.onDelete();
		getChannel(ERegistrationChannel.RemoteSync).unregister(requestContext);
		// Unregister runs before destroy on the same instance, and both calls look the channel up
		// through getChannel.
		getChannel(ERegistrationChannel.RemoteSync).destroy(requestContext);

		return requestContext;
	}

	@Override
	public RegistrationRequestContext onShutdown() {
		RegistrationRequestContext requestContext = super.onShutdown();
		getChannel(ERegistrationChannel.RemoteSync).unregister(requestContext);
		getChannel(ERegistrationChannel.RemoteSync).destroy(requestContext);

		return requestContext;
	}

	@Override
	public boolean haveCall() {
		return false;
	}

	@Override
	public boolean isReadyToShutdown() {
		return true;
	}
}

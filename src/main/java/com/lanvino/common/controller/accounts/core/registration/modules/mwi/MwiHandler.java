/*
 * Turns voicemail notifications relayed by push into the account's NewVMCount, SavedVMCount and
 * MwiWaitingMsg settings. onPushMessage parses the two counts, and onChannelStateChanged resets
 * them to unknown once the public push channel reaches Deleted. Both go through update, which
 * writes the three settings in one transaction and asks the observer to store them only when
 * something changed. The account data is held weakly, so once it is gone the handler does nothing.
 */
package com.lanvino.common.controller.accounts.core.registration.modules.mwi;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.IRegistrationManagerObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps a SIP account's voicemail counts (new, saved, waiting) from the MWI notifications the push
 * server relays while the account is on push, and asks for the changed counts to be stored.
 */
public class MwiHandler {

	private static final String TAG = "MwiHandler";
	/** Count not known. */
	private static final int UNKNOWN = -1;

	/**
	 * Weak so that this handler does not keep an account's data alive; update checks for null on
	 * each call.
	 */
	private final WeakReference<AccountData> mAccountDataRef;
	private final IRegistrationManagerObserver mObserver;

	public MwiHandler(@NonNull AccountData accountData, @NonNull IRegistrationManagerObserver observer) {
		mAccountDataRef = new WeakReference<>(accountData);
		mObserver = observer;
	}

	/**
	 * Once the push account is deleted no more notifications come through it, so the counts it
	 * gave are no longer known.
	 */
	public void onChannelStateChanged(@NonNull AbstractRegistrationChannel channel) {
		if (channel.getChannel() == ERegistrationChannel.PublicPush && channel.getState() == EPublicPushRegistrationState.Deleted)
			update(UNKNOWN, UNKNOWN, "");
	}

	/**
	 * A "tunnelNotify" push: "newMessageCount" and "oldMessageCount" of the voice mailbox.
	 */
	public void onPushMessage(@NonNull Bundle data) {
		int newCount;
		int oldCount;
		try {
			// A missing key gives null, and Integer.parseInt(null) also throws
			// NumberFormatException, so absent and non-numeric counts alike are logged and dropped
			// without touching the stored counts.
			newCount = Integer.parseInt(data.getString("newMessageCount"));
			oldCount = Integer.parseInt(data.getString("oldMessageCount"));
		} catch (NumberFormatException e) {
			AccountsLog.e(TAG, "onPushMessage - invalid message count: " + e.getMessage());
			return;
		}
		// The waiting flag follows the new count only: "3" and "5" store 3 new, 5 saved and "yes",
		// while "0" and "5" store "no".
		update(newCount, oldCount, newCount > 0 ? "yes" : "no");
	}

	private void update(int newCount, int savedCount, String waiting) {
		AccountData accountData = mAccountDataRef.get();
		if (accountData == null)
			return;

		// The three settings share one transaction so they are applied together.
		AccountData.Transaction transaction = accountData.getTransaction();
		transaction.set(EAccountSetting.NewVMCount, newCount);
		transaction.set(EAccountSetting.SavedVMCount, savedCount);
		transaction.set(EAccountSetting.MwiWaitingMsg, waiting);
		Set<EAccountSetting> changed = transaction.applyUpdates();
		// When applyUpdates reports no setting, for example on a repeated push with the same
		// counts, the observer is not asked for an update.
		if (!changed.isEmpty()) {
			AccountsLog.d(TAG, "voicemail: new " + newCount + ", saved " + savedCount);
			mObserver.onUpdateRequested(EnumSet.copyOf(changed));
		}
	}
}

/*
 * Builds the SDK media encryption options for a call from an account's EncryptAudio setting and
 * writes them into a MediaInfo that the caller supplies. The SipAccount overload looks up the
 * matching app Account in the accounts store and hands off to the Account overload, which does all
 * the work. An EncryptAudio value other than Always, Optionally or BestEffort gives unencrypted
 * media.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.pb.Conversation;

public class MediaEncryption {

    private final IAccounts mAccounts;

    public MediaEncryption(IAccounts mAccounts) {
        this.mAccounts = mAccounts;
    }

    public void applyEncryptionMode(SipAccount sipAccount, Conversation.MediaInfo outMediaInfo) {
        applyEncryptionMode(mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(sipAccount)), outMediaInfo);
    }

    public void applyEncryptionMode(Account acc, Conversation.MediaInfo outMediaInfo) {
        Conversation.MediaEncryptionOptions encryptionOptions = new Conversation.MediaEncryptionOptions();

        EEncryptAudio encryptAudio = (EEncryptAudio) acc.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);
        switch (encryptAudio) {
            case Always:
            case Optionally:
            case BestEffort:
                // 2 = encrypted media
                encryptionOptions.setMediaEncryptionMode(2);
                // Only Always makes secure media mandatory; Optionally and BestEffort ask for
                // encrypted media but leave the required flag false.
                encryptionOptions.setSecureMediaRequired(encryptAudio == EEncryptAudio.Always);
                break;
            default:
                // 1 = unencrypted media
                encryptionOptions.setMediaEncryptionMode(1);
                encryptionOptions.setSecureMediaRequired(false);
                break;
        }

        // The result reaches the caller only through outMediaInfo; nothing is returned.
        outMediaInfo.setMediaEncryptionOptions(encryptionOptions);
    }
}

/*
 * A single-method listener; whoever delivers MWI updates hands it the account's VoiceMail data.
 */
package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts_old.VoiceMail;

/**
 * Told when the message waiting indication (voicemail counts) of an account arrives.
 */
public interface IMwiObserver {

    void onMwiChange(VoiceMail voiceMailInfo);
}

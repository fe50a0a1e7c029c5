/*
 * PhoneController keeps one adapter per account nickname and network type. It calls tryFixAudio
 * once per no-audio report, drops the adapter when that returns false, and calls revertToOriginal
 * to undo the adapter's changes.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.network.INetworkObserver;

/**
 * Tries, one step per call, another NAT traversal mode for an account whose calls have no audio,
 * and puts back the mode it started from.
 */
public interface IPhoneAudioAutoFixAdapter {

    /** Applies the next mode; false when every mode has been tried and the first one is back. */
    boolean tryFixAudio();

    void revertToOriginal();

    Account getAccount();

    INetworkObserver.ENetworkType getNetworkType();
}

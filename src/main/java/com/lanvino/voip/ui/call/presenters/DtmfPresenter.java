/*
 * Passes keypad digits to the calls API, reached through the global INSTANCE; it holds no state of
 * its own.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * The DTMF keypad of a call: each key pressed is sent as a tone on the call.
 */
public class DtmfPresenter extends AbstractPresenter {

    /**
     * Takes exactly one character. No call is named; only the digit is forwarded.
     */
    public void sendDtmf(@NonNull @Size(1) String digit) {
        BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().sendDtmf(digit);
    }
}

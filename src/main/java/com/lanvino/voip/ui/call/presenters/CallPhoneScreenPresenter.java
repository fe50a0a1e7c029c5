/*
 * Points every inherited call action and piece of state on this page at one call that the base
 * class chooses; it adds no other behaviour.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.phone.callsapi.CallInfo;

/**
 * Presenter of the call page of the phone call screen; all of its state and actions are those of
 * the shared call presenter, about the most important call (a ringing one too), as on the video
 * page and the phone coordinator.
 */
public class CallPhoneScreenPresenter extends AbstractCallPresenter {

    /**
     * Whatever the base class returns is passed through unchanged, null included.
     */
    @Nullable
    @Override
    protected CallInfo getActiveCall() {
        return super.getMostImportantCall();
    }
}

/*
 * Declares one callback, given the call's id and the view that was tapped.
 */
package com.lanvino.common.controller.callhead;

import android.view.View;

/**
 * Told when the user taps the call head of a call.
 */
public interface ICallHeadCtrlObserver {

    void onHeadClicked(int callId, View view);
}

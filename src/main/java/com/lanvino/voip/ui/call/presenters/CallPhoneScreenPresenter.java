package com.lanvino.voip.ui.call.presenters;

/**
 * Presenter of the call page of the phone call screen; all of its state and actions are those of
 * the shared call presenter.
 */
public class CallPhoneScreenPresenter extends AbstractCallPresenter {
}

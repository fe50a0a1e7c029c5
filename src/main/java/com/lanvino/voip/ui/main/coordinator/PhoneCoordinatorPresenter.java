package com.lanvino.voip.ui.main.coordinator;

/**
 * Presenter of the phone (portrait) coordinator: the tabs, their badges and the components check
 * all come from {@link AbstractMainCoordinatorPresenter}; the phone layout adds nothing of its own.
 */
public class PhoneCoordinatorPresenter extends AbstractMainCoordinatorPresenter {
}

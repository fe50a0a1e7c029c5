/*
 * Observable for the SMS API accounts that keeps no state of its own: attach, detach and notify
 * all go to one SyncObservableDelegate, so they share its observer list and its handling of weak
 * references.
 */
package com.lanvino.common.controller.accounts_old.smsapi;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Keeps the observers of the SMS API accounts, weakly, and notifies them.
 */
public class AccountSmsApi implements IAccountsSmsApi {

    private final SyncObservableDelegate<IAccountsSmsApiObserver> mObservers = new SyncObservableDelegate<>();

    @Override
    public void attachWeakObserver(IAccountsSmsApiObserver observer) {
        mObservers.attachWeakObserver(observer);
    }

    @Override
    public void detachObserver(IAccountsSmsApiObserver observer) {
        mObservers.detachObserver(observer);
    }

    @Override
    public void notifyObserver(INotificationAction<IAccountsSmsApiObserver> action) {
        mObservers.notifyObservers(action);
    }
}

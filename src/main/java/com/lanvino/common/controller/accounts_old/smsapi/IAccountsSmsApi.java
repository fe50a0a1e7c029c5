/*
 * Observable contract for the SMS API accounts that adds one method through which the owner hands
 * a notification action to the attached observers.
 */
package com.lanvino.common.controller.accounts_old.smsapi;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;

/**
 * The SMS API side of the legacy accounts: observers learn when an SMS API account connects.
 */
public interface IAccountsSmsApi extends IObservable<IAccountsSmsApiObserver> {

    void notifyObserver(INotificationAction<IAccountsSmsApiObserver> action);
}

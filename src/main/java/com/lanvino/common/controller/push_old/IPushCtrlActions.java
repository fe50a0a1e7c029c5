/*
 * Each registration call takes a register flag and a force flag, optionally narrowed to one
 * account, and the timer takes a delay and an account. The remaining calls report whether a push
 * call is in progress and run a device service check against an Activity.
 */
package com.lanvino.common.controller.push_old;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_old.Account;

/**
 * What the legacy push controllers offer: registering the accounts with the push server, the push
 * timer, the push test and the shutdown push asks for.
 */
public interface IPushCtrlActions {

    void registerToPushServer(boolean register, boolean force);

    void registerToPushServer(boolean register, boolean force, Account account);

    void startPushTimer(int delay, Account account);

    void cancelPushTimer();

    void enableAccounts(String operation);

    void initiatePushTest(Account account);

    void prepareAppShutdown();

    boolean checkPlayServices(@NonNull Activity activity);

    boolean isPushCallInProgress();
}

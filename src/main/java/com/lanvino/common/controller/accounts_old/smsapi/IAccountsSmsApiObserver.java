/*
 * Callback interface with one method, called without arguments on connection.
 */
package com.lanvino.common.controller.accounts_old.smsapi;

/**
 * Told when an SMS API account connects.
 */
public interface IAccountsSmsApiObserver {

    void onAccountConnection();
}

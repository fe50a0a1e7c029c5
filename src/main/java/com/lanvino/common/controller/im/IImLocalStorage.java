/*
 * Observer registration for the local message store; attach and detach are called in pairs for
 * each observer.
 */
package com.lanvino.common.controller.im;

/**
 * The local message store, observed for its changes.
 */
public interface IImLocalStorage {
    void attachObserver(IImLocalStorageObserver observer);

    void detachObserver(IImLocalStorageObserver observer);
}

/*
 * Lets a caller pass the call to make as a value, so the holder of the observers decides when it
 * runs and on which of them.
 */
package com.lanvino.common.util;

/**
 * One notification, delivered to each observer in turn by {@link SyncObservableDelegate}.
 */
public interface INotificationAction<T> {

    void execute(T observer);
}

/*
 * attachWeakObserver and detachObserver take the same observer type, so an observer added with one
 * is taken away by passing it to the other.
 */
package com.lanvino.common.util;

/**
 * Something that observers of type T can watch. Observers are held weakly.
 */
public interface IObservable<T> {

    void attachWeakObserver(T observer);

    void detachObserver(T observer);
}

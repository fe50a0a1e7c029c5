/*
 * Keeps observers as weak references in attach order, under the object's lock, and notifies them
 * outside it. Each notification first takes a snapshot of the live observers while locked,
 * dropping cleared references, then runs the action on the calling thread. An observer that
 * attaches or detaches during a notification therefore neither breaks the loop nor changes who
 * hears it.
 */
package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds weakly referenced observers and notifies them synchronously, on the calling thread, in the
 * order they were attached. An observer is attached once; collected observers are dropped.
 * Observers may attach or detach while being notified: a notification goes to the observers
 * attached when it started.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {

    private final List<WeakReference<T>> mObservers = new ArrayList<>();

    @Override
    public synchronized void attachWeakObserver(T observer) {
        // Duplicates are found by identity, not by equals; a null observer is ignored.
        if (observer == null || indexOf(observer) >= 0) {
            return;
        }
        mObservers.add(new WeakReference<>(observer));
    }

    @Override
    public synchronized void detachObserver(T observer) {
        final int index = indexOf(observer);
        if (index >= 0) {
            mObservers.remove(index);
        }
    }

    /** Runs the action for every live observer. */
    public void notifyObservers(INotificationAction<T> action) {
        // The snapshot holds strong references, so no observer is collected partway through a
        // notification.
        for (T observer : liveObservers()) {
            action.execute(observer);
        }
    }

    /** Runs the action for the first live observer of each class only. */
    public void notifyObserverUniqueClass(INotificationAction<T> action) {
        final Set<Class<?>> notified = new HashSet<>();
        for (T observer : liveObservers()) {
            // Keyed by runtime class: of two attached observers of one class, only the earlier one
            // runs.
            if (notified.add(observer.getClass())) {
                action.execute(observer);
            }
        }
    }

    private synchronized List<T> liveObservers() {
        final List<T> live = new ArrayList<>(mObservers.size());
        for (Iterator<WeakReference<T>> it = mObservers.iterator(); it.hasNext(); ) {
            T observer = it.next().get();
            if (observer == null) {
                it.remove();
            } else {
                live.add(observer);
            }
        }
        return live;
    }

    /**
     * Called only from synchronized methods, which guard mObservers.
     */
    private int indexOf(T observer) {
        for (int i = 0; i < mObservers.size(); i++) {
            if (mObservers.get(i).get() == observer) {
                return i;
            }
        }
        return -1;
    }
}

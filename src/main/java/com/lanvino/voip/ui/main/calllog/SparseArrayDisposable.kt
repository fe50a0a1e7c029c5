/*
 * Keeps at most one RxJava Disposable per integer key, so binding new work to a key cancels the
 * work stored there. Changes go through synchronized methods, and dispose() sets the volatile flag
 * before it clears.
 */
package com.lanvino.voip.ui.main.calllog

import android.util.SparseArray
import io.reactivex.disposables.Disposable

/**
 * Subscriptions kept by row position: a new one at a position disposes the one it replaces.
 * clear() disposes them all and stays usable; after dispose() anything added is disposed at once.
 */
class SparseArrayDisposable : Disposable {
    private val disposables = SparseArray<Disposable>()
    @Volatile
    private var disposed = false

    @Synchronized
    fun add(key: Int, disposable: Disposable) {
        // Checked under the lock: an add that races dispose() either sees the flag here or stores
        // an entry that the following clear disposes.
        if (disposed) {
            disposable.dispose()
            return
        }
        disposables.get(key)?.dispose()
        disposables.put(key, disposable)
    }

    @Synchronized
    fun remove(key: Int) {
        disposables.get(key)?.dispose()
        disposables.remove(key)
    }

    @Synchronized
    fun size(): Int = disposables.size()

    @Synchronized
    fun clear() {
        for (i in 0 until disposables.size()) {
            disposables.valueAt(i).dispose()
        }
        disposables.clear()
    }

    override fun dispose() {
        disposed = true
        clear()
    }

    override fun isDisposed(): Boolean = disposed
}

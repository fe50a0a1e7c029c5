/*
 * Keeps the last state of each component id in a concurrent map and also pushes every published
 * state into a serialized PublishSubject, so calls from several threads reach subscribers one at a
 * time. track puts a snapshot of the stored state ahead of the live stream filtered by component.
 * fromCallable reads that snapshot when someone subscribes, not when track is called.
 */
package com.lanvino.common.modules.framework

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * The last lifecycle state each component (the application, the service) published, and a stream
 * of the states as they change. A component that never published is in state 0.
 */
object ComponentLifecycle {

    data class ComponentState(val component: Int, val state: Int)

    private val lastStates = ConcurrentHashMap<Int, Int>()
    private val states = PublishSubject.create<ComponentState>().toSerialized()

    fun publishComponentState(component: Int, state: Int) {
        lastStates[component] = state
        states.onNext(ComponentState(component, state))
    }

    /**
     * An id that was never published, or was cleared, gives 0 (NONE).
     */
    fun getLastState(component: Int): Int = lastStates[component] ?: 0

    /**
     * Emits the component's current state first, then each state it publishes later.
     */
    fun track(component: Int): Observable<ComponentState> =
            states.filter { it.component == component }
                    .startWith(Observable.fromCallable { ComponentState(component, getLastState(component)) })

    /**
     * Forgets only the stored state: subscribers get no event, and a later track starts at 0.
     */
    fun clear(component: Int) {
        lastStates.remove(component)
    }

    fun clearAll() {
        lastStates.clear()
    }

    @JvmStatic
    fun stateName(state: Int): String = when (state) {
        0 -> "NONE"
        1 -> "CREATING"
        3 -> "READY"
        4 -> "DESTROYING"
        6 -> "DESTROYED"
        else -> "UNKNOWN($state)"
    }
}

/*
 * Exercises ComponentLifecycle's store of the last state each component published, and its track
 * stream, using two component ids and numeric states. The store is static, so every test clears it
 * afterwards.
 */
package com.lanvino.common.modules.framework

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The states die() reads: the last one each component published, and the wait for the service's end. */
class ComponentLifecycleTest {
    private val app = 1
    private val service = 4194320

    @After
    fun tearDown() = ComponentLifecycle.clearAll()

    @Test
    fun waitForServiceEndSeesItsCurrentStateThenTheEnd() {
        ComponentLifecycle.publishComponentState(service, 3)
        // track emits the component's current state at subscription (3) and then only that
        // component's later states, so app's 4 never shows up here.
        val states = ComponentLifecycle.track(service).map { it.state }.test()
        ComponentLifecycle.publishComponentState(app, 4)
        ComponentLifecycle.publishComponentState(service, 6)
        states.assertValues(3, 6)
        assertEquals(6, ComponentLifecycle.getLastState(service))
        assertEquals(4, ComponentLifecycle.getLastState(app))
    }

    @Test
    fun componentNeverStartedOrClearedIsInStateZero() {
        // A component that has published nothing reads as 0, the same as one that was cleared.
        assertEquals(0, ComponentLifecycle.getLastState(service))
        ComponentLifecycle.publishComponentState(service, 6)
        ComponentLifecycle.clear(service)
        assertEquals(0, ComponentLifecycle.getLastState(service))
        assertEquals("NONE", ComponentLifecycle.stateName(0))
        assertEquals("DESTROYED", ComponentLifecycle.stateName(6))
    }
}

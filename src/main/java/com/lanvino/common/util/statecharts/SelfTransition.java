/*
 * Transition whose source and target are the same state; the Transition constructor may throw
 * StatechartException.
 */
package com.lanvino.common.util.statecharts;

/**
 * A transition from a state to itself: the state is left (exit action) and entered again (entry
 * action, timers started anew).
 */
public class SelfTransition extends Transition {

    public SelfTransition(State state, Event event, Guard guard) throws StatechartException {
        super(state, state, event, guard);
    }
}

/*
 * Checked, so building a Transition forces callers to handle or declare a wrongly built
 * statechart.
 */
package com.lanvino.common.util.statecharts;

/**
 * Thrown when a statechart is built wrongly (a second start state in one region, a transition
 * leaving a final state, an unknown pseudo state type).
 */
public class StatechartException extends Exception {

    public StatechartException(String message) {
        super(message);
    }
}

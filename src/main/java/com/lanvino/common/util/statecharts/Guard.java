/*
 * A predicate over the running chart's Metadata and the current event's Parameter.
 */
package com.lanvino.common.util.statecharts;

/**
 * Condition of a transition: the transition fires only when the guard accepts.
 */
public interface Guard {

    boolean check(Metadata data, Parameter param);
}

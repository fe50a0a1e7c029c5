/*
 * Implementations receive the running chart's Metadata and the triggering event's Parameter.
 */
package com.lanvino.common.util.statecharts;

/**
 * An entry, do or exit action of a state.
 */
public interface Action {

    void execute(Metadata data, Parameter param);
}

package com.lanvino.common.util.statecharts;

/**
 * The data of one running statechart (its registration context), handed to every action and
 * guard along with the event's parameter.
 */
public interface Metadata {
}

/*
 * Identity equality makes every timed event distinct, so dispatch and the timers match it only to
 * the transition holding this instance; Statechart.enter reads getTimeout as milliseconds for the
 * timer.
 */
package com.lanvino.common.util.statecharts;

/**
 * Fires by itself when the source state of its transition has been active for the given time
 * without being left. The timer starts anew on each entry of that state.
 */
public class TimedEvent extends Event {

    private final long mTimeoutMs;

    public TimedEvent(long timeoutMs) {
        super(0);
        mTimeoutMs = timeoutMs;
    }

    long getTimeout() {
        return mTimeoutMs;
    }

    /** Each timed event is matched only by its own timer. */
    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}

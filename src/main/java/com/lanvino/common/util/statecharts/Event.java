/*
 * Value object for statechart events whose equality and hashing combine the exact runtime class
 * with the id.
 */
package com.lanvino.common.util.statecharts;

/**
 * An event of a statechart. A dispatched event triggers a transition whose event is of the same
 * class and has the same id.
 */
public class Event {

    private final int mId;

    public Event(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // This compares exact classes, not instanceof, so new Event(3) and an instance of an Event
        // subclass with id 3 are not equal.
        return o != null && o.getClass() == getClass() && ((Event) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + mId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mId + ")";
    }
}

/*
 * Value type for one matched range, compared by both ends so equal ranges collapse in sets and
 * maps.
 */
package com.lanvino.common.util.t9;

/**
 * A matched range of a name, number or softphone address: start inclusive, end exclusive.
 */
public class SmartDialMatchPosition {

    public final int start;
    public final int end;

    public SmartDialMatchPosition(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SmartDialMatchPosition
                && ((SmartDialMatchPosition) o).start == start && ((SmartDialMatchPosition) o).end == end;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; e.g. [2, 5) hashes to 2 * 31 + 5 = 67.
        return start * 31 + end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}

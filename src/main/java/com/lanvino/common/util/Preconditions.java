/*
 * Guards for arguments and state. Each one throws the matching standard exception with the
 * caller's message, and otherwise returns nothing or the checked value.
 */
package com.lanvino.common.util;

/**
 * Checks of arguments and state that throw when they do not hold.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /** @throws NullPointerException with the message when the reference is null */
    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /** @throws IllegalArgumentException with the message when the expression is false */
    public static void checkArgument(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    /** @throws IllegalArgumentException when the value is outside [lower, upper] */
    public static float checkArgumentInRange(float value, float lower, float upper, String valueName) {
        // The NaN test is needed because every comparison with NaN is false, so NaN would pass
        // both bounds; the bounds are inclusive. Example: value 1.5 checked against [0, 1] under
        // the name "alpha" throws "alpha is out of range [0.0, 1.0]: 1.5".
        if (Float.isNaN(value) || value < lower || value > upper) {
            throw new IllegalArgumentException(valueName + " is out of range [" + lower + ", " + upper + "]: " + value);
        }
        return value;
    }

    /** @throws IllegalStateException with the message when the expression is false */
    public static void checkState(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }
}

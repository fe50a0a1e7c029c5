/*
 * Holds one description set in the constructor and returned unchanged, null included; it cannot be
 * changed afterwards.
 */
package com.lanvino.common.util;

/**
 * An error to show the user, with its text.
 */
public class BriaError {

    private final String mDescription;

    public BriaError(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}

/*
 * A checked exception carrying only a message, so callers of the Xsi conversion must catch or
 * declare it.
 */
package com.lanvino.common.util.broadworks;

/** A BroadWorks Xsi request failed; the message says why. */
public class BroadWorksException extends Exception {

    public BroadWorksException(String message) {
        super(message);
    }
}

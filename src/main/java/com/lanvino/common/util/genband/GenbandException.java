/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.lanvino.common.util.genband;

/** A request to a Genband server failed; the message says why. */
public class GenbandException extends Exception {

    public GenbandException(String message) {
        super(message);
    }
}

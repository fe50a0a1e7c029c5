package com.lanvino.common.util.statecharts;

/**
 * The payload that goes with a dispatched event, handed to the actions and guards it triggers.
 */
public interface Parameter {
}

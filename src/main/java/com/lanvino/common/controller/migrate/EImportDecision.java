/*
 * Three stored states: not yet answered, imported, and declined.
 */
package com.lanvino.common.controller.migrate;

/**
 * The user's answer to importing settings from another installed app; stored in ESetting.ImportDecision.
 */
public enum EImportDecision {
    UNDECIDED,
    IMPORTED,
    NOT_IMPORTED
}

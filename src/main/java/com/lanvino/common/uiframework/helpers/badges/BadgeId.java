/*
 * Enum constants naming the tabs; no data or behaviour is attached to them.
 */
package com.lanvino.common.uiframework.helpers.badges;

/**
 * The tabs whose badge can change.
 */
public enum BadgeId {
    PHONE,
    CONTACTS,
    HISTORY,
    CHAT,
    SETTINGS
}

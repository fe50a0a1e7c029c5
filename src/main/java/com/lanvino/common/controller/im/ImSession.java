/*
 * Only the enum remains. eIM is ordinal 0 and eSMS is 1, so reordering the constants would misread
 * stored types.
 */
package com.lanvino.common.controller.im;

/**
 * A conversation of the legacy IM database. Its type is stored as the ordinal of ESessionType.
 */
public class ImSession {
    public enum ESessionType {
        eIM,
        eSMS
    }
}

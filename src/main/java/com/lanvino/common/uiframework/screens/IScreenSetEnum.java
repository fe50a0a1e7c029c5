/*
 * ordinal() is satisfied by Enum.ordinal, so implementing enums need no code for it.
 */
package com.lanvino.common.uiframework.screens;

/**
 * A set of screens (a tab of the main coordinator, or none). Implemented by enums.
 */
public interface IScreenSetEnum {

    int ordinal();
}

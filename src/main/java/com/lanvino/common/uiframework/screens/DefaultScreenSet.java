/*
 * A single-constant enum that implements IScreenSetEnum, so its ordinal is always 0.
 */
package com.lanvino.common.uiframework.screens;

/**
 * Screen set of screen lists whose screens belong to no set.
 */
public enum DefaultScreenSet implements IScreenSetEnum {
    NONE
}

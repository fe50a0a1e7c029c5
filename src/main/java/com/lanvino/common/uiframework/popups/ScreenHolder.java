package com.lanvino.common.uiframework.popups;

/**
 * Something other than the activity's own containers that holds screens (a dialog, a pager);
 * the ScreenManager tells the screen where it is held.
 */
public interface ScreenHolder {
}

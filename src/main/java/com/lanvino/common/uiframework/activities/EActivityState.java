/*
 * The constants other than NONE match Activity's lifecycle callbacks of the same names; RESTARTED
 * stands for onRestart.
 */
package com.lanvino.common.uiframework.activities;

/**
 * The last lifecycle call an activity went through, as the ScreenManager records it.
 */
public enum EActivityState {
    NONE,
    CREATED,
    STARTED,
    RESTARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}

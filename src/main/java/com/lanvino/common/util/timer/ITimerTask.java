/*
 * Declares the one method a TimeoutTask calls, with no arguments or result.
 */
package com.lanvino.common.util.timer;

/**
 * The callback of a {@link TimeoutTask}, run on the main thread.
 */
public interface ITimerTask {

    void onTimeout();
}

/*
 * Runs one launcher start through AppDevice and prints where it ended. It asserts nothing, so it
 * fails only when the start throws, for example on AppDevice's timeout or a missing launcher
 * activity.
 */
package com.lanvino.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README, "Start"): Robolectric creates BriaApplication from the manifest, the
 * launcher activity opens, the start runs to its end, and the activity and screens it ends on are
 * printed after the start's log lines. Not a test: the name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDevice device = new AppDevice();
        device.start();
        System.out.println("START ENDED ON: " + device.describe());
    }
}

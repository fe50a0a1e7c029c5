/*
 * Starts the app in a job sandbox and checks the first run of the smart-watch detector by reading
 * its log tag through ShadowLog. The computation scheduler is wrapped so periodic work starts
 * without its initial delay. The app start then launches the detector, and the test waits until
 * the tag has logged something.
 */
package com.lanvino.common.modules.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * The smart-watch detector that the start runs: its first check (made at once here, not after a
 * minute) connects to Google Play services, which this device lacks, and so counts no wearable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.smartwatch")
public class SmartWatchDetectorJobTest {

    @After
    public void tearDown() {
        // Drops the scheduler handler so later tests get the unwrapped computation scheduler.
        RxJavaPlugins.reset();
    }

    @Test
    public void theFirstCheckFindsNoPlayServicesAndNoWearable() {
        RxJavaPlugins.setComputationSchedulerHandler(computation -> new Scheduler() {
            @Override
            public Worker createWorker() {
                return computation.createWorker();
            }

            @Override
            public Disposable schedulePeriodicallyDirect(Runnable run, long initialDelay, long period, TimeUnit unit) {
                // Keeps the period but forces the initial delay to zero, so the first check runs
                // at once; one-off work still goes through the plain worker.
                return computation.schedulePeriodicallyDirect(run, 0, period, unit);
            }
        });
        AppStartForJobTests.start();

        AppStartForJobTests.waitFor("the first check", () -> !detectorLog().isEmpty());
        List<String> log = detectorLog();
        // The wait ends on the first line, so this checks that the failed connection is the only
        // thing the tag had logged by then.
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("Failed to connect to Google APIs. "));
    }

    private static List<String> detectorLog() {
        // Keeps only the message text of each entry logged under the detector's tag, in logging
        // order.
        return ShadowLog.getLogsForTag(SmartWatchDetector.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}

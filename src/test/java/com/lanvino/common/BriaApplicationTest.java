package com.lanvino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lanvino.common.modules.BriaGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kotlin.Unit;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.die")
public class BriaApplicationTest {

    /** The end of the process: die() ends in System.exit, which is refused here and its status kept. */
    private static final class ProcessEnd extends SecurityManager {
        volatile Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void dieShutsThePartsDownInTheReverseOrderOfTheirCreation() {
        AppDevice device = new AppDevice();
        device.start();
        List<String> shutDown = new CopyOnWriteArrayList<>();
        // bDependsOnA creates a first, so a was registered for shutdown before it
        BriaGraph.INSTANCE.getBDependsOnA().setShutdownCallback(() -> {
            shutDown.add("bDependsOnA");
            return Unit.INSTANCE;
        });
        BriaGraph.INSTANCE.getA().setShutdownCallback(() -> {
            shutDown.add("a");
            return Unit.INSTANCE;
        });

        ProcessEnd processEnd = new ProcessEnd();
        System.setSecurityManager(processEnd);
        try {
            BriaApplication.getInstance().die();
            device.runUntil(() -> shutDown.size() == 2 && processEnd.status != null, "die()");
        } finally {
            System.setSecurityManager(null);
        }

        assertNull(device.current());
        assertEquals(List.of("bDependsOnA", "a"), shutDown);
        // a part the start created is shut down as well
        assertTrue(BriaGraph.INSTANCE.getImExecutorService().isShutdown());
        assertEquals(Integer.valueOf(0), processEnd.status);
        // the framework is torn down once: no receiver is unregistered a second time
        assertEquals(List.of(), ShadowLog.getLogsForTag("AppLifetimeReceivers").stream()
                .filter(item -> item.type == Log.ERROR).map(item -> item.msg).collect(Collectors.toList()));
    }
}

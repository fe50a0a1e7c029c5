/*
 * Starts the app with collaboration on and checks that a link with no conference in its path is
 * refused. parseLink returns null for it, and startCollaboration returns false and leaves no
 * monitored conference. No licensing is set here, and isCollabAvailable is still true.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A conference link that names no conference is refused before any collaboration account is made. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.joinconferencebylink")
public class JoinConferenceByLinkJobTest {

    @Test
    public void linkWithoutAConferenceIsRefused() throws InterruptedException {
        AppStartForJobTests.start();
        BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureCollaboration, true);
        CollaborationController controller = BriaGraph.INSTANCE.getCollaborationController();
        assertTrue(controller.isCollabAvailable());

        assertNull(controller.parseLink("https://collab.example.org"));
        // Starts within 4 s of the controller's making (or of the last start) count as a double tap.
        Thread.sleep(4100);
        assertFalse(controller.startCollaboration(Uri.parse("https://collab.example.org")));
        assertNull(controller.getMonitoredConference());
    }
}

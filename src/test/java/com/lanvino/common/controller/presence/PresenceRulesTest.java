/*
 * Checks presence values. It covers how the user's own presence is stored in and read back from a
 * settings entry, and which statuses count as online or offline. It also covers what note is shown
 * and which status stands for online under a branding flag. The settings singleton is destroyed
 * after each test, so values set here do not reach the next one.
 */
package com.lanvino.common.controller.presence;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Optional;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresenceRulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Settings.get(mContext).destroy();
    }

    @Test
    public void ownPresenceSavedInSettingsIsReadBackAndBadValuesFallBack() {
        Settings settings = Settings.get(mContext);
        OwnPresenceRepository repository = new OwnPresenceRepository(settings);

        // A note containing a "#" comes back unchanged, so reading the stored form does not split
        // on a single "#".
        repository.savePresenceToSettings(new OwnPresence(EPresenceStatus.Busy, "in a meeting #1"));
        OwnPresence read = repository.getPresenceFromSettings().getValue();
        assertSame(EPresenceStatus.Busy, read.getStatus());
        assertEquals("in a meeting #1", read.getRealPresenceNote());

        settings.set(ESetting.ImPresenceData, "999#!#!#note");
        // A status number that matches no enum value is read back as Unknown rather than failing.
        assertSame(EPresenceStatus.Unknown, repository.getPresenceFromSettings().getValue().getStatus());

        // A value holding only a number, with no separator and note after it, is not read as a
        // presence, so the Optional is empty.
        settings.set(ESetting.ImPresenceData, "3");
        Optional<OwnPresence> missing = repository.getPresenceFromSettings();
        assertFalse(missing.getHasValue());
    }

    @Test
    public void offlineStatusesAreNotOnlineAndAnEmptyNoteShowsTheStatus() {
        // Each of these statuses counts as not online for a buddy and as offline for the user's
        // own presence; the status name labels any failing case.
        for (EPresenceStatus status : new EPresenceStatus[]{EPresenceStatus.Offline, EPresenceStatus.AppearOffline,
                EPresenceStatus.Blocked, EPresenceStatus.PendingAuthorization, EPresenceStatus.Unknown}) {
            assertFalse(status.name(), new BuddyPresence(status, "").isStatusOnline());
            assertTrue(status.name(), new OwnPresence(status, "").isStatusOffline());
        }
        BuddyPresence away = new BuddyPresence(EPresenceStatus.Away, "");
        assertTrue(away.isStatusOnline());
        // An empty note falls back to the status's own localized text, while a non-empty note is
        // shown as given.
        assertEquals(EPresenceStatus.Away.getString(mContext), away.getPresenceNote(mContext));
        assertEquals("back at 3", new BuddyPresence(EPresenceStatus.Away, "back at 3").getPresenceNote(mContext));
    }

    @Test
    public void onlineStatusIsConnectedOnlyForGenband() {
        Settings settings = Settings.get(mContext);
        settings.set(ESetting.FeatureGenband, false);
        // The online status depends only on the branding flag read from settings: off gives
        // Available, on gives Connected.
        assertSame(EPresenceStatus.Available, EPresenceStatus.getBrandedOnlineStatus(settings));
        settings.set(ESetting.FeatureGenband, true);
        assertSame(EPresenceStatus.Connected, EPresenceStatus.getBrandedOnlineStatus(settings));
    }
}

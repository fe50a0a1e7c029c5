/*
 * Checks the app's settings store on a Robolectric application context. Settings.get returns the
 * current instance, and destroy ends it, so the next get reads the stored values afresh; the tests
 * use this pair to check persistence. They also check that observers hear only real changes and
 * that transactions are announced in one batch. Last, each owner keeps its own values, and
 * switching owner is both announced and persisted. tearDown destroys the instance so no test sees
 * another's in-memory state.
 */
package com.lanvino.common.controller.settings.core;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest
{
    /**
     * The Robolectric application context. Every Settings.get call and the raw SharedPreferences
     * check use it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Ends the instance after each test, so the next test's Settings.get starts from the store
        // instead of from values held in memory.
        Settings.get(mContext).destroy();
    }

    @Test
    public void valuesPersistAcrossInstancesAndUnsetOnesKeepTheirDefault()
    {
        Settings settings = Settings.get(mContext);
        // Nothing has been set yet, so these are the defaults: ImPresence true and TrialDays "0".
        assertTrue(settings.getBool(ESetting.ImPresence));
        assertEquals("0", settings.getStr(ESetting.TrialDays));

        settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:8080/prov");
        settings.set(ESetting.SIPPortStart, 5070);
        settings.set(ESetting.QuickResponses, Arrays.asList("On my way", "Call you back"));
        // An EnumMap keyed by GUI element; it is stored as one map-valued setting.
        Map<EGuiElement, EGuiVisibility> visibilities = new EnumMap<>(EGuiElement.class);
        visibilities.put(EGuiElement.Accounts, EGuiVisibility.Hidden);
        settings.set(ESetting.GuiVisibilities, visibilities);
        settings.set(ESetting.ProvisioningPassword, "secret");
        // Ends this instance, so the get below has to read back what was stored.
        settings.destroy();

        Settings reread = Settings.get(mContext);
        assertEquals("http://127.0.0.1:8080/prov", reread.getStr(ESetting.ProvisioningServerUrl));
        assertEquals(5070, reread.getInt(ESetting.SIPPortStart));
        // Lists and maps are read back through their element types, and list order is kept.
        assertEquals(Arrays.asList("On my way", "Call you back"), reread.getList(ESetting.QuickResponses, String.class));
        assertEquals(EGuiVisibility.Hidden, reread.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class).get(EGuiElement.Accounts));
        assertEquals("secret", reread.getStr(ESetting.ProvisioningPassword));
        // The raw value is looked up in the "settings" preferences file under the enum constant's
        // name. An empty default is used if it is absent.
        String stored = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(ESetting.ProvisioningPassword.name(), "");
        // The stored form must not contain the password as plain text, although getStr above
        // returns it in clear.
        assertFalse(stored.contains("secret"));
    }

    @Test
    public void observersAreToldOfChangedSettingsOnlyAndTransactionsCommitTogether()
    {
        Settings settings = Settings.get(mContext);
        final List<Set<ESetting>> all = new ArrayList<>();
        final List<Set<ESetting>> filtered = new ArrayList<>();
        // Copies each batch, since the set passed to an observer may be reused after the call.
        ISettingsObserver allObserver = changed -> all.add(EnumSet.copyOf(changed));
        ISettingsObserver filteredObserver = changed -> filtered.add(EnumSet.copyOf(changed));
        // The observers are held in local variables for the whole test, and the test expects them
        // to keep being called through the attachWeak methods.
        settings.attachWeakObserver(allObserver);
        // This observer hears only changes that involve Sms.
        settings.attachWeakObserver(filteredObserver, EnumSet.of(ESetting.Sms));

        // Setting a value equal to the current one, here the default true, records no change and
        // calls no observer.
        settings.set(ESetting.ImPresence, true);   // same as the default: no change
        settings.set(ESetting.ImPresence, false);
        // Exactly one batch so far, holding ImPresence; no Sms change, so the filtered list stays
        // empty.
        assertEquals(Arrays.asList(EnumSet.of(ESetting.ImPresence)), all);
        assertTrue(filtered.isEmpty());

        Settings.Transaction transaction = settings.startTransaction();
        transaction.set(ESetting.Sms, false);
        transaction.set(ESetting.ForwardToNumber, "5551234");
        // A transaction reads back its own pending values.
        assertEquals("5551234", transaction.getStr(ESetting.ForwardToNumber));
        // The store keeps its old value until the transaction commits.
        assertTrue(settings.getBool(ESetting.Sms));
        transaction.commitUpdates();

        assertFalse(settings.getBool(ESetting.Sms));
        assertEquals("5551234", settings.getStr(ESetting.ForwardToNumber));
        // A commit is announced as a single batch holding every setting it changed: index 1 is the
        // second batch seen by the unfiltered observer.
        assertEquals(EnumSet.of(ESetting.Sms, ESetting.ForwardToNumber), all.get(1));
        // The filtered observer gets the batch once, reduced to the settings it asked for.
        assertEquals(Arrays.asList(EnumSet.of(ESetting.Sms)), filtered);

        settings.detachObserver(allObserver);
        settings.set(ESetting.Sms, true);
        // The detached observer gets nothing more and stays at two batches.
        assertEquals(2, all.size());
    }

    @Test
    public void eachOwnerHasItsOwnValuesAndOwnerObserversAreToldOfTheSwitch()
    {
        Settings settings = Settings.get(mContext);
        // "100" is the value kept by the default owner, checked again after switching back at the
        // end.
        settings.set(ESetting.ForwardToNumber, "100");
        final int[] switches = {0};
        ISettingsOwnerObserver ownerObserver = () -> switches[0]++;
        settings.attachWeakOwnerObserver(ownerObserver);

        // Opens a transaction on alice's values. Nothing is written or announced until
        // commitUpdatesAndSetOwner.
        Settings.OwnerTransaction login = settings.startOwnerTransaction(mContext, "alice");
        login.set(ESetting.ForwardToNumber, "200");
        // alice has no values of her own yet, so an unset string reads as "".
        assertEquals("", login.getStr(ESetting.ProvisioningUsername));
        login.commitUpdatesAndSetOwner();

        // The owner switch is announced exactly once, to the owner observer.
        assertEquals(1, switches[0]);
        assertEquals("alice", settings.getOwner());
        assertEquals("200", settings.getStr(ESetting.ForwardToNumber));
        settings.destroy();
        // The owner and that owner's values survive a destroy and a fresh get.
        assertEquals("alice", Settings.get(mContext).getOwner());
        assertEquals("200", Settings.get(mContext).getStr(ESetting.ForwardToNumber));

        // Switching to the empty owner brings back the default owner's values, so ForwardToNumber
        // reads "100" again.
        Settings.get(mContext).setOwner(mContext, "");
        assertEquals("100", Settings.get(mContext).getStr(ESetting.ForwardToNumber));
    }
}

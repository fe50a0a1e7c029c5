/*
 * Checks the v1 settings encoder in two ways: encrypting and decrypting a secret, and escaping a
 * value so that it can contain the separator and escape prefix it is joined with. Both tests run
 * under Robolectric with a plain Application.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** Secrets at rest (chat-room passwords, encrypted settings) and the escaping of joined v1 values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStringEncoder_v1Test
{
    @Test
    public void secretsRoundTripAndOnlyTheirEncryptedFormDecrypts()
    {
        String first = SettingsStringEncoder_v1.encrypt("room pass");
        String second = SettingsStringEncoder_v1.encrypt("room pass");
        assertFalse(first.contains("room pass"));
        // Two encryptions of the same text differ, so each output carries something that changes
        // per call, and decrypt must still undo both.
        assertNotEquals(first, second);
        assertEquals("room pass", SettingsStringEncoder_v1.decrypt(first));
        assertEquals("room pass", SettingsStringEncoder_v1.decrypt(second));
        // Text that never came out of encrypt gives null, not the input back.
        assertNull(SettingsStringEncoder_v1.decrypt("not encrypted"));
    }

    @Test
    public void escapedSeparatorsAndPrefixesComeBackUnchanged()
    {
        // The value holds the separator once and the prefix twice, once at the very end, so
        // decoding must tell escaped prefixes from literal ones.
        String value = "a|b%%1c%%";
        String encoded = SettingsStringEncoder_v1.encodeSeparator(value, "|", "%%");
        assertFalse(encoded.contains("|"));
        assertEquals(value, SettingsStringEncoder_v1.decodeSeparator(encoded, "|", "%%"));
    }
}

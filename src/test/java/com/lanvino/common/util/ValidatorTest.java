/*
 * Checks Validator's accept and refuse rules and SipUri.parseSipContact against fixed strings.
 * Every call is static, so no test shares state with another. The dialer and incoming-call tests
 * use the classes as their callers do: a dialed string passes if either the user-name or the
 * phone-number rule accepts it, and a parsed user name is then validated.
 */
package com.lanvino.common.util;

import android.app.Application;

import com.lanvino.common.util.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidatorTest {

    /** The dialer's check: a number must pass as a user name or a phone number. */
    @Test
    public void dialerAcceptsNumbersAndUserNamesOnly() {
        for (String dialed : new String[]{"+1 (604) 555-1234", "alice", "alice@example.com", "*98#", "1234p567"}) {
            // The dialed string is the assertion message, so a failure names the input that was
            // wrongly accepted.
            assertTrue(dialed, Validator.isValidUserName(dialed) || Validator.isValidPhoneNumber(dialed));
        }
        for (String dialed : new String[]{"", "john smith", "a@b@c", "<sip:x>"}) {
            assertFalse(dialed, Validator.isValidUserName(dialed) || Validator.isValidPhoneNumber(dialed));
        }
    }

    /** An incoming call's remote user is parsed from the contact, then checked (else a 400 answers it). */
    @Test
    public void incomingCallUserFromContact() {
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact("\"Alice\" <sip:alice.b@example.com:5061;transport=tls>");
        assertEquals("alice.b", infos.userName);
        assertEquals("example.com", infos.domain);
        assertTrue(Validator.isValidUserName(infos.userName));

        // Parsing does not throw on the space; it is the user name it yields that fails
        // validation.
        infos = SipUri.parseSipContact("<sip:bad user@example.com>");
        assertFalse(Validator.isValidUserName(infos.userName));

        // A tel: URI has no host, so the number becomes the user name and the domain is empty, not
        // null.
        infos = SipUri.parseSipContact("tel:+16045551234");
        assertEquals("+16045551234", infos.userName);
        assertEquals("", infos.domain);

        // With no user part the name is empty, and the IPv6 host keeps its brackets but loses the
        // port.
        infos = SipUri.parseSipContact("sip:[2001:db8::1]:5060");
        assertEquals("", infos.userName);
        assertEquals("[2001:db8::1]", infos.domain);
    }

    @Test
    public void phoneNumberRules() {
        assertTrue(Validator.isValidPhoneNumber("604.555.1234"));
        assertTrue(Validator.isValidPhoneNumber("+44 20 7946 0958"));
        assertTrue(Validator.isValidPhoneNumber("5551234,,42#"));
        // Letters, a + after the first character and a leading pause p are all refused.
        assertFalse(Validator.isValidPhoneNumber("555-CALL"));
        assertFalse(Validator.isValidPhoneNumber("12+34"));
        assertFalse(Validator.isValidPhoneNumber("p123"));

        // The number is trimmed and its spaces, brackets and dashes are removed, so " +1 (604)
        // 555-1234 " gives "+16045551234"; an address is only trimmed, and null gives "".
        assertEquals("+16045551234", Validator.getSanitizedPhoneNumber(" +1 (604) 555-1234 "));
        assertEquals("alice@example.com", Validator.getSanitizedPhoneNumber(" alice@example.com "));
        assertEquals("", Validator.getSanitizedPhoneNumber(null));
        // Only digits, +, * and # are kept: "tel:+1-604 ext*#" loses its letters, colon, dash and
        // space, leaving "+1604*#".
        assertEquals("+1604*#", Validator.getNumericPhoneNumber("tel:+1-604 ext*#"));
        assertEquals("", Validator.getNumericPhoneNumber("alice"));

        assertTrue(Validator.isNumeric("+15551234"));
        // Separators and the empty string are not numeric, and digits with +, brackets and spaces
        // contain no characters.
        assertFalse(Validator.isNumeric("555-1234"));
        assertFalse(Validator.isNumeric(""));
        assertTrue(Validator.containsCharacters("call bob"));
        assertFalse(Validator.containsCharacters("+1 (604) 555"));
    }

    @Test
    public void emergencyNumbersAreComparedWithoutLayout() {
        // Layout is removed on both sides, so "1-1-2" matches "112", but the whole number must
        // match, so "9110" is not "911".
        final List<String> emergency = Arrays.asList("911", "1-1-2");
        assertTrue(Validator.isEmergencyNumber(emergency, "9 1 1"));
        assertTrue(Validator.isEmergencyNumber(emergency, "112"));
        assertFalse(Validator.isEmergencyNumber(emergency, "9110"));
        assertFalse(Validator.isEmergencyNumber(null, "911"));
        assertFalse(Validator.isEmergencyNumber(Collections.emptyList(), "911"));
    }

    @Test
    public void userAtDomainRule() {
        // With find(), a port after the host and dots or hyphens inside the host pass; an empty
        // side of the @, a space or a host starting with a hyphen do not.
        assertTrue(Validator.PATTERN_USER_AT_DOMAIN.matcher("alice@example.com").find());
        assertTrue(Validator.PATTERN_USER_AT_DOMAIN.matcher("1234@10.0.0.1:5060").find());
        assertTrue(Validator.PATTERN_USER_AT_DOMAIN.matcher("bob.smith@sip-1.example.org").find());
        assertFalse(Validator.PATTERN_USER_AT_DOMAIN.matcher("alice").find());
        assertFalse(Validator.PATTERN_USER_AT_DOMAIN.matcher("alice@").find());
        assertFalse(Validator.PATTERN_USER_AT_DOMAIN.matcher("@example.com").find());
        assertFalse(Validator.PATTERN_USER_AT_DOMAIN.matcher("alice@exa mple.com").find());
        assertFalse(Validator.PATTERN_USER_AT_DOMAIN.matcher("alice@-example.com").find());

        assertTrue(Validator.isValidUserName("alice_01"));
        // A % must be followed by two hex digits.
        assertTrue(Validator.isValidUserName("a%20b"));
        assertFalse(Validator.isValidUserName("a%2"));
    }

    @Test
    public void addressRules() {
        // Only 10, 172.16 to 172.31 and 192.168 count, a :port suffix is allowed, and each octet
        // must be at most 255.
        assertTrue(Validator.isPrivateIpv4("10.1.2.3"));
        assertTrue(Validator.isPrivateIpv4("172.31.255.1:5060"));
        assertTrue(Validator.isPrivateIpv4("192.168.0.10"));
        assertFalse(Validator.isPrivateIpv4("172.32.0.1"));
        assertFalse(Validator.isPrivateIpv4("8.8.8.8"));
        assertFalse(Validator.isPrivateIpv4("10.0.0.256"));
        assertFalse(Validator.isPrivateIpv4("sip.example.com"));

        assertTrue(Validator.isValidIpv6Address("2001:db8::1"));
        assertTrue(Validator.isValidIpv6Address("::1"));
        assertTrue(Validator.isValidIpv6Address("::ffff:192.168.0.1"));
        assertTrue(Validator.isValidIpv6Address("1:2:3:4:5:6:7:8"));
        assertFalse(Validator.isValidIpv6Address("1:2:3:4:5:6:7:8:9"));
        assertFalse(Validator.isValidIpv6Address("1::2::3"));
        assertFalse(Validator.isValidIpv6Address("12345::1"));
        assertFalse(Validator.isValidIpv6Address("192.168.0.1"));

        // The host must be anonymous too: an anonymous user at a real domain is not enough.
        assertTrue(Validator.isAnonymousAddress("sip:anonymous@anonymous.invalid"));
        assertFalse(Validator.isAnonymousAddress("sip:anonymous@example.com"));
    }
}

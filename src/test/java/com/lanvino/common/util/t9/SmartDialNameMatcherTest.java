/*
 * Checks how SmartDialNameMatcher matches a digit query on a keypad against names, numbers and
 * softphone addresses, and the positions it reports.
 */
package com.lanvino.common.util.t9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class SmartDialNameMatcherTest {

    @Test
    public void nameMatchesFromWordStartsAndAcrossWords() {
        // "smi" = 764 from the start of the second word.
        SmartDialNameMatcher smith = new SmartDialNameMatcher("764");
        assertTrue(smith.matchesName("John Smith"));
        // Positions run from an inclusive start to an exclusive end: "Smith" starts at 5, so "Smi"
        // covers 5 to 8.
        assertEquals(Arrays.asList(new SmartDialMatchPosition(5, 8)), smith.getMatchPositions());

        // "j" + "smith": the first letter of the first word, then the second word.
        SmartDialNameMatcher initials = new SmartDialNameMatcher("576484");
        // J is 5 and S, M, I, T, H are 7, 6, 4, 8, 4, so the second position, 5 to 10, covers all
        // of "Smith".
        assertTrue(initials.matchesName("John Smith"));
        assertEquals(Arrays.asList(new SmartDialMatchPosition(0, 1), new SmartDialMatchPosition(5, 10)),
                initials.getMatchPositions());

        // Accents are ignored; the middle of a word does not start a match.
        assertTrue(new SmartDialNameMatcher("3").matchesName("Émile"));
        assertFalse(new SmartDialNameMatcher("84").matchesName("John Smith"));
        assertFalse(new SmartDialNameMatcher("5").matchesName(null));
    }

    @Test
    public void numberAndSoftphoneMatchSkippingFormatting() {
        SmartDialNameMatcher matcher = new SmartDialNameMatcher("5551");
        // "(555) 123": the range covers the bracket and space inside the match.
        assertEquals(new SmartDialMatchPosition(1, 7), matcher.matchesNumber("(555) 123"));
        // After 555 comes 0, not 1, so nothing matches and null is returned.
        assertNull(matcher.matchesNumber("555-0199"));
        assertNull(matcher.matchesSoftphone(null));

        // "alice" = 25423 in "bob.alice@example.com".
        assertEquals(new SmartDialMatchPosition(4, 9),
                new SmartDialNameMatcher("25423").matchesSoftphone("bob.alice@example.com"));
    }
}

/*
 * Checks PhoneNumberUtils with the region taken from a SIM whose country is us. It covers
 * normalizing to digits with a leading +, switching between national and international display
 * forms, and E.164 conversion. It also covers formatting that is ready only after a background
 * load, and number matching in its default and legacy modes.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilsTest {

    @Before
    public void setUp() {
        // The region comes from the SIM, read once.
        Context app = RuntimeEnvironment.getApplication();
        // Set before any PhoneNumberUtils call so that the US region is the one read; every
        // expected value below assumes it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    @Test
    public void normalizesFormatsAndMatchesNumbers() throws Exception {
        // Spaces, brackets and dashes are dropped, and so is the post-dial part after the comma:
        // +1 (650) 253-0000,123 gives +16502530000.
        assertEquals("+16502530000", PhoneNumberUtils.normalizeNumber("+1 (650) 253-0000,123"));
        // The display number is the other form: international for a national one, and back.
        assertEquals("+16502530000", PhoneNumberUtils.toDisplayNumber("6502530000"));
        assertEquals("6502530000", PhoneNumberUtils.toDisplayNumber("+16502530000"));
        // Dots are dropped and the US country code is added: 650.253.0000 gives +16502530000.
        assertEquals("+16502530000", PhoneNumberUtils.toE164("650.253.0000"));

        // The first call may start the formatter's load and give the number back as it came.
        String formatted = PhoneNumberUtils.getFormattedNumber("6502530000");
        // Polls at most 500 times, 10 ms apart (about 5 seconds), while the result is still the
        // unformatted input.
        for (int i = 0; i < 500 && formatted.equals("6502530000"); i++) {
            Thread.sleep(10);
            formatted = PhoneNumberUtils.getFormattedNumber("6502530000");
        }
        assertEquals("(650) 253-0000", formatted);

        assertTrue(PhoneNumberUtils.numbersMatch("+1 650-253-0000", "(650) 253-0000"));
        assertFalse(PhoneNumberUtils.numbersMatch("+1 650-253-0000", "(650) 253-0001"));
    }

    @Test
    public void displayNumbersAreOnlyGivenForValidNumbersOfTheRegion() {
        // A +44 number is not of the US region and 12 is too short, so both give null.
        assertNull(PhoneNumberUtils.toDisplayNumber("+442070313000"));
        assertNull(PhoneNumberUtils.toDisplayNumber("12"));
        assertEquals("(650) 253-0000", PhoneNumberUtils.toDisplayNumber("(650) 253-0000"));
        // Text that is not a number comes back unchanged.
        assertEquals("Anna", PhoneNumberUtils.getFormattedNumber("Anna"));
    }

    @Test
    public void legacyMatchingComparesNetworkPortionsThenPostDialParts() {
        assertTrue(PhoneNumberUtils.numbersMatch(null, null));
        assertFalse(PhoneNumberUtils.numbersMatch(null, "6502530000"));
        // The third argument true selects legacy matching. There the +1 prefix does not stop a
        // match, but post-dial parts must agree: if they differ (,12 against ,13) or appear on one
        // side only, the numbers do not match.
        assertTrue(PhoneNumberUtils.numbersMatch("650-253-0000", "+1 6502530000", true));
        assertFalse(PhoneNumberUtils.numbersMatch("650-253-0000,12", "6502530000,13", true));
        assertFalse(PhoneNumberUtils.numbersMatch("650-253-0000", "6502530000,12", true));
        assertFalse(PhoneNumberUtils.numbersMatch("650-253-0000", "650-253-0001", true));
    }
}

/*
 * Checks that StringFormatter.getFormatter finds each formatter by name and that each one turns
 * its input into the expected output. The Korean particle formatters depend on the default locale.
 * The instance reads the default locale when it is built, and tearDown puts it back, so a locale
 * set inside one test does not leak into the next.
 */
package com.qualavik.appframework.data;

// String formatters.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualavik.appframework.data.formatter.StringFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StringFormatterTest {

    /**
     * Read when the test instance is built, which is before any test body changes the default
     * locale.
     */
    Locale saved = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /**
     * An unknown name would throw NullPointerException here, because getFormatter returns null for
     * it. The lookup test checks that case directly instead.
     */
    static String format(String name, String value) {
        return StringFormatter.getFormatter(name).format(value);
    }

    @Test
    public void theAppsFormattersAreRegisteredByName() {
        assertEquals("-1,005,000", format("comma", "-1005000"));
        assertEquals("0", format("comma", "0"));
        assertEquals("9,876,543,210", format("comma", "9876543210"));
        assertEquals("rune", format("lower", "RuNe"));
        assertEquals("RUNE", format("upper", "RuNe"));
        assertNull(StringFormatter.getFormatter("nosuch"));
    }

    @Test
    public void koreanParticlesFollowTheLastSyllable() {
        // With the Korean default locale, a word ending in an open syllable takes 가, 는 or 를, and a
        // word ending in a final consonant takes 이, 은 or 을. Latin text such as rune gets 를.
        Locale.setDefault(Locale.KOREA);
        assertEquals("사과가", format("iga", "사과"));
        assertEquals("책이", format("iga", "책"));
        assertEquals("사과는", format("eunnun", "사과"));
        assertEquals("책은", format("eunnun", "책"));
        assertEquals("사과를", format("eulrul", "사과"));
        assertEquals("책을", format("eulrul", "책"));
        assertEquals("rune를", format("eulrul", "rune"));

        // Under a US default locale, iga returns the word unchanged.
        Locale.setDefault(Locale.US);
        assertEquals("책", format("iga", "책"));
    }
}

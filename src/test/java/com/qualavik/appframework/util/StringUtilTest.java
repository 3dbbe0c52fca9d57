/*
 * Checks the framework StringUtil's number parsing, comma lists, Hangul and language checks,
 * partial matching and CSV tokenizing. It also checks app.util.StringUtil's key=value lookup,
 * trimming and UTF-8 file and stream reading. Bad input is expected to yield 0 or the given
 * default rather than an exception.
 */
package com.qualavik.appframework.util;

// Strings: the framework's StringUtil and app.util.StringUtil.

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void numbersListsAndHangul() {
        // "1.5" is not a whole number, so parseLong returns 0, and parseFloat on "x" returns the
        // supplied 2.5.
        assertEquals(0, StringUtil.parseLong("1.5"));
        assertEquals(2.5f, StringUtil.parseFloat("x", 2.5f), 0);
        assertEquals(-12, StringUtil.parseInt("-12"));
        assertEquals("1,234", StringUtil.getCommaNumber(1234));
        // The commas are removed before parsing, while "1,2a" still has a letter and so gives the
        // default -1.
        assertEquals(1234567, StringUtil.getStringCommaNumber("1,234,567", 0));
        assertEquals(-1, StringUtil.getStringCommaNumber("1,2a", -1));
        assertEquals("a,b", StringUtil.getCommaStringForArray(new String[] {"a", "b"}));
        // The empty item between the two commas is kept, but the trailing comma adds no item, so
        // the result has three entries.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.getStringArrayForCommadString("a,,b,"));
        assertTrue(StringUtil.containsString("fire,ice,wind", "ice", 0));
        // Only whole comma-separated items count, so "dice" and "iceice" don't contain the item
        // "ice".
        assertFalse(StringUtil.containsString("fire,dice", "ice", 0));
        assertFalse(StringUtil.containsString("fire,iceice", "ice", 0));
        assertTrue(StringUtil.hasEmptyString("a", ""));
        assertFalse(StringUtil.areEmptyStrings("", "b"));
        assertTrue(StringUtil.isEqual(null, null));
        // Counts as true when the syllable has a final consonant: 각 ends in one and 가 does not.
        assertTrue(StringUtil.hasLetterBottom("각"));
        assertFalse(StringUtil.hasLetterBottom("가"));
        // Hangul adds ko-KR ahead of en-US, which the Latin letters add.
        assertEquals(List.of("ko-KR", "en-US"), StringUtil.getLangCodesFromText("한국어 글 ab"));
        assertTrue(StringUtil.isPartialMatch("Rune Master", "mas"));
        // The lowercase and capitalised queries both match "Master", so the match ignores case.
        assertTrue(StringUtil.isPartialMatch("Rune Master", "Mas"));
    }

    @Test
    public void csvRowsWithQuotesAndLineEnds() {
        // The leading byte-order mark is dropped, doubled quotes become one quote, CRLF and LF
        // both end a row, a quoted comma stays inside its field, and the last row counts even with
        // no line end.
        String[][] rows = StringUtil.tokenizeCSVText("\ufeffname,say \"\"hi\"\"\r\nice,\"a,b\"\nlast");

        assertArrayEquals(new String[] {"name", "say \"hi\""}, rows[0]);
        assertArrayEquals(new String[] {"ice", "a,b"}, rows[1]);
        assertArrayEquals(new String[] {"last"}, rows[2]);
        assertEquals(3, rows.length);
        // The quoted field here opens the row, where the earlier case had it after a comma.
        assertArrayEquals(new String[] {"say \"hi\"", "x"}, StringUtil.tokenizeCSVText("\"say \"\"hi\"\"\",x")[0]);
    }

    @Test
    public void theAppsStringUtilReadsParamsFilesAndTrims() throws Exception {
        // Pairs are separated by ';' and split at '=', and a missing key gives the default.
        assertEquals("2", app.util.StringUtil.getStringValue("a=1;b=2", "b", null));
        assertEquals("1", app.util.StringUtil.getStringValue("a=1;b=2", "a", null));
        assertEquals("none", app.util.StringUtil.getStringValue("a=1", "c", "none"));
        assertEquals("y", app.util.StringUtil.trim("xyx", "yx"));
        assertEquals("rune", app.util.StringUtil.trim("--rune**", "-*"));

        File file = tmp.newFile();
        // Each "룬 " is four bytes in UTF-8, so the file holds 20,000 bytes of multi-byte text.
        String text = "룬 ".repeat(5000);
        Files.writeString(file.toPath(), text);
        assertEquals(text, app.util.StringUtil.readFromUTF8File(file.getPath()));
        // A file that doesn't exist is read as an empty string, not an error.
        assertEquals("", app.util.StringUtil.readFromUTF8File(tmp.getRoot() + "/missing"));
        assertEquals(text, app.util.StringUtil.readFromUTF8Stream(Files.newInputStream(file.toPath()), 16));
    }
}

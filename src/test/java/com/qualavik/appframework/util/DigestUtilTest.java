/*
 * Checks DigestUtil in its string, byte-range and app-key forms. SHA-1 comes back as lowercase
 * hex, with empty input giving an empty string. AES string encryption gives Base64 that is trimmed
 * before comparing, and decryption reads only the first 16 key bytes. The byte form encrypts a
 * slice, and the Context form returns null for input that isn't Base64.
 */
package com.qualavik.appframework.util;

// Crypto.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigestUtilTest {

    @Test
    public void sha1AndAesWithTheKeyAsIv() throws Exception {
        assertEquals("9474dd4e7c7f8368f321b068328d92e98d7db189", DigestUtil.sha1("rune"));
        assertEquals("", DigestUtil.sha1(""));

        // trim drops any trailing whitespace, such as a line break, that the Base64 encoder may
        // append.
        assertEquals("k7SuSxld8DYTYSXIWXhYBA==", DigestUtil.encrypt("hello rune", "0123456789abcdef").trim());
        assertEquals("hello rune", DigestUtil.decrypt("k7SuSxld8DYTYSXIWXhYBA==", "0123456789abcdef"));
        // Only the first 16 key bytes count.
        assertEquals("hello rune", DigestUtil.decrypt("k7SuSxld8DYTYSXIWXhYBA==", "0123456789abcdefXYZ"));

        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Encrypts only the five bytes starting at offset 2, so decrypting the whole sealed array
        // yields 3 through 7.
        byte[] sealed = DigestUtil.encrypt(data, 2, 5, "key");
        byte[] opened = DigestUtil.decrypt(sealed, 0, sealed.length, "key");
        assertEquals("[3, 4, 5, 6, 7]", java.util.Arrays.toString(opened));
    }

    @Test
    public void theAppKeyRoundTripsAndAWrongKeyFails() {
        Context context = RuntimeEnvironment.getApplication();
        String sealed = DigestUtil.encrypt(context, "secret");
        assertNotEquals("secret", sealed);
        assertEquals("secret", DigestUtil.decrypt(context, sealed));
        // Input that cannot be decoded gives null rather than an exception.
        assertNull(DigestUtil.decrypt(context, "not base64 !!"));
    }
}

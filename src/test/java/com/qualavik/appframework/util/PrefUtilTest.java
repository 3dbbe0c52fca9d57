/*
 * Checks that PrefUtil keeps two stores apart. The setXxxValue calls write a plain store and the
 * setConfigXxx calls write a config store, and each store's typed getters hand back the given
 * default when a key is absent. removeValue and removeConfigValue each drop a key from their own
 * store. clearAll empties only the plain store, and the config store named CONFIG_PREF_NAME keeps
 * its entries.
 */
package com.qualavik.appframework.util;

// Preferences.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilTest {

    @Test
    public void defaultAndConfigValuesAreKeptApartAndTyped() {
        Context context = RuntimeEnvironment.getApplication();
        // A clean cache: it keeps the first test's preference objects for the whole run.
        PrefUtil.prefMap.clear();
        PrefUtil.setStrValue(context, "pref.s", "text");
        PrefUtil.setIntValue(context, "pref.i", 42);
        // 1L << 40 is beyond int range, so reading it back proves the long is stored whole.
        PrefUtil.setLongValue(context, "pref.l", 1L << 40);
        PrefUtil.setFloatValue(context, "pref.f", 2.5f);
        PrefUtil.setBoolValue(context, "pref.b", true);
        PrefUtil.setConfigString(context, "cfg.s", "kept");
        PrefUtil.setConfigLong(context, "cfg.l", 9L);
        PrefUtil.setConfigBool(context, "cfg.b", true);
        PrefUtil.setConfigFloat(context, "cfg.f", 0.5f);

        assertEquals("text", PrefUtil.getStrValue(context, "pref.s", null));
        assertEquals(42, PrefUtil.getIntValue(context, "pref.i", 0));
        assertEquals(1L << 40, PrefUtil.getLongValue(context, "pref.l", 0));
        assertEquals(2.5f, PrefUtil.getFloatValue(context, "pref.f", 0), 0);
        assertTrue(PrefUtil.getBoolValue(context, "pref.b", false));
        // "pref.s" was written only to the plain store, so the config lookup finds nothing and
        // returns the default.
        assertEquals("fallback", PrefUtil.getConfigString(context, "pref.s", "fallback"));
        assertEquals(0.5f, PrefUtil.getConfigFloat(context, "cfg.f", 0), 0);

        PrefUtil.removeValue(context, "pref.i");
        PrefUtil.removeConfigValue(context, "cfg.l");
        // Once the key is removed, the getter falls back to the passed default of -1 instead of
        // the old 42.
        assertEquals(-1, PrefUtil.getIntValue(context, "pref.i", -1));
        assertEquals(-1, PrefUtil.getConfigLong(context, "cfg.l", -1));

        PrefUtil.clearAll(context);
        assertEquals("none", PrefUtil.getStrValue(context, "pref.s", "none"));
        assertFalse(PrefUtil.getBoolValue(context, "pref.b", false));
        assertEquals("kept", PrefUtil.getConfigString(context, "cfg.s", null));
        assertTrue(PrefUtil.getConfigBool(context, "cfg.b", false));
        // Reads the config file through SharedPreferences directly, so the check doesn't rest on
        // the preference objects PrefUtil holds in prefMap.
        assertTrue(context.getSharedPreferences(PrefUtil.CONFIG_PREF_NAME, Context.MODE_PRIVATE).contains("cfg.s"));
    }
}

/*
 * Robolectric tests of MyApplication start-up and logout. The first test checks what start-up sets
 * in the framework: the config file, language, udid, log tag, display scaling, API URL, error
 * strings, notification channel, string formatters and analytics. The second registers observers
 * for events 10002 and 10003. It checks that logout clears the default prefs between those two
 * events while config prefs survive.
 */
package com.ValteVik;

// Start-up and logout.

import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.data.formatter.StringFormatter;
import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.util.DisplayUtil;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startUpSetsUpTheFrameworkForTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        AppInstance inst = AppInstance.getInstance();

        assertTrue(PrefUtil.configFilename.endsWith("/shared_prefs/Config.xml"));
        assertEquals("en", inst.getLangType());
        assertEquals("en", PrefUtil.getConfigString(app, "langType", null));
        // Start-up fills the udid asynchronously; once set, it must equal the value stored in
        // openudid_prefs.
        waitUntil(() -> inst.getUdId() != null);
        assertEquals(inst.getUdId(), app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));

        assertEquals("RuneMaster_Alarm", Logger.TAG_ALARM);
        // PixelFromDP rounds dp times density: with density 1.5, 10 dp gives 15 px.
        assertEquals(Math.round(10 * app.getResources().getDisplayMetrics().density), DisplayUtil.PixelFromDP(10));
        assertTrue(inst.getAPIUrl("ServiceLog").endsWith("/api/ServiceLog"));
        // Code 2 maps to the server-error string; code 4 has no string and gives null.
        assertEquals(app.getString(com.ValteVik.RMSingle.R.string.json_err_server_error), inst.getAppResString(2));
        assertNull(inst.getAppResString(4));

        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("default");
        assertEquals("Notices", channel.getName().toString());
        assertEquals("1,234", StringFormatter.getFormatter("comma").format("1234"));
        assertEquals("ABC", StringFormatter.getFormatter("upper").format("abc"));

        // The Facebook analytics adapter is registered: its events reach the app-event log.
        AnalyticsManager.getInstance().reportEvent("start_check", new Bundle());
        // The event counts as reported when a line under the AppEventsLogger tag starts with its
        // name.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.startsWith("start_check")));
    }

    @Test
    public void logoutAnnouncesClearsDefaultPrefsAndKeepsConfig() {
        Context app = RuntimeEnvironment.getApplication();
        PrefUtil.setStrValue(app, "memberUid", "m-1");
        PrefUtil.setConfigString(app, "FCMToken", "token-1");
        List<String> seen = new ArrayList<>();
        // Each observer records memberUid as it stands when its event fires.
        EventDispatcher.getInstance().registerObserver(10002, (id, data) -> seen.add("pre:" + PrefUtil.getStrValue(app, "memberUid", null)));
        EventDispatcher.getInstance().registerObserver(10003, (id, data) -> seen.add("post:" + PrefUtil.getStrValue(app, "memberUid", null)));
        // Non-null before logout, so the later null shows that logout cleared it.
        assertNotNull(((MyApplication) app).getMemberUid());

        AppInstance.getInstance().logout();

        // 10002 fires before the default prefs are cleared and 10003 after.
        assertEquals(List.of("pre:m-1", "post:null"), seen);
        assertNull(((MyApplication) app).getMemberUid());
        // FCMToken sits in config prefs, which logout keeps.
        assertEquals("token-1", PrefUtil.getConfigString(app, "FCMToken", null));
    }
}

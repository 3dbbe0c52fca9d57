/*
 * Starts the game screen against a mock HTTPS game server and checks three start-up effects. The
 * screen name is reported to analytics, an active service log is posted with logType A, and an
 * alarm is scheduled for later carrying type log. The order of the setup matters: the prefs are
 * set before the screen exists, and the server is switched to TLS before it starts. The static
 * domain is pointed at the server before the screen sends anything.
 */
package com.ValteVik.RMSingle;

// Game screen.

import static com.qualavik.appframework.TestUtil.formValue;
import static com.qualavik.appframework.TestUtil.json;
import static com.qualavik.appframework.TestUtil.serveHttps;
import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.ValteVik.HelloPetAlarmReceiver;
import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.base.ApplepieProtocolHandler;
import com.qualavik.appframework.util.PrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RuneMasterPuzzleTest {

    MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void reportsItsScreenSendsTodaysActiveLogAndArmsTheDailyAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Prefs live on from test to test: start from no log sent yet today.
        PrefUtil.removeConfigValue(app, HelloPetAlarmReceiver.PREF_LAST_ACTIVE_LOG_TIME);
        // Marks the daily log as already sent now, so the one queued reply and the request taken
        // below belong to the active log.
        PrefUtil.setConfigLong(app, HelloPetAlarmReceiver.PREF_LAST_DAILY_LOG_TIME, System.currentTimeMillis());
        List<String> screens = new ArrayList<>();
        AnalyticsManager.getInstance().registerAnalyticsAdapter(new AnalyticsAdapter() {
            public boolean init(Context context) { return true; }
            public void reportScreen(String screenName) { screens.add(screenName); }
            public void reportEvent(String name, Bundle params) { }
        });
        // A success reply, and the only one queued, for the one request this test expects.
        server.enqueue(json("{\"errorCode\":0,\"errorMsg\":\"\"}"));
        serveHttps(server);
        server.start();
        // Makes sure the protocol handler exists before its static domain is overwritten just
        // below.
        AppInstance.getInstance().getProtocolHandler();
        // This sets host and port only; the handler adds the https scheme itself, which is why the
        // server serves TLS.
        ApplepieProtocolHandler.SERVER_DOMAIN = "127.0.0.1:" + server.getPort();

        // The daily slot comes from the device id, which start-up makes on a worker thread.
        waitUntil(() -> AppInstance.getInstance().getUdId() != null);
        Robolectric.buildActivity(RuneMasterPuzzle.class).setup();

        assertEquals(List.of("RuneMasterPuzzle"), screens);
        // Waits up to ten seconds of real time, since the request goes out from a worker thread.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/ServiceLog", request.getPath());
        assertEquals("A", formValue(request, "logType"));
        // The send time is stored only after the reply is handled off the main thread, so the test
        // polls for it.
        waitUntil(() -> PrefUtil.getConfigLong(app, HelloPetAlarmReceiver.PREF_LAST_ACTIVE_LOG_TIME, 0) > 0);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals("log", shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }
}

/*
 * Robolectric tests for HelloPetAlarmReceiver's service logs against a local HTTPS MockWebServer.
 * Each test clears the log-time and purchase config prefs, points ApplepieProtocolHandler at the
 * server and waits for the udid. It then drives sendServiceLog, onReceive or reserveDailyLog and
 * checks the posted form, the recorded send time and the next alarm in the shadow AlarmManager.
 * Sends complete asynchronously, so checks wait through takeRequest timeouts or waitUntil.
 */
package com.ValteVik;

// Service logs.

import static com.qualavik.appframework.TestUtil.formValue;
import static com.qualavik.appframework.TestUtil.json;
import static com.qualavik.appframework.TestUtil.serveHttps;
import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.base.ApplepieProtocolHandler;
import com.qualavik.appframework.util.MyTime;
import com.qualavik.appframework.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HelloPetAlarmReceiverTest {

    /**
     * Server reply with error code 0, which the receiver records as a successful send.
     */
    static final String OK = "{\"errorCode\":0,\"errorMsg\":\"\"}";
    MockWebServer server = new MockWebServer();
    Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Config prefs live on from test to test: start with no log sent and no purchase.
        for (String key : new String[] {HelloPetAlarmReceiver.PREF_LAST_ACTIVE_LOG_TIME, HelloPetAlarmReceiver.PREF_LAST_DAILY_LOG_TIME,
                "purchase.itemId", "purchase.orderId", "purchase.purchaseTime"}) {
            PrefUtil.removeConfigValue(app, key);
        }
        serveHttps(server);
        server.start();
        // Gets the protocol handler before SERVER_DOMAIN is replaced with the mock server's local
        // address and port.
        AppInstance.getInstance().getProtocolHandler();
        ApplepieProtocolHandler.SERVER_DOMAIN = "127.0.0.1:" + server.getPort();
        // The udid is filled in asynchronously at start-up, so the tests wait until it exists.
        waitUntil(() -> AppInstance.getInstance().getUdId() != null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // Earliest pending alarm in the shadow AlarmManager, or null when none is set.
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The intent saved in the alarm's PendingIntent, which is what onReceive would get when it
        // fires.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void postsOneLogOfATypeADayWithThePurchaseAndRecordsSuccess() throws Exception {
        PrefUtil.setConfigString(app, "purchase.itemId", "rune.pack");
        PrefUtil.setConfigString(app, "purchase.orderId", "GPA.1");
        // Purchase time in milliseconds; the log sends it in whole seconds.
        PrefUtil.setConfigLong(app, "purchase.purchaseTime", 1500000000123L);
        server.enqueue(json(OK));

        HelloPetAlarmReceiver.sendServiceLog("A", 0);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/ServiceLog", request.getPath());
        assertEquals("A", formValue(request, "logType"));
        // Offset in hours with one decimal: an offset of 32400000 ms gives "9.0", and one of
        // -12600000 ms gives "-3.5".
        assertEquals(String.format(Locale.US, "%.1f", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f), formValue(request, "timezone"));
        assertEquals("rune.pack", formValue(request, "feeType"));
        assertEquals("GPA.1", formValue(request, "orderId"));
        // 1500000000123 ms becomes 1500000000 s, and the trailing 123 ms are dropped.
        assertEquals("1500000000", formValue(request, "purchaseDate"));
        // Success is recorded as a PREF_LAST_ACTIVE_LOG_TIME on today's date, and the second send
        // runs only after that write.
        waitUntil(() -> MyTime.isSameDate(PrefUtil.getConfigLong(app, HelloPetAlarmReceiver.PREF_LAST_ACTIVE_LOG_TIME, 0), System.currentTimeMillis()));

        HelloPetAlarmReceiver.sendServiceLog("A", 0);
        // The same type on the same day sends nothing: no request within 300 ms, and the count
        // stays at one.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aFailedLogIsRetriedAfterOneMinuteThenTwo() throws Exception {
        // Two HTML 500 replies, so both the first send and the first retry fail.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>down</html>"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>down</html>"));

        HelloPetAlarmReceiver.sendServiceLog("A", 0);
        waitUntil(() -> nextAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm first = nextAlarm();
        assertEquals("active", alarmIntent(first).getStringExtra("type"));
        assertEquals("A", alarmIntent(first).getStringExtra("logType"));
        assertEquals(1, alarmIntent(first).getIntExtra("retry", -1));
        // First retry due about 60 s out, with 5 s of slack for test run time.
        assertEquals(60_000, first.getTriggerAtMs() - System.currentTimeMillis(), 5_000);

        // Delivers the retry alarm's intent directly, as the alarm firing would.
        new HelloPetAlarmReceiver().onReceive(app, alarmIntent(first));
        // The second failure re-arms with retry 2 and twice the delay, about 120 s.
        waitUntil(() -> alarmIntent(nextAlarm()).getIntExtra("retry", -1) == 2);
        assertEquals(120_000, nextAlarm().getTriggerAtMs() - System.currentTimeMillis(), 5_000);
        assertEquals(2, server.getRequestCount());
        // After two failed sends the last active log time is still unset.
        assertEquals(0, PrefUtil.getConfigLong(app, HelloPetAlarmReceiver.PREF_LAST_ACTIVE_LOG_TIME, 0));
    }

    @Test
    public void theDailyAlarmSendsTheDailyLogAndReArmsInTheDevicesSlotTomorrow() throws Exception {
        server.enqueue(json(OK));
        // Intent of the daily alarm: type "log" with no logType.
        Intent alarm = new Intent(app, HelloPetAlarmReceiver.class).putExtra("type", "log");

        new HelloPetAlarmReceiver().onReceive(app, alarm);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("D", formValue(request, "logType"));
        // With no purchase prefs the fee type falls back to "free".
        assertEquals("free", formValue(request, "feeType"));
        waitUntil(() -> nextAlarm() != null);
        MyTime tomorrow = new MyTime(System.currentTimeMillis());
        tomorrow.setToDayStart();
        tomorrow.addDay(1);
        // Offset of the new alarm from the start of tomorrow. Any slot from 4 h up to but not
        // including 12 h passes, e.g. 7 h is 25200000 ms.
        long slot = nextAlarm().getTriggerAtMs() - tomorrow.toMillis(false);
        assertTrue("slot " + slot, slot >= 4 * 3600_000L && slot < 12 * 3600_000L);
        assertEquals("log", alarmIntent(nextAlarm()).getStringExtra("type"));

        // Re-arming again on the same day keeps the same slot and sends nothing more.
        HelloPetAlarmReceiver.reserveDailyLog(0);
        assertEquals(slot, nextAlarm().getTriggerAtMs() - tomorrow.toMillis(false));
        assertEquals(1, server.getRequestCount());
    }
}

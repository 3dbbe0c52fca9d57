/*
 * Covers the protocol handler's URL forms, its hash helpers and the default fields it puts into
 * every JSON command. Several of these read JVM-wide or singleton state: the static SERVER_DOMAIN,
 * the default time zone and locale, AppInstance's langType and udId, and prefs. setUp and tearDown
 * save and restore the first three, and the tests restore the rest themselves, so that no test
 * leaks state into the next.
 */
package com.qualavik.appframework.base;

// Protocol and URLs.

import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualavik.appframework.util.PrefUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ApplepieProtocolHandlerTest {

    String savedDomain;
    TimeZone savedZone = TimeZone.getDefault();
    Locale savedLocale = Locale.getDefault();
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Ensures the app's handler exists before the domain is saved, so the saved value is the
        // one in place after the handler was made.
        AppInstance.getInstance().getProtocolHandler();
        savedDomain = ApplepieProtocolHandler.SERVER_DOMAIN;
    }

    @After
    public void tearDown() {
        ApplepieProtocolHandler.SERVER_DOMAIN = savedDomain;
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    @Test
    public void urlFormsAndTheCdnRewrite() {
        ApplepieProtocolHandler handler = new ApplepieProtocolHandler("3.5.5", "api.example", new RawDataBase());

        assertEquals("https://api.example/api/Login", handler.formatAPIUrl("Login"));
        assertEquals("http://api.example/event/a.html", handler.formatWebPageUrl("event/a.html"));
        assertNull(handler.formatPhotoUrl(""));
        assertEquals("file:///android_asset/img/a.png", handler.formatPhotoUrl("res://img/a.png"));
        assertEquals("https://other.example/a.jpg", handler.formatPhotoUrl("https://other.example/a.jpg"));
        assertEquals("http://cdn.example/upload/img/a.jpg", handler.formatPhotoUrl("upload/img/a.jpg"));
        assertEquals("http://cdn.example/upload/img/a.jpg", handler.formatPhotoUrl("/upload/img/a.jpg"));
        assertEquals("http://cdn.example/resource/b.png", handler.formatPhotoUrl("resource/b.png"));

        // Korean keeps the API host: no CDN.
        String lang = AppInstance.getInstance().langType;
        // langType is read when the handler is built, so it only has to hold during construction
        // and is restored right after.
        AppInstance.getInstance().langType = "ko";
        ApplepieProtocolHandler korean = new ApplepieProtocolHandler("3.5.5", "api.example", new RawDataBase());
        AppInstance.getInstance().langType = lang;
        assertEquals("http://api.example/upload/img/a.jpg", korean.formatPhotoUrl("upload/img/a.jpg"));
    }

    @Test
    public void ticketUidVersionAndTimeOffset() throws Exception {
        assertEquals("ce98abe993661f87e37feafd0b5ed7deae4e95d6", ApplepieProtocolHandler.getTicket("abcdef"));
        // A null id gives an empty ticket, while an empty SNS id gives null rather than a hash.
        assertEquals("", ApplepieProtocolHandler.getTicket(null));
        assertEquals("8cb2237d0679ca88db6464eac60da96345513964", ApplepieProtocolHandler.getUidFromSNSId("12345"));
        assertNull(ApplepieProtocolHandler.getUidFromSNSId(""));

        RawDataBase data = new RawDataBase();
        ApplepieProtocolHandler handler = new ApplepieProtocolHandler("3.5.5", "api.example", data);
        // The zone is three and a half hours behind GMT; the asserted timeOffset of -3 shows the
        // offset is sent in whole hours.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        // The device id is made on a worker thread, and the deviceId and ticket fields below
        // depend on it.
        waitUntil(() -> AppInstance.getInstance().getUdId() != null);
        PrefUtil.setStrValue(app, "memberUid", "m-7");
        JSONObject params = new JSONObject();
        handler.initDefaultJSONCommandParams(params);

        // Version 3.5.5 is sent as 3505, with the data version after the dot, which is 0 for a new
        // RawDataBase.
        assertEquals("3505.0", params.getString("version"));
        assertEquals("-3", params.getString("timeOffset"));
        assertEquals(AppInstance.getInstance().getUdId(), params.getString("deviceId"));
        assertEquals(ApplepieProtocolHandler.getTicket(AppInstance.getInstance().getUdId()), params.getString("ticket"));
        assertEquals("m-7", params.getString("memberUid"));
        assertEquals("GS", params.getString("market"));
        // Removed again so that later tests don't send this member id.
        PrefUtil.removeValue(app, "memberUid");

        data.dataVersion = 1520;
        // Arabic digits stay on the screen: the server gets Latin ones.
        Locale.setDefault(new Locale("ar"));
        handler.initDefaultJSONCommandParams(params);
        // The same params object is filled again, and 1520 appears in Latin digits even under an
        // Arabic locale.
        assertEquals("3505.1520", params.getString("version"));
    }

    @Test
    public void withoutADeviceIdATemporaryOneIsMadeAndKept() throws Exception {
        waitUntil(() -> AppInstance.getInstance().getUdId() != null);
        String udid = AppInstance.getInstance().udId;
        // Clearing both the saved temporary id and the device id forces the handler to make a new
        // temporary id.
        PrefUtil.removeConfigValue(app, "tempUdid");
        AppInstance.getInstance().udId = null;
        try {
            ApplepieProtocolHandler handler = new ApplepieProtocolHandler("3.5.5", "api.example", new RawDataBase());
            JSONObject first = new JSONObject();
            JSONObject second = new JSONObject();
            handler.initDefaultJSONCommandParams(first);
            handler.initDefaultJSONCommandParams(second);

            String temp = first.getString("deviceId");
            assertTrue(temp.length() > 0);
            // The second call reuses the first id, which is also stored in prefs as tempUdid.
            assertEquals(temp, second.getString("deviceId"));
            assertEquals(temp, PrefUtil.getConfigString(app, "tempUdid", null));
        } finally {
            // Restored even if the test fails, since AppInstance is shared with the other tests.
            AppInstance.getInstance().udId = udid;
        }
    }

    @Test
    public void appInstancePhotoUrlForms() {
        // AppInstance builds its photo URLs from this static domain, which tearDown restores.
        ApplepieProtocolHandler.SERVER_DOMAIN = "api.example";
        AppInstance inst = AppInstance.getInstance();

        // From upload/img/a.jpg: the large form adds _l before the extension, the thumbnail swaps
        // img for thumb, the large thumbnail swaps it for medium, and the plain form keeps the
        // path.
        assertEquals("http://cdn.example/upload/img/a_l.jpg", inst.getLargePhotoUrl("upload/img/a.jpg"));
        assertEquals("http://cdn.example/upload/thumb/a.jpg", inst.getThumbnailPhotoUrl("upload/img/a.jpg"));
        assertEquals("http://cdn.example/upload/medium/a.jpg", inst.getLargeThumbnailPhotoUrl("upload/img/a.jpg"));
        assertEquals("http://cdn.example/upload/img/a.jpg", inst.getPhotoUrl("upload/img/a.jpg"));
        // A null or empty path gives null in every form tested.
        assertNull(inst.getLargePhotoUrl(null));
        assertNull(inst.getThumbnailPhotoUrl(""));
    }
}

/*
 * Tests AppUtil version comparison and app checks, DisplayUtil conversions, GPSUtil coordinate
 * text, ControlUtil view helpers and GetAppVersionCommand. For the last, serveStorePage installs a
 * process-wide URL handler once, so that https fetches return whatever page storePage holds; each
 * call replaces that page. The command then reads the version from the page and saves it to
 * preferences. The other tests run directly against the Robolectric application.
 */
package com.qualavik.appframework.util;

// Device and app utilities: AppUtil, DisplayUtil, GPSUtil, ControlUtil, GetAppVersionCommand.

import static com.qualavik.appframework.TestUtil.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.appframework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    /** The store page, served to the app's own URL fetch instead of the network. */
    static String storePage;
    /**
     * URL.setURLStreamHandlerFactory can be set only once per JVM and throws on a second call, so
     * this flag reduces later calls to swapping storePage.
     */
    static boolean storeInstalled;

    static void serveStorePage(String page) {
        storePage = page;
        if (storeInstalled) return;
        storeInstalled = true;
        // Returning null for other protocols leaves them to the default handlers, so only https is
        // served locally.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    public void connect() { }

                    public InputStream getInputStream() throws java.io.IOException {
                        // A host other than play.google.com, or no page at all, fails like a
                        // network error.
                        if (storePage == null || !url.getHost().equals("play.google.com")) throw new java.io.IOException("no page");
                        return new ByteArrayInputStream(storePage.getBytes("UTF-8"));
                    }
                };
            }
        });
    }

    @Test
    public void versionsAndDisplay() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("3.5.5", AppUtil.getAppVersion(context));
        // Components compare as numbers, so 10 beats 5, and the two-part 3.5 is older than 3.5.1;
        // equal, newer or null current versions need no update.
        assertTrue(AppUtil.needUpdate("3.5.5", "3.10.0"));
        assertTrue(AppUtil.needUpdate("3.5", "3.5.1"));
        assertFalse(AppUtil.needUpdate("3.5.5", "3.5.5"));
        assertFalse(AppUtil.needUpdate("4.0", "3.9.9"));
        assertFalse(AppUtil.needUpdate(null, "1.0"));
        assertTrue(AppUtil.isAppInstalled(context, context.getPackageName()));
        assertFalse(AppUtil.isAppInstalled(context, "no.such.app"));

        // executeUrl starts an activity carrying the URL as its data, which Robolectric records
        // instead of launching.
        assertTrue(AppUtil.executeUrl(context, "https://example.com/a"));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/a", started.getDataString());

        float density = context.getResources().getDisplayMetrics().density;
        // PixelFromDP casts 15 * density to int, and DPFromPixel divides by density.
        assertEquals((int) (15 * density), DisplayUtil.PixelFromDP(15));
        assertEquals(20 / density, DisplayUtil.DPFromPixel(20), 0.001);
        Point size = DisplayUtil.getDisplaySize(true);
        assertTrue(size.x > 0 && size.y > 0);
    }

    @Test
    public void coordinatesAndControls() {
        // -79.948862 drops its sign and becomes degree/minute/second rationals. 0.948862 * 60 =
        // 56.93172 gives 56 minutes, and 0.93172 * 60 = 55.9032 gives 55903/1000 seconds at three
        // decimals. latitudeRef and longitudeRef supply the hemisphere from the sign.
        assertEquals("79/1,56/1,55903/1000", GPSUtil.convert(-79.948862));
        assertEquals("S", GPSUtil.latitudeRef(-1));
        assertEquals("E", GPSUtil.longitudeRef(2));

        Context context = RuntimeEnvironment.getApplication();
        // Only the layout's known ids are needed here, so the inflated dialog serves as a holder
        // for text and drawable checks.
        View dialog = ControlUtil.safeInflate(context, R.layout.popup_custom_dialog, new LinearLayout(context));
        ControlUtil.setTextView(dialog, R.id.text_message, "hello");
        assertEquals("hello", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        // A null text clears the view to empty rather than throwing.
        ControlUtil.setTextView(dialog, R.id.text_message, null);
        assertEquals("", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());

        TextView label = dialog.findViewById(R.id.btn_ok);
        // A drawable id fills the left compound slot, and 0 clears it again.
        ControlUtil.setTextViewDrawable(context, label, com.ValteVik.RMSingle.R.drawable.icon, true);
        assertNotNull(label.getCompoundDrawables()[0]);
        ControlUtil.setTextViewDrawable(context, label, 0, true);
        assertNull(label.getCompoundDrawables()[0]);

        // Padding alone wider than the limit: the font shrinks to 1 dp and stops there.
        TextView padded = new TextView(context);
        padded.setText("rune");
        padded.setPadding(200, 0, 0, 0);
        // With 200 px of left padding against a limit of 100, no size fits, so the size ends at 1
        // dp, which is density in pixels.
        ControlUtil.adjustTextViewFontSize(padded, 20, 100);
        assertEquals(context.getResources().getDisplayMetrics().density, padded.getTextSize(), 0.01);
    }

    @Test
    public void theStoreVersionIsReadFromItsPage() {
        // The expected version is the text of the htlgb span after 'Current Version', trimmed of
        // spaces and stored under latestAppVersion2.
        serveStorePage("<div>Current Version</div><div><span class=\"htlgb\"> 3.6.0 </span></div>");
        GetAppVersionCommand command = execute(new GetAppVersionCommand());
        assertEquals(0, command.getErrorCode());
        assertEquals("3.6.0", PrefUtil.getConfigString(RuntimeEnvironment.getApplication(), "latestAppVersion2", null));

        serveStorePage("<html>changed layout</html>");
        // A page without that pattern gives error code -1.
        assertEquals(-1, execute(new GetAppVersionCommand()).getErrorCode());
    }
}

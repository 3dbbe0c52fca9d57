/*
 * Builds a private AnalyticsManager through its non-public constructor, so the adapters the app
 * registers on the shared instance don't add to what is heard here. The test registers a failing
 * adapter, a recording adapter, and the real Firebase and Facebook adapters. It then runs init,
 * one screen report and one event report. Each call must reach every adapter in registration
 * order, and a false init or a thrown exception in one adapter must not stop the next.
 */
package com.qualavik.appframework.analytics;

// Analytics with its adapters.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.facebookoauthadapter.FacebookAnalyticsAdapter;
import com.qualavik.appframework.firebaseanalyticsadapter.FirebaseAnalyticsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void everyAdapterHearsEachReportEvenWhenOneFails() throws Exception {
        // A fresh manager: the app's own adapters are registered by every start.
        Constructor<AnalyticsManager> fresh = AnalyticsManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        AnalyticsManager manager = fresh.newInstance();
        List<String> heard = new ArrayList<>();
        manager.registerAnalyticsAdapter(new AnalyticsAdapter() {
            public boolean init(Context context) { heard.add("init broken"); return false; }
            public void reportScreen(String screenName) { throw new IllegalStateException("down"); }
            public void reportEvent(String name, Bundle params) { throw new IllegalStateException("down"); }
        });
        manager.registerAnalyticsAdapter(new AnalyticsAdapter() {
            public boolean init(Context context) { heard.add("init ok"); return true; }
            public void reportScreen(String screenName) { heard.add("screen " + screenName); }
            public void reportEvent(String name, Bundle params) { heard.add("event " + name + " " + params.getInt("n")); }
        });
        manager.registerAnalyticsAdapter(new FirebaseAnalyticsAdapter());
        manager.registerAnalyticsAdapter(new FacebookAnalyticsAdapter());
        // The broken adapter's init returns false, yet the recording adapter is still initialized
        // after it.
        manager.init(RuntimeEnvironment.getApplication());

        Bundle params = new Bundle();
        params.putInt("n", 3);
        manager.reportScreen("Shop");
        manager.reportEvent("buy", params);

        // The exceptions never reach the test, and the recording adapter hears both reports after
        // the failing one has thrown.
        assertEquals(List.of("init broken", "init ok", "screen Shop", "event buy 3"), heard);
        List<ShadowLog.LogItem> appEvents = ShadowLog.getLogsForTag("AppEventsLogger");
        // The Facebook adapter's output is read from its logger's lines. A screen becomes a
        // content view event with the screen name as the content id, and an event keeps its name.
        assertTrue(appEvents.stream().anyMatch(l -> l.msg.startsWith("fb_mobile_content_view") && l.msg.contains("fb_content_id=Shop")));
        assertTrue(appEvents.stream().anyMatch(l -> l.msg.startsWith("buy ")));
    }
}

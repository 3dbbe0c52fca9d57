/*
 * Tests BaseActivity's video ad flow with a fake Network adapter supplied through
 * PlainActivity.nextVideoAdAdapters. loadVideoAd asks the adapter to load and, if requested, shows
 * a loading popup; the adapter's answer returns through notifyOnVideoLoaded, a loaded ad is shown,
 * and notifyOnVideoDismissed passes the reward flag to the caller's callback once. A load that
 * gets no answer times out, fails and stops the adapter.
 */
package com.qualavik.appframework.base;

// Video ads through a caller's VideoAdAdapter.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualavik.appframework.ad.video.VideoAdAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    /**
     * Logs each call in order; acceptsLoad sets what loadAd returns, so a test can make the
     * network refuse a load.
     */
    static class Network implements VideoAdAdapter {
        final List<String> calls = new ArrayList<>();
        boolean acceptsLoad = true;

        public void init(BaseActivity activity) { calls.add("init"); }
        public void close(BaseActivity activity) { calls.add("close"); }
        public boolean loadAd() { calls.add("load"); return acceptsLoad; }
        public void stopLoadAd() { calls.add("stop"); }
        public boolean canShowAd() { return true; }
        public boolean showAd() { calls.add("show"); return true; }
    }

    Network network = new Network();
    List<Boolean> results = new ArrayList<>();
    PlainActivity activity;

    @Before
    public void setUp() {
        // The loading popup swings endlessly: frames wait for the looper's clock.
        ShadowChoreographer.setPaused(true);
        PlainActivity.deferContent = false;
        // Must be set before the activity is built; tearDown clears it because the field is
        // static.
        PlainActivity.nextVideoAdAdapters = new VideoAdAdapter[] {network};
        activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        PlainActivity.nextVideoAdAdapters = null;
    }

    @Test
    public void aLoadedAdShowsAndReportsTheRewardOnce() {
        assertTrue(activity.loadVideoAd(true, results::add));
        assertNotNull(activity.getLoadingPopupView());
        // A second load while one is pending returns false, and the adapter still sees only one
        // load call.
        assertFalse(activity.loadVideoAd(true, results::add));

        activity.notifyOnVideoLoaded(network, true);
        idle(10);
        // Once the loaded ad is shown, the loading popup is gone.
        assertNull(activity.getLoadingPopupView());
        activity.notifyOnVideoDismissed(network, true);
        // The second dismissal adds nothing: results keep the single true from the first.
        activity.notifyOnVideoDismissed(network, false);

        assertEquals(List.of("init", "load", "show"), network.calls);
        assertEquals(List.of(true), results);
        assertTrue(activity.canShowVideoAd());
    }

    @Test
    public void aLoadThatTimesOutFailsAndStops() {
        activity.loadVideoAd(false, results::add);
        // Nothing has arrived at 14.9 s; 200 ms more crosses the timeout, which reports false and
        // calls stopLoadAd.
        idle(14_900);
        assertTrue(results.isEmpty());
        idle(200);

        assertEquals(List.of(false), results);
        assertEquals(List.of("init", "load", "stop"), network.calls);
        // A late answer is ignored.
        activity.notifyOnVideoLoaded(network, true);
        // After the timeout a late success does not lead to a show call.
        assertEquals(List.of("init", "load", "stop"), network.calls);
    }

    @Test
    public void aRefusedOrFailedLoad() {
        network.acceptsLoad = false;
        // When loadAd returns false, loadVideoAd returns false and no loading popup is left on
        // screen.
        assertFalse(activity.loadVideoAd(true, results::add));
        assertNull(activity.getLoadingPopupView());

        network.acceptsLoad = true;
        activity.loadVideoAd(false, results::add);
        // A failed load reports false at once, and idling well past the timeout adds no second
        // result.
        activity.notifyOnVideoLoaded(network, false);
        assertEquals(List.of(false), results);
        idle(20_000);
        assertEquals(List.of(false), results);
    }
}

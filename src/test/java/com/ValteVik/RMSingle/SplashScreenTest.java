/*
 * Checks the splash screen's timing. A worker thread loads the game library and sets the static
 * gameLoaded flag. The splash then posts a delayed start of the game screen and finishes once that
 * start runs. The delay keeps the splash up until about two seconds after startLoadTime, and never
 * less than 100 ms after the load ended. The flag is static and outlives a single splash, so each
 * test clears it first.
 */
package com.ValteVik.RMSingle;

// Splash.

import static com.qualavik.appframework.TestUtil.idle;
import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Loads the game library and returns the delay after which the splash opens the game. */
    static long loadAndGetStartDelay(SplashScreen splash) {
        waitUntil(() -> SplashScreen.gameLoaded);
        // Lets the splash post its delayed start once it sees that the load has finished.
        shadowOf(Looper.getMainLooper()).idle();
        // The gap on the looper clock between the next scheduled task and now is the delay the
        // splash chose.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void opensTheGameTwoSecondsAfterTheLoadBeganThenFinishes() {
        SplashScreen.gameLoaded = false;
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ImageView);

        long delay = loadAndGetStartDelay(splash);
        long loadTime = System.currentTimeMillis() - splash.startLoadTime;
        // For a 300 ms load the delay is about 1700 ms; the 10 ms of slack covers the time between
        // the splash's own check and the loadTime measured here.
        assertTrue("delay " + delay, delay >= 100 && delay + loadTime >= 1990);

        // One millisecond short of the delay nothing has started, and the last millisecond starts
        // the game.
        idle(delay - 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        idle(1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RuneMasterPuzzle.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Once the library is loaded, a new splash finishes at once.
        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).create().get();
        assertTrue(again.isFinishing());
        idle(3000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void aSlowLoadStillWaits100MsAfterItEnded() {
        SplashScreen.gameLoaded = false;
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        loadAndGetStartDelay(splash);
        // Moving the start back by five seconds makes the load look longer than two seconds, so
        // the recheck falls to the 100 ms floor.
        splash.startLoadTime -= 5000;
        splash.checkStartDelay();

        assertEquals(100, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        assertFalse(splash.isFinishing());
        idle(100);
        assertTrue(splash.isFinishing());
    }
}

/*
 * Checks several views and utilities with real drawing and a looper clock advanced by hand.
 * RoundImageView is drawn into a bitmap so corner transparency can be read; SizeCheckFrameLayout's
 * size listener and touch blocking are checked inside a PlainActivity; TransViewAnimator and
 * AnimUtil run as time is idled. Logger and PerformanceLogger output is read from ShadowLog and
 * from the broadcasts the application sent, and Logger's static switch and broadcast action are
 * reset after each test so they do not leak into others.
 */
package com.qualavik.appframework.controls;

// Views and logging: RoundImageView, SizeCheckFrameLayout, AnimUtil, TransViewAnimator, Logger, PerformanceLogger.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.qualavik.appframework.R;
import com.qualavik.appframework.base.PlainActivity;
import com.qualavik.appframework.util.AnimUtil;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.PerformanceLogger;
import com.qualavik.appframework.util.TransViewAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndLoggingTest {

    @After
    public void tearDown() {
        Logger.setBroadCastIntent(null);
        Logger.canLog = false;
    }

    /**
     * Measures with exact specs, lays the view out at the origin and draws it into an ARGB_8888
     * bitmap, so areas left undrawn keep alpha 0.
     */
    static Bitmap draw(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A RoundImageView filled with one colour, drawn at w x h; attr may be 0 for none. */
    static Bitmap drawRound(int attr, String value, int color, int w, int h) {
        Context context = RuntimeEnvironment.getApplication();
        RoundImageView view = attr == 0 ? new RoundImageView(context)
                : new RoundImageView(context, Robolectric.buildAttributeSet().addAttribute(attr, value).build());
        view.setImageDrawable(new ColorDrawable(color));
        // FIT_XY makes the colour cover the whole view, so any transparent pixel can only come
        // from clipping.
        view.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        return draw(view, w, h);
    }

    @Test
    public void roundImagesClipTheirCorners() {
        Bitmap rounded = drawRound(R.attr.radius, "20px", Color.RED, 100, 60);
        // With a 20px radius, pixel (1,1) lies outside the rounded corner while the centre stays
        // red.
        assertEquals(0, Color.alpha(rounded.getPixel(1, 1)));
        assertEquals(Color.RED, rounded.getPixel(50, 30));

        Bitmap circle = drawRound(R.attr.asCircle, "true", Color.BLUE, 60, 60);
        // A 60x60 circle has radius 30 about (30,30); pixel (3,3) is about 38 away, so it is
        // clipped.
        assertEquals(0, Color.alpha(circle.getPixel(3, 3)));
        assertEquals(Color.BLUE, circle.getPixel(30, 30));

        // Without attributes there is no clipping, and even the corner pixel keeps the colour.
        assertEquals(Color.GREEN, drawRound(0, null, Color.GREEN, 20, 20).getPixel(0, 0));
    }

    @Test
    public void sizeCheckLayoutReportsSizesAndBlocksTouches() {
        PlainActivity.deferContent = false;
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        SizeCheckFrameLayout layout = new SizeCheckFrameLayout(activity);
        List<String> sizes = new ArrayList<>();
        layout.setOnViewSizeListener((v, w, h, ow, oh) -> sizes.add(w + "x" + h + " from " + ow + "x" + oh));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout, new FrameLayout.LayoutParams(100, 50));
        idle(10);
        // The first layout reports 0x0 as the old size.
        assertEquals(List.of("100x50 from 0x0"), sizes);

        // With delay on, the layout pass does not report at once; the event comes when the looper
        // runs, with the previous size as the old size.
        layout.setDelaySizeChangeEvent(true);
        layout.setLayoutParams(new FrameLayout.LayoutParams(80, 50));
        layout.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 80, 50);
        assertEquals(1, sizes.size());
        idle(10);
        assertEquals("80x50 from 100x50", sizes.get(1));

        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
        View child = new View(activity);
        child.setClickable(true);
        layout.addView(child, new FrameLayout.LayoutParams(80, 50));
        child.layout(0, 0, 80, 50);
        // The clickable child under (5,5) takes the down event; with blocking on,
        // dispatchTouchEvent returns false, so neither the layout nor the child takes it.
        assertTrue(layout.dispatchTouchEvent(down));
        layout.setBlockTouch(true);
        assertFalse(layout.dispatchTouchEvent(down));
    }

    @Test
    public void animationsMoveFadeAndRemoveViews() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View moving = new View(activity);
        FrameLayout.LayoutParams at30x10 = new FrameLayout.LayoutParams(10, 10);
        at30x10.leftMargin = 30;
        at30x10.topMargin = 10;
        content.addView(moving, at30x10);
        idle(10);

        // 100 and 40 are the target X and Y, reached from the 30,10 set by margins once 300 ms
        // have passed.
        TransViewAnimator animator = new TransViewAnimator(moving, 100, 40);
        animator.start();
        idle(300);
        assertEquals(100, moving.getX(), 0.01);
        assertEquals(40, moving.getY(), 0.01);

        View fading = new View(activity);
        content.addView(fading, new FrameLayout.LayoutParams(10, 10));
        boolean[] ended = new boolean[1];
        AnimUtil.fadeOutView(fading, 200, () -> ended[0] = true);
        // Only fadeOutAndRemoveView takes the view out of its parent; fadeOutView leaves fading
        // attached and runs its callback at the end.
        AnimUtil.fadeOutAndRemoveView(moving, 100);
        idle(500);
        assertTrue(ended[0]);
        assertEquals(-1, content.indexOfChild(moving));
        assertNotEquals(-1, content.indexOfChild(fading));

        // A blink to transparent is half faded a quarter and three quarters of the way through.
        AnimUtil.blinkView(fading, null);
        Animation blink = fading.getAnimation();
        blink.initialize(10, 10, 10, 10);
        // A start time of 0 makes the times given to getTransformation count from the start of the
        // blink.
        blink.setStartTime(0);
        for (long at : new long[] {250, 750}) {
            Transformation t = new Transformation();
            blink.getTransformation(at, t);
            assertEquals(0.5f, t.getAlpha(), 0.05f);
        }
    }

    @Test
    public void loggingFollowsItsSwitchAndCanBroadcast() {
        // With logging off, writeLog prints nothing under Rune_Test, the tag built from the init
        // prefix and TAG_TEST.
        Logger.init("Rune", false);
        ShadowLog.clear();
        Logger.writeLog(Logger.TAG_TEST, "hidden");
        assertTrue(ShadowLog.getLogsForTag("Rune_Test").isEmpty());

        Logger.canLog = true;
        Logger.setBroadCastIntent("rune.LOG");
        Logger.writeLog(Logger.TAG_TEST, "shown");
        PerformanceLogger performance = new PerformanceLogger();
        // PerformanceLogger writes under Rune_Counter, and each message ends with a "ms] " time
        // field followed by the label.
        performance.logElapsedTime("50% done");
        performance.logOverallTime("100% done");

        assertEquals("shown", ShadowLog.getLogsForTag("Rune_Test").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("Rune_Counter").get(0).msg.endsWith("ms] 50% done"));
        assertTrue(ShadowLog.getLogsForTag("Rune_Counter").get(1).msg.endsWith("ms] 100% done"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked; it carries the Counter tag as its tag extra.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("rune.LOG", last.getAction());
        assertEquals("Rune_Counter", last.getStringExtra("tag"));
        assertEquals("rune.LOG", Logger.getBroadCastAction());
    }
}

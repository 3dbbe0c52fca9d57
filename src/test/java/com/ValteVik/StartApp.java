/*
 * Each pass of the launcher loop builds the screen named by the last started intent and runs the
 * main looper until that screen asks for another. It then saves a PNG of the screen under
 * target/screens, named after the screen's class. The loop ends when a screen starts nothing
 * within five seconds. Native graphics mode lets the drawn bitmaps hold real pixels.
 */
package com.ValteVik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): Robolectric makes MyApplication from the manifest; this launcher starts the
 * manifest's launcher screen, runs the main looper, starts each screen that the app asks for, and
 * prints each screen with the app's log lines. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log lines to standard output, next to the screen lines printed
        // below.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The app's own log switch (its stored "canLog" setting), so its log lines show.
        PrefUtil.setConfigBool(app, "canLog", true);
        Logger.init("RuneMaster", true);

        // This is null if the manifest has no launcher screen, and then the loop never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // asSubclass fails with a ClassCastException if the started component is not an
            // Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent goes into the build so the screen can read its extras through getIntent;
            // setup carries the screen through its lifecycle until it is visible.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("== Screen shown: " + screen.getSimpleName());
            intent = runUntilNextScreen(app, 5_000);
            // The screenshot is taken after the looper ran, so it shows the screen as it stood
            // when the next one was asked for or time ran out.
            screenshot(activity, new File("target/screens/" + screen.getSimpleName() + ".png"));
        }
    }

    /** Runs the main looper as Android would until the app starts another screen or time is up. */
    static Intent runUntilNextScreen(Application app, long limitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + limitMs;
        while (System.currentTimeMillis() < end) {
            // Each step runs 50 ms of looper clock so that due tasks run, then sleeps 50 ms of
            // real time so that worker threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Takes the started intent off the queue, so each start is returned only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that has not been laid out has zero size, and createBitmap rejects a zero
        // dimension, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file);
    }
}

/*
 * Exercises BaseActivity through PlainActivity across several areas. Registered event handlers
 * must follow the lifecycle, and activity results and permission answers must go to the first
 * handler that takes them. The tests also cover managed timers, the close-all event, and external
 * modules set up by the application. Recorder writes each callback into the test's calls list and
 * answers result and permission callbacks with its takes flag. The module test swaps in ModularApp
 * through Config, so RecordingModule's handlers run from application start.
 */
package com.qualavik.appframework.base;

// Activity services.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ValteVik.MyApplication;
import com.qualavik.appframework.annotation.InitModule;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.EventDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** An ext module: its handlers are found by their @InitModule names. */
    public static class RecordingModule {
        /**
         * The list is static because the module's handlers are static methods with no instance to
         * hold it; its entries show the order in which the handlers ran.
         */
        static List<String> calls = new ArrayList<>();

        /**
         * With no name, the handler runs at application start; bundle carries the key and value
         * given to the ExtModule, and extra is null there.
         */
        @InitModule
        public static void init(Context app, Bundle bundle, Object extra) {
            calls.add("init " + bundle.getString("key") + " " + extra);
        }

        /**
         * Called on each activity's onCreate with the activity as extra, so the class name
         * recorded is PlainActivity.
         */
        @InitModule(ExtModule.EXT_MODULE_HANDLER_ACTIVITY_ON_CREATE)
        public static void created(Context app, Bundle bundle, Object extra) {
            calls.add("onCreate " + extra.getClass().getSimpleName());
        }

        @InitModule(ExtModule.EXT_MODULE_HANDLER_ACTIVITY_ON_STOP)
        public static void stopped(Context app, Bundle bundle, Object extra) {
            calls.add("onStop");
        }
    }

    public static class ModularApp extends MyApplication {
        @Override
        protected ExtModule[] getExternalModules() {
            // The second module has neither class nor key; start-up still completes, and only
            // RecordingModule records.
            return new ExtModule[] {new ExtModule(RecordingModule.class, "key", "value"), new ExtModule(null, null)};
        }
    }

    static class Recorder extends SimpleActivityEventHandler {
        final List<String> calls;
        final String name;
        /**
         * Returned from the result and permission callbacks; true means this handler takes the
         * answer, so later handlers don't see it.
         */
        final boolean takes;

        Recorder(List<String> calls, String name, boolean takes) {
            this.calls = calls;
            this.name = name;
            this.takes = takes;
        }

        @Override public void handleOnStart(BaseActivity a) { calls.add(name + " start"); }
        @Override public void handleOnResume(BaseActivity a) { calls.add(name + " resume"); }
        @Override public void handleOnPause(BaseActivity a) { calls.add(name + " pause"); }
        @Override public void handleOnStop(BaseActivity a) { calls.add(name + " stop"); }
        @Override public void handleOnDestroy(BaseActivity a) { calls.add(name + " destroy"); }
        @Override public void handleOnSaveInstanceState(BaseActivity a, Bundle b) { calls.add(name + " save"); }

        @Override
        public boolean handleOnActivityResult(BaseActivity a, int requestCode, int resultCode, Intent data) {
            calls.add(name + " result " + requestCode);
            return takes;
        }

        @Override
        public boolean handleOnRequestPermissionsResult(BaseActivity a, int requestCode, String[] permissions, int[] results) {
            calls.add(name + " permissions " + requestCode);
            return takes;
        }
    }

    List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // deferContent is static and one test sets it, so every test starts with its content made
        // at once.
        PlainActivity.deferContent = false;
    }

    @Test
    public void handlersFollowTheLifecycle() {
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).create();
        Recorder handler = new Recorder(calls, "h", false);
        controller.get().registerActivityEventHandler(handler);

        // Saving comes between pause and stop here, and each step must reach the handler exactly
        // once.
        controller.start().resume().pause().saveInstanceState(new Bundle()).stop();
        controller.get().unregisterActivityEventHandler(handler);
        // Registering again after an unregister works: destroy still reaches the handler, and only
        // once.
        controller.get().registerActivityEventHandler(handler);
        controller.destroy();

        assertEquals(List.of("h start", "h resume", "h pause", "h save", "h stop", "h destroy"), calls);
    }

    @Test
    public void resultsWaitForTheContentThenGoToTheFirstHandlerThatTakesThem() {
        // With the content deferred, results that arrive before executeInitContentView are held
        // rather than handled.
        PlainActivity.deferContent = true;
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        activity.registerActivityEventHandler(new Recorder(calls, "first", true));
        activity.registerActivityEventHandler(new Recorder(calls, "second", true));

        activity.onActivityResult(5, Activity.RESULT_OK, null);
        // The result is held, not dropped, and goes out once the content exists.
        assertTrue(calls.isEmpty());
        activity.executeInitContentView();
        // Both handlers take results, so only the first one, registered earlier, sees them.
        assertEquals(List.of("first result 5"), calls);

        activity.onActivityResult(6, Activity.RESULT_OK, null);
        assertEquals(List.of("first result 5", "first result 6"), calls);
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissing() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        activity.registerActivityEventHandler(new Recorder(calls, "h", true));
        String[] camera = {Manifest.permission.CAMERA};

        assertTrue(activity.needRequestPermissions(camera));
        // Returns true because the request was made, and the shadow records its request code.
        assertTrue(activity.requestPermissions(9, camera));
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
        // 0 is PERMISSION_GRANTED; the answer goes to the handler along with the request code.
        activity.onRequestPermissionsResult(9, camera, new int[] {0});
        assertEquals(List.of("h permissions 9"), calls);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(activity.needRequestPermissions(camera));
        // Once the permission is granted there is nothing to ask, so no request is made and false
        // comes back.
        assertFalse(activity.requestPermissions(10, camera));
    }

    @Test
    public void managedTimersFireWithTheirDataAreReplacedByTagAndEndWithTheScreen() {
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        PlainActivity activity = controller.get();
        // Records each timer's tag and data, so the entry 3 kept means timer 3 fired with data
        // kept.
        Command.OnCommandCompletedListener record = c -> calls.add(c.getTag() + " " + c.getData());

        activity.addManagedTimer(500, 3, "replaced", record);
        // This uses the same tag 3 as the line before, so it replaces that timer and only kept
        // fires.
        activity.addManagedTimer(500, 3, "kept", record);
        activity.addManagedTimer(800, 0, "late", record);
        idle(500);
        // After 500 ms the 800 ms timer hasn't fired yet, and tag 3 has fired only once.
        assertEquals(List.of("3 kept"), calls);
        // A fired timer is removed, so its tag finds nothing.
        assertEquals(null, activity.findManagedCommand(3));

        activity.addManagedTimer(500, 4, "never", record);
        controller.pause().stop().destroy();
        // By 1500 ms both late, due at 800, and never, due at 1000, would have fired; destroying
        // the screen cancelled them.
        idle(1000);
        assertEquals(List.of("3 kept"), calls);
    }

    @Test
    public void theCloseAllEventFinishesEveryScreenAndOpenUrlShowsALink() {
        PlainActivity one = Robolectric.buildActivity(PlainActivity.class).setup().get();
        PlainActivity two = Robolectric.buildActivity(PlainActivity.class).setup().get();

        // openUrl returns true and starts the link as an ACTION_VIEW intent in a new task.
        assertTrue(one.openUrl("https://example.com/rune", true));
        Intent view = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/rune", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Event 10006 reaches every open BaseActivity, not just one.
        EventDispatcher.getInstance().dispatchEvent(10006, null);
        assertTrue(one.isFinishing());
        assertTrue(two.isFinishing());
    }

    @Test
    @Config(application = ModularApp.class)
    public void extModuleHandlersRunAtStartAndOnScreenEvents() {
        // The application ran the unnamed init handler before any screen was built.
        assertEquals(List.of("init value null"), RecordingModule.calls);

        Robolectric.buildActivity(PlainActivity.class).setup().pause().stop();

        // pause has no handler here, so only onCreate and onStop add entries.
        assertEquals(List.of("init value null", "onCreate PlainActivity", "onStop"), RecordingModule.calls);
    }
}

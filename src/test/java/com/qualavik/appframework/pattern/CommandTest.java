/*
 * Covers the commands in this package and the EventDispatcher singleton. DelayedCommand fires its
 * listener once its delay has passed on the main looper. ThreadCommand runs handleCommand on a
 * worker thread and answers on the main thread. Cancel silences both kinds. After SimpleCommand's
 * delayedFire, a direct Fire still yields one result, not two. The dispatcher test covers
 * per-event observer lists, unregistering during a dispatch, and removal of an event's entry once
 * its last observer goes.
 */
package com.qualavik.appframework.pattern;

// Commands and events.

import static com.qualavik.appframework.TestUtil.idle;
import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * Listeners append each command that fires; every test starts with a new empty list.
     */
    List<Command> fired = new ArrayList<>();

    @Test
    public void aDelayedCommandFiresAfterItsDelayUnlessCancelled() {
        DelayedCommand command = new DelayedCommand(500);
        command.setTag(7);
        command.setOnCommandResult(fired::add);
        DelayedCommand cancelled = new DelayedCommand(500);
        cancelled.setOnCommandResult(fired::add);

        command.execute();
        cancelled.execute();
        cancelled.cancel();
        // After 499 of the 500 ms nothing has fired. The next millisecond reaches the delay, and
        // only the uncancelled command fires.
        idle(499);
        assertTrue(fired.isEmpty());
        idle(1);

        assertEquals(List.of(command), fired);
        assertTrue(command.isSucceeded());
        // The tag set before execute is still on the command that fired.
        assertEquals(7, command.getTag());
    }

    @Test
    public void aThreadCommandWorksOffTheMainThreadAndAnswersOnIt() {
        Thread[] threads = new Thread[2];
        ThreadCommand command = new ThreadCommand() {
            @Override
            public void handleCommand() {
                threads[0] = Thread.currentThread();
            }
        };
        command.setOnCommandResult(c -> {
            threads[1] = Thread.currentThread();
            fired.add(c);
        });

        command.execute();
        waitUntil(() -> !fired.isEmpty());

        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        // The result reached the listener on the main thread, even though the work ran elsewhere.
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }

    @Test
    public void aCancelledThreadCommandNeverAnswers() throws Exception {
        Object gate = new Object();
        boolean[] done = new boolean[1];
        ThreadCommand command = new ThreadCommand() {
            @Override
            public void handleCommand() {
                synchronized (gate) {
                    done[0] = true;
                }
            }
        };
        command.setOnCommandResult(fired::add);
        // Holding gate blocks handleCommand, so cancel lands while the worker is still inside it.
        synchronized (gate) {
            command.execute();
            command.cancel();
            assertTrue(command.isCancelled());
        }
        waitUntil(() -> done[0]);
        // After the worker is done, the sleep and the idle give any posted result time to arrive,
        // so an empty list shows it was dropped.
        Thread.sleep(50);
        idle(100);
        assertTrue(fired.isEmpty());
    }

    @Test
    public void aDelayedFireAnswersOnALaterPassAndADirectFireStopsIt() {
        SimpleCommand command = new SimpleCommand() {
            @Override
            public void execute() {
                delayedFire();
            }
        };
        command.setOnCommandResult(fired::add);

        command.execute();
        assertTrue(fired.isEmpty());
        // Fire comes after delayedFire has already posted a result, yet only one result arrives
        // after idling.
        command.Fire();
        idle(10);
        assertEquals(1, fired.size());
    }

    @Test
    public void theDispatcherCallsEachObserverOfAnEventOnce() {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        List<String> got = new ArrayList<>();
        EventDispatcher.OnEventDispatchedListener second = (id, data) -> got.add("second " + data);
        EventDispatcher.OnEventDispatchedListener first = new EventDispatcher.OnEventDispatchedListener() {
            @Override
            public void onEventDispatched(int id, Object data) {
                got.add("first " + data);
                // Unregistering during a dispatch takes effect from the next one.
                dispatcher.unregisterObserver(90001, this);
            }
        };
        dispatcher.registerObserver(90001, first);
        dispatcher.registerObserver(90001, second);
        dispatcher.registerObserver(90002, (id, data) -> got.add("other"));

        // On "a", first and second both run in order, and first unregisters itself. "b" then
        // reaches only second.
        dispatcher.dispatchEvent(90001, "a");
        dispatcher.dispatchEvent(90001, "b");
        // Removing the last observer of 90001 also removes its key from eventMap.
        dispatcher.unregisterObserver(90001, second);
        dispatcher.dispatchEvent(90001, "c");

        assertEquals(List.of("first a", "second a", "second b"), got);
        assertFalse(dispatcher.eventMap.containsKey(90001));
    }
}

/*
 * Exercises the dispatcher the engine builds, through the tests' shared static midlet, engine and
 * dispatcher. start waits for "Disconnected" first, so the failed connection attempt has already
 * added its lines. The tests post events and lines and check that they reach the canvas from
 * another thread. They also check that timers fire in due order and can be cancelled, that log
 * entries are printed by level, that a failed store shows "Not stored", and that a post after an
 * idle wait starts a new connection attempt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import PelbeRa.microedition.lcdui.TextBox;

/**
 * The dispatcher as the engine builds it.
 */
public class DispatcherTest {
    static AppMidlet midlet;
    static ClientContext engine;
    static CommandDispatcher dispatcher;

    @BeforeClass
    public static void start() throws Exception {
        // Log-Level 2 lets the level-2 entry print and keeps the level-3 one back.
        midlet = Emulator.start("Server-Host: 127.0.0.1", "Server-Port: 1", "Server-Reconnect: false", "Log-Level: 2");
        engine = midlet.engine;
        dispatcher = engine.dispatcher;
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("Disconnected"));
    }

    @Test
    public void eventsReachTheirHandlersOnTheDispatcherThread() throws Exception {
        dispatcher.reset();
        dispatcher.post(new String[] { "a" });
        // The choice is shown as "7: yes", and submitData shows its prefix with only "ok" from the
        // bytes. setModes(false, true) must set showLeft to false and showRight to true.
        dispatcher.choiceSelected(7, 1, "yes");
        dispatcher.setModes(false, true);
        dispatcher.submitData(1, false, "page ", 2, new byte[] { 'x', 'o', 'k' });
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).containsAll(Arrays.asList("a", "7: yes", "page ok")));
        assertFalse(engine.canvas.showLeft);
        assertTrue(engine.canvas.showRight);

        List<Thread> ran = new ArrayList<Thread>();
        // The draft set here is the text the compose box opens with after WRITE.
        dispatcher.textChanged("draft");
        // The Runnable records the thread it runs on, which must not be the test's thread.
        dispatcher.post(() -> ran.add(Thread.currentThread()));
        Emulator.waitFor(() -> !ran.isEmpty());
        assertTrue(ran.get(0) != Thread.currentThread());
        engine.commandAction(MainCanvas.WRITE, engine.canvas);
        Display display = Display.getDisplay(midlet);
        Emulator.waitFor(() -> display.getCurrent() instanceof TextBox && "draft".equals(((TextBox) display.getCurrent()).getString()));
        // BACK closes the compose box, so the canvas is shown again.
        engine.commandAction(ClientContext.BACK, display.getCurrent());
    }

    @Test
    public void timersFireInDueOrderAndCanBeCancelled() throws Exception {
        // Synchronized because timers add from the dispatcher thread while the test reads.
        List<Integer> fired = Collections.synchronizedList(new ArrayList<Integer>());
        ByteSink[] sinks = new ByteSink[4];
        for (int i = 0; i < 4; i++) {
            final int n = i;
            sinks[i] = new ByteSink() {
                public void onTimer(int timerId) {
                    fired.add(n);
                }
            };
        }
        // Delays of 300, 100, 150 and 200 ms are scheduled out of order and the 150 ms one is
        // cancelled, so the order must be 1, 2, 3 (100, 200, 300 ms).
        dispatcher.schedule(sinks[3], 300);
        dispatcher.schedule(sinks[1], 100);
        int cancelled = dispatcher.schedule(sinks[0], 150);
        dispatcher.schedule(sinks[2], 200);
        assertTrue(dispatcher.cancelTimer(cancelled));
        // The second cancel of the same id returns false, since the timer has already been
        // removed.
        assertFalse(dispatcher.cancelTimer(cancelled));
        Emulator.waitFor(() -> fired.size() == 3);
        // Waits 200 ms more, so a cancelled timer that fired late would show up in the list.
        Thread.sleep(200);
        assertEquals(Arrays.asList(1, 2, 3), fired);
    }

    @Test
    public void logEntriesWithinTheLocalLevelArePrinted() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so each printed entry is in the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            dispatcher.log((short) 3, (short) 5, "hidden");
            dispatcher.logEvent((short) 2, (short) 6, "shown");
            Emulator.waitFor(() -> printed.toString().contains("2/6 shown"));
        }
        finally {
            System.setOut(out);
        }
        // "hidden" was logged before "shown", so once "shown" is printed, "hidden" would already
        // be there had it been printed.
        assertFalse(printed.toString().contains("hidden"));
    }

    @Test
    public void aLineThatCannotBeStoredReachesInvokeWithANegativeCode() throws Exception {
        // A type-70 event on the engine's task with two bytes, whose failure event carries -1 back
        // to the engine, must make the engine show "Not stored".
        Event store = new Event(70);
        store.peer = engine.task;
        store.bytes = new byte[2];
        store.success = new Event(62);
        store.failure = new Event(62);
        store.failure.callbacks = engine;
        store.failure.arg6 = -1;
        dispatcher.post(store);
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("Not stored"));
    }

    @Test
    public void theNextEventAfterAnIdleSleepWakesTheSession() throws Exception {
        // Queues event 61 and then waits 300 ms before refresh and a post. The history must then
        // show "Connecting" and then "Disconnected", so the post started a new attempt on port 1.
        dispatcher.reset();
        dispatcher.enqueue(new Event(61));
        Thread.sleep(300);
        dispatcher.refresh();
        dispatcher.post(new String[] { "wake" });
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("Connecting"));
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("Disconnected"));
    }
}

/*
 * Tests Session's rules with a timer that only runs when the test fires it and a listener that
 * records its calls. The timer sink stores each scheduled sink and delay in timers and returns the
 * entry's index as the timer id. fire later finds an entry by delay and calls onTimeout with that
 * id. The listener writes connect and disconnect events into heard as strings. The tests poll
 * those strings, check Session's state and queue, or talk to a peer socket.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Session's rules, with a timer the test fires itself and a listener that records its calls.
 */
public class SessionTest {
    /**
     * Both lists are synchronized, so additions from Session's callbacks and reads from the test's
     * polling lambdas go through one lock.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> timers = Collections.synchronizedList(new ArrayList<Object[]>());

    private final EventSink listener = new EventSink() {
        public void onConnected() {
            heard.add("connected");
        }

        public void onDisconnected(boolean stop, int status) {
            // Only the stop flag is recorded and status is dropped, so tests wait for exactly
            // "disconnected true" or "disconnected false".
            heard.add("disconnected " + stop);
        }
    };

    private final EventSink timer = new EventSink() {
        public int schedule(EventSink sink, long delayMillis) {
            timers.add(new Object[] { sink, delayMillis });
            // The index serves as the timer id: the first schedule returns 0 and the next returns
            // 1.
            return timers.size() - 1;
        }
    };

    private Session session(int port, boolean reconnect) {
        // This sink overrides nothing and fills every role the tests don't observe.
        EventSink quiet = new EventSink() {
        };
        return new Session(quiet, listener, quiet, timer, quiet, new ConnectionManager(quiet), "127.0.0.1", port, new SessionConfig(reconnect, (short) 0));
    }

    /**
     * Fires the last timer scheduled with about that delay.
     */
    private void fire(long delayMillis) throws Exception {
        Object[] entry = Emulator.waitFor(() -> {
            for (int i = timers.size() - 1; i >= 0; i--) {
                // The search runs newest first, so a delay scheduled again is fired from its
                // latest entry. A delay counts if it is within 100 ms: fire(2000L) matches 1901 to
                // 2099.
                if (Math.abs((Long) timers.get(i)[1] - delayMillis) < 100) {
                    return new Object[] { timers.get(i)[0], i };
                }
            }
            // No match yet; waitFor keeps polling.
            return null;
        });
        ((EventSink) entry[0]).onTimeout((Integer) entry[1]);
    }

    @Test
    public void theStateTableRefusesMovesItDoesNotList() {
        Session session = session(1, true);
        // Moves 0, 2 and 7 are refused from the start state, 5 is accepted, then only 6 is
        // accepted from 5, and nothing goes back to 5. Each refusal leaves the state as it was, so
        // it ends at 6.
        assertFalse(session.setState(0));
        assertFalse(session.setState(2));
        assertFalse(session.setState(7));
        assertTrue(session.setState(5));
        assertFalse(session.setState(1));
        assertTrue(session.setState(6));
        assertFalse(session.setState(5));
        assertEquals(6, session.getState());
    }

    @Test
    public void aNewTargetStopsReconnecting() {
        Session session = session(1, true);
        session.setTarget("127.0.0.1", 1);
        // The same host and port as the session was built with do not stop it; only a different
        // port does.
        assertFalse(Session.shouldStopFor(session));
        session.setTarget("127.0.0.1", 2);
        assertTrue(Session.shouldStopFor(session));
    }

    @Test
    public void theKeepAliveGoesOutOnlyAfterAnIdleInterval() throws Exception {
        Session session = session(1, true);
        session.setRetryInterval((short) 2);
        // An interval of 2 is expected to have scheduled a timer of about 2000 ms; firing it now
        // leaves the queue empty.
        fire(2000L);
        assertTrue(session.isQueueEmpty());
        // With the retry time at 0, the next firing of the same timer must queue something.
        Session.setRetryAt(session, 0L);
        fire(2000L);
        assertFalse(session.isQueueEmpty());
        int scheduled = timers.size();
        // Both -1 and 0 turn the delay off (-1), and neither schedules a timer, which the count
        // check below confirms.
        session.setRetryInterval((short) -1);
        assertEquals(-1, Session.getRetryDelay(session));
        session.setRetryInterval((short) 0);
        assertEquals(-1, Session.getRetryDelay(session));
        assertEquals(scheduled, timers.size());
    }

    @Test
    public void aLostConnectionReconnectsOnlyWhenReconnectIsOn() throws Exception {
        // The same scenario runs once with reconnect on and once with it off.
        for (boolean reconnect : new boolean[] { true, false }) {
            heard.clear();
            Emulator.Peer peer = new Emulator.Peer();
            Protocol.clientId = 77;
            session(peer.port(), reconnect).startConnect();
            // The peer is expected to read the client id set just above first.
            assertEquals(77, peer.accept());
            Emulator.waitFor(() -> heard.contains("connected"));
            peer.socket.close();
            // With reconnect on, the drop must report stop false; with it off, stop true.
            Emulator.waitFor(() -> heard.contains("disconnected " + !reconnect));
            peer.server.close();
        }
    }

    @Test
    public void theWatchdogEndsAHangingConnectUnlessItWasCancelled() throws Exception {
        Emulator.Peer full = new Emulator.Peer();
        // Backlog 1 plus two unaccepted connections is meant to make the session's connect hang
        // instead of completing.
        java.net.ServerSocket backlog = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        for (int i = 0; i < 2; i++) {
            new Socket().connect(new InetSocketAddress("127.0.0.1", backlog.getLocalPort()), 1000);
        }
        full.server.close();

        Session hanging = session(backlog.getLocalPort(), true);
        hanging.startConnect();
        // Firing the 40000 ms timer by hand must reset the state to 0 and report a disconnect
        // without stopping.
        fire(40000L);
        assertEquals(0, hanging.getState());
        assertTrue(heard.contains("disconnected false"));
        backlog.accept();
        backlog.accept();
        // The two filler connections come first; the third accepted connection is the session's
        // late one.
        Socket late = backlog.accept();
        late.setSoTimeout(10000);
        // A read of -1 shows the session closed the late connection.
        assertEquals("the late connection is closed", -1, late.getInputStream().read());
        // The queue is filled again so the second session also hangs.
        for (int i = 0; i < 2; i++) {
            new Socket().connect(new InetSocketAddress("127.0.0.1", backlog.getLocalPort()), 1000);
        }

        heard.clear();
        Session cancelled = session(backlog.getLocalPort(), true);
        cancelled.startConnect();
        // Stop and cancel are issued only once a connector exists.
        Emulator.waitFor(() -> Session.getConnector(cancelled) != null);
        cancelled.requestStop();
        assertTrue(Session.isStopped(cancelled));
        cancelled.cancelConnect();
        // After cancelling, firing the 10000 ms timer must change nothing: the state stays 1 and
        // no event is heard.
        fire(10000L);
        assertEquals(1, cancelled.getState());
        assertTrue(heard.isEmpty());
    }
}

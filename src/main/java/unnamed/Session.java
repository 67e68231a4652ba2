/*
 * Drives one socket session as a state machine with states 0 to 6, guarded by stateLock. setState
 * accepts a move only when the target's bit is set in transitions[current], then runs the side
 * effects of entering the new state. Entering 1 starts a ConnectThread; entering 2 sends the
 * 4-byte client id and reports a connection. Entering 0, 3, 4 or 6 drops the reader and writer,
 * closes the connection, stops the periodic packet and wakes threads waiting on sendLock. Under
 * retryLock, a timer path queues a type-66 packet every retryDelay ms, and WriteThread pushes it
 * later after each write batch. Static accessors expose private fields to ConnectThread and
 * WriteThread.
 */
package unnamed;

import java.io.IOException;

/**
 * Manages a socket session: connection state transitions, the connect
 * thread, the reader and writer threads and a periodically sent packet.
 */
public final class Session extends SessionBase implements EventSink {
    // State change validity: which transitions are allowed from which states
    private static final int[] transitions;
    
    // Thread references for active session
    InputPump reader;
    /**
     * Must be set before entering state 2, since that transition writes the client id through
     * writer.out.
     */
    WriteThread writer;
    
    // Periodic packet timing
    private final Object retryLock;
    /**
     * The period in milliseconds; -1 means the periodic packet is off.
     */
    private int retryDelay;
    /**
     * The absolute time the next periodic packet is due; WriteThread moves it forward after
     * sending.
     */
    private long retryAt;
    
    // Connection attempt tracking
    private final Object connectLock;
    private int connectionId;
    private ConnectThread connector;
    
    // Timer for next wake-up time
    private long nextWake;
    /**
     * onTimeout ignores a timer id that does not match this handle.
     */
    private int timerHandle;
    
    // Value boxes for connection parameters
    private final ValueBox urlValue;
    private final ValueBox portValue;
    
    private int counter;
    
    // Set when the target changes, which stops reconnecting
    private final ValueBox targetChanged;
    /**
     * Set by requestStop and cancelConnect; it makes a refused connect report onStopped instead of
     * onDisconnected.
     */
    private boolean stopped;
    
    // First run flag
    private boolean needsInit;
    
    public Session(final EventSink receiver, final EventSink listener, final EventSink queueSink, final EventSink timer, final EventSink errorSink, final ConnectionManager connectionManager, final String host, final int port, final SessionConfig sessionConfig) {
        super(listener, timer, errorSink, receiver, connectionManager, queueSink, sessionConfig);
        this.reader = null;
        this.writer = null;
        this.retryLock = new Object();
        this.retryDelay = -1;
        this.retryAt = 0L;
        this.connectLock = new Object();
        this.connectionId = -1;
        this.connector = null;
        this.nextWake = Long.MAX_VALUE;
        this.counter = 0;
        this.stopped = false;
        this.needsInit = true;
        this.urlValue = new ValueBox(host);
        this.portValue = new ValueBox(port);
        this.targetChanged = new ValueBox(0L);
    }
    
    public final void startConnect() {
        // Accepted only from states 0, 3 or 4, whose transition masks include state 1. From any
        // other state, setState returns false and nothing happens.
        this.setState(1);
    }
    
    public final void requestStop() {
        this.stopped = true;
        synchronized (this.connectLock) {
            if (this.connector != null) {
                final ConnectThread connector = this.connector;
                // Replaces the connector's 40 s watchdog with a 10 s one. The old timer's id no
                // longer matches, so it is ignored, and a connect still running after 10 s is
                // abandoned.
                connector.handle = connector.session.timer.schedule(connector, 10000L);
            }
        }
    }
    
    public final void setTarget(final String host, final int port) {
        // The same host and port is a no-op. A change makes shouldStop true and closes the current
        // connection.
        if (this.urlValue.getObjectValue().equals(host) && this.portValue.getLongValue() == port) {
            return;
        }
        // Nothing in this class clears this flag, so after any target change shouldStop stays
        // true.
        this.targetChanged.setBooleanValue(true);
        this.urlValue.setObjectValue(host);
        this.portValue.setLongValue(port);
        this.closeConnection();
    }
    
    public final void setRetryInterval(final short seconds) {
        synchronized (this.retryLock) {
            // A zero or negative interval turns the periodic packet off and pushes every wake
            // time to "never".
            if (seconds <= 0) {
                this.timerHandle = -1;
                this.retryAt = Long.MAX_VALUE;
                this.retryDelay = -1;
                this.nextWake = Long.MAX_VALUE;
            }
            else if (seconds * 1000 != this.retryDelay) {
                this.retryDelay = seconds * 1000;
                final long timeMillis = PelbeRa.lang.System.currentTimeMillis();
                this.retryAt = timeMillis + this.retryDelay;
                // If an earlier wake is already pending, no new timer is set; onTimeout then
                // reschedules for retryAt.
                if (this.retryAt < this.nextWake) {
                    this.timerHandle = this.timer.schedule(this, this.retryDelay);
                    this.nextWake = timeMillis + this.retryDelay;
                }
            }
        }
    }
    
    protected final boolean setState(final int next) {
        synchronized (this.stateLock) {
            // Re-entering the current state is refused, so side effects such as starting a
            // ConnectThread never repeat.
            if (next == this.state) {
                return false;
            }
            // Example: in state 2, transitions[2] allows only 4, 5 and 3, so setState(1) returns
            // false.
            if (next < 0 || next >= Session.STATE_BITS.length || (Session.STATE_BITS[next] & Session.transitions[this.state]) == 0x0) {
                return false;
            }
            final int previous = this.state;
            this.state = next;
            switch (next) {
                case 4:
                case 6:
                case 3:
                case 0: {
                    this.writer = null;
                    this.reader = null;
                    this.closeConnection();
                    this.timer.cancel(this.timerHandle);
                    // This runs after cancel because setRetryInterval(-1) overwrites timerHandle
                    // with -1.
                    this.setRetryInterval((short)(-1));
                    synchronized (this.sendLock) {
                        // Wakes a WriteThread blocked in sendLock.wait, so it rechecks
                        // isCurrentThread and exits.
                        this.sendLock.notifyAll();
                        break;
                    }
                }
                case 1: {
                    // Coming back from state 3 does not call onConnecting again.
                    if (previous != 3) {
                        this.listener.onConnecting();
                    }
                    new ConnectThread(this).start();
                    break;
                }
                case 2: {
                    final int clientId = Protocol.getClientId();
                    try {
                        // The id is written big-endian, so 0x01020304 goes out as bytes 1, 2, 3,
                        // 4. A write failure is logged, and onConnected is still called.
                        this.writer.out.write(new byte[] { (byte)(clientId >> 24), (byte)(clientId >> 16), (byte)(clientId >> 8), (byte)clientId });
                    }
                    catch (IOException ex) {
                        this.errorSink.logError((short)65, "S: " + ex.getMessage(), ex);
                    }
                    this.listener.onConnected();
                    break;
                }
                case 5: {
                    // State 5 keeps the writer, and isCurrentThread accepts state 5, so the writer
                    // keeps running there.
                    this.connector = null;
                    this.reader = null;
                    break;
                }
                default: {
                    return false;
                }
            }
            return true;
        }
    }
    
    public final void onTimeout(final int timerId) {
        synchronized (this.retryLock) {
            if (this.timerHandle == timerId) {
                final long now = PelbeRa.lang.System.currentTimeMillis();
                // The 500 ms slack avoids sending early. If WriteThread moved retryAt to 10 s from
                // now, the timer is reset for the remaining time.
                if (now + 500L < this.retryAt) {
                    this.timerHandle = this.timer.schedule(this, this.retryAt - now);
                    this.nextWake = this.retryAt;
                }
                else {
                    // The periodic packet is a type-66 header followed by the int 0, queued like
                    // any other packet.
                    final AutoBuffer autoBuffer = new AutoBuffer(40);
                    Protocol.writeHeader((byte)66, autoBuffer);
                    autoBuffer.writeInt(0);
                    this.enqueue(autoBuffer);
                    this.timerHandle = this.timer.schedule(this, this.retryDelay);
                    this.nextWake = now + this.retryDelay;
                    this.retryAt = this.nextWake;
                }
            }
        }
    }
    
    protected final long getPeriod() {
        return 1000L;
    }
    
    protected final boolean isCurrentThread(final Thread t) {
        synchronized (this.stateLock) {
            // True only for the current writer and only in states 2 or 5; WriteThread loops on
            // this check.
            return this.writer == t && (this.state == 2 || this.state == 5);
        }
    }
    
    public final void cancelConnect() {
        this.stopped = true;
        synchronized (this.connectLock) {
            if (this.connector != null) {
                // The watchdog id is set to -1 so onTimeout ignores the pending timer; the connect
                // attempt itself keeps running.
                this.connector.handle = -1;
            }
        }
    }
    
    /**
     * ConnectionManager.closeConnection ignores the id -1.
     */
    private void closeConnection() {
    	this.connections.closeConnection(this.connectionId);
    }
    
    private boolean shouldStop() {
        // The result is passed as the first argument of onDisconnected.
        if (this.targetChanged.getBooleanValue()) {
            return true;
        }
        if (!this.isReconnectEnabled()) {
            return true;
        }
        return false;
    }
    
    static Object getConnectLock(final Session session) {
        return session.connectLock;
    }
    
    static ConnectThread getConnector(final Session session) {
        return session.connector;
    }
    
    static ConnectThread setConnector(final Session session, final ConnectThread connector) {
        return session.connector = connector;
    }
    
    static boolean shouldStopFor(final Session session) {
        return session.shouldStop();
    }
    
    static int setConnectionId(final Session session, final int connectionId) {
        return session.connectionId = connectionId;
    }
    
    static EventSink getUrlValue(final Session session) {
        return session.urlValue;
    }
    
    static EventSink getPortValue(final Session session) {
        return session.portValue;
    }
    
    static boolean isStopped(final Session session) {
        return session.stopped;
    }
    
    static int getConnectionId(final Session session) {
        return session.connectionId;
    }
    
    static boolean isFirstRun(final Session session) {
        return session.needsInit;
    }
    
    static int getCounter(final Session session) {
        return session.counter;
    }
    
    static int nextCounter(final Session session) {
        // Returns the value before the increment.
        return session.counter++;
    }
    
    static boolean clearFirstRun(final Session session) {
        return session.needsInit = false;
    }
    
    static Object getRetryLock(final Session session) {
        return session.retryLock;
    }
    
    static long setRetryAt(final Session session, final long retryAt) {
        return session.retryAt = retryAt;
    }
    
    static int getRetryDelay(final Session session) {
        return session.retryDelay;
    }
    
    static void onThreadDied(final Session session, final Thread thread) {
        boolean current = false;
        synchronized (session.stateLock) {
            // Only the current reader or writer can trigger this. setState(4) nulls both fields,
            // so when the second thread dies it finds no match and the disconnect is reported
            // once.
            if (session.writer == thread || session.reader == thread) {
                session.setState(4);
                current = true;
            }
        }
        if (current) {
            // cleanUp and the listener run after stateLock is released.
            session.cleanUp();
            session.listener.onDisconnected(session.shouldStop(), session.getStatus());
        }
    }
    
    static {
        // Indexed by the current state: 0 goes to 1 or 5; 1 to 2, 0 or 5; 2 to 4, 5 or 3; 3 to 1;
        // 4 to 1 or 5; 5 to 6; 6 to nothing.
        transitions = new int[] { Session.STATE_BITS[1] | Session.STATE_BITS[5], Session.STATE_BITS[2] | Session.STATE_BITS[0] | Session.STATE_BITS[5], Session.STATE_BITS[4] | Session.STATE_BITS[5] | Session.STATE_BITS[3], Session.STATE_BITS[1], Session.STATE_BITS[1] | Session.STATE_BITS[5], Session.STATE_BITS[6], 0 };
    }
}

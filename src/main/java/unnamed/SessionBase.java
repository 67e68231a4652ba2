package unnamed;

/**
 * What Session keeps besides its threads: its sinks, its state and the queue of frames that
 * WriteThread sends.
 */
abstract class SessionBase {
    /**
     * STATE_BITS[n] is the bit of state n in Session's table of allowed moves.
     */
    static final int[] STATE_BITS = { 1, 2, 4, 8, 16, 32, 64 };

    final EventSink listener;
    final EventSink timer;
    final EventSink errorSink;
    final EventSink receiver;
    final EventSink queueSink;
    final ConnectionManager connections;
    private final SessionConfig config;

    int state;
    /**
     * stateLock guards state, sendLock the queue and sending, and close() waits on flushLock.
     */
    final Object stateLock = new Object();
    final Object sendLock = new Object();
    final Object flushLock = new Object();
    private MessageQueue queue = new MessageQueue();
    private boolean sending;
    private long connectedAt;

    SessionBase(final EventSink listener, final EventSink timer, final EventSink errorSink, final EventSink receiver, final ConnectionManager connections, final EventSink queueSink, final SessionConfig config) {
        this.listener = listener;
        this.timer = timer;
        this.errorSink = errorSink;
        this.receiver = receiver;
        this.connections = connections;
        this.queueSink = queueSink;
        this.config = config;
    }

    /**
     * close() waits for the queue only when this returns true for state 5.
     */
    protected abstract boolean setState(int next);

    protected abstract boolean isCurrentThread(Thread t);

    protected abstract long getPeriod();

    public final int getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    final boolean isReconnectEnabled() {
        return this.config.reconnect;
    }

    final void markConnected() {
        this.connectedAt = PelbeRa.lang.System.currentTimeMillis();
    }

    /**
     * The seconds the last connection lasted, or 0 when none was made since the last report.
     */
    final int getStatus() {
        final long since = this.connectedAt;
        // Read and reset, so each connection is reported only once.
        this.connectedAt = 0L;
        // A connection made 90500 ms ago reports 90.
        return since == 0L ? 0 : (int) ((PelbeRa.lang.System.currentTimeMillis() - since) / 1000L);
    }

    /**
     * Fills in the body length that Protocol.writeHeader left open and queues the frame.
     */
    final void enqueue(final AutoBuffer frame) {
        final byte[] data = frame.getData();
        // The header is 3 bytes: a 10-byte frame has body length 7, written big-endian as 0 and 7.
        final int bodyLength = frame.getLength() - 3;
        // Written before queuing, so the writer never sees a frame without its length.
        data[1] = (byte) (bodyLength >> 8);
        data[2] = (byte) bodyLength;
        synchronized (this.sendLock) {
            this.queue.add(frame);
            // Wakes any thread waiting on sendLock for a frame.
            this.sendLock.notifyAll();
        }
    }

    final boolean isQueueEmpty() {
        synchronized (this.sendLock) {
            return this.queue.isEmpty();
        }
    }

    /**
     * The packet handed out stays at the head of the queue until the writer asks for the next one,
     * so close() finds the queue empty only once it is written. stateLock is not taken under
     * sendLock, as setState takes them the other way round.
     */
    final EventSink nextPacket(final int max, final Thread thread) {
        // A thread that is no longer the session's writer gets nothing, and the queue head is left
        // as it is.
        if (!this.isCurrentThread(thread)) {
            return null;
        }
        synchronized (this.sendLock) {
            // The packet handed out last time is taken as written and removed now.
            if (this.sending) {
                this.queue.remove(0);
                this.sending = false;
            }
            // A head frame longer than max is not handed out and stays first, so the frames behind
            // it wait.
            if (this.queue.isEmpty() || ((EventSink) this.queue.get(0)).getLength() > max) {
                return null;
            }
            this.sending = true;
            return (EventSink) this.queue.get(0);
        }
    }

    final void cleanUp() {
        synchronized (this.sendLock) {
            // Queued frames are dropped, including one handed out and not yet confirmed.
            this.queue = new MessageQueue();
            this.sending = false;
        }
    }

    /**
     * The channel of event 69: frames the packet as the given type after its short id.
     */
    public final void send(final short id, final EventSink packet, final byte priority, final short type) {
        // Room for the 3-byte header, the 2-byte id and the body.
        final AutoBuffer frame = new AutoBuffer(packet.getLength() + 5);
        Protocol.writeHeader((byte) type, frame);
        frame.writeShort(id);
        frame.write(packet.getData(), packet.getOffset(), packet.getLength());
        this.enqueue(frame);
        // Reported once the frame is queued, with the time of queuing.
        this.queueSink.messageQueued(PelbeRa.lang.System.currentTimeMillis(), id, priority);
    }

    /**
     * Lets the writer send what is queued, for at most one period, then closes.
     */
    public final void close() {
        if (this.setState(5)) {
            synchronized (this.flushLock) {
                // Takes sendLock while holding flushLock, so flushLock must never be taken under
                // sendLock.
                if (!this.isQueueEmpty()) {
                    try {
                        // Waits once, until notified on flushLock or the period passes; a period
                        // of 0 would wait until notified.
                        this.flushLock.wait(this.getPeriod());
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
        // Reached also when the move to state 5 was refused.
        this.setState(6);
    }
}

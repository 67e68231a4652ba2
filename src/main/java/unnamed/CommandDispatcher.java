/*
 * Funnels calls from input, connection, logging and timer sources into one queue of Event objects,
 * which run drains on a single thread, dispatching each by its type code to the display,
 * lifecycle, string, sender, logger or connection sinks, or to the history canvas. Producers may
 * call from any thread: they lock the queue, append and notifyAll so a waiting run loop wakes at
 * once. Scheduled timers sit in a second list, sorted by due time and guarded by the same queue
 * lock, and a ready timer is taken ahead of queued events. Input and visibility times are guarded
 * by timeLock and event ids by idLock. Because run calls the canvas on every pass, setCanvas must
 * come before run.
 */
package unnamed;

public final class CommandDispatcher implements ByteSink, Runnable {
    private final Object timeLock = new Object();
    private final Object idLock = new Object();
    public ByteSink connectionListener;
    private final ByteSink logger;
    private final ByteSink display;
    private final ByteSink lifecycle;
    private final ByteSink kernel;
    private final ByteSink stringSink;
    private final ByteSink sender;
    /**
     * Pending events in arrival order, and the object whose lock and wait/notify coordinate all
     * producers with the run loop.
     */
    private final MessageQueue queue;
    /**
     * Timer events kept sorted by dueMillis, earliest first. They are always accessed while
     * holding the queue lock, never their own.
     */
    private final MessageQueue timers;

    /**
     * Last timer id handed out; see nextEvId for how it wraps.
     */
    private int nextEventId;

    private long lastInputTime;
    private long hideStartTime;
    private long showStartTime;

    public HistoryCanvas canvas;

    /**
     * Key currently treated as held for auto-repeat, with 0 meaning none. It is shared between
     * input threads and run, always under the queue lock.
     */
    private int heldKey;
    /**
     * Press time used to delay the first repeat; keyRepeated may set it into the past so that
     * repeats start at once.
     */
    private long pressTime;
    /**
     * Time of the latest press or repeat notice; run stops repeating once this is more than 1500
     * ms old.
     */
    private long repeatTime;

    public boolean running;
    /**
     * Set by a type 61 event and turned into idleWaiting by the next run pass that has to wait,
     * which then waits far longer than the normal poll.
     */
    private boolean idleRequested;
    /**
     * True while run is in the long idle wait; refresh is ignored in this state, and only a
     * non-log event clears it and calls kernel.wake.
     */
    private boolean idleWaiting;

    public CommandDispatcher(ByteSink logger, ByteSink display, ByteSink lifecycle,
                             ByteSink kernel, ByteSink stringSink, ByteSink sender) {
        this.queue = new MessageQueue();
        this.timers = new MessageQueue();
        this.nextEventId = 0;
        this.heldKey = 0;
        this.pressTime = 0L;
        this.repeatTime = 0L;
        this.connectionListener = null;
        this.running = false;
        this.logger = logger;
        this.display = display;
        this.lifecycle = lifecycle;
        this.kernel = kernel;
        this.stringSink = stringSink;
        this.sender = sender;
        // All three timestamps start at construction time, so the getters never return 0 before
        // the first input or visibility change.
        long now = PelbeRa.lang.System.currentTimeMillis();
        this.lastInputTime = now;
        this.hideStartTime = now;
        this.showStartTime = now;
    }

    /**
     * Used by every producer method: the append happens under the queue lock, and notifyAll wakes
     * run if it is blocked in queue.wait.
     */
    public final void enqueue(Event event) {
        synchronized (queue) {
            queue.add(event);
            queue.notifyAll();
        }
    }

    public final void post(String lines[]) { enqueue(new Event(lines)); }

    public final void connected() { enqueue(new Event(54)); }
    public final void disconnected() { enqueue(new Event(56)); }

    public final void packetReceived(long t, byte[] packet, int offset, byte meta) {
        enqueue(new Event(t, packet, offset, meta));
    }

    public final void messageSent(long t, int id, byte pri) {
        enqueue(new Event(57, t, id, pri));
    }

    public final void messageQueued(long t, int id, byte pri) {
        enqueue(new Event(53, t, id, pri));
    }

    public final void messageStatus(long t, int fromId, byte status) {
        enqueue(new Event(52, t, fromId, status));
    }

    public final void clientLeft(int clientId, byte reason) {
        enqueue(new Event(58, clientId, reason));
    }

    public final void levelChanged(int id, int fromLevel, int toLevel, short x0, short y0, int amount) {
        enqueue(new Event(id, fromLevel, toLevel, x0, y0, amount));
    }

    /**
     * Removes a pending timer by the id that schedule returned. -1 is rejected without scanning,
     * and an id that has already fired or been cancelled returns false. Only the first match is
     * removed, which is enough because ids are unique until the counter wraps.
     */
    public final boolean cancelTimer(int eventId) {
        if (eventId == -1) return false;
        synchronized (queue) {
            int count = timers.size;
            for (int i = 0; i < count; i++) {
                Event event = (Event) timers.get(i);
                if (event.id == eventId) {
                    timers.remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    public final void activate() { enqueue(new Event(1)); }
    public final void deactivate() { enqueue(new Event(2)); }
    public final void reset() { enqueue(new Event(3)); }
    public final void reload() { enqueue(new Event(7)); }

    public final void setModes(boolean outgoing, boolean incoming) {
        enqueue(new Event(outgoing, incoming));
    }

    public final void invalidate() { enqueue(new Event(41)); }

    public final int getLogLevel() { return logger.getLogLevel(); }

    public final long getLastInputTime() { synchronized (timeLock) { return lastInputTime; } }
    public final long getHideTime() { synchronized (timeLock) { return hideStartTime; } }
    public final long getShowTime() { synchronized (timeLock) { return showStartTime; } }

    public final int getRemoteLogLevel() { return logger.getRemoteLogLevel(); }

    /**
     * The hide time is recorded straight away on the caller's thread, so getHideTime is up to date
     * before the queued event reaches the lifecycle sink.
     */
    public final void hideNotify() {
        long now = PelbeRa.lang.System.currentTimeMillis();
        synchronized (timeLock) { hideStartTime = now; }
        enqueue(new Event(33));
    }

    public final void post(Runnable runnable) { enqueue(new Event(runnable)); }

    /**
     * Records the press as the start of a possible auto-repeat: pressTime and repeatTime both
     * start at now, so run will not generate a repeat until more than 500 ms have passed.
     */
    public final void keyPressed(int key) {
        long now = PelbeRa.lang.System.currentTimeMillis();
        setLastInput(now);
        synchronized (queue) {
            heldKey = key;
            pressTime = now;
            repeatTime = now;
            enqueue(new Event(10, key));
        }
    }

    /**
     * Only clears the held key; nothing is enqueued, and run's repeat logic simply stops.
     */
    public final void releaseKey() {
        synchronized (queue) { heldKey = 0; }
    }

    /**
     * Keeps the repeat window alive. If no key is held, the key is adopted and pressTime is set
     * 501 ms back, so that now - pressTime > 500 holds and the next idle pass of run enqueues a
     * repeat at once. A different key cancels repeating.
     */
    public final void keyRepeated(int key) {
        synchronized (queue) {
            if (heldKey == 0) {
                heldKey = key;
                repeatTime = PelbeRa.lang.System.currentTimeMillis();
                pressTime = repeatTime - 500L - 1L;
            } else if (key == heldKey) {
                repeatTime = PelbeRa.lang.System.currentTimeMillis();
            } else {
                heldKey = 0;
            }
        }
    }

    public final void attach(int type, ByteSink to) { enqueue(new Event(type, to)); }

    public final void keyAction(int key) {
        setLastInput(PelbeRa.lang.System.currentTimeMillis());
        enqueue(new Event(9, key));
    }

    /**
     * Only the head of the queue is checked, so a drag queued behind some other event is kept and
     * a new one is appended after it. Drags do not update the last input time.
     */
    public final void pointerDragged(int x, int y) {
        Event event = new Event(14, x, y);
        synchronized (queue) {
            // A pending event of the same type at the head is replaced by the newer drag
            if (!queue.isEmpty() && ((Event) queue.get(0)).type == event.type) {
                queue.remove(0);
            }
            queue.add(event);
            queue.notifyAll();
        }
    }

    public final void pointerPressed(int x, int y) {
        setLastInput(PelbeRa.lang.System.currentTimeMillis());
        enqueue(new Event(12, x, y));
    }

    public final void pointerReleased(int x, int y) {
        enqueue(new Event(13, x, y));
    }

    public final void choiceSelected(int dialogId, int option, String label) {
        Event event = new Event(64);
        event.arg1 = dialogId;
        event.arg2 = option;
        event.text = label;
        enqueue(event);
    }

    public final void textEntered(String text, long id) {
        setLastInput(PelbeRa.lang.System.currentTimeMillis());
        Event event = new Event(65);
        event.longArg = id;
        event.text = text;
        enqueue(event);
    }

    public final void textSubmitted(String text) { enqueue(new Event(68, text)); }
    public final void textChanged(String text) { enqueue(new Event(63, text)); }

    /**
     * Suppressed while idle is requested or in progress, so redraw requests do not end the idle
     * wait.
     */
    public final void refresh() {
        if (!idleRequested && !idleWaiting) {
            enqueue(new Event(32));
        }
    }

    /**
     * The stack trace prints locally whenever the local level is above 0. The event is queued if
     * either the local or the remote level is at least 1, and the logger writes it later on the
     * run thread.
     */
    public final void logError(short level, String message, Throwable t) {
        if (getLogLevel() > 0) t.printStackTrace();
        if (1 <= Math.max(getLogLevel(), getRemoteLogLevel())) {
            enqueue(new Event(level, message, t));
        }
    }

    public final void logEvent(short level, short id, String details) {
        log(level, id, details);
    }

    public final void submitData(int offset, boolean firstPage, String text, int length, byte[] data) {
        enqueue(new Event(offset, firstPage, text, length, data));
    }

    /**
     * Each log overload filters at call time against the higher of the local and remote levels, so
     * filtered entries never reach the queue. For example, local 1 and remote 3 let a level 2
     * entry through.
     */
    public final void log(short level, short id) {
        if (level <= Math.max(getLogLevel(), getRemoteLogLevel())) {
            enqueue(new Event(21, level, id, null, 0L));
        }
    }

    public final void log(short level, short id, String details) {
        if (level <= Math.max(getLogLevel(), getRemoteLogLevel())) {
            enqueue(new Event(22, level, id, details, 0L));
        }
    }

    public final void log(short level, short id, String details, long extra) {
        if (level <= Math.max(getLogLevel(), getRemoteLogLevel())) {
            enqueue(new Event(23, level, id, details, extra));
        }
    }

    public final void postToggle(boolean suppress) { enqueue(new Event(suppress)); }

    /**
     * Runs until running is cleared. Each pass waits if there is nothing to do, takes at most one
     * event, dispatches it, ticks the canvas and may generate a key repeat.
     */
    public final void run() {
        running = true;
        idleRequested = false;
        idleWaiting = false;
        Event event;
        while (true) {
            // running is read here without a lock, so a stop takes effect only at the start of the
            // next pass.
            if (!running) return;
            try {
                synchronized (queue) {
                    boolean idle = idleRequested;
                    // wait stays 0, meaning no blocking, when the queue has an event or the head
                    // timer is already ready.
                    long wait = 0L;
                    if (queue.isEmpty()) {
                        long poll = idle ? 2592000000L : 150L;
                        if (!timers.isEmpty()) {
                            Event timer = (Event) timers.get(0);
                            if (!timer.isReady()) {
                                long now = PelbeRa.lang.System.currentTimeMillis();
                                // For example, a timer due in 40 ms with a 150 ms poll gives a 40
                                // ms wait, so run wakes in time to take the timer.
                                wait = Math.min(timer.dueMillis - now, poll);
                            }
                        } else {
                            wait = poll;
                        }
                    }
                    if (wait > 0L) {
                        // The idle request is consumed only when a real wait is about to happen,
                        // so a busy queue postpones entering the idle state.
                        if (idleRequested) {
                            idleWaiting = true;
                            idleRequested = false;
                        }
                        // Releases the queue lock while blocked. Any enqueue, pointerDragged or
                        // schedule call notifies the lock and ends the wait early.
                        queue.wait(wait);
                    }
                }
                // A null result means the wait ended with nothing ready; that pass updates the
                // canvas items instead of dispatching.
                event = takeNext();
                if (idleWaiting) {
                    // Log events alone do not end the idle state
                    boolean resume;
                    if (event == null) {
                        resume = false;
                    } else {
                        switch (event.type) {
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                resume = false;
                                break;
                            default:
                                resume = true;
                                break;
                        }
                    }
                    if (resume) {
                        idleWaiting = false;
                        kernel.wake();
                    }
                }
                // On a pass with nothing to dispatch, each canvas item from firstItemIndex onward
                // is updated, but only while the canvas is visible and has items.
                if (event == null) {
                    HistoryCanvas canvas = this.canvas;
                    if (canvas.visible && !canvas.items.isEmpty()) {
                        for (int i = canvas.firstItemIndex(); i < canvas.items.size; i++) {
                            canvas.itemAt(i).update(canvas.getState());
                        }
                    }
                } else {
                    // A failing handler is caught here, so canvas.tick and the repeat check below
                    // still run for this pass.
                    try {
                        switch (event.type) {
                            case 1: display.activate(); break;
                            case 2: display.deactivate(); break;
                            case 3: display.reset(); break;
                            // arg2 carries the attach type and target the sink, as passed to
                            // attach.
                            case 4: display.attach(event.arg2, event.target); break;
                            case 7: display.reload(); break;
                            case 8: display.setModes(event.flag, event.secondFlag); break;
                            case 9:
                                if (canvas != null) canvas.onKeyAction(event.arg1);
                                break;
                            case 10:
                                if (canvas != null) canvas.onKeyPressed(event.arg1);
                                break;
                            case 11:
                                // The repeat goes to the canvas's current key target, if there is
                                // one. A failure is logged through the canvas's own log sink, not
                                // the dispatcher's logger.
                                if (canvas != null) {
                                    HistoryCanvas target = canvas;
                                    KeyTarget keyTarget = target.getKeyTarget();
                                    if (keyTarget != null) {
                                        try {
                                            keyTarget.repeatKey(event.arg1);
                                        } catch (Exception e) {
                                            target.logSink.log((short) 1, (short) 111, e.getMessage());
                                        }
                                    }
                                }
                                break;
                            case 12:
                                // Starts a gesture: the press position and time are stored on the
                                // canvas, any earlier drag state is reset, and the item under y is
                                // remembered as the press target that later drags must stay on.
                                if (canvas != null) {
                                    HistoryCanvas target = canvas;
                                    int x = event.arg1;
                                    int y = event.arg2;
                                    target.pressTime = PelbeRa.lang.System.currentTimeMillis();
                                    target.lastY = y;
                                    target.startY = y;
                                    target.startX = x;
                                    target.dragging = false;
                                    target.dragSteps = 0;
                                    target.pressTarget = target.targetAt(y);
                                    if (target.pressTarget != null) {
                                        target.pressTarget.press(x, y);
                                    }
                                }
                                break;
                            case 13:
                                if (canvas != null) canvas.stopDrag(event.arg1, event.arg2);
                                break;
                            case 14:
                                if (canvas != null) {
                                    HistoryCanvas target = canvas;
                                    int x = event.arg1;
                                    int y = event.arg2;
                                    boolean moved;
                                    if (target.dragging) {
                                        moved = true;
                                    } else {
                                        // Dragging starts once the pointer leaves the threshold square
                                        int threshold = target.dragThreshold > 0 ? target.dragThreshold : target.height / 60;
                                        target.dragging = Math.abs(y - target.startY) > threshold || Math.abs(x - target.startX) > threshold;
                                        moved = target.dragging;
                                    }
                                    // The drag is forwarded only while the pointer remains over
                                    // the item that received the press. The arguments are the
                                    // vertical step since the last drag, and the horizontal and
                                    // vertical offsets from the press point.
                                    if (moved && target.pressTarget != null && target.pressTarget == target.targetAt(y)) {
                                        target.pressTarget.drag(target.lastY - y, target.startX - x, target.startY - y, 1);
                                        target.lastY = y;
                                        target.dragSteps++;
                                    }
                                }
                                break;
                            case 20:
                                logger.logError(event.arg6, event.text, event.error);
                                break;
                            case 21:
                                logger.log(event.arg7, event.arg6);
                                break;
                            case 22:
                                logger.log(event.arg7, event.arg6, event.text);
                                break;
                            case 23:
                                logger.log(event.arg7, event.arg6, event.text, event.longArg);
                                break;
                            case 31:
                                // A due timer is delivered to the sink given to schedule, with the
                                // id that schedule returned.
                                event.listener.onTimer(event.id);
                                break;
                            case 32:
                                display.refresh();
                                break;
                            case 33:
                                lifecycle.hideNotify();
                                break;
                            case 40:
                                event.runnable.run();
                                break;
                            case 41:
                                display.invalidate();
                                break;
                            case 51:
                                connectionListener.packetReceived(event.longArg, event.bytes, event.arg1, event.tag);
                                break;
                            case 52:
                                connectionListener.messageStatus(event.longArg, event.arg1, event.tag);
                                break;
                            case 53:
                                connectionListener.messageQueued(event.longArg, event.arg1, event.tag);
                                break;
                            case 54:
                                connectionListener.connected();
                                break;
                            case 55:
                                connectionListener.levelChanged(event.arg1, event.arg2, event.arg3, event.arg6, event.arg7, event.arg9);
                                break;
                            case 56:
                                connectionListener.disconnected();
                                break;
                            case 57:
                                connectionListener.messageSent(event.longArg, event.arg1, event.tag);
                                break;
                            case 58:
                                connectionListener.clientLeft(event.arg1, event.tag);
                                break;
                            case 60:
                                if (canvas != null) canvas.setToggle(event.flag);
                                break;
                            // Only sets the request flag; the idle state begins at the next pass
                            // of the loop that has to wait.
                            case 61:
                                idleRequested = true;
                                break;
                            case 62:
                                // A missing callback target is logged instead of dispatched, so it
                                // does not reach the outer error handler.
                                if (event.callbacks == null) {
                                    logger.log((short) 2, (short) 71, "N");
                                    break;
                                }
                                event.callbacks.invoke(event.arg6);
                                break;
                            case 63:
                                stringSink.textChanged(event.text);
                                break;
                            case 64:
                                stringSink.choiceSelected(event.arg1, event.arg2, event.text);
                                break;
                            case 65:
                                stringSink.textEntered(event.text, event.longArg);
                                break;
                            case 66:
                                // locate returns an offset and length pair for the blob. After the
                                // write, the nested event's success event is queued, and on any
                                // exception its failure event is queued, so exactly one follow-up
                                // event is always posted.
                                try {
                                    byte[] blob = event.bytes;
                                    int[] ptr = event.store.locate(blob);
                                    event.store.getStorage().write(event.success.arg1, blob, ptr[0], ptr[1]);
                                    enqueue(event.success.success);
                                } catch (Exception e) {
                                    logger.logError((short) 151, "", e);
                                    enqueue(event.success.failure);
                                }
                                break;
                            case 67:
                                sender.post(event.payload);
                                break;
                            case 68:
                                stringSink.textSubmitted(event.text);
                                break;
                            case 69:
                                event.peer.getChannel().send(event.arg6, new Packet(event.bytes), event.tag, event.arg7);
                                break;
                            case 70:
                                // Same pattern as type 66, but the write index and the follow-up
                                // events come directly from this event.
                                try {
                                    byte[] payload = event.bytes;
                                    int[] ptr = event.peer.locate(payload);
                                    event.peer.getStorage().write(event.arg1, payload, ptr[0], ptr[1]);
                                    enqueue(event.success);
                                } catch (Exception e) {
                                    logger.logError((short) 152, "", e);
                                    enqueue(event.failure);
                                }
                                break;
                            case 71:
                                display.submitData(event.arg1, event.flag, event.text, event.arg2, event.bytes);
                                break;
                            // Unknown types are logged together with the type value and otherwise
                            // ignored.
                            default:
                                logger.log((short) 2, (short) 70, null, event.type);
                                break;
                        }
                    } catch (Exception e) {
                        // The event type is logged as the message text so that the failing kind of
                        // event can be identified.
                        logger.logError((short) 91, Integer.toString(event.type), e);
                    }
                }
                canvas.tick();
                synchronized (queue) {
                    // Generates repeat events while a key stays held, one on a pass that found
                    // nothing to dispatch, so repeats come at the poll interval.
                    if (heldKey != 0 && event == null) {
                        long now = PelbeRa.lang.System.currentTimeMillis();
                        if (canvas.isRepeatable(heldKey) && now - repeatTime <= 1500L) {
                            if (now - pressTime > 500L) {
                                enqueue(new Event(11, heldKey));
                            }
                        } else {
                            heldKey = 0;
                        }
                    }
                }
            } catch (Throwable t) {
                try { logger.logError((short) 71, t.toString(), t); } catch (Throwable fatal) {}
            }
        }
    }

    /**
     * Returns the new timer's id for cancelTimer. The due time is absolute, so a delay of 0 or
     * less makes the timer ready at once.
     */
    public final int schedule(ByteSink sink, long delayMillis) {
        long dueTime = PelbeRa.lang.System.currentTimeMillis() + delayMillis;
        Event timer = new Event(sink, dueTime, nextEvId());
        synchronized (queue) {
            if (timers.isEmpty()) {
                timers.add(timer);
            } else {
                // Timers stay sorted by due time
                int count = timers.size;
                int insertAt;
                // The comparison is strict, so the new timer goes after existing timers with the
                // same due time, and equal due times fire in scheduling order. For example, dues
                // 100, 200, 200, 300 with a new due of 200 give insertAt 3.
                for (insertAt = 0; insertAt < count && timer.dueMillis > ((Event) timers.get(insertAt)).dueMillis; insertAt++) {}
                MessageQueue list = timers;
                if (insertAt < 0 || insertAt > list.size) {
                    throw new IndexOutOfBoundsException();
                }
                if (list.size >= list.elements.length) {
                    list.grow();
                }
                // Shifts later entries one slot to the right, starting from the end so that no
                // entry is overwritten before it has been moved.
                for (int i = list.size; i > insertAt; i--) {
                    list.elements[i] = list.elements[i - 1];
                }
                list.elements[insertAt] = timer;
                list.size++;
            }
            // Wakes run so it can recompute its wait against a timer that may now be due earlier.
            queue.notifyAll();
        }
        return timer.id;
    }

    /**
     * Ids start at 1. On overflow the counter restarts at 0, so ids are never negative and never
     * equal the -1 that cancelTimer rejects.
     */
    private int nextEvId() {
        synchronized (idLock) {
            if (++nextEventId < 0) nextEventId = 0;
            return nextEventId;
        }
    }

    private void setLastInput(long time) {
        synchronized (timeLock) { lastInputTime = time; }
    }

    /**
     * A ready timer at the head always wins over queued events, so timers can overtake earlier
     * input. Only the head timer is checked, which is enough because the list is sorted.
     */
    private Event takeNext() {
        synchronized (queue) {
            if (timers.isEmpty() || !((Event) timers.get(0)).isReady()) {
                if (queue.isEmpty()) return null;
                return (Event) queue.remove(0);
            }
            return (Event) timers.remove(0);
        }
    }

    public final void setCanvas(HistoryCanvas canvas) { this.canvas = canvas; }

    public final void onTimer(int timerId) {}

    /**
     * The show time is recorded before the task is queued, so getShowTime reflects the change at
     * once.
     */
    public final void showNotify() {
        long now = PelbeRa.lang.System.currentTimeMillis();
        synchronized (timeLock) {
            showStartTime = now;
        }
        post(new ShowTask(this));
    }

    /**
     * Unlike enqueue, this also counts as user input and updates the last input time.
     */
    public final void post(Event event) { setLastInput(PelbeRa.lang.System.currentTimeMillis()); enqueue(event); }
}

/*
 * Wires the client together and then plays most of the dispatcher's roles. The first launch builds
 * the CommandDispatcher with this object as all six of its sinks, loads or creates a four-byte
 * client id in storage, gets the canvas, connection manager and task from the factory, and builds
 * the Session. It then starts the dispatcher thread, reloads history and starts connecting.
 * Session callbacks become canvas lines, and a disconnect that was not a stop schedules a
 * reconnect. A received frame goes to the sink attached for its type; otherwise it is shown,
 * vibrated and stored through an event posted to the task.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import PelbeRa.microedition.lcdui.MIDlet;
import PelbeRa.microedition.lcdui.TextBox;

/**
 * The engine: builds the dispatcher, the screen, the session and the stored history, and plays
 * the dispatcher's roles. Everything but launch, shutdown, commandAction and the session's calls
 * runs on the dispatcher thread.
 */
public final class ClientContext implements ByteSink {
    /**
     * Shared by the compose box and the read-only text box. commandAction tells commands apart by
     * reference, so these exact instances must be the ones added to the boxes.
     */
    static final Command SEND = new Command("Send", Command.OK, 1);
    static final Command BACK = new Command("Back", Command.BACK, 1);
    /**
     * The wait in milliseconds before onTimer reconnects after a disconnect that was not a stop.
     */
    private static final long RECONNECT_DELAY = 5000L;
    private final EventSink application;
    private final EventSink storage;
    private final EventSink factory;
    private final EventSink resources;
    private final EventSink browser;
    private final EventSink phone;
    CommandDispatcher dispatcher;
    MainCanvas canvas;
    Session session;
    EventSink task;
    private SessionConfig config;
    private int logLevel;
    private int remoteLogLevel;
    /**
     * One slot per frame type from 0 to 255. A frame whose slot holds a sink goes to that sink
     * instead of being treated as a message.
     */
    private final ByteSink[] attached;
    /**
     * Holds the compose text when Back leaves the box, so that Write reopens with it; sending
     * clears it.
     */
    private String draft;
    private TextBox compose;
    private short nextMessageId;
    /**
     * The next record id for a stored line. reload seeds it from storage, and invoke pushes it
     * past any id that completes.
     */
    private int nextRecordId;

    public ClientContext(final EventSink application, final EventSink storage, final EventSink factory, final EventSink resources, final EventSink browser, final EventSink phone) {
        this.application = application;
        this.storage = storage;
        this.factory = factory;
        this.resources = resources;
        this.browser = browser;
        this.phone = phone;
        this.attached = new ByteSink[256];
        this.draft = "";
    }

    /**
     * The first call builds and starts everything; every call shows the screen.
     */
    public final void launch() {
        if (this.dispatcher == null) {
            // The defaults apply when the property is missing or is not a number: local level 1
            // and remote level 0.
            this.logLevel = this.intProperty("Log-Level", 1);
            this.remoteLogLevel = this.intProperty("Log-Remote", 0);
            this.dispatcher = new CommandDispatcher(this, this, this, this, this, this);
            this.dispatcher.connectionListener = this;
            this.application.setHandlers(this.dispatcher, this.dispatcher);
            // A null record means a first run. Four random bytes are written as the id and kept
            // for later launches.
            byte[] id = this.storage.readRecord("id");
            if (id == null) {
                final AutoBuffer buffer = new AutoBuffer(4);
                buffer.writeInt(new Random().nextInt());
                this.storage.writeRecord("id", buffer);
                // The buffer was sized for 4 bytes and received exactly 4, so its backing array is
                // the whole id.
                id = buffer.getData();
            }
            // Reads the id big-endian, the way writeInt wrote it: the bytes 12 34 56 78 (hex) give
            // 0x12345678. The & 255 stops a negative byte from spreading ones into the high bits.
            Protocol.clientId = ((id[0] & 255) << 24) | ((id[1] & 255) << 16) | ((id[2] & 255) << 8) | (id[3] & 255);
            this.canvas = (MainCanvas) this.factory.createCanvas(this.dispatcher, this.resources);
            this.dispatcher.setCanvas(this.canvas);
            final ConnectionManager connections = this.factory.createConnectionManager();
            // Reconnect stays on unless the property is exactly "false", which includes the case
            // where it is missing; keep-alive defaults to 30.
            this.config = new SessionConfig(!"false".equals(this.application.getProperty("Server-Reconnect")), (short) this.intProperty("Server-KeepAlive", 30));
            this.session = new Session(this.dispatcher, this, this.dispatcher, this, this.dispatcher, connections, this.application.getProperty("Server-Host"), this.intProperty("Server-Port", 0), this.config);
            this.task = this.factory.createTask(this.session, this.canvas, this.dispatcher);
            new Thread(this.dispatcher).start();
            this.dispatcher.reload();
            this.session.startConnect();
        }
        this.dispatcher.activate();
    }

    /**
     * Sends what is queued, closes the session and stops the dispatcher.
     */
    public final void shutdown() {
        if (this.dispatcher != null) {
            this.session.requestStop();
            this.session.close();
            // Only the flag is cleared; shutdown returns without waiting for the dispatcher
            // thread.
            this.dispatcher.running = false;
        }
    }

    /**
     * The MIDlet's commands: Write and Exit on the screen, Send and Back on the compose box.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if (c == MainCanvas.WRITE) {
            // Builds a new box each time, holding at most 500 characters and seeded with the saved
            // draft.
            this.compose = new TextBox("Write", this.draft, 500, TextField.ANY);
            this.compose.addCommand(ClientContext.SEND);
            this.compose.addCommand(ClientContext.BACK);
            this.compose.setCommandListener(MIDlet.instance);
            this.canvas.display.setCurrent(this.compose);
        }
        else if (c == MainCanvas.EXIT) {
            this.shutdown();
            this.application.quitApp();
        }
        else if (c == ClientContext.SEND) {
            // The id is read before the increment, so the first message sent has id 0.
            this.dispatcher.textEntered(((TextBox) d).getString(), this.nextMessageId++);
            this.dispatcher.activate();
        }
        else if (c == ClientContext.BACK) {
            // Back from the read-only box of textSubmitted leaves the draft alone; only the
            // compose box saves its text.
            if (d == this.compose) {
                this.dispatcher.textChanged(this.compose.getString());
            }
            this.dispatcher.activate();
        }
    }

    /**
     * A missing property makes trim throw NullPointerException, and bad digits make parseInt throw
     * NumberFormatException. Both are RuntimeExceptions and yield def, while " 42 " parses as 42.
     */
    private int intProperty(final String key, final int def) {
        try {
            return Integer.parseInt(this.application.getProperty(key).trim());
        }
        catch (RuntimeException ex) {
            return def;
        }
    }

    private void line(final String text) {
        this.dispatcher.post(new String[] { text });
    }

    public final int getLogLevel() {
        return this.logLevel;
    }

    public final int getRemoteLogLevel() {
        return this.remoteLogLevel;
    }

    /**
     * Logs at level 1 and uses the given level as the id; a null message shows as "null" before
     * the throwable's text.
     */
    public final void logError(final short level, final String message, final Throwable t) {
        this.log((short) 1, level, message + " " + t);
    }

    public final void log(final short level, final short id) {
        this.log(level, id, null);
    }

    public final void log(final short level, final short id, final String details, final long extra) {
        this.log(level, id, details + " " + extra);
    }

    /**
     * One line on standard output within the local level, a log frame to the server within the
     * remote level.
     */
    public final void log(final short level, final short id, final String details) {
        // Level 2, id 5 and details "x" give "2/5 x", while null details give "2/5".
        final String text = level + "/" + id + (details == null ? "" : " " + details);
        if (level <= this.logLevel) {
            System.out.println(text);
        }
        if (level <= this.remoteLogLevel && this.session != null) {
            final AutoBuffer frame = new AutoBuffer(text.length() + 8);
            // Frame type 71 carries the text as a UTF string; the buffer grows past the initial
            // guess if it needs to.
            Protocol.writeHeader((byte) 71, frame);
            frame.writeUTF(text);
            this.session.enqueue(frame);
        }
    }

    /**
     * Adapts an EventSink to the dispatcher's timer callback by forwarding the timer id to
     * sink.onTimeout. It returns the dispatcher's id, which cancel passes back.
     */
    public final int schedule(final EventSink sink, final long delayMillis) {
        return this.dispatcher.schedule(new ByteSink() {
            public void onTimer(final int timerId) {
                sink.onTimeout(timerId);
            }
        }, delayMillis);
    }

    public final void cancel(final int timerId) {
        this.dispatcher.cancelTimer(timerId);
    }

    /**
     * The reconnect timer of onDisconnected.
     */
    public final void onTimer(final int timerId) {
        this.session.startConnect();
    }

    public final void onConnecting() {
        this.line("Connecting");
    }

    public final void onConnectAttempt() {
        this.line("Connect attempt");
    }

    public final void onStopped() {
        this.line("Stopped");
    }

    public final void onConnected() {
        this.dispatcher.connected();
        // Once connected, the session retries at the keep-alive interval read from
        // Server-KeepAlive.
        this.session.setRetryInterval(this.config.keepAlive);
    }

    public final void onDisconnected(final boolean stop, final int status) {
        this.dispatcher.disconnected();
        // When stop is false, the reconnect timer is set on this object, so onTimer calls
        // startConnect five seconds later.
        if (!stop) {
            this.dispatcher.schedule(this, ClientContext.RECONNECT_DELAY);
        }
    }

    public final void connected() {
        this.canvas.add("Connected");
    }

    public final void disconnected() {
        this.canvas.add("Disconnected");
    }

    public final void messageQueued(final long t, final int id, final byte pri) {
        this.canvas.add("#" + id + " queued");
    }

    public final void messageSent(final long t, final int id, final byte pri) {
        this.canvas.add("#" + id + " sent");
    }

    public final void messageStatus(final long t, final int id, final byte status) {
        this.canvas.add("#" + id + " status " + status);
    }

    public final void clientLeft(final int clientId, final byte reason) {
        this.canvas.add("Client " + clientId + " left (" + reason + ")");
    }

    public final void levelChanged(final int id, final int fromLevel, final int toLevel, final short x0, final short y0, final int amount) {
        this.canvas.add("Level " + id + ": " + fromLevel + " -> " + toLevel);
    }

    /**
     * A message: its text becomes a line, the phone vibrates and the line is stored (event 70),
     * unless a sink is attached for its frame type.
     */
    public final void packetReceived(final long t, final byte[] packet, final int offset, final byte meta) {
        // The & 255 turns the signed type byte into an index, so type -1 reads slot 255.
        final ByteSink sink = this.attached[meta & 255];
        if (sink != null) {
            sink.packetReceived(t, packet, offset, meta);
            return;
        }
        try {
            // Skips the four-byte sender id at offset; readUTF then takes the two-byte length and
            // that many bytes, bounded by the end of the packet.
            this.canvas.add(new DataInputStream(new ByteArrayInputStream(packet, offset + 4, packet.length - offset - 4)).readUTF());
        }
        catch (IOException ex) {
            // An unreadable text is logged with id 154, and nothing is vibrated or stored.
            this.logError((short)154, null, ex);
            return;
        }
        this.phone.vibrate(300);
        if (this.task != null) {
            // The whole packet is stored through the task. The success and failure events are
            // built in advance with this object as callbacks and carry the code that invoke reads:
            // the record id, or -1.
            final Event store = new Event(70);
            store.peer = this.task;
            store.bytes = packet;
            // The id is taken now, so frames arriving back to back get distinct ids before any
            // store completes.
            store.arg1 = this.nextRecordId++;
            store.success = new Event(62);
            store.success.callbacks = this;
            store.success.arg6 = (short) store.arg1;
            store.failure = new Event(62);
            store.failure.callbacks = this;
            store.failure.arg6 = -1;
            this.dispatcher.post(store);
        }
    }

    /**
     * The completion of a stored line: a record id, or a negative code when it was not stored.
     */
    public final void invoke(final short code) {
        if (code < 0) {
            this.canvas.add("Not stored");
        }
        else if (code >= this.nextRecordId) {
            this.nextRecordId = code + 1;
        }
    }

    public final void activate() {
        this.canvas.display.setCurrent(this.canvas);
    }

    public final void deactivate() {
        this.canvas.display.setCurrent(null);
    }

    public final void reset() {
        this.canvas.clear();
    }

    public final void attach(final int type, final ByteSink to) {
        // Types 1 and 257 share slot 1, and passing null detaches the sink.
        this.attached[type & 255] = to;
    }

    public final void reload() {
        if (this.task != null) {
            this.task.reload();
            // Continues numbering after the stored records; the cast only holds if the task's
            // storage is a RecordHelper.
            this.nextRecordId = ((RecordHelper) this.task.getStorage()).nextId;
        }
    }

    public final void setModes(final boolean left, final boolean right) {
        this.canvas.showLeft = left;
        this.canvas.showRight = right;
        this.canvas.repaint();
    }

    public final void refresh() {
        this.canvas.repaint();
    }

    public final void invalidate() {
        this.canvas.layout();
        this.canvas.repaint();
    }

    public final void submitData(final int offset, final boolean firstPage, final String text, final int length, final byte[] data) {
        if (firstPage) {
            this.canvas.clear();
        }
        this.canvas.add(text + new String(data, offset, length));
    }

    public final void hideNotify() {
        this.canvas.visible = false;
    }

    /**
     * A disconnected session that was not stopped connects again.
     */
    public final void wake() {
        final int state = this.session.getState();
        // Only states 0 and 4 lead to a new connect. Any other state, or a session for which
        // Session.isStopped holds, is left as it is.
        if ((state == 0 || state == 4) && !Session.isStopped(this.session)) {
            this.session.startConnect();
        }
    }

    /**
     * Send: the text goes out as a message frame (event 69).
     */
    public final void textEntered(final String text, final long id) {
        // Clearing the draft here makes the next Write box start empty.
        this.draft = "";
        this.canvas.add("> " + text);
        if (this.task != null) {
            // The body takes the UTF form: two length bytes, then the UTF-8 bytes. text.length() +
            // 2 is exact only for ASCII; otherwise the buffer grows.
            final AutoBuffer body = new AutoBuffer(text.length() + 2);
            body.writeUTF(text);
            // Trimmed to the written length, because getData returns the whole backing array.
            final byte[] bytes = new byte[body.getLength()];
            PelbeRa.lang.System.arraycopy(body.getData(), 0, bytes, 0, bytes.length);
            final Event send = new Event(69);
            send.peer = this.task;
            send.bytes = bytes;
            send.arg6 = (short) id;
            send.tag = 1;
            send.arg7 = 77;
            this.dispatcher.post(send);
        }
    }

    /**
     * FIRE on a line: a URL opens, tel: dials, sms:NUMBER TEXT sends, anything else shows in a
     * box to read and copy.
     */
    public final void textSubmitted(final String text) {
        if (text.startsWith("http://") || text.startsWith("https://")) {
            this.browser.openUrl(text, false, this);
        }
        else if (text.startsWith("tel:")) {
            this.phone.dialPhone(text.substring(4), this);
        }
        else if (text.startsWith("sms:") && text.indexOf(' ') > 4) {
            final int space = text.indexOf(' ');
            if (this.phone.sendSms("sms://" + text.substring(4, space), text.substring(space + 1)) != 0) {
                this.canvas.add("SMS failed");
            }
        }
        else {
            final TextBox box = new TextBox("Text", text, text.length(), TextField.ANY);
            box.addCommand(ClientContext.BACK);
            box.setCommandListener(MIDlet.instance);
            this.canvas.display.setCurrent(box);
        }
    }

    public final void textChanged(final String text) {
        this.draft = text;
    }

    public final void choiceSelected(final int dialogId, final int option, final String label) {
        this.canvas.add(dialogId + ": " + label);
    }

    public final void post(final String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            this.canvas.add(lines[i]);
        }
    }

    public final void onBrowseResult(final boolean success, final boolean quit, final Exception e) {
        this.onResult(success, quit, "Cannot open");
    }

    public final void onDialResult(final boolean success, final boolean quit, final Exception e) {
        this.onResult(success, quit, "Cannot dial");
    }

    /**
     * Quit wins even on success: the app closes and no line is added. Otherwise, only a failure
     * adds a line.
     */
    private void onResult(final boolean success, final boolean quit, final String failure) {
        if (quit) {
            this.shutdown();
            this.application.quitApp();
        }
        else if (!success) {
            this.canvas.add(failure);
        }
    }
}

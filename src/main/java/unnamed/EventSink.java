/*
 * Every method has a default that does nothing and answers null, 0, 0L or false. An object
 * therefore implements just the calls of its role, and any other call on it quietly yields those
 * values. Callers must read these as ordinary answers, as ClientContext.launch reads a null
 * readRecord as a record not yet written. The groups run from logging, buffer access (AutoBuffer),
 * session and timer callbacks, frame notices and stored-history access (ConnectTask) to screen and
 * input events and platform services such as properties, records, factories, vibration, browsing,
 * dialing and SMS.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The program's one role interface: every method does nothing until an implementer overrides the
 * ones it handles. ByteSink is the same role under a second name.
 */
public interface EventSink {
    default void logError(short level, String message, Throwable t) {}
    default void logEvent(short level, short id, String details) {}
    default void log(short level, short id, String details) {}

    /**
     * AutoBuffer overrides getData and getLength but not getOffset, so its data always starts at
     * 0.
     */
    default byte[] getData() { return null; }
    default int getOffset() { return 0; }
    default int getLength() { return 0; }
    default Object getObjectValue() { return null; }
    default long getLongValue() { return 0L; }

    default void onConnecting() {}
    default void onConnectAttempt() {}
    default void onConnected() {}
    default void onDisconnected(boolean stop, int status) {}
    default void onStopped() {}
    default int schedule(EventSink sink, long delayMillis) { return 0; }
    default void cancel(int timerId) {}
    default void onTimeout(int timerId) {}

    default void packetReceived(long t, byte[] packet, int offset, byte meta) {}
    default void messageStatus(long t, int fromId, byte status) {}
    default void messageQueued(long t, int id, byte pri) {}
    default void clientLeft(int clientId, byte reason) {}
    default void send(short id, EventSink packet, byte priority, short type) {}

    default EventSink getChannel() { return null; }
    default EventSink getStorage() { return null; }
    /**
     * ConnectTask answers with a two-element array holding the start and length of a line's text:
     * {6, length}.
     */
    default int[] locate(byte[] blob) { return null; }
    default void write(int id, byte[] data, int offset, int length) {}
    default void invoke(short code) {}
    default void reload() {}
    default void invalidate() {}

    default void showNotify() {}
    default void hideNotify() {}
    default void keyPressed(int key) {}
    default void keyRepeated(int key) {}
    default void releaseKey() {}
    default void keyAction(int key) {}
    default void pointerPressed(int x, int y) {}
    default void pointerDragged(int x, int y) {}
    default void pointerReleased(int x, int y) {}
    default void textSubmitted(String text) {}

    default InputStream getResourceStream(int id) { return null; }
    default void setHandlers(EventSink errorHandler, EventSink statusListener) {}
    default String getProperty(String key) { return null; }
    default byte[] readRecord(String name) { return null; }
    default boolean writeRecord(String name, EventSink buffer) { return false; }
    default EventSink createCanvas(EventSink input, EventSink resources) { return null; }
    default ConnectionManager createConnectionManager() { return null; }
    default EventSink createTask(EventSink channel, GameCanvas canvas, EventSink dispatcher) { return null; }
    default void quitApp() {}
    default boolean vibrate(int duration) { return false; }
    default void openUrl(String url, boolean exitOnDone, EventSink eventSink) {}
    default void dialPhone(String number, EventSink eventSink) {}
    /**
     * ClientContext treats any nonzero result as a failed send, so this default counts as success.
     */
    default int sendSms(String address, String text) { return 0; }
    default void onBrowseResult(boolean success, boolean quit, Exception e) {}
    default void onDialResult(boolean success, boolean quit, Exception e) {}
}

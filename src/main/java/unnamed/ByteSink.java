/*
 * Adds a second set of do-nothing defaults to EventSink, covering log levels and logging, screen
 * activation and modes, text input, and connection, message and timer notices. An implementer,
 * such as ClientContext or the one-method timer adapter in ClientContext.schedule, overrides only
 * the calls it needs.
 */
package unnamed;

/**
 * EventSink under the name the dispatcher uses; it adds the calls made only through this name.
 */
public interface ByteSink extends EventSink {
    /**
     * A level of 0 passes only messages whose level is 0 or less when they are compared the way
     * ClientContext.log compares them.
     */
    default int getLogLevel() { return 0; }
    default int getRemoteLogLevel() { return 0; }
    default void log(short level, short id) {}
    default void log(short level, short id, String details, long extra) {}

    default void activate() {}
    default void deactivate() {}
    default void reset() {}
    default void attach(int type, ByteSink to) {}
    default void setModes(boolean left, boolean right) {}
    default void refresh() {}
    default void submitData(int offset, boolean firstPage, String text, int length, byte[] data) {}
    default void wake() {}

    default void textChanged(String text) {}
    default void choiceSelected(int dialogId, int option, String label) {}
    default void textEntered(String text, long id) {}
    default void post(String[] lines) {}

    default void connected() {}
    default void disconnected() {}
    default void messageSent(long t, int id, byte pri) {}
    default void levelChanged(int id, int fromLevel, int toLevel, short x0, short y0, int amount) {}
    default void onTimer(int timerId) {}
}

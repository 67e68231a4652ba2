package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The peer of the stored history: the session to send through, the store of received lines, and
 * where a line's text lies in a message body.
 */
final class ConnectTask implements EventSink {
    private final EventSink errorSink;
    private final EventSink channel;
    private final RecordHelper storage;
    private final HistoryCanvas canvas;
    private final EventSink display;

    ConnectTask(final EventSink errorSink, final EventSink channel, final RecordHelper storage, final GameCanvas canvas, final EventSink display) {
        this.errorSink = errorSink;
        this.channel = channel;
        this.storage = storage;
        // The canvas must be a HistoryCanvas, or construction throws ClassCastException.
        this.canvas = (HistoryCanvas) canvas;
        this.display = display;
    }

    public final EventSink getChannel() {
        return this.channel;
    }

    public final EventSink getStorage() {
        return this.storage;
    }

    /**
     * A message body is the sender's int id and the text as UTF: the text starts at 6 and its
     * length is the short at 4.
     */
    public final int[] locate(final byte[] blob) {
        // The blob needs at least 6 bytes. Bytes 00 05 at 4 and 5 give the text at 6 with length
        // 5.
        return new int[] { 6, ((blob[4] & 255) << 8) | (blob[5] & 255) };
    }

    /**
     * Puts the stored lines back on the canvas.
     */
    public final void reload() {
        final MessageQueue records = this.storage.records();
        for (int i = 0; i < records.size; i++) {
            try {
                // Each stored record is a whole line of UTF-8 text.
                this.canvas.add(new String((byte[]) records.get(i), "UTF-8"));
            }
            catch (UnsupportedEncodingException ex) {
                // An undecodable record is logged and skipped; the rest still load.
                this.errorSink.logError((short)153, null, ex);
            }
        }
        // The display is invalidated once after all lines, not once per line.
        this.display.invalidate();
    }
}

/*
 * Reads frames from the server in a loop on its own thread and passes three frame types to the
 * session's receiver, each stamped with its time of arrival. It runs only while it is the
 * session's reader: once another thread takes that place, this one ends after its current frame.
 * An I/O failure is reported only while it still holds that place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The session's reader: hands each frame from the server to the session's receiver.
 */
final class InputPump extends Thread {
    private final Session session;
    private final DataInputStream in;

    InputPump(final Session session, final DataInputStream in) {
        this.session = session;
        this.in = in;
    }

    public final void run() {
        try {
            // Every frame's body is read in full even when its type is ignored, so the next read
            // starts at a frame boundary.
            while (this.session.reader == this) {
                final int type = this.in.readUnsignedByte();
                final byte[] body = new byte[this.in.readUnsignedShort()];
                this.in.readFully(body);
                Session.nextCounter(this.session);
                if (Session.isFirstRun(this.session)) {
                    Session.clearFirstRun(this.session);
                }
                final long now = PelbeRa.lang.System.currentTimeMillis();
                final EventSink receiver = this.session.receiver;
                switch (type) {
                    case 77:
                        receiver.packetReceived(now, body, 0, (byte) type);
                        break;
                    case 83:
                        // Body bytes 0 and 1 form a big-endian short, and byte 2 is passed as is;
                        // e.g. 01 02 07 gives 258 and 7.
                        receiver.messageStatus(now, (short) (((body[0] & 255) << 8) | (body[1] & 255)), body[2]);
                        break;
                    case 76:
                        // Bytes 0 to 3 form a big-endian int, and byte 4 is passed after it.
                        receiver.clientLeft(((body[0] & 255) << 24) | ((body[1] & 255) << 16) | ((body[2] & 255) << 8) | (body[3] & 255), body[4]);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (IOException ex) {
            if (this.session.reader == this) {
                Session.onThreadDied(this.session, this);
                this.session.errorSink.logError((short)66, "R", ex);
            }
        }
        finally {
            try {
                // The stream is closed on every way out, including a normal end of the loop.
                this.in.close();
            }
            catch (IOException ex2) {}
        }
    }
}

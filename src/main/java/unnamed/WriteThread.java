/*
 * Runs as the session's sending loop for as long as it remains the session's current writer. It
 * waits on sendLock when the queue is empty, writes and flushes each packet from nextPacket, and
 * notifies flushLock waiters once nothing is left. After each batch it sets the periodic packet's
 * due time to now plus retryDelay. A write IOException while it is still current reports the
 * thread dead through Session.onThreadDied, and the output stream is closed when the loop ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class WriteThread extends Thread {
    /**
     * Session.setState(2) writes the client id through this stream before the thread starts.
     */
    final OutputStream out;
    private final Session session;
    private Thread thread;
    
    public WriteThread(final Session session, final OutputStream out) {
        this.session = session;
        this.out = out;
    }
    
    public final void run() {
        this.thread = Thread.currentThread();
        while (this.session.isCurrentThread(this.thread)) {
            synchronized (this.session.sendLock) {
                // It waits only when the queue is empty. setState's notifyAll on a state change
                // also wakes it.
                if (this.session.isQueueEmpty()) {
                    try {
                        this.session.sendLock.wait();
                    }
                    catch (InterruptedException ex) {}
                }
            }
            // Both checks are repeated after waking, since the wake may come from a state change
            // rather than a new packet.
            if (this.session.isCurrentThread(this.thread) && !this.session.isQueueEmpty()) {
                while (true) {
                    final EventSink packet;
                    // A null packet means the queue is drained, and flushLock waiters are
                    // notified.
                    if ((packet = this.session.nextPacket(Integer.MAX_VALUE, this.thread)) != null) {
                        try {
                            this.out.write(packet.getData(), packet.getOffset(), packet.getLength());
                            this.out.flush();
                            continue;
                        }
                        catch (IOException ex) {
                            if (this.session.isCurrentThread(this.thread)) {
                                Session.onThreadDied(this.session, this.thread);
                                // Timeouts are tagged "INTERRUPTED" in the log message.
                                String s = ex instanceof InterruptedIOException ? "INTERRUPTED" : "";
                                this.session.errorSink.logError((short)65, s, ex);
                            }
                        }
                        catch (Throwable t) {
                        }
                    }
                    else {
                        synchronized (this.session.flushLock) {
                            this.session.flushLock.notifyAll();
                        }
                    }
                    // This is reached after the queue drains or after a write fails, and then the
                    // batch ends.
                    synchronized (Session.getRetryLock(session)) {
                        Session.setRetryAt(session, PelbeRa.lang.System.currentTimeMillis() + Session.getRetryDelay(session));
                        break;
                    }
                }
            }
        }
        try {
            this.out.close();
        }
        catch (IOException ex2) {}
    }
}

/*
 * Runs a single socket connect for a Session and hands the connection to new reader and writer
 * threads. run first registers itself as the session's connector under the connect lock, returning
 * at once if another attempt is registered, and arms a 40-second watchdog whose onTimeout abandons
 * the attempt. After connecting, it checks under the same lock that it is still the registered
 * connector and the session is still in state 1. If so, it either reports a disconnect or opens
 * both streams, starts InputPump and WriteThread and moves to state 2. If not, it closes whatever
 * it opened.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ConnectThread extends Thread implements EventSink {
    final Session session;
    /**
     * The watchdog's timer id. onTimeout acts only on a matching id, so Session.cancelConnect,
     * which sets -1, and requestStop, which reschedules, change which timeout counts.
     */
    int handle;
    
    public final void run() {
        int connectionId = -1;
        synchronized (Session.getConnectLock(this.session)) {
            if (Session.getConnector(this.session) != null) {
                return;
            }
            Session.setConnector(this.session, this);
            this.handle = this.session.timer.schedule(this, 40000L);
        }
        try {
            // An exception from doConnect is swallowed and leaves connectionId at -1, so the
            // failure branch below handles it.
            connectionId = this.doConnect();
            this.session.timer.cancel(this.handle);
        }
        catch (Exception ex) {}
        synchronized (Session.getConnectLock(this.session)) {
            if (this.isCurrentConnect()) {
                if (connectionId == -1) {
                    boolean disconnected = false;
                    // State is checked again under stateLock because another thread can move it
                    // between the two checks; the listener is called only after the lock is
                    // released.
                    synchronized (this.session.stateLock) {
                        if (this.isCurrentConnect()) {
                            this.session.setState(0);
                            disconnected = true;
                        }
                    }
                    if (disconnected) {
                        this.session.listener.onDisconnected(Session.shouldStopFor(this.session), this.session.getStatus());
                    }
                }
                else {
                    // The id is stored before the streams are opened because
                    // Session.closeConnection, run on later moves to 0, 3, 4 or 6, closes this id.
                    Session.setConnectionId(this.session, connectionId);
                    DataInputStream input = null;
                    try {
                        input = this.session.connections.openInputStream(Session.getConnectionId(this.session));
                        final OutputStream output = this.session.connections.openOutputStream(Session.getConnectionId(this.session));
                        this.session.reader = new InputPump(this.session, input);
                        // The writer must be assigned before setState(2), because entering state 2
                        // writes the client id through session.writer.out.
                        this.session.writer = new WriteThread(this.session, output);
                        this.session.setState(2);
                        this.session.reader.start();
                        this.session.writer.start();
                    }
                    catch (IOException ex2) {
                        // If opening the output stream fails, the input already opened is closed;
                        // setState(0) below then closes the connection itself.
                        if (input != null) {
                            try {
                                input.close();
                            }
                            catch (IOException ex3) {}
                        }
                        this.session.errorSink.logError((short)41, null, ex2);
                        this.session.setState(0);
                        this.session.listener.onDisconnected(Session.shouldStopFor(this.session), this.session.getStatus());
                    }
                }
                // Clearing the connector lets a later attempt register; the failure branch does
                // the same so reconnects are not blocked.
                Session.setConnector(this.session, null);
            }
            else {
                // An attempt that is no longer current, as after the watchdog, closes what it
                // opened.
                this.session.connections.closeConnection(connectionId);
            }
        }
    }
    
    public final void onTimeout(final int timerId) {
        synchronized (Session.getConnectLock(this.session)) {
            // Timeouts from an older schedule, or for an attempt that has already been replaced,
            // are ignored.
            if (Session.getConnector(this.session) == this && timerId == this.handle) {
                Session.setConnector(this.session, null);
                this.session.setState(0);
                this.session.listener.onDisconnected(Session.shouldStopFor(this.session), this.session.getStatus());
            }
        }
    }
    
    private boolean isCurrentConnect() {
        return Session.getConnector(this.session) == this && this.session.getState() == 1;
    }
    
    private int doConnect() throws IOException {
        this.session.listener.onConnectAttempt();
        int connectionId = -1;
        try {
            // Host and port are read from the value boxes at attempt time, so a setTarget before
            // this point takes effect.
            connectionId = this.session.connections.openSocket((String)Session.getUrlValue(this.session).getObjectValue(), (int) Session.getPortValue(this.session).getLongValue());
            this.session.markConnected();
        }
        catch (SecurityException ex) {
            this.session.errorSink.logEvent((short)5, (short)129, ex.getMessage());
            // The SecurityException is handled completely here. run then sees the attempt is no
            // longer current and only closes id -1.
            synchronized (Session.getConnectLock(this.session)) {
                if (this.isCurrentConnect()) {
                    Session.setConnector(this.session, null);
                    this.session.setState(0);
                    if (Session.isStopped(this.session)) {
                        this.session.listener.onStopped();
                    }
                    else {
                        this.session.listener.onDisconnected(false, this.session.getStatus());
                    }
                }
            }
        }
        return connectionId;
    }
    
    ConnectThread(final Session session) {
        this.session = session;
    }
}

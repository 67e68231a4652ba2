/*
 * Serves as the MIDlet lifecycle entry point and as the device adapter for a ClientContext engine.
 * startApp builds the engine once, passing this object for all six collaborator roles, and
 * launches it on every start; destroyApp shuts it down. It also gives the engine bundled resource
 * streams, application properties, browser and dialer requests, SMS, vibration, one-record
 * RecordStore persistence, and factories for the canvas, connect task and connection manager.
 * Failures go to the errorHandler installed by setHandlers, so setHandlers must run before any
 * logging service or factory. Many EventSink callbacks are empty here.
 */
package unnamed;

import PelbeRa.microedition.io.Connector;
import PelbeRa.microedition.lcdui.MIDlet;
import PelbeRa.microedition.rms.RecordStore;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class AppMidlet extends MIDlet implements EventSink {
    /**
     * Every path passed to its getResourceAsStream starts with "/", so it names a JAR resource
     * absolutely and does not depend on this class's package.
     */
    private static final Class resources;
    protected ClientContext engine;
    protected EventSink errorHandler;
    private EventSink statusListener;
    private Canvas canvas;
    
    static {
        resources = Runtime.getRuntime().getClass();
    }
    
    public AppMidlet() {
        this.engine = null;
        this.errorHandler = null;
        this.statusListener = null;
    }
    
    public final boolean deleteRecord(final String name) {
        return RecordHelper.deleteStore(name);
    }
    
    public final String getProperty(final String key) {
        // The application descriptor attribute wins; the system property is consulted only when
        // the attribute is absent (null), so getVersion reads "MIDlet-Version" from the descriptor
        // first.
        final String value = this.getAppProperty(key);
        return (value == null) ? PelbeRa.lang.System.getProperty(key) : value;
    }
    
    public final String getVersion() {
        return this.getProperty("MIDlet-Version");
    }

    public void onRequestFinished(String id, Event event, Event event1, Event event2) {
    
    }

    public void onRequestStarted(String id, int type, Event event, Event event1) {
    }

    public final InputStream[] getManifestStreams() {
        // The array always has two elements in this fixed order, and an element is null when that
        // resource is not in the JAR.
        return new InputStream[]{AppMidlet.resources.getResourceAsStream("/r.mf"), AppMidlet.resources.getResourceAsStream("/rb.mf")};
    }

    public final InputStream getResourceStream(int id) {
        // Only ids 101 and 102 map to images; any other id returns null, so callers must handle
        // null.
        return id == 101 ? AppMidlet.resources.getResourceAsStream("/l.jpg")
                : id == 102 ? AppMidlet.resources.getResourceAsStream("/r.jpg") : null;
    }

    public final InputStream getProfileStream() {
        return AppMidlet.resources.getResourceAsStream("/p");
    }

    protected void destroyApp(boolean unconditional) {
        engine.shutdown();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // The engine is created only once, so a restart after pauseApp reuses it, but launch runs
        // on every startApp call.
        if (this.engine == null) {
            this.engine = new ClientContext(this, this, this, this, this, this);
        }
        this.engine.launch();
    }

    public void onDataEvent(int type, String extra, Event info, Event event2, Event event3) {
    }
    
    public void onResume() {
    }
    
    public void onVisibility(boolean visible) {
    }
    
    public void onFrame(boolean leftSoft, boolean rightSoft, int x, int y, int keyCode, int anim, Event event) {
    
    }
    
    public final void openUrl(final String url, final boolean exitOnDone, final EventSink eventSink) {
        try {
            // platformRequest returns true when the MIDlet must exit before the platform can
            // handle the URL. That value is passed first and, ORed with exitOnDone, second, so a
            // required exit is reported even when exitOnDone is false.
            final boolean success = this.platformRequest(url);
            eventSink.onBrowseResult(success, success || exitOnDone, null);
        }
        catch (Exception e) {
            // Any failure, such as an unsupported URL scheme, reports false and passes exitOnDone
            // through unchanged, together with the cause.
            eventSink.onBrowseResult(false, exitOnDone, e);
        }
    }
    
    /**
     * Returns 0 when the message was sent, 2 when a SecurityException refused it, and 1 for any
     * other failure. The address string goes unchanged to Connector.open.
     */
    public final int sendSms(final String address, final String text) {
        MessageConnection connection = null;
        try {
            // The connection is assigned inside this expression, so the finally block can close it
            // even when newMessage or send throws.
            final TextMessage newMessage = (TextMessage)(connection = (MessageConnection)Connector.open(address)).newMessage("text");
            newMessage.setPayloadText(text);
            connection.send(newMessage);
            return 0;
        }
        catch (SecurityException ex) {
            this.errorHandler.logError((short)144, address + " " + text, ex);
            return 2;
        }
        catch (Exception ex2) {
            this.errorHandler.logError((short)144, address + " " + text, ex2);
            return 1;
        }
        finally {
            // The connection is closed only if open succeeded. A close failure is logged but does
            // not change the result already returned.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex3) {
                    this.errorHandler.logError((short)144, address + " " + text, ex3);
                }
            }
        }
    }
    
    /**
     * Both fields are read when a service or factory runs, so factories called later capture
     * whichever sinks are set at that time.
     */
    public final void setHandlers(final EventSink errorHandler, final EventSink statusListener) {
        this.errorHandler = errorHandler;
        this.statusListener = statusListener;
    }
    
    public final boolean vibrate(final int duration) {
        try {
            // Under MIDP, vibrate returns false when there is no vibrator or the MIDlet is in the
            // background. A runtime exception, such as one for a negative duration, is logged and
            // also yields false.
            return Display.getDisplay(this).vibrate(duration);
        }
        catch (RuntimeException ex) {
            this.errorHandler.logError((short)150, "vib " + duration, ex);
            return false;
        }
    }
    
    public final void dialPhone(final String number, final EventSink eventSink) {
        try {
            final boolean success = this.platformRequest("tel:" + number);
            // The platformRequest result is passed for both arguments, so no separate exit flag
            // applies when dialing.
            eventSink.onDialResult(success, success, null);
        }
        catch (ConnectionNotFoundException ex) {
            // Only ConnectionNotFoundException is caught here; other runtime exceptions reach the
            // caller, unlike in openUrl.
            eventSink.onDialResult(false, false, ex);
        }
    }

    public void onPacket(int i, short i1, int[] i2, short i3, byte b, short i4, long l) {
    }
    
    protected final Canvas getCanvas() {
        return this.canvas;
    }
    
    /**
     * Record id 1 holds the whole payload. The method returns null when the store is missing, has
     * no records, or cannot be read, and in the last two cases it deletes the store.
     */
    public final byte[] readRecord(final String name) {
        byte[] result = null;
        try {
            // false means a missing store is not created; it raises RecordStoreNotFoundException
            // instead.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = null;
            try {
                if (store.getNumRecords() > 0) {
                    data = store.getRecord(1);
                }
            }
            catch (RecordStoreException ex) {
                this.errorHandler.logError((short)38, null, ex);
            }
            // The store is closed before the delete below, because MIDP refuses to delete an open
            // record store.
            RecordHelper.closeStore(this.errorHandler, store);
            result = data;
            if (result == null) {
                // A zero-length record also ends here, since MIDP getRecord returns null for a
                // record with no data. The next read then finds no store.
                RecordHelper.deleteStore(name);
            }
        }
        catch (RecordStoreNotFoundException ex2) {
            // A missing store is ordinary absence and is not logged.
            result = null;
        }
        catch (RecordStoreException ex3) {
            this.errorHandler.logError((short)38, null, ex3);
            result = null;
        }
        return result;
    }
    
    /**
     * Creates the store if needed and writes the buffer slice into record 1. Returns true only if
     * that write succeeded; on failure the store is deleted, so a later readRecord returns null
     * instead of older data.
     */
    public final boolean writeRecord(final String name, final EventSink buffer) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException ex) {
            this.errorHandler.logError((short)75, null, ex);
            return false;
        }
        // With offset 4 and length 10, bytes 4 through 13 of the array are stored.
        final byte[] data = buffer.getData();
        final int offset = buffer.getOffset();
        final int length = buffer.getLength();
        boolean written = false;
        try {
            // On a fresh store, addRecord assigns id 1, matching the fixed id that readRecord and
            // setRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, offset, length);
            }
            else {
                store.setRecord(1, data, offset, length);
            }
            written = true;
        }
        catch (RecordStoreException ex2) {
            this.errorHandler.logError((short)75, null, ex2);
        }
        RecordHelper.closeStore(this.errorHandler, store);
        if (!written) {
            RecordHelper.deleteStore(name);
        }
        return written;
    }
    
    public void quitApp() {
        // notifyDestroyed does not call destroyApp, so engine.shutdown is not run on this path.
        this.notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        // This needs startApp to have created the engine first.
        this.engine.commandAction(c, d);
    }
    
    public final EventSink createTask(final EventSink channel, final GameCanvas canvas, final EventSink dispatcher) {
        final RecordHelper recordHelper = new RecordHelper(this.errorHandler);
        ConnectTask connectTask = null;
        // When the RecordHelper is not ready, the method returns null and no ConnectTask is built.
        if (recordHelper.isReady()) {
            connectTask = new ConnectTask(this.errorHandler, channel, recordHelper, canvas, dispatcher);
        }
        return connectTask;
    }
    
    public final EventSink createCanvas(final EventSink input, final EventSink resources) {
        final MainCanvas canvas = new MainCanvas(this.statusListener, this.errorHandler, input, Display.getDisplay(this), resources);
        // The instance is kept for getCanvas; each call replaces the previous one.
        this.canvas = canvas;
        return canvas;
    }
    
    public final ConnectionManager createConnectionManager() {
        return new ConnectionManager(this.errorHandler);
    }
}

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
     * Resources are looked up through the runtime's class, so every path below must be absolute
     * and start with "/".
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
    
    public final boolean translate(final String translate) {
        return RecordHelper.deleteStore(translate);
    }
    
    public final String getAppProperty2(final String key) {
        final String value = this.getAppProperty(key);
        // Falls back to the system property only when the application descriptor has no such key.
        return (value == null) ? PelbeRa.lang.System.getProperty(key) : value;
    }
    
    public final String getVersion() {
        return this.getAppProperty2("MIDlet-Version");
    }

    public void onRequestFinished(String id, Event event, Event event1, Event event2) {
    
    }

    public void onRequestStarted(String id, int type, Event event, Event event1) {
    }

    public final InputStream[] getManifestStreams() {
        // An entry is null when that resource is absent from the package, so callers must check
        // each element.
        return new InputStream[]{AppMidlet.resources.getResourceAsStream("/r.mf"), AppMidlet.resources.getResourceAsStream("/rb.mf")};
    }

    public final InputStream getResourceStream(int resContent) {
        // Only codes 101 and 102 map to an image; any other code yields null.
        return resContent == 101 ? AppMidlet.resources.getResourceAsStream("/l.jpg")
                : resContent == 102 ? AppMidlet.resources.getResourceAsStream("/r.jpg") : null;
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
        if (this.engine == null) {
            // The engine is built once and reused; launch() runs on every startApp, including a
            // resume after pause.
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
            final boolean success = this.platformRequest(url);
            // The second flag is true when the request succeeded or when exitOnDone was asked for,
            // even after a failed request.
            eventSink.onBrowseResult(success, success || exitOnDone, null);
        }
        catch (Exception e) {
            eventSink.onBrowseResult(false, exitOnDone, e);
        }
    }
    
    /**
     * Returns 0 when sent, 2 on a permission refusal and 1 on any other failure. The connection is
     * closed in every case.
     */
    public final int replaceRecord(final String s, final String s2) {
        MessageConnection connection = null;
        try {
            final TextMessage newMessage = (TextMessage)(connection = (MessageConnection)Connector.open(s)).newMessage("text");
            newMessage.setPayloadText(s2);
            connection.send(newMessage);
            return 0;
        }
        catch (SecurityException ex) {
            // errorHandler is only set by setHandlers, so that call must come before any failing
            // send.
            this.errorHandler.logError((short)144, new StringBuffer().append(s).append(" ").append(s2).
                toString(), ex);
            return 2;
        }
        catch (Exception ex2) {
            this.errorHandler.logError((short)144, new StringBuffer().append(s).append(" ").append(s2).
                toString(), ex2);
            return 1;
        }
        finally {
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex3) {
                    this.errorHandler.logError((short)144, new StringBuffer().append(s).append(" ").append(s2).
                        toString(), ex3);
                }
            }
        }
    }
    
    public final void setHandlers(final EventSink eventSink, final EventSink statusListener) {
        this.errorHandler = eventSink;
        this.statusListener = statusListener;
    }
    
    public final boolean vibrate2(final int n) {
        try {
            return Display.getDisplay(this).vibrate(n);
        }
        catch (RuntimeException ex) {
            this.errorHandler.logError((short)150, new StringBuffer().append("vib ").
                append(n).toString(), ex);
            return false;
        }
    }
    
    public final void dialPhone(final String str, final EventSink eventSink) {
        try {
            final boolean platformRequest = this.platformRequest(new StringBuffer().
                append("tel:").append(str).toString());
            eventSink.onDialResult(platformRequest, platformRequest, null);
        }
        catch (ConnectionNotFoundException ex) {
            eventSink.onDialResult(false, false, ex);
        }
    }

    public void onPacket(int i, short i1, int[] i2, short i3, byte b, short i4, long l) {
    }
    
    protected final Canvas getCanvas() {
        return this.canvas;
    }
    
    /**
     * The store holds a single record with id 1. A missing store gives null, and an empty or
     * unreadable store is deleted and also gives null.
     */
    public final byte[] readRecord(final String record) {
        byte[] result = null;
        try {
            final RecordStore store = RecordStore.openRecordStore(record, false);
            byte[] data = null;
            try {
                if (store.getNumRecords() > 0) {
                    data = store.getRecord(1);
                }
            }
            catch (RecordStoreException ex) {
                this.errorHandler.logError((short)38, null, ex);
            }
            // The store is closed before it is deleted, because deleting needs it closed.
            RecordHelper.closeStore(this.errorHandler, store);
            result = ((data != null) ? data : null);
            if (result == null) {
                RecordHelper.deleteStore(record);
            }
        }
        catch (RecordStoreNotFoundException ex2) {
            result = null;
        }
        catch (RecordStoreException ex3) {
            this.errorHandler.logError((short)38, null, ex3);
            result = null;
        }
        return result;
    }
    
    /**
     * Keeps exactly one record (id 1): it is added when the store is empty and overwritten
     * otherwise. On failure the store is deleted so no half-written store remains, and true is
     * returned only after a successful write.
     */
    public final boolean writeRecord(final String s, final EventSink eventSink) {
        boolean b = false;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(s, true);
        }
        catch (RecordStoreException ex) {
            this.errorHandler.logError((short)75, null, ex);
            return false;
        }
        final byte[] data = eventSink.getData();
        final int offset = eventSink.getOffset();
        final int length = eventSink.getLength();
        int n = 0;
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, offset, length);
            }
            else {
                store.setRecord(1, data, offset, length);
            }
            n = 1;
        }
        catch (RecordStoreException ex2) {
            this.errorHandler.logError((short)75, null, ex2);
        }
        RecordHelper.closeStore(this.errorHandler, store);
        if (n == 0) {
            RecordHelper.deleteStore(s);
        }
        b = (n != 0);
        return b;
    }
    
    public void quitApp() {
        this.notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        this.engine.commandAction(c, d);
    }
    
    public final EventSink createTask(final EventSink eventSink, final GameCanvas gameCanvas, final EventSink eventSink2) {
        final RecordHelper recordHelper = new RecordHelper(this.errorHandler);
        ConnectTask connectTask = null;
        // Returns null when the record helper is not ready, so callers must handle a missing task.
        if (recordHelper.isReady()) {
            connectTask = new ConnectTask(this.errorHandler, eventSink, recordHelper, gameCanvas, eventSink2);
        }
        return connectTask;
    }
    
    public final EventSink createCanvas(final EventSink eventSink, final EventSink eventSink2) {
        final MainCanvas canvas = new MainCanvas(this.statusListener, this.errorHandler, eventSink, Display.getDisplay(this), eventSink2);
        // The canvas is kept so that getCanvas returns the one most recently created.
        this.canvas = canvas;
        return canvas;
    }
    
    public final ConnectionManager createConnectionManager() {
        return new ConnectionManager(this.errorHandler);
    }
}

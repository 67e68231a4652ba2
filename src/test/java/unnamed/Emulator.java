package unnamed;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in this JVM in MicroEmulator's headless host, and plays the server on
 * loopback.
 */
public final class Emulator {
    private Emulator() {
    }

    /**
     * Properties are "Key: value" lines of the descriptor.
     */
    public static AppMidlet start(String... properties) throws Exception {
        // MicroEmulator reads the properties from a descriptor file, so each start writes one.
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        // These four lines are the ones the descriptor needs, and the given properties follow, one
        // per line.
        StringBuilder text = new StringBuilder("MIDlet-1: AppMidlet,,unnamed.AppMidlet\nMIDlet-Name: AppMidlet\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
        for (String property : properties) {
            text.append(property).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "unnamed.AppMidlet" });
        final AppMidlet midlet = waitFor(() -> (AppMidlet) MIDletBridge.getCurrentMIDlet());
        // Returns only once the dispatcher runs, so a test may post events straight away.
        waitFor(() -> midlet.engine != null && midlet.engine.dispatcher != null && midlet.engine.dispatcher.running);
        return midlet;
    }

    /**
     * Polls until the call gives something other than null or false, for 10 seconds at most.
     */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // Polls every 20 ms. A condition that never holds fails the test after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        fail("timed out");
        // Not reached, since fail throws.
        return null;
    }

    static List<String> lines(HistoryCanvas canvas) {
        // Read as paint reads them, as the dispatcher may be changing them.
        List<String> lines = new ArrayList<String>();
        Object[] items = canvas.items.elements;
        // The size may run ahead of the array while the dispatcher grows it. Stopping at the first
        // null skips a slot not yet filled.
        for (int i = 0; i < Math.min(canvas.items.size, items.length) && items[i] != null; i++) {
            lines.add(((KeyTarget) items[i]).text);
        }
        return lines;
    }

    /**
     * The server's side of one client: the client's id, then frames both ways.
     */
    static final class Peer {
        final ServerSocket server;
        Socket socket;
        DataInputStream in;
        DataOutputStream out;

        Peer() throws IOException {
            // A 15 second timeout on accept and on reads makes a client that never comes fail the
            // test rather than hang it.
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            server.setSoTimeout(15000);
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * Accepts the next connection and returns the client id it sends.
         */
        int accept() throws IOException {
            socket = server.accept();
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            return in.readInt();
        }

        /**
         * The body of the next frame of that type; frames of other types are passed over.
         */
        DataInputStream frame(int type) throws IOException {
            while (true) {
                int t = in.readUnsignedByte();
                // A frame is a type byte, an unsigned 16-bit length, then that many body bytes, so
                // a body holds at most 65535 bytes.
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (t == type) {
                    return new DataInputStream(new java.io.ByteArrayInputStream(body));
                }
            }
        }

        void send(int type, byte[] body) throws IOException {
            out.writeByte(type);
            // The length goes in two bytes, so a body must be at most 65535 bytes.
            out.writeShort(body.length);
            out.write(body);
            out.flush();
        }
    }
}

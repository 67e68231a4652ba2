/*
 * Runs the MIDlet against Emulator.Peer, which plays the server. All tests share the static peer,
 * midlet, engine and client id, and name order runs them from a_ to e_, each starting from the
 * state the last one left. In that order the tests cover the first connection, sending, the remote
 * log (the c_l name sorts before c_r), receiving, keep-alive and reconnect, then exit and restart.
 * Frames are a type byte, an unsigned-short length and a body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import PelbeRa.microedition.lcdui.TextBox;

/**
 * The MIDlet in MicroEmulator against a server on loopback, in the order a user meets it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {
    static Emulator.Peer peer;
    static AppMidlet midlet;
    static ClientContext engine;
    static int clientId;

    @BeforeClass
    public static void start() throws Exception {
        peer = new Emulator.Peer();
        // Server-KeepAlive and Log-Remote are set for the keep-alive and remote-log tests.
        midlet = Emulator.start("Server-Host: 127.0.0.1", "Server-Port: " + peer.port(), "Server-KeepAlive: 1", "Log-Remote: 1");
        engine = midlet.engine;
        // The first int the client sends is its id. It is kept to compare with the stored record
        // and with the id sent on each reconnect.
        clientId = peer.accept();
    }

    @Test
    public void a_startSendsTheStoredIdAndResumeShowsTheCanvas() throws Exception {
        // The "id" record must hold the same int as the one sent on connect.
        assertEquals(clientId, new DataInputStream(new ByteArrayInputStream(midlet.readRecord("id"))).readInt());
        final Display display = Display.getDisplay(midlet);
        Emulator.waitFor(() -> display.getCurrent() == engine.canvas);
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("Connected"));
        // Another screen is shown and startApp is called again, as on a resume; the canvas must
        // come back.
        display.setCurrent(new Form("other"));
        Emulator.waitFor(() -> display.getCurrent() instanceof Form);
        midlet.startApp();
        Emulator.waitFor(() -> display.getCurrent() == engine.canvas);
    }

    @Test
    public void b_sendFromTheComposeBox() throws Exception {
        engine.commandAction(MainCanvas.WRITE, engine.canvas);
        final Display display = Display.getDisplay(midlet);
        TextBox box = Emulator.waitFor(() -> display.getCurrent() instanceof TextBox ? (TextBox) display.getCurrent() : null);
        box.setString("hello");
        engine.commandAction(ClientContext.SEND, box);
        // A type-77 frame from the client holds a short message id and then the UTF text.
        // Peer.frame skips frames of other types.
        DataInputStream frame = peer.frame(77);
        short id = frame.readShort();
        assertEquals("hello", frame.readUTF());
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("#" + id + " queued"));
        // A type-83 reply carries the id as a big-endian short and then status 1. Id 3, for
        // example, gives {0, 3, 1} and the line "#3 status 1".
        peer.send(83, new byte[] { (byte) (id >> 8), (byte) id, 1 });
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("#" + id + " status 1"));
    }

    @Test
    public void c_receiveAMessageAndAClientLeaving() throws Exception {
        // The body is int 42, then a UTF string of length 4, "from".
        peer.send(77, new byte[] { 0, 0, 0, 42, 0, 4, 'f', 'r', 'o', 'm' });
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("from"));
        // Client 42 and byte 1 must be shown as "Client 42 left (1)".
        peer.send(76, new byte[] { 0, 0, 0, 42, 1 });
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("Client 42 left (1)"));
    }

    @Test
    public void c_logEntriesWithinTheRemoteLevelGoToTheServer() throws Exception {
        engine.dispatcher.log((short) 1, (short) 9, "remote");
        // Skips type-71 frames carrying other entries until this one, formatted as level/code
        // text, arrives.
        while (!"1/9 remote".equals(peer.frame(71).readUTF())) {
        }
    }

    @Test
    public void d_keepAliveThenReconnectWhenTheServerGoes() throws Exception {
        // The first type-66 frame must start with int 0.
        assertEquals(0, peer.frame(66).readInt());
        // Closing the server's side must show "Disconnected", and the reconnect must send the same
        // id.
        peer.socket.close();
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("Disconnected"));
        assertEquals(clientId, peer.accept());
        // A message on the new socket must reach the history.
        peer.send(77, new byte[] { 0, 0, 0, 42, 0, 4, 'b', 'a', 'c', 'k' });
        Emulator.waitFor(() -> Emulator.lines(engine.canvas).contains("back"));
        // The reader is back in its read, so Exit's state 5 does not make it close the socket.
        Emulator.waitFor(() -> Arrays.toString(engine.session.reader.getStackTrace()).contains("readUnsignedByte"));
    }

    @Test
    public void e_exitSendsWhatIsQueuedThenARestartKeepsIdAndHistory() throws Exception {
        // Queues a type-71 frame directly on the session before Exit, so the test can see that
        // Exit sends what is already queued.
        AutoBuffer frame = new AutoBuffer(8);
        Protocol.writeHeader((byte) 71, frame);
        frame.writeUTF("last");
        engine.session.enqueue(frame);
        engine.commandAction(MainCanvas.EXIT, engine.canvas);
        while (!"last".equals(peer.frame(71).readUTF())) {
        }
        // Type 0 matches no frame here, so this reads until the client closes the socket and the
        // read throws EOFException.
        try {
            peer.frame(0);
        }
        catch (EOFException expected) {
        }
        assertFalse(engine.dispatcher.running);

        // With the static id cleared, the id a new AppMidlet sends can come only from the stored
        // record.
        Protocol.clientId = 0;
        AppMidlet again = new AppMidlet();
        again.startApp();
        assertEquals(clientId, peer.accept());
        // The line received before the exit must be in the new engine's history.
        Emulator.waitFor(() -> Emulator.lines(again.engine.canvas).contains("from"));
    }
}

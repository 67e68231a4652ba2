/*
 * Calls AppMidlet's public methods directly in the emulator, with a descriptor carrying a Greeting
 * property. It covers one named record through write, overwrite, read and delete, plus the results
 * that opening a URL and dialling pass to an EventSink. It also checks SMS return codes and
 * printed output, property lookup, the version, missing resources and vibration.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AppMidlet's public calls in MicroEmulator, with the SMS stand-in of stubs/ on the class path.
 */
public class PlatformTest {
    static AppMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start("Server-Host: 127.0.0.1", "Server-Port: 1", "Server-Reconnect: false", "Greeting: hi");
    }

    @Test
    public void theOneRecordStoreKeepsOneRecordUntilDeleted() {
        // The buffer keeps its bytes across writes, so the second write stores 5, 6, and reading
        // back one record of [5, 6] shows the second write replaced the first.
        AutoBuffer buffer = new AutoBuffer(2);
        buffer.write(5);
        assertTrue(midlet.writeRecord("one", buffer));
        buffer.write(6);
        assertTrue(midlet.writeRecord("one", buffer));
        assertArrayEquals(new byte[] { 5, 6 }, midlet.readRecord("one"));
        // Delete returns true once; after that the read gives null and a second delete gives
        // false.
        assertTrue(midlet.deleteRecord("one"));
        assertNull(midlet.readRecord("one"));
        assertFalse(midlet.deleteRecord("one"));
    }

    @Test
    public void browsingDialingAndSmsReportTheirResults() throws Exception {
        List<String> results = new ArrayList<String>();
        EventSink sink = new EventSink() {
            public void onBrowseResult(boolean success, boolean quit, Exception e) {
                results.add("browse " + success + " " + quit);
            }

            public void onDialResult(boolean success, boolean quit, Exception e) {
                results.add("dial " + success + " " + quit);
            }
        };
        // Results are checked straight after the calls, so they must arrive before each call
        // returns. In this emulator both opens and the dial fail, with quit echoing the flag
        // passed.
        midlet.openUrl("http://127.0.0.1/", false, sink);
        midlet.openUrl("http://127.0.0.1/", true, sink);
        midlet.dialPhone("123", sink);
        assertEquals(Arrays.asList("browse false false", "browse false true", "dial false false"), results);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, midlet.sendSms("sms://123", "hi"));
            assertEquals(1, midlet.sendSms("nosuch://123", "hi"));
            Emulator.waitFor(() -> printed.toString().contains("1/144 nosuch://123 hi"));
        }
        finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("SMS to sms://123: hi"));
    }

    @Test
    public void propertiesVersionResourcesAndVibration() {
        assertEquals("hi", midlet.getProperty("Greeting"));
        // A key that is not in the descriptor falls back to the system property.
        assertEquals(System.getProperty("java.version"), midlet.getProperty("java.version"));
        // Comes from MIDlet-Version in the descriptor.
        assertEquals("1.0", midlet.getVersion());
        assertNull(midlet.getResourceStream(103));
        assertNull(midlet.getManifestStreams()[0]);
        // MicroEmulator's device has no vibrator.
        assertFalse(midlet.vibrate(100));
    }
}

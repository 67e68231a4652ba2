/*
 * Drives MainCanvas through the key and pointer calls lcdui makes. The tests check selection by
 * key press and by held-key repeat, scrolling by pointer drag, sideways scrolling of a long line,
 * and what FIRE does to tel:, http:, plain and sms: lines. Each test starts with show, which
 * resets the dispatcher and posts its lines. It then waits until the history is exactly those
 * lines with the last selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import PelbeRa.microedition.lcdui.TextBox;

/**
 * The history screen driven through lcdui's calls, as MicroEmulator makes them.
 */
public class ScreenTest {
    static AppMidlet midlet;
    static ClientContext engine;
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start("Server-Host: 127.0.0.1", "Server-Port: 1", "Server-Reconnect: false");
        engine = midlet.engine;
        canvas = engine.canvas;
        Emulator.waitFor(() -> Emulator.lines(canvas).contains("Disconnected"));
    }

    private static void show(String... lines) throws Exception {
        engine.dispatcher.reset();
        engine.dispatcher.post(lines);
        // Posting must leave the last line selected, so each test starts from the bottom.
        Emulator.waitFor(() -> Emulator.lines(canvas).equals(Arrays.asList(lines)) && canvas.selected == lines.length - 1);
    }

    @Test
    public void keysAndThePointerMoveTheSelectionAndTheScroll() throws Exception {
        String[] lines = new String[40];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "line " + i;
        }
        show(lines);
        int up = canvas.getKeyCode(Canvas.UP);
        // With the toggle set, onKeyPressed of UP leaves the selection at 39; with it cleared, a
        // press and release moves the selection up one.
        canvas.setToggle(true);
        canvas.onKeyPressed(up);
        assertEquals(39, canvas.selected);
        canvas.setToggle(false);
        canvas.keyPressed(up);
        canvas.keyReleased(up);
        Emulator.waitFor(() -> canvas.selected == 38);

        // Holding UP for 800 ms must move the selection by more than the single press but less
        // than eight lines, so from 38 it ends between 31 and 36.
        canvas.keyPressed(up);
        Thread.sleep(800);
        canvas.keyReleased(up);
        Thread.sleep(200);
        int held = canvas.selected;
        assertTrue("the press and a repeat every poll, at " + held, held < 37 && held > 30);
        for (int i = 0; i < held; i++) {
            canvas.keyPressed(up);
            canvas.keyReleased(up);
        }
        Emulator.waitFor(() -> canvas.selected == 0 && canvas.scroll == 0);

        // The last pixel row of the third line; with a 12-pixel font, for example, 35.
        int bottomOfThirdLine = canvas.font.getHeight() * 3 - 1;
        canvas.pointerPressed(10, bottomOfThirdLine);
        // Dragging up 6 pixels scrolls 6, and dragging up 12 in all scrolls 12.
        canvas.pointerDragged(10, bottomOfThirdLine - 6);
        Emulator.waitFor(() -> canvas.scroll == 6);
        canvas.pointerDragged(10, bottomOfThirdLine - 12);
        canvas.pointerReleased(10, bottomOfThirdLine - 12);
        Emulator.waitFor(() -> canvas.scroll == 12);

        // A tap at that y selects line (scroll + y) / height; with a 12-pixel font, (12 + 35) / 12
        // = 3.
        canvas.pointerPressed(5, bottomOfThirdLine);
        canvas.pointerReleased(5, bottomOfThirdLine);
        Emulator.waitFor(() -> canvas.selected == (12 + bottomOfThirdLine) / canvas.font.getHeight());
    }

    @Test
    public void aLongLineMovesSideways() throws Exception {
        StringBuilder text = new StringBuilder();
        // At least twice the canvas width, so the line cannot fit and its offset must change
        // without input.
        while (canvas.font.stringWidth(text.toString()) < canvas.getWidth() * 2) {
            text.append("wide ");
        }
        show(text.toString());
        int offset = canvas.itemAt(0).offset;
        Emulator.waitFor(() -> canvas.itemAt(0).offset != offset);
    }

    @Test
    public void fireActsOnTheSelectedLine() throws Exception {
        int fire = canvas.getKeyCode(Canvas.FIRE);
        // FIRE on a tel: line must report "Cannot dial", and on an http: line "Cannot open".
        show("tel:123");
        canvas.keyPressed(fire);
        Emulator.waitFor(() -> Emulator.lines(canvas).contains("Cannot dial"));

        show("http://127.0.0.1/");
        canvas.keyPressed(fire);
        Emulator.waitFor(() -> Emulator.lines(canvas).contains("Cannot open"));

        show("just text");
        canvas.keyPressed(fire);
        final Display display = Display.getDisplay(midlet);
        Emulator.waitFor(() -> display.getCurrent() instanceof TextBox && "just text".equals(((TextBox) display.getCurrent()).getString()));
        engine.commandAction(ClientContext.BACK, display.getCurrent());
        Emulator.waitFor(() -> display.getCurrent() == canvas);
        // A plain line opens an editable box with its text; BACK must return to the canvas without
        // adding a line.
        assertEquals(1, canvas.items.size);

        show("sms:123 hi");
        canvas.keyPressed(fire);
        // Waiting for "done" gives FIRE on the sms: line time to act, and the exact list then
        // shows it added no line.
        engine.dispatcher.post(new String[] { "done" });
        Emulator.waitFor(() -> Emulator.lines(canvas).contains("done"));
        assertEquals(Arrays.asList("sms:123 hi", "done"), Emulator.lines(canvas));
    }
}

/*
 * Builds the program's screen on top of HistoryCanvas: lcdui key, pointer, show and hide calls are
 * forwarded to sinks, and the Write and Exit commands go to the MIDlet instance. The two corner
 * icons come from resources 101 and 102, decoded as JPEG into ARGB pixels. An icon whose resource
 * is absent or fails to decode stays null and is simply not drawn.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's screen: the history, with lcdui's key, pointer and show/hide calls passed to the
 * dispatcher and the two soft-key icons in the bottom corners.
 */
public final class MainCanvas extends HistoryCanvas implements EventSink {
    static final Command WRITE = new Command("Write", Command.SCREEN, 1);
    static final Command EXIT = new Command("Exit", Command.EXIT, 2);
    private final EventSink statusListener;
    final Display display;
    private final Image leftIcon;
    private final Image rightIcon;
    boolean showLeft;
    boolean showRight;

    public MainCanvas(final EventSink statusListener, final EventSink errorHandler, final EventSink input, final Display display, final EventSink resources) {
        super(input, errorHandler);
        this.statusListener = statusListener;
        this.display = display;
        this.leftIcon = MainCanvas.icon(resources.getResourceStream(101), errorHandler);
        this.rightIcon = MainCanvas.icon(resources.getResourceStream(102), errorHandler);
        this.showLeft = true;
        this.showRight = true;
        this.addCommand(MainCanvas.WRITE);
        this.addCommand(MainCanvas.EXIT);
        this.setCommandListener(PelbeRa.microedition.lcdui.MIDlet.instance);
    }

    /**
     * Null when the resource is absent or does not decode.
     */
    private static Image icon(final InputStream in, final EventSink errorHandler) {
        // The stream is closed in finally whether decoding works or fails. An IOException is
        // logged with code 101 and gives no icon.
        if (in == null) {
            return null;
        }
        try {
            final FilterContext jpeg = new FilterContext();
            final int[] argb = jpeg.decode(in);
            // false means the pixels' alpha bytes are ignored, so the image is opaque.
            return Image.createRGBImage(argb, jpeg.width, jpeg.height, false);
        }
        catch (IOException ex) {
            errorHandler.logError((short)101, null, ex);
            return null;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException ex2) {}
        }
    }

    public void keyPressed(final int keyCode) {
        // FIRE keys go to keyAction and all others to keyPressed, so one press never reaches both.
        if (this.getGameAction(keyCode) == FIRE) {
            this.input.keyAction(keyCode);
        }
        else {
            this.input.keyPressed(keyCode);
        }
    }

    public void keyRepeated(final int keyCode) {
        this.input.keyRepeated(keyCode);
    }

    public void keyReleased(final int keyCode) {
        // The released key's code is not passed on.
        this.input.releaseKey();
    }

    public void pointerPressed(final int x, final int y) {
        this.input.pointerPressed(x, y);
    }

    public void pointerDragged(final int x, final int y) {
        this.input.pointerDragged(x, y);
    }

    public void pointerReleased(final int x, final int y) {
        this.input.pointerReleased(x, y);
    }

    public void showNotify() {
        this.statusListener.showNotify();
    }

    public void hideNotify() {
        this.statusListener.hideNotify();
    }

    public void paint(final Graphics g) {
        // Icons are drawn after the history so they stay on top. Each is anchored by its bottom
        // corner to the matching screen corner, and showLeft and showRight can hide them.
        super.paint(g);
        if (this.showLeft && this.leftIcon != null) {
            g.drawImage(this.leftIcon, 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.showRight && this.rightIcon != null) {
            g.drawImage(this.rightIcon, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}

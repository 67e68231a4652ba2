/*
 * Keeps the history as a list of KeyTarget lines in items and draws them as rows one font height
 * tall, with the selected row inverted. add, clear, select, scrollBy and layout change selected or
 * scroll and set changed. tick counts ticks and repaints only when changed is set, so several
 * changes between ticks cost one repaint. scroll is a pixel offset kept between 0 and the total
 * line height minus the screen height, and select moves it just enough to show the selected row.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The history: one line each, newest last, one of them selected. The dispatcher thread changes
 * it; tick() repaints what changed.
 */
public class HistoryCanvas extends GameCanvas {
    public final MessageQueue items;
    public final EventSink logSink;
    final EventSink input;
    final Font font;
    private final int lineHeight;
    public boolean visible;
    public int height;
    /**
     * 0 means height / 60.
     */
    public int dragThreshold;
    public long pressTime;
    public int startX;
    public int startY;
    public int lastY;
    public boolean dragging;
    public int dragSteps;
    public KeyTarget pressTarget;
    int selected;
    /**
     * The pixel row of the history at the top of the screen.
     */
    int scroll;
    boolean changed;
    private boolean toggle;
    private int ticks;

    HistoryCanvas(final EventSink input, final EventSink logSink) {
        // Passing false to GameCanvas keeps lcdui key events flowing to keyPressed and the other
        // key methods.
        super(false);
        this.items = new MessageQueue();
        this.input = input;
        this.logSink = logSink;
        this.font = Font.getDefaultFont();
        this.lineHeight = this.font.getHeight();
        this.height = this.getHeight();
        // -1 means no line is selected.
        this.selected = -1;
    }

    /**
     * Adds a line at the end; the selection follows it when it was on the last line.
     */
    final void add(final String text) {
        // On an empty history selected is -1 and size - 1 is also -1, so the first line added
        // becomes selected. After that the selection follows new lines only while it sits on the
        // last one. Each line's index is its position in items when it was added.
        final boolean follow = this.selected == this.items.size - 1;
        this.items.add(new KeyTarget(this, text, this.items.size));
        if (follow) {
            this.select(this.items.size - 1);
        }
        this.changed = true;
    }

    final void clear() {
        // Removing from the end each time means remove shifts nothing.
        while (!this.items.isEmpty()) {
            this.items.remove(this.items.size - 1);
        }
        this.selected = -1;
        this.scroll = 0;
        this.changed = true;
    }

    /**
     * Measures the screen again and keeps the selection and the scroll within the lines.
     */
    final void layout() {
        this.height = this.getHeight();
        // scrollBy(0) moves nothing itself but clamps scroll to the newly measured height.
        this.scrollBy(0);
        this.changed = true;
    }

    final void select(final int index) {
        this.selected = index;
        // With lineHeight 20 and height 100 at scroll 0, index 5 has top 100. Since 100 + 20
        // exceeds 0 + 100, scroll becomes 20 and the row ends at the bottom edge. A row above the
        // screen is instead brought to the top.
        final int top = index * this.lineHeight;
        if (top < this.scroll) {
            this.scroll = top;
        }
        else if (top + this.lineHeight > this.scroll + this.height) {
            this.scroll = top + this.lineHeight - this.height;
        }
        this.changed = true;
    }

    final void scrollBy(final int dy) {
        // The upper bound is the pixel height of all lines minus the screen height. When the lines
        // fit, e.g. 3 lines of 20 on a 100-pixel screen, the bound is -40 and max pulls scroll to
        // 0.
        this.scroll = Math.max(0, Math.min(this.scroll + dy, this.items.size * this.lineHeight - this.height));
        this.changed = true;
    }

    public final int firstItemIndex() {
        return this.scroll / this.lineHeight;
    }

    public final KeyTarget itemAt(final int index) {
        return (KeyTarget) this.items.get(index);
    }

    /**
     * The number of ticks so far.
     */
    public final int getState() {
        return this.ticks;
    }

    public final KeyTarget targetAt(final int y) {
        // y is a screen row, and adding scroll gives the row within the history. A negative y, or
        // a row past the last line, gives null.
        final int index = (this.scroll + y) / this.lineHeight;
        return (y >= 0 && index < this.items.size) ? this.itemAt(index) : null;
    }

    public final void stopDrag(final int x, final int y) {
        this.dragging = false;
        this.pressTarget = null;
    }

    public final KeyTarget getKeyTarget() {
        return (this.selected >= 0 && this.selected < this.items.size) ? this.itemAt(this.selected) : null;
    }

    public final void onKeyPressed(final int keyCode) {
        if (this.toggle) {
            return;
        }
        final int action = this.getGameAction(keyCode);
        if (action == UP && this.selected > 0) {
            this.select(this.selected - 1);
        }
        else if (action == DOWN && this.selected < this.items.size - 1) {
            this.select(this.selected + 1);
        }
    }

    /**
     * FIRE: the selected line goes to the input's textSubmitted.
     */
    public final void onKeyAction(final int keyCode) {
        final KeyTarget target = this.getKeyTarget();
        if (!this.toggle && target != null) {
            this.input.textSubmitted(target.text);
        }
    }

    /**
     * While on, key presses and FIRE are ignored.
     */
    public final void setToggle(final boolean on) {
        this.toggle = on;
    }

    public final boolean isRepeatable(final int keyCode) {
        final int action = this.getGameAction(keyCode);
        return action == UP || action == DOWN;
    }

    public final void tick() {
        this.ticks++;
        // changed is cleared before repaint, so a change made after this point waits for the next
        // tick.
        if (this.changed) {
            this.changed = false;
            this.repaint();
        }
    }

    public void paint(final Graphics g) {
        final int width = this.getWidth();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, this.getHeight());
        g.setFont(this.font);
        final Object[] lines = this.items.elements;
        // count never exceeds the array's length, and the loop also stops at the first empty slot.
        final int count = Math.min(this.items.size, lines.length);
        for (int i = this.firstItemIndex(); i < count && lines[i] != null; i++) {
            // Drawing starts at firstItemIndex, the first row at least partly visible, and ends at
            // the first row whose top lies below the screen.
            final int y = i * this.lineHeight - this.scroll;
            if (y >= this.getHeight()) {
                break;
            }
            final KeyTarget line = (KeyTarget) lines[i];
            // Lines are black on white; the selected one is a black bar with white text.
            g.setColor(0);
            if (i == this.selected) {
                g.fillRect(0, y, width, this.lineHeight);
                g.setColor(0xFFFFFF);
            }
            // The 2-pixel left margin is reduced by offset, which shifts wide lines to the left.
            g.drawString(line.text, 2 - line.offset, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}

package unnamed;

/**
 * One line of the history, and what keys and the pointer do to it.
 */
public final class KeyTarget {
    final HistoryCanvas canvas;
    final String text;
    private final int index;
    private final int width;
    /**
     * How far the line is moved to the left.
     */
    int offset;

    KeyTarget(final HistoryCanvas canvas, final String text, final int index) {
        this.canvas = canvas;
        this.text = text;
        // Lines are only appended or all cleared, so this stays equal to the line's position.
        this.index = index;
        // 2 pixels of margin on each side, matching the x of 2 in paint.
        this.width = canvas.font.stringWidth(text) + 4;
    }

    /**
     * A line wider than the screen moves sideways, 4 pixels a tick, and starts again.
     */
    final void update(final int state) {
        final int overflow = this.width - this.canvas.getWidth();
        // Width 140 on a 100-pixel screen gives overflow 40: ticks 0 to 9 give offsets 0 to 36,
        // tick 10 returns to 0. Lines that fit stay at 0.
        final int next = overflow > 0 ? (state * 4) % overflow : 0;
        if (next != this.offset) {
            this.offset = next;
            this.canvas.changed = true;
        }
    }

    final void press(final int x, final int y) {
        this.canvas.select(this.index);
    }

    final void drag(final int dy, final int dx, final int totalDy, final int steps) {
        this.canvas.scrollBy(dy);
    }

    final void repeatKey(final int keyCode) {
        this.canvas.onKeyPressed(keyCode);
    }
}

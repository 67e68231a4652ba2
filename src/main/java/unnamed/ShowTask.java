package unnamed;

/**
 * Posted when the canvas is shown: on the dispatcher thread it marks the canvas visible and
 * repaints it.
 */
final class ShowTask extends Event {
    ShowTask(final CommandDispatcher dispatcher) {
        super(new Runnable() {
            public void run() {
                // Set on the dispatcher thread rather than on lcdui's thread; repaint only asks
                // for a paint.
                dispatcher.canvas.visible = true;
                dispatcher.canvas.repaint();
            }
        });
    }
}

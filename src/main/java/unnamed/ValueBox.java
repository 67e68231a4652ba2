/*
 * Holds a long and an object, each read and written under the instance's monitor, so a value set
 * on one thread is seen by a later read on another. Each constructor fills one slot and leaves the
 * other at 0 or null.
 */
package unnamed;

/**
 * A value shared between threads: a long (a boolean is a long other than 0) or an object.
 */
final class ValueBox implements EventSink {
    private long longValue;
    private Object objectValue;

    ValueBox(final long value) {
        this.longValue = value;
    }

    ValueBox(final Object value) {
        this.objectValue = value;
    }

    public final synchronized long getLongValue() {
        return this.longValue;
    }

    final synchronized void setLongValue(final long value) {
        this.longValue = value;
    }

    public final synchronized Object getObjectValue() {
        return this.objectValue;
    }

    final synchronized void setObjectValue(final Object value) {
        this.objectValue = value;
    }

    /**
     * Goes through the synchronized getter, so any non-zero long, such as -1, reads as true.
     */
    final boolean getBooleanValue() {
        return this.getLongValue() != 0L;
    }

    final void setBooleanValue(final boolean value) {
        this.setLongValue(value ? 1L : 0L);
    }
}

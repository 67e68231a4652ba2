/*
 * Stores elements in order in elements[0..size), doubling the array whenever it is full, e.g. 8 to
 * 16 to 32.
 */
package unnamed;

/**
 * A growing array list; callers that need it lock it themselves.
 */
public final class MessageQueue {
    public Object[] elements = new Object[8];
    public int size;

    public final void add(Object element) {
        if (this.size >= this.elements.length) {
            this.grow();
        }
        this.elements[this.size++] = element;
    }

    public final Object get(int index) {
        // Checked against size, not capacity, so slots past the last element can't be read.
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException();
        }
        return this.elements[index];
    }

    public final Object remove(int index) {
        final Object element = this.get(index);
        // Shifts the tail one place left and nulls the freed last slot, so slots past size stay
        // null.
        PelbeRa.lang.System.arraycopy(this.elements, index + 1, this.elements, index, this.size - index - 1);
        this.elements[--this.size] = null;
        return element;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final void grow() {
        final Object[] grown = new Object[this.elements.length * 2];
        PelbeRa.lang.System.arraycopy(this.elements, 0, grown, 0, this.size);
        this.elements = grown;
    }
}

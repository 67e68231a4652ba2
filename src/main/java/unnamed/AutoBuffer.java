/*
 * Builds frames and records whose size is not known ahead of time. write appends one byte and
 * grows the array when it is full, and the multi-byte writers feed into it high byte first;
 * writeUTF puts a short length in front of the UTF-8 bytes. Through EventSink's getData and
 * getLength, a buffer can be handed to code that takes any sink, such as a record writer.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A byte buffer that grows as it is written, big-endian like DataOutputStream.
 */
final class AutoBuffer implements EventSink {
    private byte[] data;
    private int length;

    AutoBuffer(final int capacity) {
        this.data = new byte[capacity];
    }

    final void write(final int b) {
        if (this.length >= this.data.length) {
            // Doubling plus one also grows a zero-capacity buffer: 0, then 1, 3 and 7 bytes.
            final byte[] grown = new byte[this.data.length * 2 + 1];
            PelbeRa.lang.System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }
        // The cast keeps only the low 8 bits, which is how writeShort and writeInt pass whole
        // ints: writeShort(0x1234) stores 0x12 and then 0x34.
        this.data[this.length++] = (byte) b;
    }

    final void write(final byte[] bytes, final int offset, final int count) {
        for (int i = 0; i < count; i++) {
            this.write(bytes[offset + i]);
        }
    }

    final void writeShort(final int v) {
        this.write(v >> 8);
        this.write(v);
    }

    final void writeInt(final int v) {
        this.writeShort(v >> 16);
        this.writeShort(v);
    }

    final void writeUTF(final String s) {
        try {
            final byte[] bytes = s.getBytes("UTF-8");
            this.writeShort(bytes.length);
            this.write(bytes, 0, bytes.length);
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Returns the backing array itself, which can be longer than what was written; only the first
     * getLength bytes are data.
     */
    public final byte[] getData() {
        return this.data;
    }

    public final int getLength() {
        return this.length;
    }
}

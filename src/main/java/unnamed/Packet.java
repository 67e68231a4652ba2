package unnamed;

/**
 * A whole byte array seen as a packet.
 */
final class Packet implements EventSink {
    private final byte[] data;

    Packet(final byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        // The array itself, not a copy; changes to it show in the packet.
        return this.data;
    }

    public final int getLength() {
        return this.data.length;
    }
}

package unnamed;

/**
 * The frame format: after the client's 4-byte id, each frame is [type: 1 byte][body length: 2
 * bytes][body].
 */
final class Protocol {
    static int clientId;

    static int getClientId() {
        return Protocol.clientId;
    }

    /**
     * The length is left as 0; SessionBase.enqueue fills it in.
     */
    static void writeHeader(final byte type, final AutoBuffer buffer) {
        // Type at byte 0, length at bytes 1 and 2, where enqueue writes it.
        buffer.write(type);
        buffer.writeShort(0);
    }
}

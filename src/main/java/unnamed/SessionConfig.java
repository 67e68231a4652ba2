package unnamed;

/**
 * What the descriptor says of the session: whether it reconnects, and the keep-alive interval in
 * seconds.
 */
public final class SessionConfig {
    final boolean reconnect;
    /**
     * A short, so at most 32767 seconds.
     */
    final short keepAlive;

    public SessionConfig(final boolean reconnect, final short keepAlive) {
        this.reconnect = reconnect;
        this.keepAlive = keepAlive;
    }
}

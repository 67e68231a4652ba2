package unnamed;

/**
 * The 8x8 inverse DCT of one block into a plane.
 */
final class Kernel {
    /**
     * COS[x * 8 + u] = C(u) cos((2x + 1) u pi / 16) / 2, with C(0) = 1 / sqrt(2) and C(u) = 1.
     */
    private static final double[] COS = new double[64];
    /**
     * Scratch space per instance, so one Kernel must not render two blocks at once.
     */
    private final double[] work = new double[64];

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                Kernel.COS[x * 8 + u] = (u == 0 ? Math.sqrt(0.5) : 1.0) * Math.cos((2 * x + 1) * u * Math.PI / 16) / 2;
            }
        }
    }

    /**
     * Writes the block's 8x8 pixels, level-shifted and clamped, at row top and column left.
     */
    final void render(final FilterContext ctx, final Layer layer, final short[] block, final byte[][] plane, final int top, final int left) {
        // First pass: the 1-D inverse transform along u for each row v, into work. The second pass
        // then runs along v.
        for (int v = 0; v < 8; v++) {
            for (int x = 0; x < 8; x++) {
                double sum = 0;
                for (int u = 0; u < 8; u++) {
                    sum += Kernel.COS[x * 8 + u] * block[v * 8 + u];
                }
                this.work[v * 8 + x] = sum;
            }
        }
        for (int y = 0; y < 8; y++) {
            final byte[] out = plane[top + y];
            for (int x = 0; x < 8; x++) {
                double sum = 0;
                for (int v = 0; v < 8; v++) {
                    sum += Kernel.COS[y * 8 + v] * this.work[v * 8 + x];
                }
                // Adds the 128 level shift and rounds to nearest: a sum of -0.3 gives floor(128.2)
                // = 128.
                final int value = (int) Math.floor(sum + 128.5);
                // Clamped to 0..255; stored as a byte, values above 127 read back negative unless
                // masked with 255.
                out[left + x] = (byte) (value < 0 ? 0 : value > 255 ? 255 : value);
            }
        }
    }
}

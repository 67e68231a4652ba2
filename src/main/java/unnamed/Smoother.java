package unnamed;

/**
 * Huffman-decodes the blocks of one MCU: DC prediction, run lengths, de-zigzag and dequantising.
 */
final class Smoother {
    /**
     * ZIGZAG[k] is the row-major position (row * 8 + column) of the k-th coefficient in zigzag
     * order.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };
    /**
     * The unread bits sit in the low bitCount bits, first bit highest.
     */
    private int bits;
    private int bitCount;

    /**
     * Fills rows 0 onwards with the MCU's blocks, layer by layer, each layer's blocks row by row.
     */
    final void fill(final FilterContext ctx, final short[][] rows) {
        int row = 0;
        for (int l = 0; l < ctx.layerCount; l++) {
            final Layer layer = ctx.layers[l];
            for (int b = 0; b < layer.blockCount; b++) {
                final short[] block = rows[row++];
                // DC: a size category, then that many bits of difference; size 0 means a
                // difference of 0.
                final int size = this.decode(ctx, layer.dcTable);
                layer.prediction += size == 0 ? 0 : this.extend(this.receive(ctx, size), size);
                // Only nonzero coefficients are written, so each row must be all zero before fill.
                block[0] = (short) (layer.prediction * layer.quant[0]);
                for (int k = 1; k < 64; k++) {
                    final int rs = this.decode(ctx, layer.acTable);
                    // Low 4 bits: the coefficient's bit size; high 4 bits: the zeros before it.
                    final int s = rs & 15;
                    if (s == 0) {
                        // 0x00 ends the block; 0xF0 skips 16 zeros, 15 here and 1 by the loop.
                        if ((rs >> 4) != 15) {
                            break;
                        }
                        k += 15;
                        continue;
                    }
                    k += rs >> 4;
                    // A run past coefficient 63 ends the block.
                    if (k > 63) {
                        break;
                    }
                    // s = 3 with bits 010 (2) gives 2 - 8 + 1 = -5.
                    block[Smoother.ZIGZAG[k]] = (short) (this.extend(this.receive(ctx, s), s) * layer.quant[k]);
                }
            }
        }
    }

    /**
     * A table is { minCode, maxCode, valuePointer, values } indexed by code length 1 to 16.
     */
    private int decode(final FilterContext ctx, final int[][] table) {
        int code = 0;
        for (int length = 1; length <= 16; length++) {
            code = (code << 1) | this.receive(ctx, 1);
            // Canonical codes: a code of this length is valid when not above maxCode. A length
            // without codes needs maxCode below every code, such as -1.
            if (code <= table[1][length]) {
                return table[3][table[2][length] + code - table[0][length]];
            }
        }
        // No code within 16 bits yields 0, read as DC size 0 or as the end of the block.
        return 0;
    }

    private int receive(final FilterContext ctx, final int count) {
        while (this.bitCount < count) {
            this.bits = (this.bits << 8) | this.nextByte(ctx);
            this.bitCount += 8;
        }
        this.bitCount -= count;
        // The next count bits, first bit highest; the mask drops the older bits still above them.
        return (this.bits >> this.bitCount) & ((1 << count) - 1);
    }

    /**
     * The next byte of entropy-coded data; a stuffed 0 after 0xFF is dropped, and a marker ends
     * the data with zero bits.
     */
    private int nextByte(final FilterContext ctx) {
        final byte[] data = ctx.data;
        if (ctx.position >= data.length) {
            // Past the end the data reads as zero bytes.
            return 0;
        }
        final int b = data[ctx.position] & 255;
        if (b == 255) {
            // 0xFF 0x00 is a data byte 0xFF; both are consumed.
            if (ctx.position + 1 < data.length && data[ctx.position + 1] == 0) {
                ctx.position += 2;
                return b;
            }
            // A marker is not consumed, so every later read returns 0.
            return 0;
        }
        ctx.position++;
        return b;
    }

    private int extend(final int v, final int size) {
        // A value with its top bit clear is negative: for size 3, 0..3 become -7..-4 and 4..7
        // stay.
        return v < (1 << (size - 1)) ? v - (1 << size) + 1 : v;
    }
}

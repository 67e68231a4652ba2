/*
 * Decodes a baseline JPEG from a stream into one ARGB int per pixel. decode walks the segments up
 * to SOS: it stores quantisation and Huffman tables, derives each component's Layer geometry and
 * sample plane from SOF0, and binds tables to components from SOS. It then buffers the rest of the
 * stream, requires it to end with EOI and lets a Sweeper decode it, converting the finished row
 * each time apply returns 3. Because a plane holds a single MCU row, each row has to be converted
 * before the next one is decoded into the same arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A baseline JPEG decoder (grey or YCbCr): reads the markers, then lets Sweeper decode one row of
 * MCUs at a time and turns each finished row into ARGB pixels.
 */
final class FilterContext {
    int width;
    int height;
    /**
     * MCUs across and down, blocks in one MCU.
     */
    int columnCount;
    int rowCount;
    int depth;
    int layerCount;
    Layer[] layers;
    int currentRow;
    /**
     * Never changed in this class; decode and finish convert row processedRows - 1, the row just
     * completed.
     */
    int processedRows;
    final Kernel idct = new Kernel();
    final Smoother huffman = new Smoother();
    /**
     * The entropy-coded data after SOS, and where Smoother reads in it.
     */
    byte[] data;
    int position;
    private final int[][] quantTables = new int[4][];
    /**
     * DC tables sit in slots 0 to 3 and AC tables in 4 to 7, each stored as {minCode, maxCode,
     * valuePointer, values}.
     */
    private final int[][][] huffmanTables = new int[8][][];
    /**
     * Per layer, blockHeight*8 lines of columnCount*blockWidth*8 samples, covering the current MCU
     * row only.
     */
    private byte[][][] planes;
    /**
     * The largest sampling factors, at least 1; one MCU covers maxH*8 by maxV*8 pixels.
     */
    private int maxH;
    private int maxV;
    private int[] pixels;

    /**
     * Returns the image as ARGB pixels, width times height, row by row.
     */
    final int[] decode(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        if (in.readUnsignedShort() != 0xFFD8) {
            throw new IOException("SOI");
        }
        int marker;
        do {
            // Each segment before SOS is a marker, a length and a body. The length counts its own
            // two bytes, hence the minus 2, and unmatched segments such as APPn or COM are read
            // and dropped.
            marker = in.readUnsignedShort();
            final int length = in.readUnsignedShort() - 2;
            final byte[] segment = new byte[length];
            in.readFully(segment);
            if (marker == 0xFFDB) {
                this.readQuantTables(segment);
            }
            else if (marker == 0xFFC4) {
                this.readHuffmanTables(segment);
            }
            else if (marker == 0xFFC0) {
                this.readFrame(segment);
            }
            else if (marker == 0xFFDA) {
                this.readScan(segment);
            }
            else if (marker >= 0xFFC1 && marker <= 0xFFCF && marker != 0xFFC8 && marker != 0xFFCC) {
                throw new IOException("not baseline");
            }
        } while (marker != 0xFFDA);
        final ByteArrayOutputStream rest = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) {
            rest.write(chunk, 0, n);
        }
        this.data = rest.toByteArray();
        final int end = this.data.length;
        // The buffered scan must end with the bytes FF D9.
        if (end < 2 || (this.data[end - 2] & 255) != 0xFF || (this.data[end - 1] & 255) != 0xD9) {
            throw new IOException("EOI");
        }
        final Sweeper sweeper = new Sweeper();
        sweeper.updatePasses(this);
        while (sweeper.apply(this, this.planes) == 3) {
            this.emitRow(this.processedRows - 1);
        }
        return this.pixels;
    }

    /**
     * Called by Sweeper after the last row.
     */
    final void finish() {
        this.emitRow(this.processedRows - 1);
    }

    private void readQuantTables(final byte[] s) {
        // Each table is 65 bytes: a byte whose low two bits give the id, then 64 one-byte values
        // kept in stored (zigzag) order. A 130-byte segment fills two slots.
        for (int i = 0; i < s.length; i += 65) {
            final int[] table = new int[64];
            for (int k = 0; k < 64; k++) {
                table[k] = s[i + 1 + k] & 255;
            }
            this.quantTables[s[i] & 3] = table;
        }
    }

    private void readHuffmanTables(final byte[] s) {
        for (int i = 0; i < s.length;) {
            final int[] minCode = new int[17];
            final int[] maxCode = new int[17];
            final int[] valuePointer = new int[17];
            int count = 0;
            int code = 0;
            // Builds canonical codes: codes of one length are consecutive, and the next length
            // starts at (last + 1) << 1. Counts 0, 1 and 5 for lengths 1 to 3 give length 1 max -1
            // (no codes), length 2 min 0 and max 0, and length 3 min 2 and max 6.
            for (int length = 1; length <= 16; length++) {
                final int n = s[i + length] & 255;
                valuePointer[length] = count;
                minCode[length] = code;
                maxCode[length] = n == 0 ? -1 : code + n - 1;
                code = (code + n) << 1;
                count += n;
            }
            final int[] values = new int[count];
            for (int k = 0; k < count; k++) {
                values[k] = s[i + 17 + k] & 255;
            }
            // The class bit 4 (0 for DC, 1 for AC) times 4, plus the id, picks the slot: AC table
            // 1 lands in slot 5.
            this.huffmanTables[((s[i] >> 4) & 1) * 4 + (s[i] & 3)] = new int[][] { minCode, maxCode, valuePointer, values };
            i += 17 + count;
        }
    }

    private void readFrame(final byte[] s) throws IOException {
        // After the precision byte come height and width as big-endian shorts and the component
        // count. Then, per component, come its id, its sampling factors (H in the high nibble, V
        // in the low) and its quant table id.
        this.height = ((s[1] & 255) << 8) | (s[2] & 255);
        this.width = ((s[3] & 255) << 8) | (s[4] & 255);
        this.layerCount = s[5] & 255;
        if (this.layerCount != 1 && this.layerCount != 3) {
            throw new IOException("components " + this.layerCount);
        }
        this.layers = new Layer[this.layerCount];
        this.maxH = 1;
        this.maxV = 1;
        for (int l = 0; l < this.layerCount; l++) {
            final Layer layer = new Layer();
            layer.id = s[6 + l * 3] & 255;
            // A single component is coded one block per MCU whatever its sampling factors say.
            layer.blockWidth = this.layerCount == 1 ? 1 : (s[7 + l * 3] >> 4) & 15;
            layer.blockHeight = this.layerCount == 1 ? 1 : s[7 + l * 3] & 15;
            // Takes whatever table is held at this moment, so the DQT must come before SOF0.
            layer.quant = this.quantTables[s[8 + l * 3] & 3];
            this.maxH = Math.max(this.maxH, layer.blockWidth);
            this.maxV = Math.max(this.maxV, layer.blockHeight);
            this.layers[l] = layer;
        }
        // Rounds up: width 100 with maxH 2 gives (100 + 15) / 16 = 7 MCU columns.
        this.columnCount = (this.width + this.maxH * 8 - 1) / (this.maxH * 8);
        this.rowCount = (this.height + this.maxV * 8 - 1) / (this.maxV * 8);
        this.planes = new byte[this.layerCount][][];
        this.depth = 0;
        for (int l = 0; l < this.layerCount; l++) {
            final Layer layer = this.layers[l];
            // Scales the component's own width by H / maxH, then counts it in 8-pixel blocks,
            // rounding up both times: width 100, H 1 and maxH 2 give 50 pixels, or 7 blocks.
            final int blocksAcross = ((this.width * layer.blockWidth + this.maxH - 1) / this.maxH + 7) / 8;
            final int blocksDown = ((this.height * layer.blockHeight + this.maxV - 1) / this.maxV + 7) / 8;
            layer.plane = l;
            layer.enabled = true;
            layer.blockCount = layer.blockWidth * layer.blockHeight;
            // The last MCU column can hold fewer blocks: luma with H 2 and 13 blocks gives 13 - 6
            // * 2 = 1.
            layer.lastBlockWidth = blocksAcross - (this.columnCount - 1) * layer.blockWidth;
            layer.stride = 8;
            layer.rowStep = layer.blockWidth * 8;
            layer.passes = layer.blockHeight;
            layer.lastPasses = blocksDown - (this.rowCount - 1) * layer.blockHeight;
            this.planes[l] = new byte[layer.blockHeight * 8][this.columnCount * layer.rowStep];
            this.depth += layer.blockCount;
        }
        this.pixels = new int[this.width * this.height];
    }

    private void readScan(final byte[] s) {
        // Components whose id is not in the frame are passed over, and & 3 limits table ids to 0
        // to 3.
        for (int c = 0; c < (s[0] & 255); c++) {
            for (int l = 0; l < this.layerCount; l++) {
                if (this.layers[l].id == (s[1 + c * 2] & 255)) {
                    this.layers[l].dcTable = this.huffmanTables[(s[2 + c * 2] >> 4) & 3];
                    this.layers[l].acTable = this.huffmanTables[4 + (s[2 + c * 2] & 3)];
                }
            }
        }
    }

    /**
     * Turns the planes of MCU row r into pixels, upsampling subsampled layers.
     */
    private void emitRow(final int r) {
        final int mcuHeight = this.maxV * 8;
        // Stops at the image's last line, so the bottom MCU row may emit fewer than maxV*8 lines.
        for (int py = 0; py < mcuHeight && r * mcuHeight + py < this.height; py++) {
            final int offset = (r * mcuHeight + py) * this.width;
            for (int x = 0; x < this.width; x++) {
                final int y = this.sample(0, x, py);
                if (this.layerCount == 1) {
                    this.pixels[offset + x] = 0xFF000000 | (y << 16) | (y << 8) | y;
                    continue;
                }
                final int cb = this.sample(1, x, py) - 128;
                final int cr = this.sample(2, x, py) - 128;
                // Applies the JFIF YCbCr-to-RGB factors in 16-bit fixed point, adding 32768 for
                // rounding; clamp keeps each channel within 0 to 255.
                this.pixels[offset + x] = 0xFF000000
                    | (FilterContext.clamp(y + ((91881 * cr + 32768) >> 16)) << 16)
                    | (FilterContext.clamp(y - ((22554 * cb + 46802 * cr - 32768) >> 16)) << 8)
                    | FilterContext.clamp(y + ((116130 * cb + 32768) >> 16));
            }
        }
    }

    private int sample(final int l, final int x, final int py) {
        final Layer layer = this.layers[l];
        // Upsamples by nearest neighbour: with H 1 and maxH 2, x 0 and x 1 both read plane column
        // 0, and rows map the same way.
        return this.planes[l][py * layer.blockHeight / this.maxV][x * layer.blockWidth / this.maxH] & 255;
    }

    private static int clamp(final int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}

/*
 * Renders one row of blocks from a decoded image into the source planes, and calls the Smoother's
 * fill to decode coefficient blocks for each column. For each pass and column it clears the work
 * rows, has them filled, then passes each enabled layer's blocks to the Kernel render call at the
 * right plane position. After the row it advances the context's current row and sets the pass
 * count for the next row, returning 3 while rows remain and 4 once finish has been called. passes
 * starts at 0, so updatePasses must run before the first apply or nothing is drawn.
 */
package unnamed;

final class Sweeper {

    /**
     * Ten rows of 64 values hold coefficient blocks, and row 10 is used as the zero source for
     * clearing them.
     */
    private final short[][] rows = new short[11][64];
    /**
     * Number of passes apply performs for the current row, as set by updatePasses.
     */
    int passes;

    final int apply(FilterContext ctx, byte[][][] source) {
        int lastColumn = ctx.columnCount - 1;
        int lastRow = ctx.rowCount - 1;
        short[] zeros = rows[10];
        int depth = ctx.depth;
        int layerCount = ctx.layerCount;
        int passCount = passes;
        int rowBase = ctx.currentRow;
        Kernel idct = ctx.idct;
        Smoother huffman = ctx.huffman;
        short[][] rowData = rows;

        for (int pass = 0; pass < passCount; pass++) {
            for (int column = 0; column <= lastColumn; column++) {
                for (int i = 0; i < depth; i++) {
                    // Only the first depth work rows are cleared before the Huffman decoder fills
                    // them.
                    PelbeRa.lang.System.arraycopy(zeros, 0, rowData[i], 0, 64);
                }
                huffman.fill(ctx, rowData);

                int rowIndex = 0;
                for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                    Layer layer = ctx.layers[layerIndex];
                    int lastPasses = layer.lastPasses;
                    int stride = layer.stride;
                    int blockWidth = layer.blockWidth;
                    int blockHeight = layer.blockHeight;
                    // A disabled layer still advances rowIndex by its block count, so later layers
                    // read their own blocks from the filled rows.
                    if (!layer.enabled) {
                        rowIndex += layer.blockCount;
                        continue;
                    }
                    // The last column uses the layer's narrower last block width, so blocks past
                    // the image edge are not rendered.
                    int blocksAcross = (column >= lastColumn) ? layer.lastBlockWidth : blockWidth;
                    byte[][] plane = source[layer.plane];
                    int top = pass * stride;
                    int left = column * layer.rowStep;
                    for (int blockRow = 0; blockRow < blockHeight; blockRow++) {
                        // On the last row only the passes within the layer's limit are drawn
                        if (rowBase < lastRow || pass + blockRow < lastPasses) {
                            int x = left;
                            for (int k = 0; k < blocksAcross; k++) {
                                idct.render(ctx, layer, rowData[rowIndex + k], plane, top, x);
                                x += stride;
                            }
                        }
                        // rowIndex advances by the full block width even when fewer blocks were
                        // rendered at the edge, which keeps it aligned with the layout that fill
                        // produced.
                        rowIndex += blockWidth;
                        top += stride;
                    }
                }
            }
        }

        // processedRows counts calls to apply, while currentRow decides whether there is more to
        // do.
        ctx.processedRows++;

        if (++ctx.currentRow < ctx.rowCount) {
            updatePasses(ctx);
            return 3;
        }

        ctx.finish();
        return 4;
    }

    /**
     * With more than one layer, each layer's blockHeight already covers several pass rows, so one
     * pass is enough. A single layer uses its own pass count, or lastPasses on the final row, so
     * the bottom edge is not overrun.
     */
    final void updatePasses(FilterContext ctx) {
        if (ctx.layerCount > 1) {
            passes = 1;
            return;
        }
        if (ctx.currentRow < ctx.rowCount - 1) {
            passes = ctx.layers[0].passes;
        } else {
            passes = ctx.layers[0].lastPasses;
        }
    }
}

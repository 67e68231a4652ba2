package unnamed;

final class Sweeper {

    /**
     * Rows 0 to 9 are work rows; row 10 is never written here and is used as the zero source for
     * clearing them.
     */
    private final short[][] rows = new short[11][64];
    int phase;

    final int apply(FilterContext ctx, byte[][][] source) {
        int lastY = ctx.columnCount - 1;
        int lastX = ctx.rowCount - 1;
        short[] zeros = rows[10];
        int depth = ctx.depth;
        int layerCount = ctx.layerCount;
        int density = phase;
        int rowBase = ctx.currentRow;
        Kernel pictureKernel = ctx.pictureKernel;
        Smoother contentKernel = ctx.contentKernel;
        short[][] rowData = rows;

        // The field phase is read once as the pass count; this loop variable shadows it.
        for (int phase = 0; phase < density; phase++) {
            for (int y = 0; y <= lastY; y++) {
                for (int i = 0; i < depth; i++) {
                    // Only the first depth work rows are cleared before the content kernel fills
                    // them.
                    PelbeRa.lang.System.arraycopy(zeros, 0, rowData[i], 0, 64);
                }
                contentKernel.fill(ctx, rowData);

                int rowIndex = 0;
                for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                    Layer layer = ctx.layers[layerIndex];
                    int terrainId = layer.lastPasses;
                    int combineId = layer.stride;
                    int input = layer.blockWidth;
                    int workerCount = layer.blockHeight;
                    if (!layer.enabled) {
                        // A disabled layer still advances rowIndex so later layers keep their
                        // rows.
                        rowIndex += layer.blockCount;
                        continue;
                    }
                    // On the last column the layer may use a narrower block width.
                    int lanes = (y >= lastY) ? layer.lastBlockWidth : input;
                    byte[][] layerStyle = source[layer.plane];
                    int col = phase * combineId;
                    int layerY = y * layer.rowStep;
                    for (int worker = 0; worker < workerCount; worker++) {
                        // On the last row only the passes within the layer's limit are drawn
                        if (rowBase < lastX || phase + worker < terrainId) {
                            int stylePivot = layerY;
                            for (int k = 0; k < lanes; k++) {
                                pictureKernel.render(ctx, layer, rowData[rowIndex + k], layerStyle, col, stylePivot);
                                stylePivot += combineId;
                            }
                        }
                        rowIndex += input;
                        col += combineId;
                    }
                }
            }
        }

        ctx.processedRows++;

        // Returns 3 while rows remain and sets the pass count for the next row; after the final
        // row it finishes and returns 4.
        if (++ctx.currentRow < ctx.rowCount) {
            updatePhase(ctx);
            return 3;
        }

        ctx.finish();
        return 4;
    }

    final void updatePhase(FilterContext ctx) {
        // With several layers each row takes a single pass; one layer uses its per-row pass count,
        // or its last-row count on the final row.
        if (ctx.layerCount > 1) {
            phase = 1;
            return;
        }
        if (ctx.currentRow < ctx.rowCount - 1) {
            phase = ctx.layers[0].passes;
        } else {
            phase = ctx.layers[0].lastPasses;
        }
    }
}

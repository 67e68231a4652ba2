package unnamed;

/**
 * One component of a JPEG image: its place in the MCU, its plane and its tables.
 */
final class Layer {
    int plane;
    boolean enabled;
    /**
     * Blocks across (H) and down (V) in one MCU.
     */
    int blockWidth;
    int blockHeight;
    /**
     * The number of blocks Smoother decodes for this layer in each MCU.
     */
    int blockCount;
    /**
     * Blocks across in the last MCU column that lie inside the image.
     */
    int lastBlockWidth;
    int stride;
    int rowStep;
    /**
     * Block rows a row of MCUs has, and how many of them lie inside the image on the last row.
     */
    int passes;
    int lastPasses;
    int id;
    /**
     * In zigzag order: coefficient k is multiplied by quant[k] before it is placed at ZIGZAG[k].
     */
    int[] quant;
    int[][] dcTable;
    int[][] acTable;
    /**
     * The DC value of the last block; each block's DC difference is added to it.
     */
    int prediction;
}

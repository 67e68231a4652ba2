/*
 * Checks FilterContext's JPEG decoder against ImageIO's reading of the same bytes. It uses a grey
 * and a colour image, both written by ImageIO with sizes that are not whole blocks, and the
 * bundled l.jpg. Each comparison checks layer count, width, height, opaque alpha and per-channel
 * error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The decoder against the JDK's own, on images the JDK's encoder makes.
 */
public class JpegTest {

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO's default JPEG writer; the colour test's check of a block width of 2 for layer 0
        // depends on its default subsampling.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Each channel of each pixel within 12 of the JDK's decoding, and 3 on average.
     */
    private static FilterContext assertDecodes(byte[] jpeg, int layers) throws IOException {
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
        FilterContext decoder = new FilterContext();
        int[] argb = decoder.decode(new ByteArrayInputStream(jpeg));
        // One layer for grey and three for colour.
        assertEquals(layers, decoder.layerCount);
        assertEquals(expected.getWidth(), decoder.width);
        assertEquals(expected.getHeight(), decoder.height);
        long total = 0;
        for (int y = 0; y < decoder.height; y++) {
            for (int x = 0; x < decoder.width; x++) {
                // A grey image's getRGB would convert its samples from linear grey.
                int want = layers == 1 ? expected.getRaster().getSample(x, y, 0) * 0x010101 : expected.getRGB(x, y);
                int got = argb[y * decoder.width + x];
                // Every decoded pixel must be fully opaque.
                assertEquals(0xFF, got >>> 24);
                for (int shift = 0; shift < 24; shift += 8) {
                    // Compares the blue, green and red channels at shifts 0, 8 and 16.
                    int error = Math.abs(((want >> shift) & 255) - ((got >> shift) & 255));
                    assertTrue(x + "," + y + " off by " + error, error <= 12);
                    total += error;
                }
            }
        }
        // On average each channel may be off by at most 3. A 37 by 22 image, for example, allows 3
        // × 3 × 814 = 7326 in all.
        assertTrue(total <= 3L * 3 * decoder.width * decoder.height);
        return decoder;
    }

    @Test
    public void greyWithAHeightThatIsNotWholeMcuRows() throws IOException {
        // Neither 21 nor 13 is a multiple of 8, so the last block row and column reach past the
        // image. The values x*10 + y*4 stay within 0 to 248.
        BufferedImage image = new BufferedImage(21, 13, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 13; y++) {
            for (int x = 0; x < 21; x++) {
                int v = x * 10 + y * 4;
                image.getRaster().setSample(x, y, 0, v);
            }
        }
        assertDecodes(encode(image), 1);
    }

    @Test
    public void colourWithTwoByTwoSampling() throws IOException {
        // 37 by 22 is not a whole number of 16-pixel blocks. Red reaches 216, green 210, and blue
        // runs from 107 to 164.
        BufferedImage image = new BufferedImage(37, 22, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 22; y++) {
            for (int x = 0; x < 37; x++) {
                image.setRGB(x, y, (x * 6) << 16 | (y * 10) << 8 | (128 + x - y));
            }
        }
        assertEquals(2, assertDecodes(encode(image), 3).layers[0].blockWidth);
    }

    @Test
    public void theShippedIconsAreGrey() throws IOException {
        FilterContext decoder = new FilterContext();
        // The bundled 16 by 16 image: every pixel must be opaque grey with equal channels, within
        // 2 of 128.
        int[] argb = decoder.decode(getClass().getResourceAsStream("/l.jpg"));
        assertEquals(16 * 16, argb.length);
        for (int pixel : argb) {
            assertTrue(Math.abs((pixel & 255) - 128) <= 2 && pixel == (0xFF000000 | (pixel & 255) * 0x010101));
        }
    }
}

/*
 * Checks DataMatrixReader against symbols the test draws itself: ZXing's writer encodes a text,
 * image scales it into a bordered ARGB bitmap, and each test decodes the bitmap with or without
 * the PURE_BARCODE hint. Default decoding must return the text, the format, the first raw
 * codeword, four result points and the symbology identifier. Pure mode must return the text with
 * no points. A blank image must throw NotFoundException in both modes.
 */
package datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class DataMatrixReaderTest {
    /**
     * Map.of makes this hint map immutable, so no test can change it for another.
     */
    private static final Map<DecodeHintType, ?> PURE = Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    /**
     * The symbol drawn 4 pixels a module with a white margin of 8; a null text gives a blank image.
     */
    private static BinaryBitmap image(String text) {
        // With width and height 0 the writer sizes the matrix itself. The blank case is a 10 by 10
        // matrix with no bit set.
        BitMatrix symbol = text == null ? new BitMatrix(10) : new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        // For a 10-module matrix: 10 * 4 + 16 = 56 pixels a side, with modules on pixels 8 to 47
        // and white on 0 to 7 and 48 to 55.
        int size = symbol.getWidth() * 4 + 16;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean inside = x >= 8 && y >= 8 && x < size - 8 && y < size - 8;
                // Integer division maps a pixel back to its module: x = 13 gives (13 - 8) / 4 = 1.
                // The inside test runs first and && short-circuits, so symbol.get never sees a
                // negative or too-large index.
                pixels[y * size + x] = inside && symbol.get((x - 8) / 4, (y - 8) / 4) ? 0xff000000 : 0xffffffff;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
    }

    @Test
    public void decodesSymbolFoundByDetector() throws Exception {
        Result result = new DataMatrixReader().decode(image("Lot 42/2026"));
        assertEquals("Lot 42/2026", result.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, result.getBarcodeFormat());
        // ASCII encodation: each character + 1, then the pad codeword 129
        assertEquals('L' + 1, result.getRawBytes()[0] & 0xff);
        assertEquals(4, result.getResultPoints().length);
        assertEquals("]d1", result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    }

    @Test
    public void pureBarcodeReadsTheGridWithoutCorners() throws Exception {
        Result result = new DataMatrixReader().decode(image("PURE-7"), PURE);
        assertEquals("PURE-7", result.getText());
        assertEquals(0, result.getResultPoints().length);
    }

    @Test
    public void blankImageIsNotFoundInEitherMode() {
        // image(null) is an all-white 56-pixel square, so neither detection nor the pure grid read
        // has anything to find.
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(null)));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(null), PURE));
    }
}

package datamatrix;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import com.google.zxing.datamatrix.decoder.Decoder;

import com.google.zxing.datamatrix.detector.Detector;

/**
 *条形码解码
 */
public final class DataMatrixReader implements Reader {

  /**
   * Shared empty array returned as the result points in pure-barcode mode, where no corners are
   * located.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  /**
   * Holds no per-image state of its own, which is why reset() has nothing to clear.
   */
  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a Data Matrix code in an image.
   *解码图像中的Data Matrix
   * @return a String representing the content encoded by the Data Matrix code
   * @throws NotFoundException if a Data Matrix code cannot be found
   * @throws FormatException if a Data Matrix code cannot be decoded
   * @throws ChecksumException if error correction fails
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws ChecksumException, FormatException, NotFoundException {

    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the presence of the key counts; its value is never read. The image must then hold
    // nothing but the symbol, with its top-left and bottom-right pixels being modules of the code.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {//DecodeHintType.PURE_BARCODE 放弃多余的检测与校验
      BitMatrix bits = extractPureBits(image.getBlackMatrix());
      decoderResult = decoder.decode(bits);
      // Pure mode locates no corners, so the result carries no points.
      points = NO_POINTS;
    } else {
      DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
      decoderResult = decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }

    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
        BarcodeFormat.DATA_MATRIX);
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // The identifier is "]d" followed by the decoder's modifier, e.g. "]d1" for modifier 1.
    result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]d" + decoderResult.getSymbologyModifier());

    return result;
  }


  @Override
  public void reset() {
    // do nothing
  }




  /**
   * @param image image to decode
   * @return the decoded result, decoded without hints
   * @throws FormatException if the image can't be decoded
   */
  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }


    /**
     * Reads a grid by sampling one pixel per module, using the black bounding box and the module
     * size found at the top-left corner. Example: box x 20..119 with module 10 gives (119-20+1)/10
     * = 10 columns, sampled at x = 25, 35, ..., 115.
     */
    private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {
      int[] leftTopBlack = image.getTopLeftOnBit();//找到左上角第一个黑色的点
      int[] bottomRightBlack = image.getBottomRightOnBit();//同上,由底向上
      // Both are null when the image has no black pixel at all.
      if (leftTopBlack == null || bottomRightBlack == null) {
        throw NotFoundException.getNotFoundInstance();
      }
      int moduleSize = measureModuleSize(leftTopBlack, image);//测量模块

      int top = leftTopBlack[1];//记录Y轴
      int bottom = bottomRightBlack[1];//记录Y轴
      int left = leftTopBlack[0];//记录X轴
      int right = bottomRightBlack[0];//记录X轴

      // Integer division drops a partial module, so a box that is not a whole number of modules is
      // rounded down.
      int matrixWidth = (right - left + 1) / moduleSize;//模块宽度
      int matrixHeight = (bottom - top + 1) / moduleSize;//模块高度
      // A box narrower than one module would give an empty grid.
      if (matrixWidth <= 0 || matrixHeight <= 0) {
        throw NotFoundException.getNotFoundInstance();
      }

      // Push in the "border" by half the module width so that we start
      // sampling in the middle of the module. 将模块上的边框的一半可以开始在模块的中间采样。
      int nudge = moduleSize / 2;//模块大小的一半像素
      top += nudge;
      left += nudge;

      // Now just read off the bits
      BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
      for (int y = 0; y < matrixHeight; y++) {//Y轴
        int iOffset = top + y * moduleSize;//增长模块的Y轴
        for (int x = 0; x < matrixWidth; x++) {//X轴
          if (image.get(left + x * moduleSize, iOffset)) {
            bits.set(x, y);
          }
        }
      }
      return bits;
    }

  /**
   * Takes the first black run on the top row, starting at the top-left black pixel, as one module
   * width. This only holds when a light module follows that corner module on the same row.
   */
  private static int measureModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
    int width = image.getWidth();//获得宽度
    int x = leftTopBlack[0];//X轴
    int y = leftTopBlack[1];//Y轴
    while (x < width && image.get(x, y)) {//向右找到第一个非黑色的点
      x++;
    }
    // A run reaching the right edge has no light pixel to end it, so no module width can be
    // measured.
    if (x == width) {
      throw NotFoundException.getNotFoundInstance();
    }

    int moduleSize = x - leftTopBlack[0];//得到顶角的一个模块的宽度
    if (moduleSize == 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    return moduleSize;
  }
}

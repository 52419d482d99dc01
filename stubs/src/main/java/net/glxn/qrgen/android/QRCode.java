// Stand-in for QRGen's Android QRCode, written over the served ZXing core: encodes text as a QR code
// (QRCodeWriter), draws it into a Bitmap and writes it compressed in the chosen image format.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.glxn.qrgen.core.image.ImageType;

import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

/** A QR code of some text, configured fluently and written to a stream. */
public class QRCode {

    private final String text;
    private final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    /**
     * This stub defaults to JPG, while QRGen defaults to PNG.
     */
    private ImageType imageType = ImageType.JPG;
    private int width = 125;
    private int height = 125;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public QRCode to(ImageType type) {
        this.imageType = type;
        return this;
    }

    /** Image size in pixels. */
    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public QRCode withHint(EncodeHintType hintType, Object value) {
        hints.put(hintType, value);
        return this;
    }

    /** Encodes the text and writes the image to stream; the stream stays open. */
    public void writeTo(OutputStream stream) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            // QRGen wraps encoding failures in its own QRGenerationException, while this stub
            // throws IllegalArgumentException.
            throw new IllegalArgumentException("Could not encode the QR code", e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                pixels[row + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        boolean written = bitmap.compress(compressFormat(imageType), 100, stream);
        bitmap.recycle();
        if (!written) {
            throw new IllegalStateException("Could not write the QR code image");
        }
    }

    private static Bitmap.CompressFormat compressFormat(ImageType type) {
        switch (type) {
            case JPG:
            default:
                return Bitmap.CompressFormat.JPEG;
        }
    }
}

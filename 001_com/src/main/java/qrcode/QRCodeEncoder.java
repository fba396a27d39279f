/*
 * Builds a QR bitmap through QrCodeUtil and writes it as a PNG file. It returns the compress
 * result, or false when the bitmap cannot be made or the file cannot be written.
 */
package qrcode;

import android.graphics.Bitmap;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.tools.QrCodeUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a QR code picture to a file.
 */
public class QRCodeEncoder {

    /**
     * The text as a width x height QR code in the two colours with the logo in its middle, saved
     * as PNG at filePath; false when it can't be encoded or saved.
     */
    public static boolean encodeToFile(String content, int width, int height, int bgColor, int qrColor,
                                       Bitmap logo, String filePath) {
        Bitmap bitmap = QrCodeUtil.createQrCodeBitmap(content, width, height, bgColor, qrColor, logo, null,
                ErrorCorrectionLevel.H);
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File file = new File(filePath);
            // A bare file name has no parent, so no directories are created for it.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
            // The bitmap is recycled on every path after it is created, including after a
            // successful write, so callers never get it back.
            bitmap.recycle();
        }
    }
}

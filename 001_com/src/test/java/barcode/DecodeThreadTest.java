/*
 * Encodes text as a QR code with ZXing, lays it out as the luma plane of a camera preview frame,
 * and hands it to a started DecodeThread through its handler. The test then polls the
 * CaptureActivity, built with Robolectric, until it starts ResultActivity with the decoded text in
 * the "content" extra.
 */
package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.barcode.ui.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodeThreadTest {

    /** A preview frame holding a QR code of plain text is decoded and the scan screen shows the text. */
    @Test
    public void decodedTextOpensTheResultScreen() throws Exception {
        // The activity is set up first so its shadow can record the activity that decoding starts.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        int size = 240;
        BitMatrix code = new QRCodeWriter().encode("hello barcode", BarcodeFormat.QR_CODE, size, size);
        // A 4:2:0 preview frame holds width*height luma bytes plus half as many chroma bytes:
        // 240*240*3/2 = 86400. Only the first 57600 bytes are filled, with dark modules as 0 and
        // light ones as 255; the chroma bytes stay 0.
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        DecodeThread decoder = new DecodeThread(null, null);
        decoder.start();
        // The message carries the width and height as arg1 and arg2 and the frame as obj.
        Message.obtain(decoder.getHandler(), 7005, size, size, frame).sendToTarget();

        Intent next = null;
        // Up to 100 rounds of 50 ms, about 5 seconds, until an activity start is recorded.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // A second message goes to the thread before join waits up to 2000 ms for it to end.
        Message.obtain(decoder.getHandler(), 7006).sendToTarget();
        decoder.join(2000);

        assertNotNull(next);
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello barcode", next.getStringExtra("content"));
    }
}

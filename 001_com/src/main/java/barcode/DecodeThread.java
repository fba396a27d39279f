/*
 * Runs its own Looper: the caller starts the thread, then getHandler blocks until run has created
 * the handler, so frames are posted only once the loop can take them. Frames are decoded one at a
 * time in arrival order by one shared MultiFormatReader, and each outcome goes to the app through
 * APP's messages.
 */
package barcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbedor.iReader.app.APP;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程: 收到预览帧(消息7005, arg1宽 arg2高 obj为YUV数据)后解码,
 * 成功发7003(obj为Result)、失败发7004到当前界面; 7006结束线程.
 */
public final class DecodeThread extends Thread {
    private static final int MSG_DECODE = 7005;
    private static final int MSG_QUIT = 7006;
    private static final int MSG_DECODE_SUCC = 7003;
    private static final int MSG_DECODE_FAIL = 7004;

    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Counted down once in run; getHandler waits on it so the handler is never handed out before
     * it exists, though an interrupted wait may still return null.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /**
     * @param decodeFormats 要识别的码制,为空时识别商品码和二维码
     * @param characterSet  二维码文字编码,可为空
     */
    public DecodeThread(Vector<BarcodeFormat> decodeFormats, String characterSet) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.QR_CODE));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Hints are set once here and apply to every frame decoded afterwards.
        reader.setHints(hints);
    }

    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // 中断时返回当前值
        }
        return handler;
    }

    @Override
    public void run() {
        // The Looper and Handler belong to this thread, so handleMessage and decode both run here,
        // not on the sender's thread.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    // Quitting ends Looper.loop and so ends run; messages still queued are
                    // dropped.
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The whole frame is used as the crop area, unmirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 本帧没有可识别的码
        } catch (RuntimeException e) {
            // 帧数据与宽高不符
        } finally {
            // reset runs after success and failure alike, so no state from one frame carries into
            // the next.
            reader.reset();
        }
        // Every frame gets exactly one reply: success with the Result, or an empty failure
        // message.
        if (result != null) {
            APP.sendMessage(MSG_DECODE_SUCC, result);
        } else {
            APP.sendEmptyMessage(MSG_DECODE_FAIL);
        }
    }
}

package barcode;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for the barcode scanner's camera manager (the camera is a device this host does not
 * have). It keeps the open/preview/torch state the scan screen sets, gives a framing rect centred
 * on the screen, and delivers no preview frames and no focus events.
 */
public final class CameraManager {
    private static final CameraManager INSTANCE = new CameraManager();

    private boolean opened;
    private boolean previewing;
    private boolean torchOn;

    public static CameraManager get() {
        return INSTANCE;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no preview surface");
        }
        opened = true;
    }

    public void closeDriver() {
        opened = false;
        previewing = false;
        torchOn = false;
    }

    public void startPreview() {
        previewing = opened;
    }

    public void stopPreview() {
        previewing = false;
    }

    /** No frames come from the stand-in: the handler is never called. */
    public void requestPreviewFrame(Handler handler, int message) {
    }

    /** No lens to focus: the handler is never called. */
    public void requestAutoFocus(Handler handler, int message) {
    }

    public void turnOnFlashLight() {
        torchOn = opened;
    }

    public void turnOffFlashLight() {
        torchOn = false;
    }

    /** The preview size: the screen's, in landscape order. */
    public Point getCameraResolution() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new Point(Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
    }

    /** A square of 5/8 of the screen's shorter side, centred on the screen. */
    public Rect getFramingRect() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int size = Math.min(dm.widthPixels, dm.heightPixels) * 5 / 8;
        int left = (dm.widthPixels - size) / 2;
        int top = (dm.heightPixels - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }
}

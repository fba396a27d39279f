/*
 * Plays an animated WebP through native code. fromBytes, reached directly or through fromStream,
 * asks the native library for size, loop count, frame count and duration, validates them, then
 * creates a native decoder whose handle is kept in nativePtr. renderNextFrame draws frames one
 * after another into a Bitmap and returns the delay before the next one. dispose frees the handle
 * and zeroes it, which isRecycled then reports. The native library is loaded when the class
 * initializes.
 */
package com.torbedor.widget.anim.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnimWebp implements AnimPlayer {
    public static final String TAG = "AnimWebp";
    static {
        NativeLibraryLoader.loadLibrary("UiControl");
    }

    /**
     * This is the same one-element array that fromBytes used for duration, so element 0 is the
     * per-frame delay.
     */
    private final int[] durationFrames;
    private final int[] widths;
    private final int[] heights;
    private volatile long nativePtr;
    /**
     * Frame numbers are 1-based and run from 1 to imageCount.
     */
    private volatile int currentFrame = 1;
    protected final int width, height;
    protected final int imageCount;
    protected final long fileSize;
    protected final int loopCount, duration;
    protected final byte[] source;

    public AnimWebp(long nativePtr, int width, int height, int imageCount, long fileSize, int loopCount, int duration, int[] durationFrames, byte[] source) {
        this.nativePtr = nativePtr;
        this.width = width;
        this.height = height;
        this.imageCount = imageCount;
        this.fileSize = fileSize;
        this.loopCount = loopCount;
        this.duration = duration;
        this.durationFrames = durationFrames;
        this.source = source;
        this.widths = new int[]{width};
        this.heights = new int[]{height};
    }

    public static AnimWebp fromBytes(byte[] bytes) {
        // Null and empty input both throw NullPointerException, not IllegalArgumentException.
        if (bytes == null || bytes.length < 1)
            throw new NullPointerException("bytes can not be empty and length must be > 0");
        long length = bytes.length;
        // One-element arrays serve as out parameters that the native call fills in.
        int[] width = new int[]{0};
        int[] height = new int[]{0};
        int[] loopCount = new int[]{0};
        int[] frameCount = new int[]{0};
        int[] duration = new int[]{0};
        webPGetInfoAnim(bytes, length, width, height, loopCount, frameCount, duration);
        // A duration below 1 is replaced by 24.
        if(duration[0] < 1) duration[0] = 24;
        // This check runs before webPCreateAnim, so bad metadata throws without allocating a
        // native handle.
        if(width[0] < 1 || height[0] < 1 || frameCount[0] < 1) throw new IllegalArgumentException("width and height and frameCount must be > 0");
        // fileSize is the byte length of the input, and the whole byte array is kept as source.
        return new AnimWebp(webPCreateAnim(bytes, length), width[0], height[0], frameCount[0], length, loopCount[0], duration[0], duration, bytes);
    }

    public static AnimWebp fromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 100-byte chunks until the end of the stream. The stream is closed in finally
        // even if decoding throws, and errors from closing are only printed.
        byte[] BUFFER = new byte[100];
        try {
            while (true) {
                int len;
                if ((len = in.read(BUFFER, 0, BUFFER.length)) == -1)
                    break;
                out.write(BUFFER, 0, len);
            }
            return fromBytes(out.toByteArray());
        } finally {
            try {
                if (in != null) in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static long createNative(byte bytes[], long length) {
        return webPCreateAnim(bytes, length);
    }

    public static void freeNative(long nativePtr) {
        webPFree(nativePtr);
    }

    protected static final native boolean webPGetInfoAnim(byte bytes[], long length, int[] width, int[] height, int[] loopCount, int[] frameCount, int duration[]);

    protected static final native long webPCreateAnim(byte bytes[], long length);

    protected static final native boolean webPFree(long nativePtr);

    /**
     * A static synchronized method locks on the class, so frame rendering is serialized across
     * every instance.
     */
    protected static final synchronized native boolean webPRenderFrame(long nativePtr, int frame, int x[], int y[], Bitmap bitmap);

    @Override
    public String getDescription() {
        return "This is a webp format image";
    }

    @Override
    public int getFrameInterval() {
        return -1;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getImageCount() {
        return imageCount;
    }

    @Override
    public int getLoopCount() {
        return loopCount;
    }

    @Override
    public int getFrameDuration() {
        // Returns the duration fromBytes settled on, which is 24 when the file gave none.
        return durationFrames[0];
    }

    @Override
    public void renderFrame(int frameNumber, Bitmap pixels) {
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public void renderFrameAt(int timestamp, Bitmap pixels) {
    }

    @Override
    public long renderNextFrame(Bitmap pixels) {
        // Wraps after the last frame: with imageCount 3 the frames run 1, 2, 3, and then
        // currentFrame 4 is reset to 1.
        if (currentFrame > imageCount)
            currentFrame = 1;
        webPRenderFrame(nativePtr, currentFrame, widths, heights, pixels);
        currentFrame++;
        // Every frame returns the same delay, taken from element 0.
        return durationFrames[0];
    }

    @Override
    public void start() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setSpeed(float speedFactor) {
    }

    @Override
    public void recycle() {
    }

    @Override
    public void dispose() {
        freeNative(nativePtr);
        // Zeroing the pointer is what makes isRecycled report true.
        nativePtr = 0;
    }

    @Override
    public int getCurrentFrame() {
        return currentFrame;
    }

    @Override
    public boolean isRecycled() {
        return nativePtr == 0;
    }

    @Override
    public String toString() {
        return "AnimHanlder{" +
                "mAnimPtr=" + nativePtr +
                ", mCount=" + currentFrame +
                ", mWidth=" + width +
                ", mHeight=" + height +
                ", mImageCount=" + imageCount +
                ", mSize=" + fileSize +
                ", mLoopCount=" + loopCount +
                ", mDuration=" + duration +
                ", mIsWebp=true" + "}";
    }
}

/*
 * GLSurfaceView used as the book page surface, with the JNIGLRender shape hooks left empty.
 * initSurface asks for an RGBA8888 config with a 16-bit depth buffer and a translucent holder.
 * initRenderer installs a renderer once in render-when-dirty mode, and setSurfaceCallback decides
 * whether the view or an outside callback gets surface events. When the view handles them and
 * waiting is on, the first surfaceChanged after each surfaceCreated blocks until wakeUpSurface is
 * called or 2 seconds pass.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.torbedor.iReader.JNI.ui.JNIGLRender;

public class BookView extends GLSurfaceView implements JNIGLRender {

    private SurfaceListener surfaceListener;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceCallback;
    private Object lock = new Object();
    private boolean surfaceReady;
    private boolean rendererStarted;

    public boolean isRendererStarted() {
        return rendererStarted;
    }

    public static interface SurfaceListener {
        void onSurfaceCreated();

        void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h);

        void onSurfaceDestroyed();
    }

    public BookView(Context context) {
        super(context);
        initSurface();
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Override
    public void clrShap() {

    }

    @Override
    public void addRectF(RectF rect) {

    }

    @Override
    public void delRectF(RectF rect) {

    }

    /**
     * A non-null callback replaces the view's own callback and turns waiting off. Null removes the
     * outside callback, restores the view and turns waiting on. waitForSurface stays false until
     * null is passed.
     */
    public void setSurfaceCallback(SurfaceHolder.Callback callback) {
        if (callback != null) {
            waitForSurface = false;
            surfaceCallback = callback;
            getHolder().removeCallback(this);
            getHolder().addCallback(callback);
        } else {
            waitForSurface = true;
            if (surfaceCallback != null) {
                getHolder().removeCallback(surfaceCallback);
            }
            getHolder().addCallback(this);
        }
    }

    public void setSurfaceListener(SurfaceListener callback) {
        surfaceListener = callback;
    }

    public void initRenderer(GLSurfaceView.Renderer renderer) {
        // GLSurfaceView rejects a second setRenderer call, so this flag keeps repeated calls from
        // reaching it.
        if (!rendererStarted) {
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            rendererStarted = true;
        }
    }

    private void initSurface() {
        surfaceHolder = getHolder();
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        if (surfaceHolder != null) {
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

    /**
     * Errors from the base surfaceCreated are printed and swallowed. surfaceReady is set either
     * way, which arms one wait in surfaceChanged.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            super.surfaceCreated(holder);
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        surfaceReady = true;
    }

    private boolean waitForSurface;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The listener hears about the change before the base class handles it.
        if (surfaceListener != null) {
            surfaceListener.onSurfaceChanged(holder, format, w, h);
        }
        super.surfaceChanged(holder, format, w, h);

        // After a fresh surface, wait up to 2 s until wakeUpSurface() is called
        if (waitForSurface && surfaceReady) {
            // The flag is cleared before waiting, so later size changes on the same surface do not
            // block.
            surfaceReady = false;

            synchronized (lock) {
                try {
                    lock.wait(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

        }

    }

    public void wakeUpSurface() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

}

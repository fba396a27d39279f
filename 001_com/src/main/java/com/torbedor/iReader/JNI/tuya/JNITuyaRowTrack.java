/*
 * Wraps a native track built from raw bytes. It reports the track's width and height, rescales it,
 * and renders it by calling back into a JNITuyaPainter. The native object lives behind a long
 * handle that the constructor creates and finalize frees; every method passes that handle to a
 * static native function.
 */
package com.torbedor.iReader.JNI.tuya;

public class JNITuyaRowTrack {
    private long mHandle;
    
    public JNITuyaRowTrack(byte[] data) {
        mHandle = nativeCreateHandle(data);
    }
    
    /**
     * Adopts a handle that already exists; because it is private, only this class or native code
     * can call it.
     */
    private JNITuyaRowTrack(long handle) {
        mHandle = handle;
    }
    
    public float getWidth() {
        return nativeGetWidth(mHandle);
    }
    
    public float getHeight() {
        return nativeGetHeight(mHandle);
    }
        
    public void scale(float width, float height) {
        nativeScale(mHandle, width, height);
    }
    
    public void draw(JNITuyaPainter painter) {
        nativeDraw(mHandle, painter);
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeReleaseHandle(mHandle);
    }
    
    private static native long nativeCreateHandle(byte[] data);
    
    private static native void nativeReleaseHandle(long handle);
    
    private static native void nativeDraw(long handle, JNITuyaPainter painter);
    
    private static native float nativeGetWidth(long handle);

    private static native float nativeGetHeight(long handle);
    
    private static native void nativeScale(long handle, float width, float height);
}

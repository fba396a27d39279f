/*
 * Mutable stroke backed by a native object that the public constructor creates and finalize frees.
 * Every method forwards mHandle to a static native function. Callers set stroke attributes, append
 * points, list points, erase by Region and turn the stroke into bytes and back. Decoding needs a
 * JNITuyaRWHead, whose handle gives the native decoder its header context. erasePoints returns an
 * array of editors that native code builds.
 */
package com.torbedor.iReader.JNI.tuya;

import android.graphics.Region;

public class JNITuyaSingleTrackEditor {
    
    static {
        System.loadLibrary("UiControl");
    }
    
    private long mHandle;
    
    public JNITuyaSingleTrackEditor() {
        mHandle = nativeCreateHandle();
    }
    
    /**
     * Adopts an existing native handle; because it is private, it can be reached only from this
     * class or from native code.
     */
    private JNITuyaSingleTrackEditor(long handle) {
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
    
    public int getStrokeType() {
        return nativeGetStrokeType(mHandle);
    }
    
    public int getStrokeWidth() {
        return nativeGetStrokeWidth(mHandle);
    }
    
    public int getStrokeColor() {
        return nativeGetStrokeColor(mHandle);
    }
    
    public void setStrokeAttr(int type, int color, int width) {
        nativeSetStrokeAttr(mHandle, type, color, width);
    }
    
    public void addPoint(float x, float y, int pressure, float size) {
        nativeAddPoint(mHandle, x, y, pressure, size);
    }
    
    /**
     * Hands the Region to native code and returns whatever array of editors native code builds.
     */
    public JNITuyaSingleTrackEditor[] erasePoints(Region r) {
        return nativeErasePoints(mHandle, r);
    }
    
    public JNITuyaTrackPoint[] listPoints() {
        return nativeListPoints(mHandle);
    }
    
    /**
     * headInfo must be non-null, because its handle is read before the native call; the returned
     * int comes from native code.
     */
    public int decode(byte[] data, int offset, JNITuyaRWHead headInfo) {
        return nativeDecode(mHandle, data, offset, headInfo.getHandle());
    }
    
    /**
     * Same as calling encode(halfWidth, halfHeight) with both values set to 0.
     */
    public byte[] encode() {
        return nativeEncode(mHandle, 0, 0);
    }
    
    public byte[] encode(float halfWidth, float halfHeight) {
        return nativeEncode(mHandle, halfWidth, halfHeight);
    }
    
    @Override
    protected void finalize() throws Throwable {
        nativeReleaseHandle(mHandle);
        super.finalize();
    }
    
    // native code:
    private static native long nativeCreateHandle();
    
    private static native void nativeReleaseHandle(long handle);
        
    private static native float nativeGetWidth(long handle);

    private static native float nativeGetHeight(long handle);
    
    private static native void nativeScale(long handle, float width, float height);
        
    private static native int nativeGetStrokeType(long handle);
    
    private static native int nativeGetStrokeWidth(long handle);
    
    private static native int nativeGetStrokeColor(long handle);
    
    private static native void nativeSetStrokeAttr(long handle, int type, int color, int width);
    
    private static native void nativeAddPoint(long handle, float x, float y, int pressure, float size);
    
    private static native JNITuyaSingleTrackEditor[] nativeErasePoints(long handle, Region r);
    
    private static native JNITuyaTrackPoint[] nativeListPoints(long handle);
    
    private static native int nativeDecode(long handle, byte[] data, int offset, long headInfo);

    private static native byte[] nativeEncode(long handle, float halfWidth, float halfHeight);
}

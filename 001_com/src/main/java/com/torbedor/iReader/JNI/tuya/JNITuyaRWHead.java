/*
 * Wraps a native header object behind a long handle that the constructor creates and finalize
 * frees. It fills that object from bytes and writes it back out. Its handle is passed into
 * JNITuyaSingleTrackEditor.decode.
 */
package com.torbedor.iReader.JNI.tuya;

public class JNITuyaRWHead {
    static {
        System.loadLibrary("UiControl");
    }
    
    private long mHandle;
    
    public JNITuyaRWHead() {
        mHandle = nativeCreateHandle();
    }
    
    /**
     * Reads from data starting at offset; the int returned comes straight from native code.
     */
    public int decode(byte[] data, int offset) {
        return nativeDecode(mHandle, data, offset);
    }
    
    public byte[] encode() {
        return nativeEncode(mHandle);
    }
    
    /**
     * The native object is released when this wrapper is collected, so anyone holding the value
     * from getHandle must keep this wrapper reachable.
     */
    @Override
    protected void finalize() throws Throwable {
        nativeReleaseHandle(mHandle);
        super.finalize();
    }
    
    public long getHandle() {
        return mHandle;
    }
    
    // native code:
    private static native long nativeCreateHandle();
    
    private static native void nativeReleaseHandle(long handle);
    
    private static native int nativeDecode(long handle, byte[] data, int offset);
    
    private static native byte[] nativeEncode(long handle);    
}

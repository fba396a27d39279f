package com.torbedor.aac.player;

import com.torbedor.aac.datasource.IAacDataSource;

/**
 * Wraps a native decoder reached through the handle from createHandle; every call passes that
 * handle.
 */
public class AacDecoder
{
	private long mHandle;

	static
	{
		System.loadLibrary("ZYAccDecoder");
	}

	public AacDecoder()
	{
		mHandle = createHandle();
	}

	public boolean setDataSource(String path)
	{
		return setDataSource(mHandle, path);
	}

	public boolean setDataSource(IAacDataSource dataSource)
	{
		return setDataSource(mHandle, dataSource);
	}

	public boolean prepareDataSource()
	{
		return prepareDataSource(mHandle);
	}

	public long getDuration()
	{
		return getDuration(mHandle);
	}

	/**
	 * Takes microseconds, despite the parameter name.
	 */
	public void seekTo(long timestampNs)
	{
		seekTo(mHandle, timestampNs);
	}


	public boolean decodeFrame()
	{
		return decodeFrame(mHandle);
	}

	public byte[] frameData()
	{
		return frameData(mHandle);
	}

	public long frameTimeStamp()
	{
		return frameTimeStamp(mHandle);
	}


	public boolean frameReachEnd()
	{
		return frameReachEnd(mHandle);
	}


	/**
	 * Frees the native handle only when the object is collected; there is no explicit release.
	 */
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
		releaseHandle(mHandle);

	}

	private static native long createHandle();

	private static native boolean setDataSource(long handle, String path);

	private static native boolean setDataSource(long handle, IAacDataSource dataSource);

	private static native boolean prepareDataSource(long handle);

	private static native long getDuration(long handle);

	private static native void seekTo(long handle, long timestampNs);

	private static native boolean decodeFrame(long handle);

	private static native byte[] frameData(long handle);

	private static native long frameTimeStamp(long handle);

	private static native boolean frameReachEnd(long handle);

	private static native void releaseHandle(long handle);
}

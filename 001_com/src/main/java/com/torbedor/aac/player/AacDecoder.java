/*
 * Forwards each call, with the handle made at construction, to static helpers. In this package the
 * prepare thread calls setDataSource and then prepareDataSource. The decode thread then repeats
 * decodeFrame, reads frameData and frameTimeStamp for the frame just decoded, and checks
 * frameReachEnd when a decode fails.
 */
package com.torbedor.aac.player;

import com.torbedor.aac.datasource.IAacDataSource;

/**
 * Wraps a decoder reached through the handle from createHandle (NativeAacDecoder stands in for
 * the native one); every call passes that handle.
 */
public class AacDecoder
{
	private long mHandle;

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
	 * The decode thread passes a position in milliseconds multiplied by 1000.
	 */
	public void seekTo(long timestampNs)
	{
		seekTo(mHandle, timestampNs);
	}


	/**
	 * Returns false both at the end of data and on a failed read; callers tell them apart with
	 * frameReachEnd and the data source error.
	 */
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
	 * Frees the handle only when the object is collected; there is no explicit release.
	 */
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
		// Runs after the superclass finalizer, so the handle is released last.
		releaseHandle(mHandle);

	}

	/**
	 * Each static helper hands the handle and its arguments unchanged to the matching static call.
	 */
	private static long createHandle() { return NativeAacDecoder.createHandle(); }

	private static boolean setDataSource(long handle, String path) { return NativeAacDecoder.setDataSource(handle, path); }

	private static boolean setDataSource(long handle, IAacDataSource dataSource) { return NativeAacDecoder.setDataSource(handle, dataSource); }

	private static boolean prepareDataSource(long handle) { return NativeAacDecoder.prepareDataSource(handle); }

	private static long getDuration(long handle) { return NativeAacDecoder.getDuration(handle); }

	private static void seekTo(long handle, long timestampNs) { NativeAacDecoder.seekTo(handle, timestampNs); }

	private static boolean decodeFrame(long handle) { return NativeAacDecoder.decodeFrame(handle); }

	private static byte[] frameData(long handle) { return NativeAacDecoder.frameData(handle); }

	private static long frameTimeStamp(long handle) { return NativeAacDecoder.frameTimeStamp(handle); }

	private static boolean frameReachEnd(long handle) { return NativeAacDecoder.frameReachEnd(handle); }

	private static void releaseHandle(long handle) { NativeAacDecoder.releaseHandle(handle); }
}

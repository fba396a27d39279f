/*
 * An exception recording one failure kind and optional detail: an HTTP code, a ZLError classed as
 * DRM_INVALID, or the URL set by the prepare thread.
 */
package com.torbedor.aac.player;

import com.torbedor.iReader.JNI.engine.ZLError;

public class AacError extends Exception
{

	public EnumError mErrorType;

	public int mHttpCode;

	public ZLError mZLError;

	public String mUrl;
	public int mOffset;
	public float mPercent;


	public AacError(ZLError error)
	{
		mErrorType = EnumError.DRM_INVALID;
		mZLError = error;
	}

	public AacError(EnumError error)
	{
		mErrorType = error;
	}

	public AacError(int httpCode)
	{
		mErrorType = EnumError.HTTP_CODE_ERROR;
		mHttpCode = httpCode;
	}

}

/*
 * Checked exception for font parsing that can carry an error code and a related value, such as the
 * version word that was rejected. The code constants are negative, so constructors that set no
 * code leave mErrCode at 0, which matches none of them.
 */
package com.torbedor.iReader.read.Font;

public class FontException extends Exception {
	static public short ERR_VERSION_NOT_SUPPORT  = -1;
	static public short ERR_FORMAT_EXCEPTION     = -2;
	static public short ERR_IO_EXCEPTION         = -3;
	static public short ERR_CHECKSUM_EXCEPTION   = -4;
	static public short ERR_TTC_TAG_EXCEPTION    = -5;
	
	int mErrCode;
	int mValue;
	
	public FontException() {
		super();
	}

	public FontException(String message) {
		super(message);
	}

	public FontException(Throwable cause) {
		super(cause);
	}

	public FontException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public FontException(Exception e) {
		this(e.toString());
	}
	
	/**
	 * For example, TtcHeader throws (ERR_VERSION_NOT_SUPPORT, version) with the version it read.
	 */
	public FontException(int err, int version) {
		mErrCode = err;
		mValue = version;
	}

	public FontException(String dsc, int err, int version) {
		super(dsc);
		mErrCode = err;
		mValue = version;
	}
    
	public final int getErrCode(){
		return mErrCode;
	}
	
	public final int getValue(){
		return mValue;
	}
}

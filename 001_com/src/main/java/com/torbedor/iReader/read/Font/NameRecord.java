package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameRecord {
	int platformId, encodingId, languageId;
	int nameId, length, offset;

	public void read(DataInput file) throws IOException {
		// readShort sign-extends, and masking with 0x7FFFFFFF keeps the sign, so values of 0x8000
		// or more come out as large positive ints rather than 0..65535.
		platformId = (int) (file.readShort() & 0x7FFFFFFF);
		encodingId = (int) (file.readShort() & 0x7FFFFFFF);
		languageId = (int) (file.readShort() & 0x7FFFFFFF);
		nameId 	   = (int) (file.readShort() & 0x7FFFFFFF);
		length 	   = (int) (file.readShort() & 0x7FFFFFFF);
		offset 	   = (int) (file.readShort() & 0x7FFFFFFF);
	}
	
	/**
	 * Platform 1 strings are read as single-byte text, every other platform as big-endian UTF-16.
	 */
	public final String getCharset(){
		return (1 == platformId ? "ISO-8859-1" : "UTF-16BE");
	}
}

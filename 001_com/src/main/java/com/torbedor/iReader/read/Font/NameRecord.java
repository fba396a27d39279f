package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameRecord {
	int platformId, encodingId, languageId;
	int nameId, length, offset;

	public void read(DataInput file) throws IOException {
		// readShort sign-extends, so masking with 0xFFFF keeps each value
		// in the unsigned range 0..65535.
		platformId = file.readShort() & 0xFFFF;
		encodingId = file.readShort() & 0xFFFF;
		languageId = file.readShort() & 0xFFFF;
		nameId 	   = file.readShort() & 0xFFFF;
		length 	   = file.readShort() & 0xFFFF;
		offset 	   = file.readShort() & 0xFFFF;
	}
	
	/**
	 * Platform 1 strings are read as single-byte text, every other platform as big-endian UTF-16.
	 */
	public final String getCharset(){
		return (1 == platformId ? "ISO-8859-1" : "UTF-16BE");
	}
}

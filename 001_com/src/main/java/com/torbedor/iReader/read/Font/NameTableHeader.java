package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameTableHeader {
	int format, count, stringOffset;

	public void read(DataInput file) throws IOException {
		// Same masking as in NameRecord: each value stays an unsigned short, 0..65535.
		format = file.readShort() & 0xFFFF;
		count= file.readShort() & 0xFFFF;
		stringOffset= file.readShort() & 0xFFFF;
	}
}

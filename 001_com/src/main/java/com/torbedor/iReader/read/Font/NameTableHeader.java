package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameTableHeader {
	int format, count, stringOffset;

	public void read(DataInput file) throws IOException {
		// Same masking as in NameRecord: values of 0x8000 or more come out as large positive ints,
		// not unsigned shorts.
		format = (int)(file.readShort() & 0x7FFFFFFF);
		count= (int)(file.readShort() & 0x7FFFFFFF);
		stringOffset= (int)(file.readShort() & 0x7FFFFFFF);
	}
}

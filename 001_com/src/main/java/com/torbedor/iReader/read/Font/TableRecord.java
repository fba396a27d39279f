/*
 * Holds one table directory entry: a 4-byte tag plus checksum, offset and length, each read as a
 * 4-byte word masked to 31 bits.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class TableRecord {
	byte tag[] = new byte[4];
	long checksum;
	long offset;
	long length;

	public void read(DataInput file) throws IOException {
        file.readFully(tag);
        checksum   =file.readInt()&0x7fffffff;
        offset 	   =file.readInt()&0x7fffffff;
        length 	   =file.readInt()&0x7fffffff;
	}
	
	public final boolean verifyChecksum(DataInput file) throws IOException {
		long check = 0;
		// Rounds the length up to whole 4-byte words, e.g. length 10 gives 12 / 4 = 3 reads. The
		// caller must first seek to the table start.
		int count = (((int)length + 3)& ~3) / 4;

		for (int i = 0; i < count; ++i) {
		    check += (file.readInt()&0x7fffffff);
		}		
		
		// Sums the masked words and compares the low 31 bits, matching how checksum was stored.
		return ((check & 0x7fffffff)==checksum);
	}

}

/*
 * Reads the fixed header of a font's table directory: the version halves, the table count and
 * three search fields. Callers then read numTables table records straight after it, so the stream
 * must start at the offset table.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class OffsetTable {
	int majorVersion, minorVersion;
	int numTables, searchRange, entrySelector, rangeShift;

	public void read(DataInput file) throws IOException, FontException {
		majorVersion = file.readShort() & 0x7FFFFFFF;
		minorVersion = file.readShort() & 0x7FFFFFFF;

		if (majorVersion != 0x1 && minorVersion != 0x0) {
			// The value packs both halves, e.g. major 2 and minor 1 give 0x20001.
			throw new FontException(FontException.ERR_VERSION_NOT_SUPPORT, 
					(majorVersion << 16) | minorVersion);
		}

		numTables = file.readShort() & 0x7FFFFFFF;
		searchRange = file.readShort() & 0x7FFFFFFF;
		entrySelector = file.readShort() & 0x7FFFFFFF;
		rangeShift = file.readShort() & 0x7FFFFFFF;
	}
}

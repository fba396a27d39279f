/*
 * Looks up a font's family name with a lighter path: no collection header, no glyph count, no
 * language preference and no stop flag. It returns the first non-empty nameId 1 string, or null.
 * The file stays open after getFontName returns, so callers must call close() afterwards.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class SimpleFontNameReader {
	RandomAccessFile file;
	NameRecord nameRecord=new NameRecord();
	OffsetTable offsetTable=new OffsetTable();
	TableRecord tableRecord=new TableRecord();
	NameTableHeader nameTableHeader=new NameTableHeader();

	/**
	 * Can be called repeatedly; the handle is nulled, so the second call does nothing.
	 */
	public final void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
			}
			file = null;
		}
	}

	public String getFontName(String fontFile) throws FontException {
		try {
			file = new RandomAccessFile(fontFile, "r");
			// A rejected version surfaces as a FontException from OffsetTable; I/O errors are
			// wrapped below.
			offsetTable.read(file);

			boolean bFound = false;
			for (int i = 0; i < offsetTable.numTables; ++i) {
				tableRecord.read(file);
				if (((tableRecord.tag[0] == 'n') || (tableRecord.tag[0] == 'N'))
						&& ((tableRecord.tag[1] == 'a') || (tableRecord.tag[1] == 'A'))
						&& ((tableRecord.tag[2] == 'm') || (tableRecord.tag[2] == 'M'))
						&& ((tableRecord.tag[3] == 'e') || (tableRecord.tag[3] == 'E'))) {
					// "name"
					bFound = true;
					break;
				}
			}

			if (!bFound) {
				// is not 'name' tag
				return null;
			}

			// tableRecord still holds the name entry because the loop broke on it.
			file.seek(tableRecord.offset);
			nameTableHeader.read(file);

			byte data[] = new byte[128];
			for (int i = 0; i < nameTableHeader.count; ++i) {
				nameRecord.read(file);
				if (1 == nameRecord.nameId) {
					long pos = file.getFilePointer();
					file.seek(tableRecord.offset + nameTableHeader.stringOffset + nameRecord.offset);

					if (nameRecord.length > data.length)
						data = new byte[nameRecord.length];
					file.readFully(data, 0, nameRecord.length);
					String buff = new String(data, 0, nameRecord.length, nameRecord.getCharset());
					// An empty string moves on to the next record instead of returning.
					if (buff.length() > 0)
						return buff;

					file.seek(pos);
				}
			}
		} catch (IOException e) {
			throw new FontException(e.toString(), FontException.ERR_IO_EXCEPTION, 0);
		}

		return null;
	}

}

/*
 * Finds a display family name for a font file and records its glyph count on the way. Paths ending
 * in .tmp give null, and .otf paths give the file name without its suffix; any other file is
 * opened and tried as a TrueType collection first. When its tag is not ttcf, it is read again from
 * offset 0 as a single font. readName scans the table directory for the maxp and name tables, then
 * reads the nameId 1 records. The record holders and the file handle are fields reused on every
 * call, and the stopped flag ends the loops early.
 */
package com.torbedor.iReader.read.Font;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FontNameReader {
	static final public int INVALID_INDEX = -1;
	/**
	 * Reset at the start of each getFontName call; stays INVALID_INDEX when no maxp table is met
	 * before the name table.
	 */
	int glyphCount = INVALID_INDEX;
	TtcHeader ttcHeader=new TtcHeader();
	RandomAccessFile file;
	NameRecord nameRecord=new NameRecord();
	OffsetTable offsetTable=new OffsetTable();
	TableRecord tableRecord=new TableRecord();
	NameTableHeader nameTableHeader=new NameTableHeader();
	/**
	 * Checked by every loop; once set, the loops end and the call returns null or the name found
	 * so far.
	 */
	boolean stopped;

	public final void setStopped(boolean isStop) {
		stopped = isStop;
	}
	
	public final boolean isStopped() {
		return stopped;
	}
	
	public boolean hasGlyphCount() {
		return glyphCount != INVALID_INDEX;
	}
	
	public String getFontName(String fontFile) throws FontException {
		glyphCount = INVALID_INDEX;
		try {
			String fileFileStr = fontFile.toLowerCase();
			if (fileFileStr.endsWith(".tmp")) {
				// This FontException is caught by the catch (Exception) below, so a .tmp path
				// yields null rather than an exception.
				throw new FontException();
			}

			if(fileFileStr.endsWith(".otf")) {
				return FILE.getNameNoPostfix(fontFile);
			}
			
			file = new RandomAccessFile(fontFile, "r");
			try {
				ttcHeader.read(file);
				for(int i=0; i<ttcHeader.numFonts && !stopped; ++i) {
					// Each collection entry points at its own offset table; the first subfont that
					// yields a name wins.
					file.seek(ttcHeader.offsets[i]);
					String s = readName();
					if (s != null) return s;
				}
			} catch(FontException e) {
				// A missing ttcf tag means a plain single-font file, whose offset table starts at
				// byte 0.
				if (e.getErrCode() == FontException.ERR_TTC_TAG_EXCEPTION) {
					// is ttf file 
					// 1. retry read single font file
					file.seek(0);
					return readName();
				} else {
					throw e;
				}
			}
		} catch (IOException e) {
			// Only I/O failures leave as a FontException (ERR_IO_EXCEPTION, value 0); other
			// FontExceptions, including the rethrow above, fall into the catch (Exception) and
			// give null.
			throw new FontException(e.toString(), FontException.ERR_IO_EXCEPTION, 0);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		} finally {
			// Runs on every exit, including the early returns inside the try.
			FILE.close(file);
		}
		return null;
	}

	private String readName() throws IOException, FontException {
		offsetTable.read(file);

		// -1 marks a table not yet found.
		long nameOffset = -1, maxpOffset = -1;
		for (int i = 0; i < offsetTable.numTables && !stopped; ++i) {
			tableRecord.read(file);
			
			// find "maxp" table, for read glyph count
			if(
			   ((tableRecord.tag[0] == 'm') || (tableRecord.tag[0] == 'M')) &&
			   ((tableRecord.tag[1] == 'a') || (tableRecord.tag[1] == 'A')) &&
			   ((tableRecord.tag[2] == 'x') || (tableRecord.tag[2] == 'X')) &&
			   ((tableRecord.tag[3] == 'p') || (tableRecord.tag[3] == 'P'))
			   ) {
				maxpOffset = tableRecord.offset;
			}
			
			// find "name" table
			if (
					((tableRecord.tag[0] == 'n') || (tableRecord.tag[0] == 'N')) &&
					((tableRecord.tag[1] == 'a') || (tableRecord.tag[1] == 'A')) &&
					((tableRecord.tag[2] == 'm') || (tableRecord.tag[2] == 'M')) &&
					((tableRecord.tag[3] == 'e') || (tableRecord.tag[3] == 'E'))
				) {
				// "name"
				nameOffset = tableRecord.offset;
				// Leaving the loop here keeps tableRecord holding the name table's entry, which
				// the string seek below relies on; a maxp entry listed after name is never seen.
				break;
			}
			if (nameOffset != -1 && maxpOffset != -1) {
				break;
			}
		}

		if (nameOffset == -1) {
			// is not 'name' tag
			return null;
		}

		if (maxpOffset != -1) {
			// find glyph count
			file.seek(maxpOffset);
			// Skips the 4-byte maxp version; numGlyphs is the unsigned short that follows.
			file.readInt();
			glyphCount = file.readUnsignedShort(); 
		}
		
		file.seek(nameOffset);
		nameTableHeader.read(file);

		String buff = null;
		String name = null;
		byte data[] = new byte[128];
		for (int i = 0; i < nameTableHeader.count && !stopped; ++i) {
		    nameRecord.read(file);
			switch (nameRecord.nameId){
			case 1:
				long pos = file.getFilePointer();
				// The string sits at name table start + stringOffset + record offset, e.g. 1000 +
				// 54 + 10 = 1064.
				file.seek(tableRecord.offset+nameTableHeader.stringOffset+nameRecord.offset);
			      
		        // Grows the buffer when a string is longer than 128 bytes; it is never shrunk.
		        if (nameRecord.length > data.length) 
		        	data = new byte[nameRecord.length];
				//2052 Windows_Simplified chineseFamilyName
            	if(nameRecord.length > 0 && nameRecord.languageId == 2052) { 
					file.readFully(data, 0, nameRecord.length);
					buff=new String(data,0, nameRecord.length, nameRecord.getCharset());
					if(!TextUtils.isEmpty(buff)) {
						// 优先采用中文名
						return buff;
					}
            	}

				// Otherwise the first non-empty string is kept, while later records are still
				// scanned for a 2052 match.
				if(null == name && nameRecord.length > 0){
		              file.readFully(data, 0, nameRecord.length);
		              buff=new String(data,0, nameRecord.length, nameRecord.getCharset());
		              if(!TextUtils.isEmpty(buff) ) {
		            	  // 取第一个非空名字
		            	  name = buff;	            	 
		              }
				}

				// Puts the pointer back at the next name record after reading the string.
				file.seek(pos);
			}
		}
		return name;
	}
	
	public long getGlyphCount() {
		return glyphCount;
	}
}

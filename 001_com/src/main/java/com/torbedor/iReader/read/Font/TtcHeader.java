/*
 * Parses a TrueType collection header: the tag, the version, then one offset per contained font.
 * Each failed check throws a FontException with its own code, and FontNameReader treats
 * ERR_TTC_TAG_EXCEPTION as the cue to read the file as a single font.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class TtcHeader {
	byte tag[] = new byte[4];
	int version;
	int numFonts;
	long offsets[];
	long dsigTag;
	long dsigLength;
	long dsigOffset;

	public final boolean isTtcTag() throws IOException {
		return 
        (
			((tag[0] == 't') || (tag[0] == 'T')) &&
			((tag[1] == 't') || (tag[1] == 'T')) &&
			((tag[2] == 'c') || (tag[2] == 'C')) &&
			((tag[3] == 'f') || (tag[3] == 'F'))
		);
	}

	public boolean read(DataInput file) throws IOException, FontException {
        // Clears the first tag byte before the read.
        tag[0] = 0;
        file.readFully(tag);
      
        if (!isTtcTag()) {
          throw new FontException(FontException.ERR_TTC_TAG_EXCEPTION, 0);
        }
        
        version = file.readInt();
        // Only versions 1.0 (0x10000) and 2.0 (0x20000) are accepted.
        if (version != 0x10000 && version != 0x20000) {
        	throw new FontException(FontException.ERR_VERSION_NOT_SUPPORT, version); 
        }
        
        numFonts = file.readInt();
        if (numFonts < 0) {
        	throw new FontException(FontException.ERR_FORMAT_EXCEPTION, numFonts);
        }
        // Before allocating, checks that the file has 4 bytes left for each offset, e.g. 3 fonts
        // need 12; this check only applies when the input is a RandomAccessFile.
        if (file instanceof RandomAccessFile) {
        	RandomAccessFile raf = (RandomAccessFile) file;
        	long remaining = raf.length() - raf.getFilePointer();
        	if ((long) numFonts * 4 > remaining) {
        		throw new FontException(FontException.ERR_FORMAT_EXCEPTION, numFonts);
        	}
        }
        // Reuses the array when it is big enough, so offsets.length can exceed numFonts; readers
        // must loop only to numFonts.
        if(offsets==null || offsets.length<numFonts) {
        	offsets=new long[numFonts];
        }
        
        for(int i=0; i<numFonts; ++i) {
        	offsets[i]=file.readInt()&0x7fffffff;
        }

        // Only version 2.0 headers carry the three signature fields.
        if(version == 0x20000) {
        	dsigTag 	= file.readInt()&0x7fffffff;
        	dsigLength 	= file.readInt()&0x7fffffff;
        	dsigOffset 	= file.readInt()&0x7fffffff;
        }

        return true;
	}
}

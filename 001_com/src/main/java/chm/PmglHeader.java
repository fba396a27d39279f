/*
 * Reads a PMGL chunk header from the file's current position into public fields as four
 * little-endian ints: free space, a reserved word, previous chunk and next chunk. An I/O failure
 * is logged and returned as false.
 */
package chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PmglHeader {
    public static final String SIGNATURE = "PMGL";
    public static final int ENTRY_HEADER_SIZE = 20;
    public static final int HEADER_SIZE = 16;
    
    public String signature = new String(SIGNATURE);
    public int freeSpace = 0;
    public int prevChunk = 0;
    public int nextChunk = 0;
    public int reserved = 0;
    
    public boolean readHeader(RandomAccessFile file) {
        boolean success = true;
        byte[] buffer = new byte[HEADER_SIZE];
        try {
            file.read(buffer, 0, HEADER_SIZE);
            int index = 0;
            // The ints sit at offsets 0, 4, 8 and 12 of the 16-byte buffer, with the reserved word
            // before the chunk links.
            freeSpace = ByteUtils.readIntLE(buffer, index);
            index += 4;
            reserved = ByteUtils.readIntLE(buffer, index);
            index += 4;
            prevChunk = ByteUtils.readIntLE(buffer, index);
            index += 4;
            nextChunk = ByteUtils.readIntLE(buffer, index);
        } catch (IOException ex) {
            LogUtil logUtil = LogUtil.getInstance();
            logUtil.log(LogUtil.CODE_ERROR, "PMGL", "read", ex.getLocalizedMessage());
            // Only the file read can throw, so when this runs no field has been changed yet.
            return success = false;
        }
        return success;
    }
}

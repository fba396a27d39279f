/*
 * Reads the reset table that follows the LZX control data: a 40-byte little-endian header, then
 * one 8-byte entry offset for each full 8 bytes read after it. readTable reads len bytes from the
 * file's current position and hands them to parseTable. Errors go to the shared LogUtil entry and
 * give a false result.
 */
package chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LzxResetTable {
    public static final int HEADER_SIZE = 40;
    public int version = 0;
    public int unitSize = 0;
    public int compressedUnits = 0;
    public int uncompressedUnits = 0;
    public long uncompressedLength = 0;
    public long compressedLength = 0;
    public long blockCountLimit = 0;
    public long[] entryOffsets = null;

    public boolean readTable(RandomAccessFile file, int len) {
        boolean success = false;
        // The header is always read; a len below 40 leaves no room for entries.
        if (len < HEADER_SIZE) {
            len = HEADER_SIZE;
        }
        // The entry offsets follow the header
        byte[] buffer = new byte[len];
        try {
            file.read(buffer, 0, len);
        } catch (IOException ex) {
            LogUtil logUtil = LogUtil.getInstance();
            logUtil.log(LogUtil.CODE_ERROR, "LZXCResetTable", "read", ex.getLocalizedMessage());
            return success;
        }
        success = parseTable(buffer);
        return success;
    }

    public boolean parseTable(byte[] buffer) {
        boolean success = true;
        int index = 0;
        version = ByteUtils.readIntLE(buffer, index);
        // Only version 2 is accepted; on failure entryOffsets keeps its previous value.
        if (version != 2) {
            LogUtil logUtil = LogUtil.getInstance();
            logUtil.log(LogUtil.CODE_ERROR, "LZXCResetTable", "read", "version error:" + version);
            return success = false;
        }

        index += 4;
        unitSize = ByteUtils.readIntLE(buffer, index);
        index += 4;
        compressedUnits = ByteUtils.readIntLE(buffer, index);
        index += 4;
        uncompressedUnits = ByteUtils.readIntLE(buffer, index);
        index += 4;
        uncompressedLength = ByteUtils.readLongLE(buffer, index);
        index += 8;
        compressedLength = ByteUtils.readLongLE(buffer, index);
        index += 8;
        blockCountLimit = ByteUtils.readLongLE(buffer, index);
        index += 8;

        // Every 8 bytes after the header is one entry, so 72 bytes give 4; a trailing remainder
        // under 8 bytes is ignored.
        int cnt = (buffer.length - HEADER_SIZE) / 8;
        entryOffsets = new long[cnt];
        for (int i = 0; i < cnt; i++) {
            entryOffsets[i] = ByteUtils.readLongLE(buffer, index);
            index += 8;
        }
        return success;
    }

}

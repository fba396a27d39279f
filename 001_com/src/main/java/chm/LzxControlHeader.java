/*
 * Reads and checks the 28-byte LZX control block, turning its little-endian fields into window
 * size, reset interval and chunk size, and works out how many blocks lie between decoder resets.
 * readHeader takes the bytes from the file's current position and hands them to parseHeader.
 * Failures go to the shared LogUtil entry and give a false result, and any fields already parsed
 * keep their new values.
 */
package chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LzxControlHeader {
    public static final String SIGNATURE = "LZXC";
    public static final int MIN_HEADER_SIZE = 24;
    public static final int HEADER_SIZE = 28;
    public int headerLength = 0;
    public String signature = new String("");
    public int version = 0;
    public int resetInterval = 0;
    public int windowSize = 0;
    public int chunkSize = 0;
    public int dataLength = 0;
    public int resetIntervalBlocks = 0;

    public boolean readHeader(RandomAccessFile file) {
        boolean success = false;
        byte[] buffer = new byte[HEADER_SIZE];
        try {
            file.read(buffer, 0, HEADER_SIZE);
        } catch (IOException ex) {
            LogUtil logUtil = LogUtil.getInstance();
            logUtil.log(LogUtil.CODE_ERROR, "LZXCControl", "read", ex.getLocalizedMessage());
            return success;
        }
        success = parseHeader(buffer);
        return success;
    }

    public boolean parseHeader(byte[] buffer) {
        boolean success = false;
        int index = 0;
        // The buffer must hold at least 24 bytes: the length at 0, the signature at 4, then
        // version, reset interval, window size and chunk size at 8, 12, 16 and 20.
        headerLength = ByteUtils.readIntLE(buffer, index);
        signature = new String(buffer, index + 4, 4);
        if (!signature.equals(SIGNATURE)) {
            LogUtil logUtil = LogUtil.getInstance();
            logUtil.log(LogUtil.CODE_ERROR, "LZXCControl", "read", "signature error:" + signature);
            return success;
        }
        index += 8;
        version = ByteUtils.readIntLE(buffer, index);
        index += 4;
        resetInterval = ByteUtils.readIntLE(buffer, index);
        index += 4;
        windowSize = ByteUtils.readIntLE(buffer, index);
        index += 4;
        chunkSize = ByteUtils.readIntLE(buffer, index);
        if (headerLength >= HEADER_SIZE) {
            dataLength = ByteUtils.readIntLE(buffer, 0);
        } else {
            dataLength = 0;
        }

        // Version 2 stores both values in units of 0x8000 bytes
        if (version == 0x00000002) {
            resetInterval *= 0x8000;
            windowSize *= 0x8000;
        }
        if (resetInterval == 0 || windowSize == 0) {
            LogUtil logUtil = LogUtil.getInstance();
            logUtil.log(LogUtil.CODE_ERROR, "LZXCControl", "read", "resetInterval or windowSize is 0:" +
                    resetInterval + "," + windowSize);
            return success;
        }
        // Rejected because windowSize / 2 would be zero in the divisions below.
        if (windowSize == 1) {
            LogUtil.getInstance().log(LogUtil.CODE_ERROR, "LZXCControl", "read", "windowSize is 1");
            return success;
        }
        // Example: version 2 with stored values 2 and 2 gives 65536 for both, so the interval is 2
        // half-windows and resetIntervalBlocks is 2 * chunkSize. A misaligned interval is only
        // logged, and parsing still succeeds.
        if (resetInterval % (windowSize / 2) != 0) {
            LogUtil.getInstance().log(LogUtil.CODE_ERROR, "LZXCControl", "read",
                    "resetInterval%(windowSize/2) is not 0");
        }
        //calculate resetInterval in blocks.
        resetIntervalBlocks = ((resetInterval / (windowSize / 2)) * chunkSize);
        success = true;
        return success;
    }

    /**
     * Returns the index of the lowest set bit of windowSize, so 65536 gives 16. If windowSize is
     * zero, bit shifts out to 0 after 32 steps and the method returns 0.
     */
    public int getWindowBits() {
        int bit = 1;
        int idx = 1;

        while (bit != 0 && (windowSize & bit) == 0) {
            bit <<= 1;
            idx++;
        }

        if (bit == 0) {
            return 0;
        }

        return idx - 1;
    }
}

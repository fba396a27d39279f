/*
 * Parses the fixed 84-byte ITSP directory header from the current position of a RandomAccessFile
 * into public int fields. readHeader logs and returns false when the signature or version does not
 * match, leaving every later field untouched; otherwise it fills all fields and returns true.
 */
package chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ChmDirectoryHeader {

	public static final String SIGNATURE = "ITSP";
	public static final int VERSION = 1;
	public static final int HEADER_LENGTH = 84; // 0x54

	public String signature;
	public int version;
	public int headerLength;
	public int chunkSize;
	public int density;
	public int treeDepth;
	public int indexRoot;
	public int firstPmgl;
	public int lastPmgl;
	public int numChunks;
	public int languageId;
	
	public boolean readHeader(RandomAccessFile in) throws IOException {
		boolean ret = false;
		final int headerLen = HEADER_LENGTH;
		byte[] buffer = new byte[headerLen];
		in.read(buffer, 0, headerLen);

		this.signature = new String(buffer, 0, 4);
		int index = 4;
		if (!signature.equals(SIGNATURE)) {
			LogUtil.getInstance().log(1, SIGNATURE, "read", "signature error:" + this.signature);
			return ret;
		}

		this.version = ByteUtils.readIntLE(buffer, index);
		if (this.version != VERSION) {
			LogUtil.getInstance().log(1, SIGNATURE, "read", "version error:" + this.version);
			return ret;
		}
		index += 4;

		// Field offsets, all little-endian: headerLength at 8, chunkSize 16, density 20, treeDepth
		// 24, indexRoot 28, firstPmgl 32, lastPmgl 36, numChunks 44 and languageId 48; each of the
		// two 8-byte steps passes over a 4-byte gap.
		headerLength = ByteUtils.readIntLE(buffer, index);
		index += 8;

		this.chunkSize = ByteUtils.readIntLE(buffer, index);
		index += 4;

		this.density = ByteUtils.readIntLE(buffer, index);
		index += 4;

		this.treeDepth = ByteUtils.readIntLE(buffer, index);
		index += 4;

		this.indexRoot = ByteUtils.readIntLE(buffer, index);
		index += 4;

		this.firstPmgl = ByteUtils.readIntLE(buffer, index);
		index += 4;

		this.lastPmgl = ByteUtils.readIntLE(buffer, index);
		index += 8;

		this.numChunks = ByteUtils.readIntLE(buffer, index);
		index += 4;

		this.languageId = ByteUtils.readIntLE(buffer, index);
		index += 4;

		ret = true;
		return ret;
	}
}

/*
 * Decodes the ITSF header at the start of a CHM file and derives a text encoding from its language
 * ID. readHeader reads 88 bytes and rejects a wrong signature, or a version other than 2 or 3,
 * with a log entry and false. Otherwise it fills the public fields. For version 3 it reads 8 more
 * bytes, so the file position must still sit right after the first 88. getEncoding uses
 * languageId, which readHeader sets before calling it.
 */
package chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class ChmHeader {

	public static final String SIGNATURE = "ITSF";
	public static final int VERSION_2 = 2;
	public static final int VERSION_3 = 3;

	public static final int HEADER_LENGTH_V2 = 88; // 0x58
	public static final int HEADER_LENGTH_V3 = 96; // 0x60
	/**
	 * Usually "ITSF"
	 */
	public String signature;

	/**
	 * 2 or 3
	 */
	public int version;

	/**
	 * Equals to 0x58 for version 2; 0x60 for version 3
	 */
	public int headerLength;

	/**
	 * Timestamp
	 */
	public int timestamp;

	/**
	 * LCID
	 */
	public int languageId;

	/**
	 * The offset of the ITSP header of the directory
	 */
	public long dirOffset;

	/**
	 * the length of the ITSP header of the directory.
	 */
	public long dirLength;

	/**
	 * The offset where the content section begins
	 */
	public long contentOffset;

	/**
	 * 由语言ID得出的编码
	 */
	public String encoding = new String("iso-8859-1");

	public boolean readHeader(RandomAccessFile in) throws IOException {
		boolean ret = false;
		final int headerLen = HEADER_LENGTH_V2;

		byte[] buffer = new byte[headerLen];

		in.read(buffer, 0, headerLen);
		this.signature = new String(buffer, 0, 4);
		int index = 4;

		if (!this.signature.equals(SIGNATURE)) {
			LogUtil.getInstance().log(1, SIGNATURE, "read", "signature error:" + this.signature);
			return ret;
		}

		this.version = ByteUtils.readIntLE(buffer, index);

		if ((version != VERSION_2) && (version != VERSION_3)) {
			LogUtil.getInstance().log(1, SIGNATURE, "read", "version error:" + this.version);

			return ret;
		}
		index += 4;

		this.headerLength = ByteUtils.readIntLE(buffer, index);
		index += 4;

		// Skips the 4 bytes at offset 12, so timestamp is read at 16 and languageId at 20.
		index += 4;

		this.timestamp = ByteUtils.readIntLE(buffer, index);
		index += 4;

		this.languageId = ByteUtils.readIntLE(buffer, index);
		this.encoding = getEncoding();
		// Jumps from offset 20 to 56; the next step skips 16 more, so the directory offset is read
		// at 72 and its length at 80.
		index += 36;

		// 跳过header section 0 content offset/size
		index += 16;

		this.dirOffset = ByteUtils.readLongLE(buffer, index);
		index += 8;

		this.dirLength = ByteUtils.readLongLE(buffer, index);
		if (version == VERSION_3) {
			// Reuses the start of the buffer for the 8 bytes that follow the 88 already read.
			in.read(buffer, 0, 8);
			index = 0;
			this.contentOffset = ByteUtils.readLongLE(buffer, index);
		} else {
			// Version 2 stores no content offset, so content is taken to start right after the
			// directory; e.g. dirOffset 120 plus dirLength 4180 gives 4300.
			contentOffset = (dirOffset + dirLength);
		}
		ret = true;
		return ret;
	}

	/**
	 * @return the headerLength
	 */
	public int getHeaderLength() {
		// Returns the fixed size for the version rather than the headerLength read from the file,
		// and 0 while version is still unset.
		if (version == VERSION_2) {
			return HEADER_LENGTH_V2;
		} else if (version == VERSION_3) {
			return HEADER_LENGTH_V3;
		}
		return 0;
	}

	public String getEncoding() {
		String scode;
		// Language IDs not listed here fall back to iso-8859-1, and so does 0 before any header
		// has been read.
		switch (languageId) {

		case 1028: // Traditional Chinese(big5).
			scode = "big5";
			break;

		case 3076: // Hong Kong
			scode = "big5";
			break;

		case 1025: // Arab world
			scode = "iso-8859-6";
			break;

		case 1029: // Czech
			scode = "ISO-8859-2";
			break;

		case 1041: // Japan
			scode = "euc-jp";
			break;

		case 1037: // Israeli
			scode = "ISO-8859-8";
			break;
		case 1042: // Korea
			scode = "euc-kr";
			break;

		case 2052: // Simplified Chinese
			scode = "gbk";
			break;

		case 1032: // Greek
			scode = "ISO-8859-7";
			break;

		case 1055: // Turkey
			scode = "ISO-8859-9";
			break;

		case 1049: // Russian Cyrillic. Also used for Bulgarian
			scode = "windows-1251";
			break;

		default: // Latin 1 (US English, Western European, other)
			scode = "iso-8859-1";
			break;
		}
		return scode;
	}
}

/*
 * Decodes one entry of a CHM directory listing from a byte buffer and classifies it with bit
 * flags. readEntry reads a variable-length name length, then the UTF-8 name, then section, offset
 * and length as further variable-length numbers. It returns the position just past the entry, so
 * calls can be chained through a listing. The is* checks and path helpers then work only from name
 * and flags.
 */
package chm;

import java.io.UnsupportedEncodingException;

/**
 * 目录项
 */
public final class DirEntry {

	/**
	 * Entry types
	 */
	public static final byte FLAG_NONE = 0x00;

	/**
	 * Entry types
	 */
	public static final byte FLAG_ABSOLUTE = 0x01;

	/**
	 * Entry types
	 */
	public static final byte FLAG_ABSOLUTE_ALT = 0x01;

	/**
	 * Entry types
	 */
	public static final byte FLAG_RELATIVE = 0x02;

	/**
	 * Entry types
	 */
	public static final byte FLAG_SPECIAL = 0x04;

	/**
	 * Entry types
	 */
	public static final byte FLAG_FILE = 0x08;

	/**
	 * Entry types
	 */
	public static final byte FLAG_DIRECTORY = 0x10;

	/**
	 * Entry types
	 */
	public static final byte FLAG_MASK = 0x1f;

	/**
	 * Entry types
	 */
	public static final byte FLAG_HTML = 0x20;

	/**
	 * Entry types
	 */
	public static final byte FLAG_HHC = 0x40;

	/**
	 * Entry types
	 */
	public static final byte FLAG_ABSOLUTE_FILE = 0x09;
	/**
	 * Name of file
	 */
	public String name;
	/**
	 * Content section number
	 */
	public byte section;

	/**
	 * Offset of the file within the section
	 */
	public int offset;

	/**
	 * Size of the file
	 */
	public int length;

	/**
	 * FLAG_FILE, FLAG_DIRECTORY etc
	 */
	public byte flags;

	public int readEntry(byte[] buffer, int pos, String encoding)
			throws UnsupportedEncodingException {
		long ll = 0;
		int i = pos;

		while (true) {
			// Each number is big-endian in 7-bit groups, and a set high bit means another byte
			// follows; e.g. bytes 0x81 0x05 give (1 << 7) | 5 = 133.
			ll = (ll << 7) | (buffer[i] & 0x7f);

			if ((buffer[i++] & 0x80) == 0x80) {
				continue;
			} else {
				name = new String(buffer, i, (int) ll, "utf8");
				i = i + (int) ll;

				flags = 0;

				// Tests the last byte of the name. A trailing slash marks a directory and anything
				// else a file. A file is also tagged HTML or HHC when its name contains ".htm" or
				// ".hhc" anywhere, in all-lower or all-upper case.
				if (buffer[i - 1] == '/') {
					flags |= FLAG_DIRECTORY;
				} else {
					flags |= FLAG_FILE;
					if (-1 != name.lastIndexOf(".htm")
							|| -1 != name.lastIndexOf(".HTM")) {
						flags |= FLAG_HTML;
					} else if (-1 != name.lastIndexOf(".hhc")
							|| -1 != name.lastIndexOf(".HHC")) {
						flags |= FLAG_HHC;
					}
				}

				// A name starting with "/#" or "/$" is special, any other name starting with a
				// slash is absolute, and the rest are relative; the bare name "/" counts as
				// absolute.
				if (name.charAt(0) == '/') {
					if ((name.length() > 1)
							&& ((name.charAt(1) == '#') || (name.charAt(1) == '$'))) {
						flags |= FLAG_SPECIAL;
					} else {
						flags |= FLAG_ABSOLUTE;
					}
				} else {
					flags |= FLAG_RELATIVE;
				}

				ll = 0;

				while (true) {
					ll = (ll << 7) | (buffer[i] & 0x7f);

					if ((buffer[i++] & 0x80) == 0x80) {
						continue;
					}
					break;
				}

				// The casts keep only the low byte for section and the low 32 bits for offset and
				// length.
				section = (byte) ll;
				ll = 0;

				while (true) {
					ll = (ll << 7) | (buffer[i] & 0x7f);

					if ((buffer[i++] & 0x80) == 0x80) {
						continue;
					}

					break;
				}

				offset = (int) ll;
				ll = 0;

				while (true) {
					ll = (ll << 7) | (buffer[i] & 0x7f);

					if ((buffer[i++] & 0x80) == 0x80) {
						continue;
					}

					break;
				}

				length = (int) ll;

				break;
			}
		}

		return i;
	}

	public boolean isRootDirectory() {
		// True only when flags are exactly absolute plus directory, as for the name "/".
		// Directories never get the HTML or HHC bits, so the exact comparison holds.
		return flags == (FLAG_ABSOLUTE | FLAG_DIRECTORY);
	}

	public boolean isAbsoluteFile() {
		// Requires both the absolute bit and the file bit; 0x09 is their union.
		return ((flags & FLAG_ABSOLUTE_FILE) == FLAG_ABSOLUTE_FILE);
	}

	public boolean isRelative() {
		return (flags & FLAG_RELATIVE) == FLAG_RELATIVE;
	}

	public boolean isSpecial() {
		return (flags & FLAG_SPECIAL) == FLAG_SPECIAL;
	}

	public boolean isHtml() {
		return (flags & FLAG_HTML) == FLAG_HTML;
	}
	
	public boolean isHhc() {
		return (flags & FLAG_HHC) == FLAG_HHC;
	}
	
	public String getParentPath() {
		if (name != null) {
			int i = name.lastIndexOf('/');
			if (-1 != i) {
				// E.g. "/a/b.htm" gives "/a"; a null name or a name without a slash gives an empty
				// string.
				return name.substring(0, i);
			}
		}
		return "";
	}

	public String getFileName() {
		if (name != null) {
			int i = name.lastIndexOf('/');
			if (-1 != i) {
				// E.g. "/a/b.htm" gives "b.htm" and the directory "/a/" gives an empty string; a
				// name with no slash gives null.
				return name.substring(i + 1);
			}
		}
		return null;
	}

	public boolean matchesPath(String path) {
		boolean b = false;

		if (this.name != null && path != null) {
			// When path is exactly one character longer than the name, its first character is
			// dropped before a case-insensitive comparison, so "/A/B.htm" matches the name
			// "a/b.htm".
			if (path.length() - this.name.length() == 1) {
				// ignore leading slash
				path = path.substring(1);
			}
			b = this.name.equalsIgnoreCase(path);
		}
		return b;
	}
}

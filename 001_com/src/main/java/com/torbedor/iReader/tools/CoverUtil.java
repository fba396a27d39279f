/*
 * Builds the format label shown on a default book cover from the extension of the book's path.
 */
package com.torbedor.iReader.tools;

/**
 * Texts drawn on generated book covers.
 */
public class CoverUtil {

	/** The label of the book's format shown on its default cover: the file extension in capitals. */
	public static String getTypeName(int bookType, String bookPath) {
		// A path whose name has no dot gives an empty label.
		return FILE.getExt(bookPath).toUpperCase();
	}
}

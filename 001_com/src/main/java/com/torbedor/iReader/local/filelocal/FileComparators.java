/*
 * Builds file-list comparators for three sort keys: type 1 by modification time, 2 by the mPY
 * string, and 3 by file size. Any other type gets no comparator. Each comparator puts directories
 * after files in ascending order, so with reverse set, as the search task passes it, directories
 * come first.
 */
package com.torbedor.iReader.local.filelocal;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.Collections;
import java.util.Comparator;

public final class FileComparators {

	private FileComparators() {
	}

	/**
	 * Returns null for an unknown type, so callers must check before sorting. Example: type 3 with
	 * reverse true orders directories first, then files from largest to smallest.
	 */
	public static Comparator<FileItem> createComparator(int type, boolean reverse) {
		Comparator<FileItem> comparator = null;
		switch (type) {
		case 1:
			comparator = new Comparator<FileItem>() {
				@Override
				public int compare(FileItem i0, FileItem i1) {
					int result = 0;
					if (i0.isDirectory() && !i1.isDirectory()) {
						result = 1;
					} else if (i1.isDirectory() && !i0.isDirectory()) {
						result = -1;
					} else {
						// Equal times return 0, so a stable sort such as Collections.sort keeps
						// those files in their earlier order.
						if (i0.mFile.lastModified() > i1.mFile.lastModified()) {
							result = 1;
						} else if (i0.mFile.lastModified() < i1.mFile.lastModified()) {
							result = -1;
						} else {
							result = 0;
						}
					}
					return result;
				}
			};
			break;
		case 2:
			comparator = new Comparator<FileItem>() {
				@Override
				public int compare(FileItem i0, FileItem i1) {
					int result = 0;
					if (i0.isDirectory() && !i1.isDirectory()) {
						result = 1;
					} else if (i1.isDirectory() && !i0.isDirectory()) {
						result = -1;
					} else {
						if (i1.mPY != null && i0.mPY != null) {
							// The operands are swapped, so names compare descending, and after
							// reverse they end up ascending. A null mPY compares less than any
							// non-null one, and two nulls compare equal.
							result = i1.mPY.compareTo(i0.mPY);
						} else if (i0.mPY == null && i1.mPY == null) {
							result = 0;
						} else if (i0.mPY == null) {
							result = -1;
						} else {
							result = 1;
						}
					}
					return result;
				}
			};
			break;
		case 3:
			comparator = new Comparator<FileItem>() {
				@Override
				public int compare(FileItem i0, FileItem i1) {
					int result = 0;
					if (i0.isDirectory() && !i1.isDirectory()) {
						result = 1;
					} else if (i1.isDirectory() && !i0.isDirectory()) {
						result = -1;
					} else {
						if (i0.mFileSize > i1.mFileSize) {
							result = 1;
						} else if (i0.mFileSize < i1.mFileSize) {
							result = -1;
						} else {
							result = 0;
						}
					}
					return result;
				}
			};
			break;
		default:
			break;
		}
		// Collections.reverseOrder wraps the whole comparator, so the directory rule is reversed
		// together with the key.
		if (comparator != null) {
			if(reverse){
				comparator = Collections.reverseOrder(comparator);
			}
		}
		return comparator;
	}
}

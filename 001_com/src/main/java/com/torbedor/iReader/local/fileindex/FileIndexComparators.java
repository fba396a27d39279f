/*
 * Builds the comparators that order scanned file-index entries: mode 1 by creation time, mode 2 by
 * pinyin, mode 3 by file size, and any other mode yields null. A true reverse flag wraps the
 * chosen comparator in Collections.reverseOrder, which the scanner always asks for.
 */
package com.torbedor.iReader.local.fileindex;

import java.util.Collections;
import java.util.Comparator;

public final class FileIndexComparators {
	private FileIndexComparators(){}

	public static Comparator<FileIndexItem> getComparator(int sortMode, boolean reverse){
		Comparator<FileIndexItem> comparator = null;
		switch(sortMode){
			case 1:
				comparator = new Comparator(){

					@Override
					public int compare(Object object, Object object2) {
						return compareItems((FileIndexItem) object, (FileIndexItem) object2);
					}

					public int compareItems(FileIndexItem match1, FileIndexItem match2){
						return match1.mCreateTime > match2.mCreateTime ? 1 : (match1.mCreateTime < match2.mCreateTime ? -1 : 0);
					}
				};
				break;
			case 2:
				comparator = new Comparator(){

					@Override
					public int compare(Object object, Object object2) {
						return compareItems((FileIndexItem) object, (FileIndexItem) object2);
					}

					public int compareItems(FileIndexItem match1, FileIndexItem match2){
						// A null pinyin sorts before any non-null pinyin; two nulls compare equal.
						if(match1.mPY != null && match2.mPY != null ){
							// Non-null pinyin compares descending here, so under the reversed
							// order the scanner uses it comes out A to Z, and null pinyin moves to
							// the end.
							return match2.mPY.compareTo(match1.mPY);
						} else if(match1.mPY == null && match2.mPY == null){
							return 0;
						} else {
							return match1.mPY == null ? -1 : 1;
						}
					}
				};
				break;
			case 3:
				comparator = new Comparator(){

					@Override
					public int compare(Object object, Object object2) {
						return compareItems((FileIndexItem) object, (FileIndexItem) object2);
					}

					public int compareItems(FileIndexItem match1, FileIndexItem match2){
						return match1.mFileSize > match2.mFileSize ? 1 : (match1.mFileSize < match2.mFileSize ? -1 : 0);
					}
				};
		}
		// Reversal flips every result, so mode 3 with reverse puts a 20 KB file before a 12 KB
		// one.
		if(comparator != null && reverse){
			comparator = Collections.reverseOrder(comparator);
		}
		return comparator;
	}
}

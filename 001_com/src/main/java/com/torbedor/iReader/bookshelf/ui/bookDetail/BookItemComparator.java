package com.torbedor.iReader.bookshelf.ui.bookDetail;

import com.torbedor.iReader.bookshelf.item.ShelfBook;

import java.util.Comparator;

/**
 * Orders shelf books by priceLimit, then syncLimit.
 */
public class BookItemComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareBookItems((ShelfBook) lhs, (ShelfBook) rhs);
	}

	public int compareBookItems(ShelfBook p1, ShelfBook p2) {
		int result = 0;
		if (p1 != null && p2 != null) {
			if (p1.priceLimit < p2.priceLimit) {
				result = -1;
			} else if (p1.priceLimit > p2.priceLimit) {
				result = 1;
			}
			// Equal priceLimit values fall back to syncLimit; equal both compare as equal.
			if (result == 0) {
				if (p1.syncLimit < p2.syncLimit) {
					result = -1;
				} else if (p1.syncLimit > p2.syncLimit) {
					result = 1;
				}
			}
		} else {
			// A null sorts as smaller than a book; two nulls compare as equal.
			result = p1 == null ? (p2 == null ? 0 : -1) : 1;
		}
		return result;
	}
}

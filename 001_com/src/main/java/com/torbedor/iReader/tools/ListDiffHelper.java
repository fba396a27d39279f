/*
 * Computes which items of one list are missing from another.
 */
package com.torbedor.iReader.tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Differences between lists.
 */
public class ListDiffHelper {

	/** The items of from that are not in other, in from's order; null when from is null. */
	public static <T> List<T> diff(List<T> from, List<T> other) {
		if (from == null) {
			return null;
		}
		// The set makes each lookup constant time and relies on the items' equals and hashCode;
		// duplicates in from are all kept.
		HashSet<T> others = other == null ? new HashSet<T>() : new HashSet<T>(other);
		List<T> result = new ArrayList<T>();
		for (T item : from) {
			if (!others.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}
}

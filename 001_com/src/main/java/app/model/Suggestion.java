/*
 * Search suggestion record holding a keyword and its hit count, plus type constants.
 */
package app.model;

public class Suggestion extends ItemBase {
	public static final int TYPE_BOOK = 1;
	public static final int TYPE_AUTHOR = 1 << 1;
	public static final int TYPE_TAG = 3;

	public String keyword;
	public int hits;
}

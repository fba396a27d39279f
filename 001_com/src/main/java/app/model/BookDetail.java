/*
 * Book detail record extending BookSummary; strings default to empty, tags to an empty array,
 * visible to true.
 */
package app.model;

public class BookDetail extends BookSummary {
	public int bookId;
	public String name = "";
	public String picUrl = "";
	public String fileName = "";
	public String author = "";
	public String publisher = "";
	public String[] tags = new String[0];
	public String coverUrl = "";
	public String summary = "";

	public boolean visible = true;
}

/*
 * Public fields filled by the caller; score is kept as text, not a number.
 */
package app.model;

/**
 * A search hit found by ISBN: the book it names, with its publisher and score.
 */
public class IsbnInfo extends BookSummary {
	public int bookId;
	public String bookName;
	public String author;
	public String picUrl;
	public String description;
	public String isbn;
	public String publisher;
	public String score;
}

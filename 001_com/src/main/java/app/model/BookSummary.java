/*
 * Book summary record, the item type parsed from each page of book search results.
 */
package app.model;

public class BookSummary extends ItemBase {
	public int count;
	public String title;
	public String cover;
}

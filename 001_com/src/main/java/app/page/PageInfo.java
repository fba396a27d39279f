/*
 * Plain holder of a text string and an int position, both public.
 */
package app.page;

public class PageInfo {
	public String text;
	public int position;
}

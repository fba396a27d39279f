/*
 * Holds a reply's status code and message, starting at -1 and empty until a parser sets them.
 */
package app.booklist;

public class BaseResult {
	public int code = -1;
	public String message = "";
}

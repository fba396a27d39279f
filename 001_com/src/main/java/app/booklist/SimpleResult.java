/*
 * Extends BaseResult with a payload and a times count, which is set only by
 * parseAddBookListResult.
 */
package app.booklist;

public class SimpleResult<T> extends BaseResult {
	public T data;
	public int times;
}

/*
 * Extends BaseResult with a payload and page counters, which stay 0 unless a parser sets them.
 */
package app.booklist;

public class PagedResult<T> extends BaseResult {
    public T data;
    public int currentPage;
    public int totalPage;
    public int totalRecord;
    public int pageSize;
}

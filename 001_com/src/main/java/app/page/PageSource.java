/*
 * Abstract supplier of a PageInfo, which PageHolder.getPage delegates to.
 */
package app.page;

public abstract class PageSource {

	public abstract PageInfo getPage();

}

/*
 * Process-wide single holder of a PageSource. getPage asks that source for its page and returns
 * null until setSource is called.
 */
package app.page;

public class PageHolder {
	private static final PageHolder INSTANCE = new PageHolder();
	private PageSource source;

	public static final PageHolder getInstance() {
		return INSTANCE;
	}
	private PageHolder() {
		
	}
	
	public final void setSource(PageSource source) {
		this.source = source;
	}
	
	public final PageInfo getPage() {
		return source != null ? source.getPage() : null;
	}
}

package com.torbedor.iReader.read.Search;

/**
 * Drives a keyword search through the reader core; results build up in SearchResultData, and the
 * page methods step between them or start a further search.
 */
public interface ISearcher {

	/**
	 * 从当前位置查找
	 * 
	 * @param keywords
	 *            查找的文字
	 * @param isForward
	 *            向前或向后
	 */
	public abstract void searchFromCurrentPosition(String keywords,
			boolean isForward);

	/**
	 * 从position查找更多数据
	 * 
	 * @param position
	 *            位置
	 * @param isForward
	 *            向前或向后
	 */
	public abstract void searchMore(String position, boolean isForward);

	/**
	 * 退出当前JNI查找
	 */
	public abstract void exit();

	public abstract void reset();

	/**
	 * 是否正在搜索
	 */
	public abstract boolean isSearching();

	/**
	 * 跳转到下一个查找地点
	 * 
	 * @return 是否跳转成功 ，返回false表示向后的暂时没有更多了
	 */
	public abstract boolean gotoNextPage();

	/**
	 * 跳转到上一个查找地点
	 * 
	 * @return 是否跳转成功，返回false表示向前的暂时没有更多了
	 */
	public abstract boolean gotoPrevPage();

	/**
	 * The returned object is shared and its contents keep changing while a search runs, so lock it
	 * before walking the items.
	 */
	public SearchResultData getSearchResultData();

	public void setSelectPosition(int pos);

	public void setListener(Searcher.OnSearchListener listener);

	public int getSearchFlag();
}

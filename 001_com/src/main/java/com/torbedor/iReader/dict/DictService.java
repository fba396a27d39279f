/*
 * Contract for word lookup: set up the dictionary, build web search URLs, look up a word with
 * results sent to a TranslateWordListener, and pronounce a word.
 */
package com.torbedor.iReader.dict;

/**
 * 
 * 查字典接口 
 */
public interface DictService {

	/**
	 * 初始化字典
	 * */
	void init(String dictRoot, boolean cToEEnabled);
	
	/**
	 * 生成一个金山网页搜索的url
	 * */
	String icibaSearchUrl(String word);
	
	/**
	 * 生成一个百度网页搜索的url
	 * */
	String baikeSearchUrl(String word);

	
	/**
	 * Results and failures come back through the listener, not through a return value.
	 */
	void translateWord(String word, TranslateWordListener listener);
	
	/**
	 * 发音
	 * */
	void pronounceWord(String word);
}

/*
 * Static facade over one shared DictServiceImpl created at class load, so every caller works on
 * the same engine and settings. initDict must run before translateWord or pronounceWord have any
 * effect; the URL builders work without it.
 */
package com.torbedor.iReader.dict;

/**
 * 
 * 为APP内部查字典  为外部wrapper
 */
public class DictWrapper {

	private static DictService service = new DictServiceImpl();

	public static void initDict(String dictRoot, boolean cToEEnabled) {
		service.init(dictRoot, cToEEnabled);
	}

	public static void translateWord(String word, TranslateWordListener listener) {
		service.translateWord(word, listener);
	}

	public static String generateIcibaSearchUrl(String word) {
		return service.icibaSearchUrl(word);
	}

	public static String generateBaikeSearchUrl(String word) {
		return service.baikeSearchUrl(word);
	}

	public static void pronounceWord(String word) {
		service.pronounceWord(word);
	}
}

/*
 * Keeps two sets of opened ZipDictionary objects: a list filled by addDictionary, and a map keyed
 * by file path filled by cacheDictionary. It looks a word up in each one matching the word's
 * language and an optional word-type filter. For each match, the dictionary becomes current in
 * DictionaryBase, the key is redirected or lowercased, and loadBlock brings in the block chosen by
 * findWordIndex. Any explanation is then added to a WordLine. Everything runs under one lock
 * object, because the current dictionary and its loaded block are shared between lookups.
 */
package app.dictionary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.dictupdate.WordLine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * 字典搜索引擎
 */
public final class SearchEngine extends DictionaryBase {
	private static String logTag = "KSearchEngine";
	private Object lock = new Object();

	public SearchEngine(Context context) {
		super(context);
	}

	/** 缓存的字典对象 */
	private Map cache = new HashMap();

	private Vector<Dictionary> entries = new Vector<Dictionary>();

	/**
	 * 打开指定的字典对象并加入字典列表
	 * 
	 * @param fn 要打开的字典全路径名称
	 * @param cached 未使用
	 * @return 打开的字典对象
	 */
	public Dictionary addDictionary(String fn, boolean cached) {
		// The path is opened and indexed while the ZipDictionary is constructed, and adding the
		// same path twice means it is queried twice.
		synchronized (lock) {
			Dictionary dict = new ZipDictionary(fn);
			entries.add(dict);
			return dict;
		}

	}

	/**
	 * 装入并打开指定的字典对象，替换已缓存的同名字典
	 * 
	 * @param fn 要打开的字典全路径名称
	 * @return 打开的字典对象
	 */
	public Dictionary cacheDictionary(String fn) {

		synchronized (lock) {
			if (cache.containsKey(fn)) {
				cache.remove(fn);
			}
			Dictionary dict = new ZipDictionary(fn);

			// put replaces any dictionary already stored under fn.
			cache.put(fn, dict);
			return dict;
		}
	}

	/**
	 * 填充WordLine类型的对象(简单版)，解释字典列表中有的项目值。
	 * 
	 * @param text 要查找的词
	 * @param wrdLine 填充的词及解释
	 * @param type 限制字典的类型,-1不限制
	 * @return 填充后的对象，词为空或wrdLine为null时返回null
	 */

	private WordLine fillWordLine(String text, WordLine wrdLine, int type) {
		if (!TextUtils.isEmpty(text) && null != wrdLine) {
			int ind = detectLanguage(text);
			String key = text;
			wrdLine.setWord(key);
			Log.d(logTag, "getSimpleWordLine start");
			synchronized (lock) {
				for (int i = 0; i < entries.size(); ++i) {
					Dictionary dict = entries.get(i);
					if ((type != -1 && type != dict.getWordType())
							|| dict.getLanguage() != ind || !dict.isLoaded())
						continue;
					// 字典载入成功
					setCurrentDictionary(dict);

					// 对于查词项目查找索引
					if (ind == 0) {
						// Only English words are redirected or lowercased. key is not reset
						// between dictionaries, so a word redirected in one dictionary is what the
						// following ones look up.
						if (dict.hasRedirect())
							key = resolveRedirect(key);
						else
							key = key.toLowerCase();
					}
					// 查找相应的字典索引并载入对应的块
					int indx = dict.loadBlock(findWordIndex(key));
					if (indx < 0)
						Log.d(logTag, "The dictionary is error!");
					else {
						// 通过索引找出解释
						String exp = getExplanation(key);
						// 如果取到的解释不是空的，就添加解释
						if (exp != null && exp.length() > 0)
							wrdLine.addExplanation(dict, exp);
					}
				}
			}
			return wrdLine;
		}
		return null;
	}

	/**
	 * 对外调用接口，用字典列表填充WordLine类型的对象。
	 * 
	 * @param word 要查找的词
	 * @param type 限制字典的类型,-1不限制
	 */
	public WordLine getSimpleWordLine(String word, int type) {
		return fillWordLine(word, new WordLine(), type);
	}

	/**
	 * 对外调用接口，填充WordLine类型的对象，只保留所选字典的解释。
	 * 
	 * @param word 要查找的词
	 * @param type 限制字典的类型,-1不限制
	 * @param dicNames 所选字典名
	 * @return
	 */
	public WordLine filterWordLine(String word, int type, String[] dicNames) {
		synchronized (lock) {
			// This looks the word up in every dictionary, then drops WordLine entries whose
			// BOM-stripped dictionary name is not in dicNames. After a removal, i is stepped back
			// so the same position is checked again, and an empty dicNames drops every entry.
			WordLine mWordLine = getWordLine(word, type);;
			for (int i = 0; i < mWordLine.size(); i++) {
				boolean isFind = false;
				Dictionary d = mWordLine.getDictionary(i);
				for (int j = 0; j < dicNames.length; j++) {
					String dictName = mWordLine.getDictionary(i).getName();
					byte[] kk = dictName.getBytes();
					// 去掉UTF-8的BOM
					if (kk.length > 3 && kk[0] == (byte) 0xEF
							&& kk[1] == (byte) 0xBB && kk[2] == (byte) 0xBF) {
						dictName = new String(kk, 3, kk.length - 3);
					}
					if (dictName.equals(dicNames[j])) {
						isFind = true;
						break;
					}
				}
				if (!isFind) {
					mWordLine.removeDictionary(d);
					i--;
				}
			}
			return mWordLine;
		}
	}

	/**
	 * 对外调用接口，填充WordLine类型的对象，解释字典列表和缓存字典中所有有的项目值。
	 * 
	 * @param word 要查找的词
	 * @param type 限制字典的类型,-1不限制
	 * @return
	 */
	public WordLine getWordLine(String word, int type) {
		WordLine mWordLine = new WordLine();
		int ind = detectLanguage(word);
		String key = word;
		synchronized (lock) {
			// fillWordLine takes the same lock again; Java monitors are reentrant, so this nested
			// entry does not block.
			fillWordLine(word, mWordLine, type);
			Log.d(logTag, "getWordLine start");
			for (Iterator i = cache.keySet().iterator(); i.hasNext();) {
				Dictionary dict = (Dictionary) cache
						.get(i.next());
				// Cached dictionaries are filtered like the list, but here redirecting or
				// lowercasing runs for any language. resolveRedirect always starts from the
				// caller's word, while the lowercase branch reuses the previous key.
				if (type != -1 && type != dict.getWordType() || dict.getLanguage() != ind
						|| !dict.isLoaded())
					continue;
				// 字典载入成功
				setCurrentDictionary(dict);
				// 对于查词项目查找索引
				if (dict.hasRedirect())
					key = resolveRedirect(word);
				else
					key = key.toLowerCase();
				// 查找相应的字典索引并载入对应的块
				int indx = dict.loadBlock(findWordIndex(key));
				if (indx < 0) {
					System.out.println("The dictionary is error!");
				} else {
					// 通过索引找出解释
					String exp = getExplanation(key);
					// 如果取到的解释不是空的，就添加解释
					if (exp != null && exp.length() > 0)
						mWordLine.addExplanation(dict, exp);
				}
			}

		}
		Log.d(logTag, "getWordLine end wordLine.size()="
				+ mWordLine.size());

		return mWordLine;
	}

}

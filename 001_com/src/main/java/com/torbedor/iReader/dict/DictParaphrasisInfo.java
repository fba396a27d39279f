/*
 * Holds the parsed result of one dictionary lookup as plain public fields, with no behaviour of
 * its own. DictServiceImpl fills it from the engine's JSON reply: one DictYbsInfo per "symbols"
 * entry, each carrying DictCxsInfo parts of speech with their meanings, an optional DictBxInfo of
 * inflected forms, and an optional CCMeanInfo for a Chinese character with its CCSpell readings.
 * The nested types are inner (non-static) classes, so creating one needs an enclosing
 * DictParaphrasisInfo instance. A top-level field stays null when its part of the reply is absent.
 */
package com.torbedor.iReader.dict;

public class DictParaphrasisInfo {

	/**
	 * 释义
	 * */
	public DictYbsInfo [] mYbsInfos;
	
	/**
	 * 变形
	 */
	public DictBxInfo mBxInfo;
	
	/**
	 * 汉语字典信息
	 * */
	public CCMeanInfo [] mCCInfos;
	
	
	/**
	 * Set by DictServiceImpl.parseCcMean from the "cc_mean" object; stays null when the reply has
	 * none.
	 */
	public CCMeanInfo mCCInfo;
	
	/**
	 * 汉语字典信息
	 * */
	public class CCMeanInfo
	{
		
		/**
		 * 解释的类型
		 * */
		public int mType;
		
		/**
		 * 简体汉字
		 * */
		public String mWord;
		
		/**
		 * 结构
		 * */
		public String mStructure;
		
		/**
		 * 部首
		 * */
		public String mRadical;
		
		/**
		 * 笔画
		 * */
		public String mStrokes;

		/**
		 * 除去部首笔画
		 * */
		public String mCompose;
		
		/**
		 * 五笔
		 * */
		public String mWubi;
		
		/**
		 * 字音解释
		 * */
		public CCSpell [] mSpells;
	}
	
	
	/**
	 * One reading of a character, filled by parseSpells; mMeans and mWords stay null when their
	 * arrays are absent or empty, while the string fields become empty strings.
	 */
	public class CCSpell
	{
		/**
		 * 普通话
		 * */
		public String mSpell;
		
		/**
		 * 词语
		 * */
		public String mPhrase;
		
		/**
		 * 解释
		 * */
		public String [] mMeans;
		
		/**
		 * 反义词
		 * */
		public String mAntonym;
		
		/**
		 * 近义词
		 * */
		public String mSynonym;
		
		/**
		 * 组词
		 * */
		public String [] mWords;
		
		/**
		 * 例句
		 * */
		public String mSentences;
		
		/**
		 * 用法
		 * */
		public String mUsage;
	}
	
	/**
	 * mCxsInfo stays null when the symbol entry has no "parts" array.
	 */
	public class DictYbsInfo
	{
	     /**
	      * 音标
	      * */
		public String mKkFy;  		// 音标
		/**
		 * Filled from "ph_en", and mCoFy from "word_symbol"; like mKkFy they are empty strings
		 * rather than null when the key is missing.
		 */
		public String mDjFy;
		public String mCoFy;
		
		/**
		 * 词性信息
		 * */
		public DictCxsInfo [ ] mCxsInfo;
	}
	
	/**
	 * 词性信息 动词(v)、名词(n)、副词(adv)
	 *   以及一些其他的，包括连词(conj) 代词(pron)介词(prep)部首(prefix）
	 * */
	public class DictCxsInfo
	{
		
		/**
		 * 词性
		 * */
		public String mCx;
		
		/**
		 * 释义信息
		 * */
		public String [] mJxs;
	}
	
	
	/**
	 * Each form is built by joinExchangeWords, so several variants arrive joined with "; " and an
	 * absent form is an empty string, not null.
	 */
	public class DictBxInfo
	{
		/**
		 * 过去式，可能为空
		 * */
		public String mPast;
		
		/**
		 * 过去分词，可能为空
		 * */
		public String mDone;
		
		/**
		 * 现在分词，可能为空
		 * */
		public String mIng;
		
		/**
		 * 第三人称，可能为空
		 * */
		public String mThird;
		
		/**
		 * 名词复数，可能为空
		 * */
		public String mPl;
		
		/**
		 * 形容词比较级，可能为空
		 * */
		public String mEr;
		
		/**
		 * 最高级，可能为空
		 * */
		public String mEst;
	}
}

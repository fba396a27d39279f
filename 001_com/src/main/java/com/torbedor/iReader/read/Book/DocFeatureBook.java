/*
 * Local book that, while opening, samples text from a few chapters and turns it into feature
 * strings for recommendations. isFixedLayout copies the book's properties into the stored book
 * item and then calls loadRecommend, which reaches getFeatureChapters. That method lazily builds
 * one shared DocFeature service, and buildFeatureList picks the chapters and asks getFeatureAt for
 * each one.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.Plug.Service.DocFeature;
import com.torbedor.iReader.Plug.Service.IPlugDFService;
import com.torbedor.iReader.app.PATH;

import java.util.ArrayList;

/**
 * 本地书，提取章节特征内容用于推荐
 */
public class DocFeatureBook extends LocalBookBase
{
	protected DocFeatureBook(String file)
	{
		super(file);
	}

	@Override
	public int getBookType()
	{
		return 1;
	}

	@Override
	public boolean isFixedLayout()
	{
		if (mLayoutCore == null)
			return false;

		Book_Property property = mLayoutCore.getBookProperty();
		if (property != null)
		{
			mBookItem.mAuthor = property.getBookAuthor();
			mBookItem.mName = property.getBookName();
			mBookItem.mBookID = property.getBookId();
			mBookItem.mType = property.getBookType();
			DBAdapter.getInstance().updateBook(mBookItem);
		}
		applyReadConfig();
		loadRecommend();
		mLayoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
		mLayoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
		loadHighLights();
		return mLayoutCore.openPosition(mBookItem.mReadPosition, mOnline);
	}

	/**
	 * Static, so every instance uses one service; it stays null while the native library cannot
	 * load.
	 */
	private static IPlugDFService featureService;

	/**
	 * @return 各章节的特征内容
	 */
	@Override
	protected final ArrayList<String> getFeatureChapters()
	{
		// A failed load leaves the field null, so the next call tries again; with no service the
		// result is null, not an empty list.
		if (featureService == null) {
			// Without its native library (iReaderService) no service is made and no features are read.
			try {
				featureService = new DocFeature();
			} catch (UnsatisfiedLinkError e) {
				featureService = null;
			}
		}

		if (featureService == null) 
			return null;

		return buildFeatureList();
	}

	private final ArrayList<String> buildFeatureList()
	{
		ArrayList<String> dataArray = new ArrayList<String>();
		int chapCount = mLayoutCore.getCatalogCount();
		int index = 0;
		// With more than five chapters it takes indices 1, 2, 3 and the last two, so 10 chapters
		// give 1, 2, 3, 8, 9. Otherwise it takes every chapter, and none when the count is zero.
		// Null features are added as they are.
		if (chapCount > 5)
		{
			dataArray.add(getFeatureAt(1));
			dataArray.add(getFeatureAt(2));
			dataArray.add(getFeatureAt(3));
			index = mLayoutCore.getCatalogCount() - 1;
			dataArray.add(getFeatureAt(index - 1));
			dataArray.add(getFeatureAt(index));
		}
		else if (chapCount > 0)
		{
			index = mLayoutCore.getCatalogCount() - 1;
			for (int i = 0; i <= index; i++)
			{
				dataArray.add(getFeatureAt(i));
			}
		}
		return dataArray;
	}

	/**
	 * @param chapIndex 章节序号
	 * @return 该章节的特征内容
	 */
	private final String getFeatureAt(int chapIndex)
	{
		String result = null;

		if (featureService != null)
		{
			// Reads getDocStrLen characters of the chapter, passing the negation of
			// getDocDirction; a null read gives a null feature.
			String featureDoc = mLayoutCore.readStringFromTxt(chapIndex, featureService.getDocStrLen(), !featureService.getDocDirction());
			if (featureDoc != null)
				result = featureService.getFeatureStr(featureDoc);
		}

		return result;
	}
}

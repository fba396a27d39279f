/*
 * Mutable record describing a local book found by search: name, cover, path, ids, type, author and
 * download progress.
 */
package com.torbedor.iReader.Plug.Search;

public class LocalSearchBookInfo
{
	public static final int DOWNLOAD = 1;
	public static final int PAUSE = 2;
	public static final int WAIT = 3;
	public static final int NONE = 4;
	
	/**
	 * Strings start empty rather than null.
	 */
	public String mBookName = "";
	public String mCoverPath = "";
	public String mBookPath = "";
	public long mID;
	public int mType;
	public String mBookAuth = "";
	public int mBookId;
	public int mDownloadStatus;
	public float mDownloadPercent;

	public LocalSearchBookInfo()
	{

	}

}

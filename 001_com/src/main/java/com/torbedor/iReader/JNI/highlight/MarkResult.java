/*
 * Holds one engine result; set replaces all six values together, and the getters return them as
 * stored.
 */
package com.torbedor.iReader.JNI.highlight;

/**
 * What the engine reports after adding a highlight: whether it was merged with overlapping ones
 * (their ids in getDelItems), the merged range, and the paragraph mark that was made.
 */
public class MarkResult {
	private boolean mMerged;
	/**
	 * Null until set is called; the array is handed out as it is, not copied.
	 */
	private long[] mDelItems;
	private String mMarkPosS;
	private String mMarkPosE;
	private long mParagraphMarkID;
	/**
	 * Starts at -1 rather than 0; the other fields stay false, null or 0 until set is called.
	 */
	private int mParagraphMarkType = -1;

	public void set(boolean merged, long[] delItems, String posS, String posE, long paragraphMarkID, int paragraphMarkType) {
		mMerged = merged;
		mDelItems = delItems;
		mMarkPosS = posS;
		mMarkPosE = posE;
		mParagraphMarkID = paragraphMarkID;
		mParagraphMarkType = paragraphMarkType;
	}

	public boolean isMerged() {
		return mMerged;
	}

	public long[] getDelItems() {
		return mDelItems;
	}

	public String getMarkPosS() {
		return mMarkPosS;
	}

	public String getMarkPosE() {
		return mMarkPosE;
	}

	public long getParagraphMarkID() {
		return mParagraphMarkID;
	}

	public int getParagraphMarkType() {
		return mParagraphMarkType;
	}
}

package com.torbedor.iReader.JNI.ui;

/** Content the engine asks the reader for while it lays out pages. */
public interface JNIEventCallback {
	/** The fee page to show in place of chapter chapIndex, or null. */
	JNIHtmlItem onLoadFeeHtml(int chapIndex);

	/** The idea count text for the page between the two chapter percents. */
	String onLoadInformationIdeaCountEvent(int minChapIndex, float minPercent, int maxChapIndex, float maxPercent);
}

/*
 * Three parallel lists, each created empty; the getters hand out the lists themselves, so callers
 * fill them and must keep an image and its titles at one index.
 */
package com.torbedor.iReader.JNI.engine;

import java.util.ArrayList;
import java.util.List;

/** The images of one gallery in a book, with their main and sub titles at the same index. */
public class JNIGalleryImageInfo {
	private List<String> mImages = new ArrayList<String>();
	private List<String> mMainTitles = new ArrayList<String>();
	private List<String> mSubTitles = new ArrayList<String>();

	public List<String> getGalleryImages() {
		return mImages;
	}

	public List<String> getGalleryMainTitles() {
		return mMainTitles;
	}

	public List<String> getGallerySubTitles() {
		return mSubTitles;
	}
}

/*
 * One shared instance, created eagerly, holding a tag that starts empty until setTag replaces it.
 */
package com.torbedor.iReader.read.Core.Class;

/** The tag of the reading session in progress, shared by the reader's parts. */
public class CoreSession {
	private static final CoreSession sInstance = new CoreSession();
	private String mTag = "";

	public static CoreSession getInstance() {
		return sInstance;
	}

	public void setTag(String tag) {
		mTag = tag;
	}
}

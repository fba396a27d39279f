/*
 * Implemented by the app. The engine calls it with a chapter index and uses the returned items as
 * that chapter's extra pages.
 */
package com.torbedor.iReader.JNI.ui;

import java.util.List;

/** Asked by the engine for the pages to insert after a chapter. */
public interface JNIChapterPatchLoadCallback {
	List<JNIChapterPatchItem> loadChapterFooter(int chapIndex);
}

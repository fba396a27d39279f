/*
 * Type 24 serialized EPUB book whose chapters are stored as separate files by chapter number and
 * requested through the fee dispatcher. The book property is copied from the layout core into the
 * stored book item only once, on the first open or the first chapter list request. That copy also
 * syncs the pending auto-order flag and the fine-book state. Jumping to a chapter requests each
 * missing chapter file in a window after it and reports progress through app messages. getCatalog
 * exposes the book's internal resources through a proxy stream that serves whole or byte-range
 * responses.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.read.chap.SerializedEpubChapterListXML;
import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import localserver.ProxyStream;
import localserver.ServerResponse;

public class SerializedEpubBook extends ChapterPatchBook {
	/**
	 * Created by the first getChapters call; isChapterListCompleted needs it to exist.
	 */
	SerializedEpubChapterListXML chapterList;

	/**
	 * Holds the resource stream for the request being served; it is replaced on each request and
	 * closed when that request ends.
	 */
	protected InputStream resStream;

	protected SerializedEpubBook(String str) {
		super(str);

	}

	@Override
	public int getBookType() {
		return 24;
	}

	@Override
	public boolean isSerialized() {
		return true;
	}

	/**
	 * Opens the book at the saved position and returns openPosition's result, or false without a
	 * layout core. Unlike Ebk3Book, no covers are inserted and the position gets no summary
	 * suffix.
	 */
	@Override
	public boolean isFixedLayout() {
		if (mLayoutCore == null) {
			return false;
		}
		initBookProperty();
		applyReadConfig();
		loadRecommend();
		loadHighLights();
		String position = mReadPosition;
		return mLayoutCore.openPosition(position, mOnline);
	}

	@Override
	public void setScrollOffset(float layoutY, float layoutH) {
		mBookItem.mNewChapCount = 0;
		super.setScrollOffset(layoutY, layoutH);
	}

	/**
	 * The first call initialises the property, creates the list and returns init(). Later calls
	 * pass isOnline and the book's over-status flag.
	 */
	@Override
	public ArrayList<ChapterItem> getChapters(boolean isOnline) {
		if (chapterList == null) {
			initBookProperty();
			chapterList = new SerializedEpubChapterListXML(mBookItem);
			return chapterList.init();
		} else {
			return chapterList.getChapters(isOnline, getChapterListFlag());
		}
	}

	/**
	 * Returns the chapter list version, preferring the server's when it is positive; returns 0
	 * before the list exists.
	 */
	@Override
	public int getPageCount() {
		if (chapterList == null)
			return 0;
		return (chapterList.mServerChapListVersion > 0) ? chapterList.mServerChapListVersion
				: chapterList.mLocalChapListVersion;
	}

	@Override
	public int getChapterCount() {
		return (chapterList == null) ? 0 : chapterList.mChapListPvs;
	}

	private int getChapterListFlag() {
		return mBookItem.mBookOverStatus;
	}

	/**
	 * Reads chapterList directly, so getChapters must have run first.
	 */
	public boolean isChapterListCompleted() {
		return chapterList.getIsCompleted();
	}

	/**
	 * Runs only once. After mBookProperty is set, later calls do nothing, so later changes to the
	 * layout core's property are not copied again.
	 */
	private void initBookProperty() {
		if (mLayoutCore != null && mBookProperty == null) {
			mBookProperty = mLayoutCore.getBookProperty();

			if (mBookProperty != null) {
				mBookItem.mAuthor = mBookProperty.getBookAuthor();
				mBookItem.mName = mBookProperty.getBookName();

				mBookItem.mBookID = mBookProperty.getBookId();
				mBookItem.mType = mBookProperty.getBookType();

				// Sync the auto order flag when this book is the one pending in the fee manager
				if (mBookItem.mBookID != 0 && mBookItem.mBookID == FeeManager.getInstance()
						.getAutoOrderId()
						&& mBookItem.mAutoOrder != (FeeManager.getInstance().isAutoOrderFlag() ? 1 : 0)) {
					mBookItem.mAutoOrder = FeeManager.getInstance().isAutoOrderFlag() ? 1 : 0;
					FeeManager.getInstance().resetAutoOrderId();
				}

				// The fine-book state is passed both to this object and to the layout core before
				// the item is saved.
				mFineBookNotFromEbk = mBookProperty.isFineBookNotFromEbk;
				mLayoutCore.setFineBook(mBookProperty.isFineBookNotFromEbk);
				DBAdapter.getInstance().updateBook(mBookItem);
			}
		}
	}

	/**
	 * Requests every chapter file missing from disk in a window after chapIndex. Chapter numbers
	 * are 1-based and the upper bound is inclusive: chapIndex 2 with a cache length of 3 checks
	 * chapters 3 to 6, four in all.
	 */
	@Override
	public void gotoChapter(int chapIndex) {
		if (mBookProperty != null) {
			int chapNum = chapIndex + 1;
			int cacheLen = app.syvetia.ReadOrderTaskManager.getInstance().getCacheMaxNum();

			int maxNum = chapNum + cacheLen;
            for (; chapNum <= maxNum; chapNum++) {
                String path = PATH.getSerializedEpubChapPathName(mBookProperty.getBookId(), chapNum);

                if (!FILE.isExist(path)) {
					// Copied into a final local so that each observer reports the chapter it was
					// created for, not the loop's later value.
					final int chapId = chapNum;

					app.syvetia.FeeDispatcher.getInstance().requestChapFee(mBookProperty.getBookId(), chapNum, new task.TaskObserver() {
						@Override
						public void onUpdate(task.TaskObservable taskObservable, boolean taskFinish, Object data) {
							if (taskFinish) {
								// A finished task sends message 90073 with the chapter number;
								// other updates send 90072 with the book ID and the chapter.
								APP.sendMessage(90073, Integer.valueOf(chapId));
                            } else {
								APP.sendMessage(90072, mBookProperty.getBookId(), chapId);
                            }
						}
					}, true);
                }
            }
		}
	}

	/**
	 * True when a layout core exists and has no catalog chapter at this index; false without a
	 * core.
	 */
	public boolean needsCatalogChapter(int chapIndex) {
		return mLayoutCore != null && !mLayoutCore.hasCatalogChapter(chapIndex);
	}

	/**
	 * Lazily creates one proxy stream and reuses it afterwards. It serves the resource named by
	 * the URL's path parameter, and an absent or empty path gets the fallback response.
	 */
	@Override
	public ProxyStream getCatalog() {
		if (mListener == null) {
			mListener = new ProxyStream() {
				@Override
				public boolean writeResponse(OutputStream stream, String str, int start, int end)
						throws IOException {
					Uri uri = Uri.parse(str);

					String path = uri.getQueryParameter("path");

					if (path == null || path.equals("")) {
						ServerResponse.writeFallback(stream, str);
					} else {
						String mimeType = ServerResponse.getMimeType(path);

						byte[] byteBuffer = new byte[1024 * 10];

						int totalLength = 0;

						resStream = mLayoutCore.createResStream(path);
						try {
						int fullSize = resStream.available();

						// A negative start means no range was requested: the header carries the
						// full size and the whole stream is copied.
						if (start < 0) {
							ServerResponse.writeHeader(stream, resStream.available(), mimeType);

							while (true) {
								int readLength = resStream.read(byteBuffer);
								if (readLength <= 0) {
									break;
								}

								totalLength += readLength;
								stream.write(byteBuffer, 0, readLength);
							}

							stream.flush();
							stream.close();

						} else {
							resStream.skip(start);

							// The end is clamped to the resource size. Example: start 100, end 500
							// and size 300 give an end of 300, so 200 bytes are written after
							// skipping the first 100.
							if (end > fullSize) {
								end = fullSize;
							}
							totalLength += start;

							int length = end - start;
							ServerResponse.writeRangeHeader(stream, length, mimeType, start, end,
									fullSize);
							while (true) {
								if (length <= 0) {
									break;
								}
								// Each read takes at most the bytes left in the range, so the body
								// never exceeds the length in the header; the loop also stops at
								// the end of the stream.
								int readLength = resStream.read(byteBuffer, 0, Math.min(length, byteBuffer.length));
								if (readLength <= 0) {
									break;
								}

								totalLength += readLength;

								stream.write(byteBuffer, 0, readLength);

								length -= readLength;
							}

							stream.flush();
							stream.close();
						}
						} finally {
							// The resource stream is closed even when writing throws.
							if (resStream != null) {
								resStream.close();
							}
						}
					}

					// Returns false on every path, including the fallback.
					return false;
				}

				@Override
				public boolean canServe() {
					// Serves only while the layout core reports the book as open.
					return mLayoutCore.isBookOpened();
				}

				@Override
				public boolean isAvailable() {
					return true;
				}
			};
		}

		return mListener;
	}
}

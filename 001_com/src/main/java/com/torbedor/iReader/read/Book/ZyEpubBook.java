/*
 * Type 5 EPUB book that is opened with an optional DRM token file and whose internal resources are
 * served through a proxy stream. Opening registers the chapter patch callback, opens the file
 * directly in the layout core instead of through the base, and extracts and saves a cover when
 * none is recorded. A later isFixedLayout call copies the book property, including its magazine
 * fields, into the stored item. It then inserts cover pages, adds a full-book download page for
 * trial books, and opens the saved position. Serialized and trial state both come from the book
 * property and are false until it is loaded.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import localserver.ProxyStream;
import localserver.ServerResponse;

public class ZyEpubBook extends ChapterPatchBook {
    protected String resPath;
    /**
     * Stream of the resource being served; it is replaced on each request and closed in that
     * request's finally block.
     */
    protected InputStream resStream;

    protected ZyEpubBook(String str) {
        super(str);
    }

    @Override
    public int getBookType() {
        return 5;
    }

    /**
     * Lazily creates one proxy stream and reuses it. It reads the resource named by the URL's path
     * query parameter, and an absent or empty path gets the fallback response.
     */
    @Override
    public ProxyStream getCatalog() {
        if (this.mListener == null) {
            this.mListener = new ProxyStream() {
                @Override
                public boolean writeResponse(OutputStream outputStream, String url, int rangeStart, int rangeEnd) throws IOException {
                    int readTotal;
                    String queryParameter = Uri.parse(url).getQueryParameter("path");
                    if (queryParameter == null || queryParameter.equals("")) {
                        ServerResponse.writeFallback(outputStream, url);
                    } else {
                        int readLen;
                        String mimeType = ServerResponse.getMimeType(queryParameter);
                        byte[] buffer = new byte[10240];
                        ZyEpubBook.this.resStream = ZyEpubBook.this.mLayoutCore.createResStream(queryParameter);
                        try {
                        int available = ZyEpubBook.this.resStream.available();
                        // A negative range start means a full response, sized by available().
                        if (rangeStart < 0) {
                            ServerResponse.writeHeader(outputStream, ZyEpubBook.this.resStream.available(), mimeType);
                            readTotal = 0;
                            while (true) {
                                readLen = ZyEpubBook.this.resStream.read(buffer);
                                if (readLen <= 0) {
                                    break;
                                }
                                readTotal += readLen;
                                outputStream.write(buffer, 0, readLen);
                            }
                            outputStream.flush();
                            outputStream.close();
                        } else {
                            // Ranged reply: skips to the start, clamps the end to the available
                            // size, and writes a header for end minus start bytes. Example: start
                            // 0, end 20000 and size 15000 give a 15000-byte body, read in chunks
                            // of up to 10240 bytes.
                            ZyEpubBook.this.resStream.skip((long) rangeStart);
                            if (rangeEnd > available) {
                                rangeEnd = available;
                            }
                            ServerResponse.writeRangeHeader(outputStream, rangeEnd - rangeStart, mimeType, rangeStart, rangeEnd, available);
                            readTotal = rangeStart;
                            // Reads no more than the bytes left in the range, and stops at the
                            // end of the stream.
                            for (rangeEnd -= rangeStart; rangeEnd > 0; rangeEnd -= readLen) {
                                readLen = ZyEpubBook.this.resStream.read(buffer, 0, Math.min(rangeEnd, buffer.length));
                                if (readLen <= 0) {
                                    break;
                                }
                                readTotal += readLen;
                                outputStream.write(buffer, 0, readLen);
                            }
                            outputStream.flush();
                            outputStream.close();
                        }
                        } finally {
                            // Runs even when writing fails, so the resource stream is not left
                            // open.
                            ZyEpubBook.this.resStream.close();
                        }
                    }
                    // Returns false on every path, including the fallback.
                    return false;
                }

                @Override
                public boolean canServe() {
                    // Serves only while the layout core reports the book as open.
                    return ZyEpubBook.this.mLayoutCore.isBookOpened();
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            };
        }
        return this.mListener;
    }

    /**
     * Returns false until isFixedLayout has loaded the book property.
     */
    @Override
    public boolean isSerialized() {
        return this.mBookProperty != null && this.mBookProperty.isZYEpub();
    }

    @Override
    public boolean isZYEpubTrail() {
        return this.mBookProperty != null && this.mBookProperty.isZYEpubTrail();
    }

    /**
     * Opens the book at the saved position and returns openPosition's result, or false without a
     * layout core. Before opening, it refreshes mBookProperty and saves the property's fields to
     * the database.
     */
    @Override
    public boolean isFixedLayout() {
        if (this.mLayoutCore == null) {
            return false;
        }
        this.mBookProperty = this.mLayoutCore.getBookProperty();
        if (this.mBookProperty != null) {
            this.mBookItem.mAuthor = this.mBookProperty.getBookAuthor();
            this.mBookItem.mName = this.mBookProperty.getBookName();
            this.mBookItem.mBookID = this.mBookProperty.getBookId();
            this.mBookItem.mType = this.mBookProperty.getBookType();
            this.mBookItem.mResourceId = this.mBookProperty.getBookMagazineId();
            this.mBookItem.mResourceType = this.mBookProperty.getZYBookType();
            this.mBookItem.mResourceName = this.mBookProperty.getBookMagazineName();
            // Every save resets the new-chapter count and sets the over status to 1.
            this.mBookItem.mNewChapCount = 0;
            this.mBookItem.mBookOverStatus = 1;
            DBAdapter.getInstance().updateBook(this.mBookItem);
        }
        applyReadConfig();
        // The horizontal cover page goes into slot 1 and the vertical one into slot 2.
        this.mLayoutCore.insertCover(1, PATH.getCoverDir() + "cover.xhtml");
        this.mLayoutCore.insertCover(2, PATH.getCoverDir() + "cover_vertical.xhtml");
        loadRecommend();
        // Trial books get an extra page that links to a download of the full book by ID.
        if (isZYEpubTrail()) {
            this.mLayoutCore.insertEpubDownload(PATH.getCoverDir() + "totalbookdown.xhtml", "iReaderEpub://book?bookid=" + this.mBookProperty.getBookId());
        }
        loadHighLights();
        return this.mLayoutCore.openPosition(this.mReadPosition, this.mOnline);
    }

    @Override
    public boolean isEncrypted() {
        return this.mBookItem.isMagazine();
    }

    /**
     * Bypasses the base openBook and opens through the layout core with the DRM token path, which
     * may be null. The return value is also stored as mReadMode. Because the base is bypassed,
     * cleanOldChapFiles does not run here.
     */
    @Override
    protected int openBook() {
        this.mLayoutCore.setChapterPatchLoadCallback(this);
        int openBook = this.mLayoutCore.openBook(this.mBookItem.mFile, getDrmTokenPath());
        // An empty cover path is treated the same as a missing one.
        if (this.mBookItem.mCoverPath == null || "".equals(this.mBookItem.mCoverPath)) {
            String coverPathName = PATH.getCoverPathName(this.mBookItem.mFile);
            if (new File(coverPathName).exists()) {
                this.mBookItem.mCoverPath = coverPathName;
            } else {
                // Extract into a temporary file, then write the final cover from it
                String coverTmpName = coverPathName + ".tmp";
                if (core.extractCover(this.mBookItem.mFile, coverTmpName)) {
                    try {
                        // If saving throws, the temporary file is kept and no cover path is set.
                        BitmapUtil.saveCover(coverTmpName, coverPathName);
                        FILE.delete(coverTmpName);
                        this.mBookItem.mCoverPath = coverPathName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        this.mReadMode = openBook;
        return openBook;
    }

    /**
     * Returns the DRM path for the book ID when that file exists, otherwise null. When no ID is
     * stored, it reads the ID from the file's own property and stores it in the item; it returns
     * null if that ID is also 0.
     */
    private String getDrmTokenPath() {
        if (this.mBookItem.mBookID == 0) {
            Book_Property fileBookProperty = LayoutCore.getFileBookProperty(this.mBookItem.mFile);
            if (fileBookProperty == null || fileBookProperty.getBookId() == 0) {
                return null;
            }
            if (fileBookProperty.getBookId() != 0) {
                this.mBookItem.mBookID = fileBookProperty.getBookId();
            }
        }
        String bookPath = DrmPaths.getBookPath(this.mBookItem.mBookID);
        if (!FILE.isExist(bookPath)) {
            bookPath = null;
        }
        return bookPath;
    }
}

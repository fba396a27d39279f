/*
 * Tracks whether the panel shows and which issue path is downloading, and applies the path to
 * downloadView. onRecordFound and onStartGetInfo show the panel; dismiss and onBookClosed hide it.
 * refresh enables the download view only while nothing downloads.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BaseBook;

/**
 * The magazine panel of the reader: shown while other issues of the open magazine download, it
 * keeps the issue being downloaded and the panel's content and download views (none until the
 * panel is laid out).
 */
public class BrowserCallback {
    public View contentView;
    public View downloadView;
    private boolean mShowing;
    /**
     * Null means no download is in progress; onBookClosed resets it.
     */
    private String mDownloadingPath;

    public BrowserCallback(Activity activity, LayoutCore core, BaseBook book) {
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void dismiss() {
        mShowing = false;
    }

    /** An issue of this magazine is downloading. */
    public void onRecordFound() {
        mShowing = true;
    }

    public void onStartGetInfo() {
        mShowing = true;
    }

    public void onDownloadUpdate(String path) {
        mDownloadingPath = path;
    }

    public void refresh() {
        if (downloadView != null) {
            // For example, after onDownloadUpdate with a path, the view stays disabled until the
            // path is set to null again or the book closes.
            downloadView.setEnabled(mDownloadingPath == null);
        }
    }

    public void onDismiss() {
        // Leaves mShowing as it is; only the view's state is updated.
        refresh();
    }

    public void onBookClosed() {
        mShowing = false;
        mDownloadingPath = null;
    }
}

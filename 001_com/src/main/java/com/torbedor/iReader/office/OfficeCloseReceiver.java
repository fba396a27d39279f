/*
 * Records where the user stopped reading when the external office viewer broadcasts that it closed
 * a document, so the bookshelf entry reopens at that spot. It drops broadcasts while the database
 * is closed or when they name another package, maps the viewer's path back to local storage, and
 * loads or creates the book row. It then copies progress, zoom and scroll into that row, saves it
 * and posts a message to the app.
 */
package com.torbedor.iReader.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;

/**
 * WPS关闭文档的广播接收器
 */
public class OfficeCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !DBAdapter.getInstance().isOpen()) {
            return;
        }

        String package_name = intent.getStringExtra(OfficeConstants.EXTRA_THIRD_PACKAGE);
        // Only broadcasts that name this app's package are handled; OfficeManager.openFile sets
        // that name through setThirdPackage before launching the viewer.
        if (package_name == null || !package_name.equals(context.getPackageName())) {
            return;
        }

        String filePath = intent.getStringExtra(OfficeConstants.EXTRA_CLOSE_FILE);
        if (!TextUtils.isEmpty(filePath) && filePath.startsWith("/root_dir/")) {
            // For example "/root_dir/docs/a.doc" becomes the sdcard path followed by "docs/a.doc",
            // so the path can match a book stored under its local location.
            filePath = filePath.replaceFirst("/root_dir/", StorageUtil.getSdcardPath());
        }
        BookItem book = DBAdapter.getInstance().queryBook(filePath);
        if (book == null) {
            book = new BookItem(filePath);
            book.mType = FileItem.getBookType(FILE.getExt(filePath));
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }
        float progress = intent.getFloatExtra(OfficeConstants.EXTRA_VIEW_PROGRESS, 0);
        float scale = intent.getFloatExtra(OfficeConstants.EXTRA_VIEW_SCALE, 1);
        int offsetX = intent.getIntExtra(OfficeConstants.EXTRA_VIEW_SCROLL_X, 0);
        int offsetY = intent.getIntExtra(OfficeConstants.EXTRA_VIEW_SCROLL_Y, 0);
        // Progress arrives as a percentage, so 45.5 is stored as 0.455; zoom is kept as a
        // percentage, so a scale of 1.5 becomes 150, which WpsOfficeEngine.setViewScale later
        // divides back to 1.5.
        book.mReadPercent = (progress / 100f);
        book.mReadZoom = (int) (scale * 100);
        book.mReadOffsetX = offsetX;
        book.mReadOffsetY = offsetY;
        book.mReadTime = System.currentTimeMillis();
        // A book whose mID is still -1 is inserted as a new row; any other is updated in place.
        if (book.mID == -1) {
            DBAdapter.getInstance().insertBook(book);
        } else {
            DBAdapter.getInstance().updateBook(book);
        }
        Message msg = new Message();
        msg.what = 10010;
        APP.sendMessage(msg);
    }
}

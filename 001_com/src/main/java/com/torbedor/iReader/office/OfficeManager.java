/*
 * Holds one process-wide engine and drives opening office documents through it. initEngine must
 * run first: it wraps the given backend, or a new WpsOfficeEngine when none is given, and stores
 * it. openFile then sets read-mode launch options and finds or creates the book's database row. It
 * passes the saved reading position to the engine, records a "bk" event and launches the viewer.
 */
package com.torbedor.iReader.office;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

/**
 * Office引擎管理者
 */
public class OfficeManager {
    /**
     * WPS作为引擎
     */
    private static final int ENGINE_TYPE_DEFAULT = 0;
    /**
     * 引擎
     */
    private static OfficeEngine engine = null;

    /**
     * Office引擎工厂方法
     * 
     * @param engineType 引擎类型
     * @param context 上下文
     * @return 引擎
     */
    public static OfficeEngine createEngine(int engineType, Context context) {
        OfficeEngine engine = null;

        // Only ENGINE_TYPE_DEFAULT is recognised, and any other type returns null; the result is
        // not stored, so it must be passed to initEngine to take effect.
        switch (engineType) {
            case ENGINE_TYPE_DEFAULT:
                engine = new WpsOfficeEngine(context);
                break;
        }

        return engine;
    }

    /**
     * 初始化引擎
     * 
     * @param engine 引擎，为空时使用WPS引擎
     * @param context 上下文
     */
    public static void initEngine(OfficeEngine engine, Context context) {
        if (engine == null) {
            engine = new WpsOfficeEngine(context);
        }
        // Replaces any earlier engine, so options set on the old one are lost.
        OfficeManager.engine = new OfficeEngineWrapper(engine);
    }

    /**
     * 获取引擎
     * 
     * @return 引擎
     */
    public static OfficeEngine getEngine() {
        return OfficeManager.engine;
    }

    /**
     * 打开文档
     *
     * @param filePath 文件路径
     * @return true打开成功
     */
    public static boolean openFile(String filePath) {
        return openFile(filePath, 0);
    }

    public static boolean openFile(String filePath, int bookSrc) {
        // Returns false without touching the database when initEngine has not run or the path is
        // empty.
        if (engine == null || TextUtils.isEmpty(filePath)) {
            return false;

        }
        engine.setOpenMode(OfficeEngine.MODE_READ_MODE);
        engine.setSendCloseBroad(true);
        engine.setThirdPackage(APP.getPackageName());
        // The close broadcast plus this package name let OfficeCloseReceiver save the position
        // when the viewer exits.
        engine.setAutoJump(true);
        BookItem book = DBAdapter.getInstance().queryBook(filePath);
        if (book == null) {
            book = new BookItem(filePath);
            int type = FileItem.getBookType(FILE.getExt(filePath));
            book.mBookSrc = bookSrc;
            book.mType = type;
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            book.mID = DBAdapter.getInstance().insertBook(book);
        } else if (BookSHUtil.isTimeSort()) {
            // With time sorting on, opening an already stored book moves it to the front of the
            // shelf order.
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
        }

        // These are the fields OfficeCloseReceiver writes when the viewer closes, so a reopened
        // book starts from its last recorded position.
        engine.setViewProgress(book.mReadPercent);
        engine.setViewScale(book.mReadZoom);
        engine.setViewScrollX((int) book.mReadOffsetX);
        engine.setViewScrollY((int) book.mReadOffsetY);

        ArrayMap<String, String> bkParam = new ArrayMap<>();
        bkParam.put("bid", String.valueOf(book.mBookID));
        bkParam.put("src", String.valueOf(bookSrc));
        bkParam.put("bookname", book.mName);
        BEvent.event("bk", bkParam);

        return engine.openDocument(filePath);
    }

}

/*
 * Turns a file chosen on the bookshelf into a stored book record, returning whether it was
 * handled. Both public methods follow the same path. They resolve the file's cover path and its
 * Book_Property through LayoutCore, then switch on the item's view mode to build a BookItem, copy
 * author, ID and name, and produce a cover. The cover is either extracted with core.extractCover
 * and saved through BitmapUtil, or renamed from an older cover location. View mode 12 goes to
 * PDFBooksAdapter instead, and a mode 5 property of type 2 goes to CartoonUtil; both skip the
 * shared insertion step. Every other book gets common fields and is inserted through the one
 * DBAdapter held by the instance.
 */
package app.bookshelf;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.PDFBooksAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Book_PDF;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

public final class BookAnalyzer {
    /**
     * Fetched once when the analyzer is built; every insert in both methods goes through this
     * instance.
     */
    private DBAdapter dbAdapter = DBAdapter.getInstance();

    /**
     * Returns false for a null item, for an item that is neither selected nor added from the menu,
     * for a book named "help", or after any exception. isMenuAdd forces processing of an
     * unselected item. isImportDir selects folder-based filing below and is also passed on to the
     * PDF store.
     */
    public boolean analyBook(FileItem fileItem, boolean isMenuAdd, boolean isImportDir) {
        // Stays false unless a branch below stores or hands off the book.
        boolean analyStata = false;
        BookItem book = null;

        if (fileItem == null)
            return false;

        try {

            // Nothing is read or written when this check fails, and the method returns false.
            if (fileItem.mSelected || isMenuAdd) {
                String pathName = fileItem.getFullPath();
                // Computed before the switch; modes 2, 5, 24 and 8 to 10 bind it to the book,
                // while mode 29 and the default leave mCoverPath unset.
                String coverImgPathName = PATH.getCoverPathName(pathName);
                // May be null, so every read of property below is guarded.
                Book_Property property = LayoutCore.getFileBookProperty(pathName);
                int bookType = fileItem.getViewMode();

                switch (bookType) {
                    case 2:

                        book = new BookItem(pathName);

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                        }

                        // A zero ID comes either from a null property or from a property whose ID
                        // is 0; only then is a cover extracted.
                        if (book.mBookID == 0) { // 导入的不是服务端的书
                            // 提取封面
                            if (!new File(coverImgPathName).exists()) {
                                // The temporary name is the cover directory plus the hash of the
                                // path string, e.g. a path hashing to 12345 gives coverDir +
                                // "12345". It is removed once saveCover has written the final
                                // cover. An existing final cover skips this step, so re-importing
                                // reuses it.
                                String coverImg = PATH.getCoverDir()
                                        + book.mFile.hashCode();

                                // When extraction fails no cover file is written, yet mCoverPath
                                // is still bound below.
                                if (core.extractCover(book.mFile, coverImg)) {
                                    // Save errors are printed and swallowed so the book is still
                                    // inserted; if saveCover throws, the temporary file is not
                                    // deleted.
                                    try {
                                        BitmapUtil.saveCover(coverImg,
                                                coverImgPathName);
                                        FILE.delete(coverImg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // 绑定封面
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 12:
                        // A path already known to the PDF store is not added again. Either way
                        // book stays null, so the common insert is skipped and the method still
                        // reports true.
                        if (!PDFBooksAdapter.getInstance().isFileIdentityExist(pathName)) {
                            Book_PDF pdfBook = PDFBooksAdapter.getInstance().addBookToLocalBookStore(
                                    pathName, isImportDir);
                            pdfBook.toBookItem().mCoverPath = pdfBook.getCoverPath();
                        }
                        analyStata = true;
                        break;
                    case 5:
                        book = new BookItem(pathName);

                        // -1 stands in while no property exists, so the later `!= 2` cover test
                        // passes for books without a property.
                        int bookPropertyType = -1;

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                            book.mName = property.getBookName();
                            bookPropertyType = property.getZYBookType();
                            // Type 1 copies the resource ID, name and type onto the book. Type 2
                            // hands the file to CartoonUtil with the book ID as a string and
                            // returns true at once, skipping the cover and the database insert.
                            // Other values need no extra handling.
                            switch (bookPropertyType) {
                                case 1:
                                    book.mResourceType = bookPropertyType;
                                    book.mResourceId = property.getBookMagazineId();
                                    book.mResourceName = property.getBookMagazineName();
                                    break;
                                case 2:
                                    int mCartoonPaintId = property.getCartoonPaintId();
                                    CartoonUtil.moveBookAndSave(pathName, String.valueOf(book.mBookID),
                                            mCartoonPaintId, 1, 4);
                                    // Returning here bypasses analyStata and the shared fields set
                                    // after the switch.
                                    return true;
                                default:
                                    break;
                            }

                        }
                        // Same cover extraction as mode 2, using the fixed final path and a
                        // hash-named temporary file.
                        if (book.mBookID == 0) {
                            if (!new File(coverImgPathName).exists() && bookPropertyType != 2) {
                                String coverImg = PATH.getCoverDir()
                                        + book.mFile.hashCode();
                                if (core.extractCover(book.mFile, coverImg)) {
                                    try {
                                        BitmapUtil.saveCover(coverImg, coverImgPathName);
                                        FILE.delete(coverImg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 24:
                        book = new BookItem(pathName);

                        int epubBookPropertyType = -1;

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                            book.mName = property.getBookName();
                            epubBookPropertyType = property.getZYBookType();
                        }

                        // Unlike mode 5, a property type of 2 here does not return; it only
                        // suppresses cover extraction, and the book is still inserted.
                        if (book.mBookID == 0) { // 导入的不是服务端的书
                            // 提取封面
                            if (!new File(coverImgPathName).exists() && epubBookPropertyType != 2) {
                                String coverImg = PATH.getCoverDir()
                                        + book.mFile.hashCode();

                                if (core.extractCover(book.mFile, coverImg)) {
                                    try {
                                        BitmapUtil.saveCover(coverImg,
                                                coverImgPathName);
                                        FILE.delete(coverImg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // 绑定封面
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 8:
                    case 9:
                    case 10:
                        book = new BookItem(pathName);

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                        }
                        // 挪动封面到新目录
                        File old = new File(PATH
                                .getCoverPathByOld(pathName));
                        if (old.exists()) {
                            File newCover = new File(coverImgPathName);
                            old.renameTo(newCover);
                        }

                        // 绑定封面
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 29:
                        book = new BookItem(pathName);
                        // When note info loads, the ID is forced to 0, the note name goes into
                        // mISBN and extra into mAuthor. Without it the book keeps its constructor
                        // defaults. No cover path is bound.
                        NoteInfo tempInfo = NoteEngine.loadNoteInfo(pathName);
                        if (tempInfo != null) {
                            book.mBookID = 0;
                            book.mISBN = tempInfo.noteName;
                            book.mAuthor = tempInfo.extra;
                        }

                        break;
                    default:
                        // Other modes copy only author and ID, with no cover handling.
                        book = new BookItem(pathName);

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                        }
                        break;
                }
                // After the switch, book is null only for mode 12. A book whose mName is "help" is
                // neither stored nor counted, so the method returns false.
                if (book != null && !book.mName.equals("help")) {
                    book.mType = bookType;
                    book.mBookSrc = 4;
                    book.mReadTime = System.currentTimeMillis();
                    // The default class is a fixed string; a directory import may replace it with
                    // the parent folder name below.
                    book.mClass = "\u4e66\u67b6";

                    if (property != null) {
                        // For epub items this overwrites any resource fields set in mode 5, taking
                        // the resource type from getZYBookType even when that value is not 1.
                        if (fileItem.isEpub()) {
                            book.mResourceId = property.getBookMagazineId();
                            book.mResourceName = property.getBookMagazineName();
                            book.mResourceType = property.getZYBookType();
                        }
                    }

                    // The last segment of the SD card path is compared with the book's parent
                    // folder. Example: card "/mnt/card" gives "card". The file
                    // "/mnt/card/Novels/a.txt" has parent "Novels", so mClass becomes "Novels" and
                    // localInsertBook(book, 3) is used. The file "/mnt/card/a.txt" has parent
                    // "card", so plain insertBook keeps the default class.
                    if (isImportDir) {
                        String[] strList = book.mFile.split("/");
                        String[] strSDList = StorageUtil.getSdcardPath().split("/");// SDCard
                        // This fallback stays when the card path splits to nothing, e.g.
                        // "/".split("/") yields an empty array.
                        String SDCardName = "0";

                        // 获取SDCard名
                        if (strSDList.length > 0) {
                            SDCardName = strSDList[strSDList.length - 1];
                        }

                        // A path with fewer than two segments has no parent name to compare, so it
                        // is inserted without a folder class.
                        if (strList.length >= 2) {
                            // 是否在SDCard的Root目录
                            boolean isInRoot = SDCardName
                                    .equals(strList[strList.length - 2]);
                            if (!isInRoot) {
                                book.mClass = strList[strList.length - 2];
                                dbAdapter.localInsertBook(book, 3);
                            } else {
                                dbAdapter.insertBook(book);
                            }
                        } else {
                            // 此时不需要进行文件夹的分类处理
                            dbAdapter.insertBook(book);
                        }

                    } else {
                        dbAdapter.insertBook(book);
                    }
                    analyStata = true;
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the database or the native calls, yields false.
            // Work already done, such as written cover files or PDF store entries, is not undone.
            analyStata = false;
            LOG.E("LOG",
                    "LocalTryStream " + "tryAnalyBook Error:" + e.getMessage());
        }

        return analyStata;
    }

    /**
     * Mirrors analyBook for a FileIndexItem, using mSelect and mFilePath. It differs in two
     * places: mode 29 stores a bare BookItem without loading note info, and resource fields are
     * overwritten when getInitBookType returns 5 rather than when the item is an epub.
     */
    public boolean analyIndexItem(FileIndexItem fileItem, boolean isMenuAdd, boolean isImportDir) {
        boolean analyStata = false;
        BookItem book = null;

        if (fileItem == null)
            return false;

        try {

            // Same gate as analyBook: an unselected item without the menu flag returns false
            // untouched.
            if (fileItem.mSelect || isMenuAdd) {
                String pathName = fileItem.mFilePath;
                String coverImgPathName = PATH.getCoverPathName(pathName);
                Book_Property property = LayoutCore.getFileBookProperty(pathName);
                int bookType = fileItem.getViewMode();

                switch (bookType) {
                    case 2:

                        book = new BookItem(pathName);

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                        }

                        if (book.mBookID == 0) { // 导入的不是服务端的书
                            // 提取封面
                            if (!new File(coverImgPathName).exists()) {
                                String coverImg = PATH.getCoverDir()
                                        + book.mFile.hashCode();

                                if (core.extractCover(book.mFile, coverImg)) {
                                    try {
                                        BitmapUtil.saveCover(coverImg,
                                                coverImgPathName);
                                        FILE.delete(coverImg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // 绑定封面
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 12:
                        // Same PDF hand-off as analyBook: a duplicate is not re-added, yet true is
                        // reported.
                        if (!PDFBooksAdapter.getInstance().isFileIdentityExist(pathName)) {
                            Book_PDF pdfBook = PDFBooksAdapter.getInstance().addBookToLocalBookStore(
                                    pathName, isImportDir);
                            pdfBook.toBookItem().mCoverPath = pdfBook.getCoverPath();
                        }
                        analyStata = true;
                        break;
                    case 5:
                        book = new BookItem(pathName);

                        int bookPropertyType = -1;

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                            book.mName = property.getBookName();
                            bookPropertyType = property.getZYBookType();
                            // Type 2 again returns true straight after the CartoonUtil call,
                            // before any cover or database work.
                            switch (bookPropertyType) {
                                case 1:
                                    book.mResourceType = bookPropertyType;
                                    book.mResourceId = property.getBookMagazineId();
                                    book.mResourceName = property.getBookMagazineName();
                                    break;
                                case 2:
                                    int mCartoonPaintId = property.getCartoonPaintId();
                                    CartoonUtil.moveBookAndSave(pathName, String.valueOf(book.mBookID),
                                            mCartoonPaintId, 1, 4);
                                    return true;
                                default:
                                    break;
                            }

                        }
                        if (book.mBookID == 0) {
                            if (!new File(coverImgPathName).exists() && bookPropertyType != 2) {
                                String coverImg = PATH.getCoverDir()
                                        + book.mFile.hashCode();
                                if (core.extractCover(book.mFile, coverImg)) {
                                    try {
                                        BitmapUtil.saveCover(coverImg, coverImgPathName);
                                        FILE.delete(coverImg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 24:
                        book = new BookItem(pathName);

                        int epubBookPropertyType = -1;

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                            book.mName = property.getBookName();
                            epubBookPropertyType = property.getZYBookType();
                        }

                        if (book.mBookID == 0) { // 导入的不是服务端的书
                            // 提取封面
                            if (!new File(coverImgPathName).exists() && epubBookPropertyType != 2) {
                                String coverImg = PATH.getCoverDir()
                                        + book.mFile.hashCode();

                                if (core.extractCover(book.mFile, coverImg)) {
                                    try {
                                        BitmapUtil.saveCover(coverImg,
                                                coverImgPathName);
                                        FILE.delete(coverImg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // 绑定封面
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 8:
                    case 9:
                    case 10:
                        book = new BookItem(pathName);

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                        }
                        // 挪动封面到新目录
                        File old = new File(PATH
                                .getCoverPathByOld(pathName));
                        if (old.exists()) {
                            File newCover = new File(coverImgPathName);
                            old.renameTo(newCover);
                        }

                        // 绑定封面
                        book.mCoverPath = coverImgPathName;

                        break;
                    case 29:
                        // No note info is read, so only the constructor's values and the shared
                        // fields below are stored.
                        book = new BookItem(pathName);
                        break;
                    default:
                        book = new BookItem(pathName);

                        if (property != null) {
                            book.mAuthor = property.getBookAuthor();
                            book.mBookID = property.getBookId();
                        }
                        break;
                }
                if (book != null && !book.mName.equals("help")) {
                    book.mType = bookType;
                    book.mBookSrc = 4;
                    book.mReadTime = System.currentTimeMillis();
                    book.mClass = "\u4e66\u67b6";

                    if (property != null) {
                        // The type is derived from the path through FileItem rather than from the
                        // index item; only a result of 5 copies the resource fields.
                        if (FileItem.getInitBookType(fileItem.mFilePath) == 5) {
                            book.mResourceId = property.getBookMagazineId();
                            book.mResourceName = property.getBookMagazineName();
                            book.mResourceType = property.getZYBookType();
                        }
                    }

                    // Same folder classification as analyBook: the parent folder name becomes the
                    // class unless it matches the card's last path segment.
                    if (isImportDir) {
                        String[] strList = book.mFile.split("/");
                        String[] strSDList = StorageUtil.getSdcardPath().split("/");// SDCard
                        String SDCardName = "0";

                        // 获取SDCard名
                        if (strSDList.length > 0) {
                            SDCardName = strSDList[strSDList.length - 1];
                        }

                        if (strList.length >= 2) {
                            // 是否在SDCard的Root目录
                            boolean isInRoot = SDCardName
                                    .equals(strList[strList.length - 2]);
                            if (!isInRoot) {
                                book.mClass = strList[strList.length - 2];
                                dbAdapter.localInsertBook(book, 3);
                            } else {
                                dbAdapter.insertBook(book);
                            }
                        } else {
                            // 此时不需要进行文件夹的分类处理
                            dbAdapter.insertBook(book);
                        }

                    } else {
                        dbAdapter.insertBook(book);
                    }
                    analyStata = true;
                }
            }
        } catch (Exception e) {
            // Failures are logged with the exception message and reported as false.
            analyStata = false;
            LOG.E("LOG",
                    "LocalTryStream " + "tryAnalyBook Error:" + e.getMessage());
        }

        return analyStata;
    }
}

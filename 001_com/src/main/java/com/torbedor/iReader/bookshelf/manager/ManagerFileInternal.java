/*
 * Installs the books and resource files bundled with the app, so the bookshelf and reader have
 * them on local storage. loadInternalBooks runs first: it reloads the saved list of bundled book
 * ids and parses the raw internal_books XML into bookItems and resourceVersion. It then sets
 * needsUpdate by comparing that version with the one saved in SPHelper, and makes sure the
 * network-book guide row exists. importInternalBooks then uses those fields to copy content and
 * covers, insert shelf rows and save the id list and version. The copy methods move raw resources
 * or assets to storage, each group gated by its own version key in SPHelperTemp. copyThemeFiles
 * does the same for theme files, gated by a fixed theme version.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookshelfBook;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.ShelfItemMigrator;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 功能：书架：内置书籍及资源文件导入
 */
public final class ManagerFileInternal {
    /**
     * Same text as the literal path that loadInternalBooks gives the network-book guide row, which
     * it also uses to look that row up in the database.
     */
    public static final String NET_BOOK_PATH = "Net_Book_Path";
    /**
     * Each key/version pair gates one copy method: when the constant is above the value stored
     * under the key, that method copies its whole group once and stores the constant. Raising a
     * constant forces one recopy of that group.
     */
    private static final String insertTemplateKey = "ManagerFileInternal_insertTemplate";
    private static final int insertTemplateVersion = 1;
    private static final String chapVoteKey = "ManagerFileInternal_chapvoteIcon";
    private static final int chapVoteVersion = 3;
    private static final String giftBgKey = "ManagerFileInternal_giftBgIcon";
    private static final int giftBgVersion = 1;


    /**
     * 作家排行全部图标
     */
    private static final String rankBgKey = "ManagerFileInternal_rankBgIcon";
    /**
     * Pairs with rankBgKey for copyRankBgIcons. It starts at 1, so a fresh install, which reads 0,
     * copies the rank images once.
     */
    private static final int rankBgVersion = 1;

    /**
     * Single shared instance returned by getInstance; the synchronized methods lock on it, which
     * serialises access to the fields below.
     */
    private static ManagerFileInternal instance;
    /**
     * Book entries parsed from the XML in document order, one per closed Book element.
     * parseInternalBooksXml refills it, importInternalBooks reads it, and importInternalBooks
     * clears it when no update is needed.
     */
    private List<BookshelfBook> bookItems = new ArrayList<BookshelfBook>();

    /**
     * Ids from BookId elements whose Book carried the flag "1". It is rebuilt on every parse and
     * scanned by hasInternalFlag.
     */
    private List<String> internalBookFlags = new ArrayList<String>();
    /**
     * Created lazily by importInternalBooks, so getInsertedBookIds returns null until an import
     * with needsUpdate set has run.
     */
    private List<Integer> insertedBookIds;
    /**
     * String ids of imported books. importInternalBooks saves them comma-joined under
     * "file_internal_books", loadInternalBooks reloads them, and isInternalBook checks against
     * them.
     */
    private HashSet<String> internalBookIds = new HashSet<String>();
    /**
     * Version attribute of the XML resources element. It is only assigned while parsing, so a
     * parse that fails early keeps the previous value, which is 0 on first use.
     */
    private int resourceVersion;
    /**
     * Set by loadInternalBooks when the saved import version differs from resourceVersion in
     * either direction. importInternalBooks does nothing but clear bookItems while it is false.
     */
    private boolean needsUpdate = false;

    private ManagerFileInternal() {

    }

    /**
     * Creates the instance on first call; later calls return the same object.
     */
    public static ManagerFileInternal getInstance() {
        if (instance == null) {
            synchronized (ManagerFileInternal.class) {
                instance = new ManagerFileInternal();
            }
        }

        return instance;
    }

    /**
     * 当前书是否有内置标记
     *
     * @return true : 书内置, false : 书非内置
     */
    public synchronized boolean hasInternalFlag(int bookID) {
        // Scans internalBookFlags for the decimal form of bookID. For example, 1024 matches the
        // entry "1024". An id of 0 always yields false, and the list is empty until
        // parseInternalBooksXml has run.
        boolean result = false;
        int count = 0;

        if (bookID == 0)
            return false;

        if (internalBookFlags != null)
            count = internalBookFlags.size();

        for (int i = 0; i < count; i++) {
            String id = internalBookFlags.get(i);
            if (id.equals(String.valueOf(bookID))) {
                result = true;
                break;
            }
        }

        return result;
    }


    /**
     * 当前书是否为内置书
     *
     * @return true : 书内置, false : 书非内置
     */
    public synchronized boolean isInternalBook(int bookID) {
        // Matches against internalBookIds, which comes from the saved list and from the most
        // recent import rather than from the XML flag. Id 0 and an empty set both return false.
        if (bookID == 0)
            return false;

        boolean result = false;

        int count = internalBookIds == null ? 0 : internalBookIds.size();

        if (count == 0)
            return false;


        for (String id : internalBookIds) {
            if (id.equals(String.valueOf(bookID))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * 获得添加内置书源标识的路径
     *
     * @param src
     * @param bookID
     * @return 添加内置书源标识参数的URL路径
     */
    public synchronized String appendInternalSrc(String src, int bookID) {
        boolean isInternal = ManagerFileInternal.getInstance().isInternalBook(
                bookID);
        StringBuffer buffer = new StringBuffer();
        if (isInternal) {
            buffer.append("src=IS");
            if (src.indexOf("?") > 0)
                src += "&" + buffer.toString();
            else
                src += "?" + buffer.toString();

        }
        return src;
    }

    /**
     * 导入书之前的操作
     */
    public synchronized void loadInternalBooks() {
        // Must run before importInternalBooks, which depends on bookItems, resourceVersion and
        // needsUpdate being set here.
        ShelfItemMigrator.initShelfItems(false);

        // 所有的内置书列表
        String bookIds = SPHelperTemp.getInstance().getString("file_internal_books", "");
        // An empty saved string leaves any ids already in memory untouched. A value such as
        // "12,34" replaces the set with {"12","34"}.
        if (!TextUtils.isEmpty(bookIds)) {
            if (internalBookIds != null) {
                internalBookIds.clear();
            } else {
                internalBookIds = new HashSet<String>();
            }
            String[] bookIdArray = bookIds.split(",");
            for (int i = 0; i < bookIdArray.length; i++) {
                internalBookIds.add(bookIdArray[i]);
            }
        }

        // 解析xml，得到书列表和version
        parseInternalBooksXml();

        // 与sp中已导入的内置书版本比较
        int currentVer = SPHelper.getInstance().getInt("file_internal_books_ver", 0);
        // Example: saved version 0 with an XML version of 2 sets needsUpdate, and so does saved 3
        // against XML 2. Only equal values skip the import.
        needsUpdate = currentVer != resourceVersion;

        // The guide row is only checked when an import is pending, so a launch with matching
        // versions never creates or repairs it.
        if (needsUpdate) {//插入网络书籍指引
            BookItem bt = new BookItem();
            bt.mFile = "Net_Book_Path";
            bt.mType = 13;
            bt.mShelfOrderWeight = -1000;
            bt.mShelfHide = false;
            BookItem mBookItemTemp = DBAdapter.getInstance().queryBook(bt.mFile);
            // When no row has the guide path, rows with a null path are deleted first and the
            // guide is inserted with weight -1000 and type 13.
            if (mBookItemTemp == null) {
                // 清除路径为空的数据
                String sql = "delete from booklist where path is null";
                DBAdapter.getInstance().execSQL(sql);
                DBAdapter.getInstance().insertBookFirst(bt, 100000000, 5);
            } else {
                /* 路径为空或权重不正确时修正并更新 */
                if (TextUtils.isEmpty(mBookItemTemp.mFile)
                        || mBookItemTemp.mShelfOrderWeight != -1000) {
                    mBookItemTemp.mShelfOrderWeight = -1000;
                    mBookItemTemp.mShelfHide = false;
                    mBookItemTemp.mFile = bt.mFile;
                    DBAdapter.getInstance().updateBook(mBookItemTemp);
                }
            }
        }
    }


    /**
     * 复制默认书籍封面
     */
    public synchronized void copyCoverFiles() {
        // A version bump forces every file to be overwritten; otherwise only missing files are
        // copied. The new version is stored before copying, so if a copy throws, the rest of the
        // list is skipped and later runs copy only the files that are still missing.
        boolean forceCopy = false;
        try {
            int curVersion = SPHelperTemp.getInstance().getInt(insertTemplateKey, 0);
            if (insertTemplateVersion > curVersion) {
                forceCopy = true;
                SPHelperTemp.getInstance().setInt(insertTemplateKey, insertTemplateVersion);
            }
            String fullPath = PATH.getCoverDir() + "copyright.xhtml";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.copyright), fullPath);

            fullPath = PATH.getCoverDir() + "bookfeed.png";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.bookfeed), fullPath);

            fullPath = PATH.getCoverDir() + "totalbookdown.xhtml";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown), fullPath);

            fullPath = PATH.getCoverDir() + "totalbookdown_bg.jpg";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown_bg), fullPath);

            fullPath = PATH.getCoverDir() + "totalbookdown_button.png";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown_button), fullPath);

            fullPath = PATH.getCoverDir() + "order.xhtml";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order), fullPath);
            fullPath = PATH.getCoverDir() + "order_h.xhtml";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_h), fullPath);

            fullPath = PATH.getCoverDir() + "order_v_h.xhtml";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_v_h), fullPath);

            fullPath = PATH.getCoverDir() + "order_content.xhtml";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_content), fullPath);

            fullPath = PATH.getCoverDir() + "order_btn_bg.png";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_btn_bg), fullPath);

            fullPath = PATH.getCoverDir() + "order_btn_bg_v.png";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_btn_bg_v), fullPath);

            fullPath = PATH.getCoverDir() + "discount.png";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.discount), fullPath);

            fullPath = PATH.getCoverDir() + "discount_v.png";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.discount_v), fullPath);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 复制章节投票封面
     */
    public synchronized void copyChapVoteIcons() {
        // Copies six raw images into the chapter-vote directory under extensionless names. The
        // same version gating as copyCoverFiles applies, with chapVoteVersion 3 against the value
        // stored under chapVoteKey.
        boolean forceCopy = false;
        try {
            int curVersion = SPHelperTemp.getInstance().getInt(chapVoteKey, 0);
            if (chapVoteVersion > curVersion) {
                forceCopy = true;
                SPHelperTemp.getInstance().setInt(chapVoteKey, chapVoteVersion);
            }

            String fullPath = PATH.getChapVoteDir() + "chap_vote_after_1x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_1x), fullPath);
            fullPath = PATH.getChapVoteDir() + "chap_vote_after_2x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_2x), fullPath);
            fullPath = PATH.getChapVoteDir() + "chap_vote_after_3x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_3x), fullPath);
            fullPath = PATH.getChapVoteDir() + "chap_vote_before_1x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_1x), fullPath);
            fullPath = PATH.getChapVoteDir() + "chap_vote_before_2x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_2x), fullPath);
            fullPath = PATH.getChapVoteDir() + "chap_vote_before_3x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_3x), fullPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制打赏封面
     */
    public synchronized void copyGiftBgIcons() {
        // Targets the directory from PATH.getGalvoNoDir. These names start with "/", unlike the
        // other copy methods, which append the bare name to their directory path.
        boolean forceCopy = false;
        try {
            int curVersion = SPHelperTemp.getInstance().getInt(giftBgKey, 0);
            if (giftBgVersion > curVersion) {
                forceCopy = true;
                SPHelperTemp.getInstance().setInt(giftBgKey, giftBgVersion);
            }

            String fullPath = PATH.getGalvoNoDir() + "/gift_bg_low_price_1x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_1x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_low_price_2x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_2x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_low_price_3x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_3x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_middle_price_1x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_1x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_middle_price_2x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_2x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_middle_price_3x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_3x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_high_price_1x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_1x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_high_price_2x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_2x), fullPath);
            fullPath = PATH.getGalvoNoDir() + "/gift_bg_high_price_3x";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_3x), fullPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制作家排行全部图片
     */
    public synchronized void copyRankBgIcons() {
        // Reads from assets rather than raw resources and drops the ".png" suffix in the
        // destination name. Any exception ends the copying for that call without output.
        boolean forceCopy = false;
        try {
            int curVersion = SPHelperTemp.getInstance().getInt(rankBgKey, 0);
            if (rankBgVersion > curVersion) {
                forceCopy = true;
                SPHelperTemp.getInstance().setInt(rankBgKey, rankBgVersion);
            }

            String fullPath = PATH.getChapAdvDir() + "author_best_sell_tittle";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("author_best_sell_tittle.png"), fullPath);

            fullPath = PATH.getChapAdvDir() + "author_potential_tittle";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("author_potential_tittle.png"), fullPath);

            fullPath = PATH.getChapAdvDir() + "author_popular_tittle";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("author_popular_tittle.png"), fullPath);

            fullPath = PATH.getChapAdvDir() + "icon_best_selling1";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling1.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_best_selling2";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling2.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_best_selling3";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling3.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_best_selling4";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling4.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_best_selling5";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling5.png"), fullPath);

            fullPath = PATH.getChapAdvDir() + "icon_potential1";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential1.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_potential2";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential2.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_potential3";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential3.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_potential4";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential4.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_potential5";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential5.png"), fullPath);

            fullPath = PATH.getChapAdvDir() + "icon_user_recommend1";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend1.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_user_recommend2";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend2.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_user_recommend3";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend3.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_user_recommend4";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend4.png"), fullPath);
            fullPath = PATH.getChapAdvDir() + "icon_user_recommend5";
            if (forceCopy || !FILE.isExist(fullPath))
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend5.png"), fullPath);

        } catch (Exception e) {
        }

    }

    /**
     * 删除章节投票文件
     */
    public void deleteChapVoteFiles() {
        // Removes ".png" names from the cover directory. These differ from the extensionless files
        // that copyChapVoteIcons writes to the chapter-vote directory.
        FILE.delete(PATH.getCoverDir() + "chap_vote_after_1x.png");
        FILE.delete(PATH.getCoverDir() + "chap_vote_after_2x.png");
        FILE.delete(PATH.getCoverDir() + "chap_vote_after_3x.png");
        FILE.delete(PATH.getCoverDir() + "chap_vote_before_1x.png");
        FILE.delete(PATH.getCoverDir() + "chap_vote_before_2x.png");
        FILE.delete(PATH.getCoverDir() + "chap_vote_before_3x.png");
    }


    /**
     * 导入内置书，包括cover
     */
    public synchronized void importInternalBooks() {
        // All work happens only after loadInternalBooks has set needsUpdate. Otherwise the parsed
        // list is just discarded at the end.
        if (needsUpdate) {
            int importedBooks = 0;
            int count;
            if (bookItems == null)
                count = 0;
            else
                count = bookItems.size();

            if (insertedBookIds == null)
                insertedBookIds = new ArrayList<Integer>();


            try {
                // importedBooks counts only entries that get fully processed. A null entry, a
                // skipped entry or an early return leaves it below count, so the version is not
                // saved and the next launch retries the whole import.
                for (int i = 0; i < count; i++) {
                    BookshelfBook item = bookItems.get(i);

                    if (item == null)
                        break;

                    boolean isInternal = item.internalFlag != null && item.internalFlag.equals("1");

                    // Flagged entries go to internal storage and are always processed. Any other
                    // entry is handled only when the SD card is both available and writable, and
                    // is otherwise skipped.
                    if (isInternal //内置
                            || (StorageUtil.isSdcardAvailable() && StorageUtil.isSdcardWritable())
                            ) {

                        // 1 复制书籍内容
                        String copyBookDir;
                        // resType 4 entries are unpacked by unzipEpub into a per-book serialized
                        // directory named from bookId. A flagged resType 4 entry is skipped
                        // entirely.
                        if (item.resType == 4) {
                            if (isInternal) {
                                continue;
                            }
                            copyBookDir = PATH.getSerializedEpubBookDir(Integer.parseInt(item.bookId));
                        } else {
                            if (isInternal)
                                copyBookDir = PATH.getBookDirInternal();
                            else
                                copyBookDir = PATH.getBookDir();
                        }
                        String coverDir;
                        if (isInternal)
                            coverDir = PATH.getCoverDirInternal();
                        else
                            coverDir = PATH.getCoverDir();

                        File dir = new File(copyBookDir);
                        // If the directory cannot be created, the method returns at once, so
                        // neither the id list nor the version is saved.
                        if (!dir.exists()) {
                            boolean result = dir.mkdirs();
                            if (result == false)
                                return;
                        }

                        copyBookDir += item.fileName;
                        BookItem bookItem = new BookItem(copyBookDir);
                        // The shelf name is the file name cut at its last dot and passed through
                        // Util.getClearBookName; "abc.txt" is cut to "abc". A name with no dot
                        // makes substring throw, and the outer catch then ends the loop.
                        bookItem.mName = Util.getClearBookName(item.fileName
                                .substring(0, item.fileName.lastIndexOf(".")));
                        bookItem.mAuthor = "";
                        bookItem.mCharset = "UTF-16LE";
                        bookItem.mType = FileItem.getInitBookType(item.fileName);
                        bookItem.mResourceType = item.resType;
                        bookItem.mShelfHide = (item.display == 1) ? true
                                : false;
                        // An empty bookId gives id 0; a non-numeric one throws from parseInt.
                        bookItem.mBookID = TextUtils.isEmpty(item.bookId) ? 0
                                : Integer.parseInt(item.bookId);
                        bookItem.mResourceId = item.resourceId;
                        bookItem.mResourceName = item.resourceName;
                        // For types 26 and 27, the cover is named by the hash of the id string.
                        // For example, id 5 gives "5".hashCode() = 53, so the cover is "53.jpg".
                        // Cartoon resources take the cover name from resPath, and other books from
                        // the copied file path, both via FILE.getNameNoPostfix.
                        if (bookItem.mType == 26
                                || bookItem.mType == 27) {
                            coverDir += String.valueOf(bookItem.mBookID)
                                    .hashCode() + ".jpg";
                        } else {
                            if (CartoonUtil.isCartoonType(item.resType))
                                coverDir += FILE.getNameNoPostfix(item.resPath)
                                        + ".jpg";
                            else
                                coverDir += FILE.getNameNoPostfix(copyBookDir)
                                        + ".jpg";
                        }
                        bookItem.mCoverPath = coverDir;
                        bookItem.mBookSrc = 3;

                        InputStream inputStream;
                        File file = new File(copyBookDir);
                        // Content is copied only when the target file is absent and the item is
                        // neither a cartoon resource nor type 26 or 27, so existing files are
                        // never overwritten here.
                        if (!file.exists()
                                && !CartoonUtil.isCartoonType(item.resType)
                                && bookItem.mType != 26
                                && bookItem.mType != 27) {
                            inputStream = APP.getAppContext().getAssets()
                                    .open(item.resPath);
                            if (item.resType == 4) {
                                unzipEpub(inputStream, bookItem);
                            } else {
                                FILE.copy(inputStream, copyBookDir);
                            }
                            if (inputStream != null)
                                inputStream.close();
                        }

                        File fileCover = new File(coverDir);
                        // The cover asset is copied only when no file exists at the computed cover
                        // path.
                        if (!fileCover.exists()) {
                            inputStream = APP.getAppContext().getAssets()
                                    .open(item.coverName);
                            FILE.copy(inputStream, coverDir);
                            if (inputStream != null)
                                inputStream.close();
                        }
                        DBAdapter db = DBAdapter.getInstance();
                        long bookId = -1;
                        // New rows get a weight one less than the value queryFirstOrder returns.
                        int weight = DBAdapter.getInstance().queryFirstOrder();
                        // 未登录过且没有版本记录时才写入书架
                        if (!Account.getInstance().hasLoggedIn() && TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", ""))) {
                            if (CartoonUtil.isCartoonType(item.resType)) {
                                // A cartoon book created by CartoonUtil sets bookId to 1 only to
                                // mark success; the value is not a row id.
                                if (CartoonUtil.createBookWithAuthor(String.valueOf(bookItem.mBookID), 1, 1, bookItem.mName, bookItem.mAuthor, bookItem.mBookSrc) != null) {
                                    bookId = 1;
                                }
                            } else {
                                bookId = db.insertBookFirst(bookItem, weight - 1, 1);
                            }
                        }
                        // insertedBookIds receives the book id, not the database row id, and only
                        // for entries whose insert changed bookId from -1.
                        if (bookId != -1) {
                            insertedBookIds.add(bookItem.mBookID);
                        }

                        importedBooks++;

                        // Books with id 0 are counted as imported but never recorded as internal.
                        if (bookItem.mBookID != 0)
                            internalBookIds.add(item.bookId);
                    }
                }

                // 内置书列表
                if (internalBookIds != null && internalBookIds.size() > 0) {
                    // Joins the set with commas and deletes the trailing one. For example,
                    // {"12","34"} becomes "12,34", though the order follows HashSet iteration.
                    StringBuilder bookIds = new StringBuilder();
                    Iterator<String> iterator = internalBookIds.iterator();
                    while (iterator.hasNext()) {
                        bookIds.append(iterator.next());
                        bookIds.append(",");
                    }
                    bookIds.deleteCharAt(bookIds.length() - 1);
                    SPHelperTemp.getInstance().setString("file_internal_books", bookIds.toString());
                }

                // 导入书完成后，将版本号写入sp
                if (importedBooks == count)
                    SPHelper.getInstance().setInt("file_internal_books_ver", resourceVersion);
            } catch (Throwable e) {
                // Throwable is caught, so any failure, including a bad number or asset, ends the
                // loop. The lists built so far stay in memory without being saved.
                e.printStackTrace();
            }
            return;
        }
        // Reached only when no update is pending; the import branch returns before it and keeps
        // bookItems.
        bookItems.clear();
    }

    /**
     * Extracts every zip entry under the serialized-epub root. Entries whose names end in "ix" go
     * instead to the chapter-list path for bookItem.mBookID.
     */
    private void unzipEpub(InputStream inputStream, BookItem bookItem)
            throws IOException {
        String folderPath = PATH.getSerializedEpubRootDir();
        File fileDir = new File(folderPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        // One 1 MiB (1048576-byte) buffer is reused for every entry.
        byte[] buffer = new byte[1048576];

        while (zipEntry != null) {
            if (zipEntry.isDirectory()) {
                File file = new File(folderPath + File.separator
                        + zipEntry.getName());
                file.setReadable(true);
                file.setWritable(true);

                if (!file.exists()) {
                    // mkdir creates a single level, so nested folders need their parent directory
                    // entries to appear earlier in the archive.
                    file.mkdir();
                }

            } else {
                String filePath = null;
                // 章节列表文件单独存放
                if (zipEntry.getName().endsWith("ix")) {
                    filePath = PATH.getChapListPathName_New(bookItem.mBookID);
                } else {
                    filePath = folderPath + File.separator + zipEntry.getName();
                }

                File file = new File(filePath);
                // Existing files are left as they are. Their data is not read and is passed over
                // by the next getNextEntry call.
                if (!file.exists()) {
                    file.createNewFile();
                    file.setReadable(true);
                    file.setWritable(true);
                    FileOutputStream fileOutputStream = new FileOutputStream(
                            file);

                    int len = 0;
                    // read returns at most the current entry's bytes and reports end at that
                    // entry's end, so each file receives exactly its own data.
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                }
            }

            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
    }

    /**
     * 使用SAX解析分析XML
     */
    private void parseInternalBooksXml() {
        // Both lists are cleared first, so calling this again replaces the parsed data instead of
        // appending to it.
        bookItems.clear();
        internalBookFlags.clear();

        InputStream inputStream = null;
        try {
            inputStream = APP.getAppContext().getResources()
                    .openRawResource(R.raw.internal_books);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler matches element names by localName, which a parser fills only when it
            // is namespace aware.
            factory.setNamespaceAware(true);
            SAXParser saxparser = factory.newSAXParser();

            // Every element is read through its first attribute. Child elements such as BookId and
            // BookDisplay write into the item created by the latest Book start tag, so they must
            // appear inside a Book.
            DefaultHandler defaulthandle = new DefaultHandler() {
                private BookshelfBook item;

                @Override
                public void startDocument() throws SAXException {
                    super.startDocument();
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                }

                @Override
                public void startPrefixMapping(String prefix, String uri)
                        throws SAXException {
                    super.startPrefixMapping(prefix, uri);
                }

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    String value = attributes.getValue(0);

                    if (localName.equals("resources")) {
                        // A non-numeric version throws, which aborts the parse and leaves
                        // bookItems empty.
                        resourceVersion = Integer.parseInt(value);
                    } else if (localName.equals("Book")) {
                        item = new BookshelfBook();
                        item.fileName = value;
                        // The second attribute of "Book" is the internal flag. Books flagged "1"
                        // have their id stored once the "BookId" element is read.
                        if (attributes.getLength() >= 2) {
                            item.internalFlag = attributes.getValue(1);
                        }
                        // resType is looked up by name and left at its default when absent or
                        // empty.
                        String resType = attributes.getValue("resType");
                        if (!StringUtil.isEmpty(resType)) {
                            item.resType = Integer.parseInt(resType);
                        }
                    } else if (localName.equals("BookDisplay")) {
                        item.display = Integer.parseInt(value);
                    } else if (localName.equals("BookId")) {
                        item.bookId = value;
                        if (value != null && "1".equals(item.internalFlag)) {
                            internalBookFlags.add(value);
                        }
                    } else if (localName.equals("BookResPath")) {
                        item.resPath = value;
                    } else if (localName.equals("BookInstenalCoverName")) {
                        item.coverName = value;
                    } else if (localName.equals("ResourceId")) {
                        item.resourceId = Integer.parseInt(value);
                    } else if (localName.equals("ResourceName")) {
                        item.resourceName = value;
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                                       String qName) throws SAXException {
                    super.endElement(uri, localName, qName);

                    // An item is added only when its Book element closes, so a parse that fails
                    // midway drops the book being read.
                    if (localName.equals("Book")) {
                        bookItems.add(item);
                    }
                }
            };
            saxparser.parse(inputStream, defaulthandle);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Runs only while the stored theme version is not 6. The version is stored after every copy
     * succeeds, so a failure repeats both the deletion and the copying on the next call.
     */
    public void copyThemeFiles() {
        try {
            int themeVer = SPHelper.getInstance().getInt("file_internal_theme_ver", 0);
            if (themeVer != 6) {
                //1删除原有主题
                File dir = new File(PATH.getSharePrefsDir());
                if (dir.exists()) {
                    // The filter deletes matching files as a side effect and always returns false;
                    // the list it returns is not used. Every "theme_" file except theme_user.xml
                    // is removed.
                    dir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename != null && filename.startsWith("theme_") && !filename.equals("theme_user.xml")) {
                                FILE.delete(dir + "/" + filename);
                            }
                            return false;
                        }
                    });
                }

                //2复制需要的主题
                int themesId = R.array.theme_list3;
                // Screens of 3 to 6 inches use theme_list3, 7 inches theme_list7 and 10 inches
                // theme_list10. Any other size keeps the theme_list3 default.
                switch (DeviceInfor.getScreenInch()) {
                    case THREE:
                    case FOUR:
                    case FIVE:
                    case SIX:
                        themesId = R.array.theme_list3;
                        break;
                    case SEVEN:
                        themesId = R.array.theme_list7;
                        break;
                    case TEN:
                        themesId = R.array.theme_list10;
                        break;
                }

                String[] themes = APP.getResources().getStringArray(themesId);
                for (int i = 0; i < themes.length; i++) {
                    InputStream is = APP.getAppContext().getAssets().open(themes[i]);
                    String destFile = PATH.getSharePrefsDir() + themes[i];
                    // Files still present are not overwritten; only names that are missing after
                    // the deletion are copied.
                    if (!FILE.isExist(destFile)) {
                        FILE.copy(is, destFile);
                    }
                }
                SPHelper.getInstance().setInt("file_internal_theme_ver", 6);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, and null before any import with needsUpdate set.
     */
    public List<Integer> getInsertedBookIds() {
        return insertedBookIds;
    }


}

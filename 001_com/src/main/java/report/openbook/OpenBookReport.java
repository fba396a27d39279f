/*
 * Report for a book that failed to open. The constructor reads the scene reason, book path, book
 * id and serialized-epub mark from the caller's map. getSeverity() turns the reason code into a
 * severity and a user message, checking the network or storage for some codes. attachFiles() picks
 * the book, chapter, DRM and monitor log files to attach for each code. The user message is only
 * set once getSeverity() has run.
 */
package report.openbook;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;
import report.core.BaseReport;
import report.core.NetStateUtil;
import com.torbedor.iReader.hotfix.StorageUtils;

import java.io.File;
import java.util.Map;

public class OpenBookReport extends BaseReport {

    public static final int SCENE_CODE_BASE = 2;
    //打开本书失败上传参数
    public static final String BOOK_PATH_KEY = "bookPath";
    public static final String CHAP_PATH_KEY = "chapPath";
    public static final String BOOK_ID_KEY2 = "book_id";
    public static final String CHAPTER_ID_KEY = "chapter_id";
    public static final String RES_TYPE_KEY = "res_type";
    public static final String SERIALIZED_EPUB_MARK_KEY = "serialized_epub_mark";
    public static final String IS_OPEN_BOOK_KEY = "isOpenBook";
    //错误码
    public static final int SCENE_CODE_1 = 1;
    public static final int SCENE_CODE_2 = 2;
    public static final int SCENE_CODE_3 = 3;
    public static final int SCENE_CODE_4 = 4;
    public static final int SCENE_CODE_5 = 5;
    public static final int SCENE_CODE_6 = 6;
    public static final int SCENE_CODE_7 = 7;
    public static final int SCENE_CODE_8 = 8;

    private String sceneReason;
    private String bookPath;
    private String bookId;
    private boolean isSerializedEpub;

    /**
     * Unlike the base class, originData must be non-null here. Values are read before build()
     * blanks book_id, so bookId keeps the caller's value.
     */
    public OpenBookReport(ReportField messageField, Map<String, String> originData) {
        super(messageField, originData);
        sceneReason = originData.get(SCENE_REASON_KEY);
        bookPath = originData.get(BOOK_PATH_KEY);
        bookId = originData.get(BOOK_ID_KEY);
        String mark = originData.get(SERIALIZED_EPUB_MARK_KEY);
        try {
            // Only the mark "1" selects the serialized layout. A null, empty or other numeric mark
            // gives false, and a non-numeric mark such as "x" is caught and also gives false.
            if (!StringUtil.isEmpty(mark) && Integer.parseInt(mark) == 1) {
                //串行化
                isSerializedEpub = true;
            } else {
                //老书
                isSerializedEpub = false;
            }
        } catch (NumberFormatException e) {
            isSerializedEpub = false;
            e.printStackTrace();
        }
    }

    @Override
    public Severity getSeverity() {
        Severity severity;
        // sceneReason must be a decimal integer string. Null or other text makes Integer.valueOf
        // throw NumberFormatException here and in attachFiles().
        switch (Integer.valueOf(sceneReason)) {
            case SCENE_CODE_1:
            case SCENE_CODE_2:
                // For codes 1 and 2, a failed ping gives INFO with a no-network message. A working
                // ping gives WARNING with the same message as code 3.
                boolean result = NetStateUtil.ping();
                if (!result) {
                    setUserMessage(APP.getString(R.string.open_book_drm_no_net));
                    severity = Severity.INFO;
                } else {
                    setUserMessage(APP.getString(R.string.open_book_no_author));
                    severity = Severity.WARNING;
                }
                break;
            case SCENE_CODE_3:
                setUserMessage(APP.getString(R.string.open_book_no_author));
                severity = Severity.WARNING;
                break;
            case SCENE_CODE_4:
            case SCENE_CODE_5:
                // Codes 4 and 5 and codes 6 and 7 share the storage check and the INFO outcome,
                // and differ only in the WARNING message.
                boolean sdCardIsEnough = StorageUtils.isSdCardAvailable();
                if (!sdCardIsEnough) {
                    setUserMessage(APP.getString(R.string.open_book_no_sdcard));
                    severity = Severity.INFO;
                } else {
                    setUserMessage(APP.getString(R.string.append_chap_fail));
                    severity = Severity.WARNING;
                }
                break;
            case SCENE_CODE_6:
            case SCENE_CODE_7:
                boolean enough = StorageUtils.isSdCardAvailable();
                if (!enough) {
                    setUserMessage(APP.getString(R.string.open_book_no_sdcard));
                    severity = Severity.INFO;
                } else {
                    setUserMessage(APP.getString(R.string.open_book_fail));
                    severity = Severity.WARNING;
                }
                break;
            // Code 8 leaves the user message unchanged, and unknown codes fall back to INFO.
            case SCENE_CODE_8:
                severity = Severity.ERROR;
                break;
            default:
                severity = Severity.INFO;
                break;
        }
        return severity;
    }

    @Override
    public void attachFiles() {
        switch (Integer.valueOf(sceneReason)) {
            case SCENE_CODE_1:
            case SCENE_CODE_2:
            case SCENE_CODE_3:
                String monitorDirPath = PATH.getMonitorLogPath();
                String monitorChannelErrorDirPath = PATH.getMonitorHttpChannelErrLogPath();
                if (FILE.isDirExist(monitorDirPath)) {
                    // Monitor log directories are attached whole, and compressFiles() zips their
                    // contents under the directory name.
                    addFile(new File(monitorDirPath));
                }
                if (FILE.isDirExist(monitorChannelErrorDirPath)) {
                    addFile(new File(monitorChannelErrorDirPath));
                }
                attachBookFiles();
                break;
            case SCENE_CODE_4:
            case SCENE_CODE_5:
                // Restores book_id, which build() blanked in fillCommonParams before calling
                // attachFiles().
                putParam(BOOK_ID_KEY2, bookId);
                if (FILE.isExist(bookPath)) {
                    addFile(new File(bookPath));
                }
                // The chapter list path comes from the caller's map and is read at this point, not
                // in the constructor.
                String chapListPath = reportData.get(CHAP_PATH_KEY);
                if (FILE.isExist(chapListPath)) {
                    addFile(new File(chapListPath));
                }
                break;
            case SCENE_CODE_6:
            case SCENE_CODE_7:
                attachBookFiles();
                break;
            case SCENE_CODE_8:
                break;
            default:
                break;
        }
    }

    /**
     * Puts book_id back first, then parses the ids. A non-numeric book id returns before any file
     * is attached. For serialized books, a missing or non-numeric chapter_id does the same. cId
     * stays 0 for non-serialized books, where it is not used.
     */
    private void attachBookFiles() {
        putParam(BOOK_ID_KEY2, bookId);
        int bId;
        int cId = 0;
        try {
            bId = Integer.parseInt(bookId);
            if (isSerializedEpub) {
                String chapterId = reportData.get(CHAPTER_ID_KEY);
                cId = Integer.parseInt(chapterId);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        // Serialized books attach the resource directory, the chapter list, the one chapter file
        // and its two DRM files, each only if present. Other books attach the DRM info path when
        // it is non-empty, and addFile() drops it if the file does not exist.
        if (isSerializedEpub) {
            //epub资源
            String epubBook = PATH.getSerializedEpubBookResDir(bId);
            if (SerializedEpubHelper.hasSerializedResources(bId)) {
                addFile(new File(epubBook));
            }
            //目录
            String epubOpf = PATH.getChapListPathName_New(bId);
            if (FILE.isExist(epubOpf)) {
                addFile(new File(epubOpf));
            }
            //章节
            String epubChapter = PATH.getSerializedEpubChapPathName(bId, cId);
            if (FILE.isExist(epubChapter)) {
                addFile(new File(epubChapter));
            }
            //drm
            String drmCheckFile = DrmPaths.getSerializedChapterPath(bId, cId);
            if (FILE.isExist(drmCheckFile)) {
                addFile(new File(drmCheckFile));
            }
            String drmContentFile = DrmPaths.getSerializedChapterNextPath(bId, cId);
            if (FILE.isExist(drmContentFile)) {
                addFile(new File(drmContentFile));
            }
        } else {
            //drmInfo文件
            String dInfoPath = DrmPaths.getBookNextPath(Integer.valueOf(bookId));
            if (!StringUtil.isEmpty(dInfoPath)) {
                addFile(new File(dInfoPath));
            }
        }
        //书籍
        if (FILE.isExist(bookPath)) {
            // The book file itself is attached in both layouts.
            addFile(new File(bookPath));
        }
    }
}

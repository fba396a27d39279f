/*
 * Derives the keys that tie local books, bookmarks and marks to their cloud records, supplies the
 * orderings used for those lists, and turns cloud shelf JSON into AlreBex and AlreBex2 objects.
 * Every key starts with getBookUnique's result, so if that result changes for a book, its bookmark
 * and range keys change with it.
 */
package cloud.dalvetec;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.cloud3.vo.AlreBex2;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.MD5;

import app.reader.util.BookTypeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 云书架与笔记同步的工具：书与笔记的唯一标识、排序、云书架列表的解析
 */
public class AlreBexUtil {

    /** 书的唯一标识：在线书为书籍 id，本地书为文件路径的 MD5 */
    public static String getBookUnique(BookItem book) {
        // A null book and a local book with no path both give an empty string, so their keys begin
        // with a bare underscore.
        if (book == null) {
            return "";
        }
        // Any positive id wins over the path, e.g. id 12345 gives "12345"; a zero or negative id
        // falls back to the MD5 of the file path.
        if (book.mBookID > 0) {
            return String.valueOf(book.mBookID);
        }
        return book.mFile == null || book.mFile.length() == 0 ? "" : MD5.getMD5(book.mFile);
    }

    /** 书签的唯一标识：书的标识与书签位置（云端合并时按位置核对，见 BookCloudMerger） */
    public static String buildUniqueKey(String bookUnique, String position) {
        return bookUnique + "_" + position;
    }

    /** 划线、想法的唯一标识：书的标识与起止位置 */
    public static String buildRangeUniqueKey(String bookUnique, String positionS, String positionE) {
        // With book "12345" and positions "a" and "b" the key is "12345_a_b", while buildUniqueKey
        // with "a" alone gives "12345_a".
        return bookUnique + "_" + positionS + "_" + positionE;
    }

    /** 删除云端书签时用的标识，与上传时的书签标识相同 */
    public static String resolveEpubSerial(String bookUnique, String position) {
        return buildUniqueKey(bookUnique, position);
    }

    public static Comparator<BookMark> bookMarkComparator() {
        return new Comparator<BookMark>() {
            @Override
            public int compare(BookMark lhs, BookMark rhs) {
                // Oldest bookmark first; Long.compare avoids the overflow that subtracting two
                // long dates and casting to int could cause.
                return Long.compare(lhs.mDate, rhs.mDate);
            }
        };
    }

    public static Comparator<BookHighLight> bookHighLightComparator() {
        // Reuses the generic style ordering, which compiles only because BookHighLight is a
        // LocalIdeaBean subtype; highLightStyleComparator and percentIdeaComparator do the same.
        return localIdeaStyleComparator();
    }

    public static Comparator<BookHighLight> highLightStyleComparator() {
        return localIdeaStyleComparator();
    }

    public static Comparator<PercentIdeaBean> percentIdeaComparator() {
        return localIdeaStyleComparator();
    }

    /** 按时间（style）先后 */
    public static <T extends LocalIdeaBean> Comparator<T> localIdeaStyleComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                return Long.compare(lhs.style, rhs.style);
            }
        };
    }

    /** 新的在前 */
    public static Comparator<AlreBex2> alreBexTimeComparator() {
        return new Comparator<AlreBex2>() {
            @Override
            public int compare(AlreBex2 lhs, AlreBex2 rhs) {
                // The arguments are swapped so that the larger updateTime sorts first; equal times
                // keep their order under a stable sort such as Collections.sort.
                return Long.compare(rhs.updateTime, lhs.updateTime);
            }
        };
    }

    /** 新的在前 */
    public static Comparator<NoteBook> noteUpdateTimeComparator() {
        return new Comparator<NoteBook>() {
            @Override
            public int compare(NoteBook lhs, NoteBook rhs) {
                return Long.compare(rhs.mLastUpdateTime, lhs.mLastUpdateTime);
            }
        };
    }

    public static AlreBex2 parseAlreBexInfo(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        AlreBex2 book = new AlreBex2();
        // The opt calls give empty strings and zeros for missing fields instead of throwing;
        // bookId is kept as text here, while parseAlreBexList reads it as an int.
        book.bookId = obj.optString("bookId", "");
        book.bookName = obj.optString("bookName", "");
        book.author = obj.optString("author", "");
        book.bookType = obj.optInt("type", 0);
        book.updateTime = obj.optLong("updateTime", 0);
        book.setBookName(book.bookName);
        // 尚未下载的书：它下载后所在的路径
        book.setFilePath(PATH.getBookPath(book.bookName + "." + BookTypeUtil.getBookTypeName(book.bookType)));
        return book;
    }

    public static ArrayList<AlreBex> parseAlreBexList(JSONArray array) {
        ArrayList<AlreBex> books = new ArrayList<AlreBex>();
        // A null array yields an empty list, and entries that are not JSON objects are skipped, so
        // the result can be shorter than the array.
        int size = array == null ? 0 : array.length();
        for (int i = 0; i < size; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            AlreBex book = new AlreBex();
            book.mBookId = obj.optInt("bookId", 0);
            book.setBookName(obj.optString("bookName", ""));
            book.mAuthor = obj.optString("author", "");
            book.mResType = obj.optInt("type", 0);
            book.mUpdateTime = obj.optLong("updateTime", 0);
            book.mLastestCid = obj.optInt("latestCid", 0);
            book.mStatus = obj.optInt("status", 0);
            book.mEpubSerial = obj.optInt("epubSerial", 0);
            book.mRelEbkId = obj.optInt("relEbkId", 0);
            books.add(book);
        }
        return books;
    }
}

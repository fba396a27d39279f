/*
 * Static helpers that map a numeric book format code to a short name, read the current reader
 * layout and orientation settings, and test whether a book id counts as empty.
 */
package app.reader.util;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

/**
 * 实用工具类
 */
public class BookTypeUtil {
    /**
     * 获取书籍格式名称
     *
     * @param bookType 格式类型
     * @return 格式名称，未知格式返回 "other"
     */
    public static String getBookTypeName(int bookType) {
        // Several codes share a name: 9 and 10 give ebk3; 14, 15 and 16 give word; 17 and 18 give
        // excel; 20 and 21 give ppt. For example, getBookTypeName(15) returns "word" and
        // getBookTypeName(3) falls through to "other".
        switch (bookType) {
            case 1:
                return "txt";
            case 8:
                return "ebk2";
            case 2:
                return "umd";
            case 9:
            case 10:
                return "ebk3";
            case 5:
                return "epub";
            case 24:
                return "zyepub";
            case 25:
                return "mobi";
            case 14:
            case 15:
                return "word";
            case 16:
                return "word";
            case 17:
            case 18:
                return "excel";
            case 20:
            case 21:
                return "ppt";
            default:
                return "other";
        }
    }

    /**
     * 当前的 Config 是否为竖版设置
     */
    public static boolean isVerticalLayout() {
        Config_Read cfg = ConfigMgr.getInstance().getReadConfig();
        return cfg.mIsVLayout;
    }

    /**
     * 当前的 Config 配置是否为横屏
     */
    public static boolean isLandscape() {
        // Only a screen direction of exactly 1 counts as landscape; every other value reads as not
        // landscape.
        return ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
    }

    /**
     * 书籍 ID 是否为空，如果为 null 或 "" 或 "0" 则返回 true
     *
     * @param bookId 书籍 ID
     */
    public static boolean isEmptyBookId(String bookId) {
        // TextUtils.isEmpty is checked first, so a null id returns true before equals could be
        // called on it.
        return TextUtils.isEmpty(bookId) || bookId.equals("0");
    }
}

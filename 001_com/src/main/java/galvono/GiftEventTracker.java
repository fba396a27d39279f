/*
 * Builds EventMapData records for the gift block on the reading page and passes them to Util: one
 * exposure event and three click events. Each uses page_type reading, the book name as page_name
 * and the book id as page_key.
 */
package galvono;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/**
 * Desc: 送礼埋点
 */

public class GiftEventTracker {

    /**
     * Takes an int book id and turns it into text, unlike the click methods, which take a String;
     * it is sent through showEvent rather than clickEvent.
     */
    public static void reportGiftExpose(int bookId, String bookName) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = bookName;
        mapData.page_key = String.valueOf(bookId);
        mapData.cli_res_type = "expose";
        mapData.block_type = "gift";
        mapData.block_name = "礼物模块";
        Util.showEvent(mapData);
    }

    /**
     * 点击礼物模块入口
     *
     * @param bookId 书籍id
     */
    public static void clickGiftEntry(String bookId, String bookName) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = bookName;
        mapData.page_key = bookId;
        mapData.cli_res_type = "In_gift";
        mapData.block_type = "gift";
        mapData.block_name = "礼物模块";
        Util.clickEvent(mapData);
    }

    /**
     * 点击礼物弹窗
     *
     * @param bookId 书籍id
     */
    public static void clickGiftWindow(String bookId, String bookName) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = bookName;
        mapData.page_key = bookId;
        mapData.cli_res_type = "In_gift_win";
        mapData.block_type = "gift";
        mapData.block_name = "礼物模块";
        Util.clickEvent(mapData);
    }

    /**
     * 状态栏礼物按钮
     */
    public static void clickStatusBarGift(String bookId, String bookName) {
        // Shares cli_res_type In_gift with clickGiftEntry; only block_type and block_name mark it
        // as the status bar button.
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = bookName;
        mapData.page_key = bookId;
        mapData.cli_res_type = "In_gift";
        mapData.block_type = "status_bar";//状态栏
        mapData.block_name = "状态栏";
        Util.clickEvent(mapData);
    }
}

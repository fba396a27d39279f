/*
 * Builds analytics parameter maps for the download screens and sends each one straight to BEvent,
 * either as a click event or a show event, always with the same true and null trailing arguments.
 * Every method is static and stateless: it creates a fresh ArrayMap, fills page_type, cli_res_type
 * and usually page_key, and sometimes page_name, cli_res_id or cli_res_name, then sends it. The
 * first four methods take a biz code that decides biz_type. Most later methods add a page_name
 * instead. The key and value strings are exactly what gets reported, so editing any of them
 * changes the collected data.
 */
package app.bradalix;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class DownloadEventReporter {

    /**  点击 下载  */
    public static void clickDownload(int biz,int bookId) {
        // The map is untyped so that the int bookId can be stored as an Integer next to the String
        // values; the typed maps further down accept only strings.
        ArrayMap params = new ArrayMap<>();
        // Only 27 and 26 set biz_type, for example biz 27 gives biz_type knowledge_pay; any other
        // biz leaves the key out entirely rather than sending a default.
        if(27 == biz){
            params.put("biz_type", "knowledge_pay");
        } else if (26 == biz) {
            params.put("biz_type", "treader");
        }
        params.put("page_type", "batch_download");
        // page_key carries the book id as an Integer here, not as a string.
        params.put("page_key", bookId);
        params.put("cli_res_type", "download");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 下载中  */
    public static void clickDownloading(int biz,int bookId) {
        ArrayMap params = new ArrayMap<>();
        if(27 == biz){
            params.put("biz_type", "knowledge_pay");
        } else if (26 == biz) {
            params.put("biz_type", "treader");
        }
        params.put("page_type", "batch_download");
        params.put("page_key", bookId);
        // This differs from clickDownload only in this cli_res_type value.
        params.put("cli_res_type", "downloading");
        BEvent.clickEvent(params, true, null);
    }
    /**  点击 专辑  */
    public static void clickAlbum(int biz,String bookId,String bookName) {
        // The map can be typed because both ids arrive as strings; the book id goes under
        // cli_res_id, and no page_key is sent.
        ArrayMap<String, String> params = new ArrayMap<>();
        if(27 == biz){
            params.put("biz_type", "knowledge_pay");
        } else if (26 == biz) {
            params.put("biz_type", "treader");
        }
        // page_type is my_download here, not batch_download, even though biz is handled the same
        // way as in the batch events.
        params.put("page_type", "my_download");
        params.put("cli_res_type", "album");
        params.put("cli_res_id", bookId);
        params.put("cli_res_name", bookName);
        BEvent.clickEvent(params, true, null);
    }

    /**  展示 批量下载  */
    public static void showBatchDownload(int biz,int bookId) {
        ArrayMap params = new ArrayMap<>();
        if(27 == biz){
            params.put("biz_type", "knowledge_pay");
        } else if (26 == biz) {
            params.put("biz_type", "treader");
        }
        params.put("page_type", "batch_download");
        params.put("page_key", bookId);
        // A show event is marked by cli_res_type show and goes through BEvent.showEvent rather
        // than clickEvent.
        params.put("cli_res_type", "show");
        BEvent.showEvent(params, true, null);
    }

    /**  展示 我的下载页  */
    public static void showMyDownloadTab(int tab) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "my_download");
        params.put("cli_res_type", "show");
        // Tab 0 reports downloaded, and any other value, negatives included, reports downloading;
        // this event carries no biz_type and no page_key.
        params.put("type", tab == 0 ? "downloaded" : "downloading");
        BEvent.showEvent(params, true, null);
    }


    /**  展示 批量下载页  */
    public static void showBatchDownloadPage(int bookId) {
        ArrayMap params = new ArrayMap<>();
        params.put("page_type", "batch_download");
        // This same escaped page_name string recurs in clickDownloadingBatch, clickDownloadBatch,
        // clickSelectAll and clickBuy, so all batch-download events share one page name.
        params.put("page_name", "\u6f2b\u753b\u6279\u91cf\u4e0b\u8f7d\u9875");
        params.put("page_key", bookId);
        params.put("cli_res_type", "show");
        BEvent.showEvent(params, true, null);
    }

    /**  展示 我的下载子页  */
    public static void showDownloadTabPage(int tab) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // The tab picks page_type and page_name together: tab 0 gives downloaded with the first
        // name, and any other tab gives downloading with the second.
        params.put("page_type", tab == 0 ? "downloaded" : "downloading");
        params.put("page_name", tab == 0 ? "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u9875" : "\u6f2b\u753b\u4e0b\u8f7d\u4e2d\u9875");
        // On these list pages page_key is sent as an empty string rather than being left out.
        params.put("page_key", "");
        params.put("cli_res_type", "show");
        BEvent.showEvent(params, true, null);
    }

    /**  展示 已下载章节页  */
    public static void showDownloadedChapterPage(String bookId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u7ae0\u8282\u9875");
        // Here the book id is already a String, so the typed map can hold it as page_key.
        params.put("page_key", bookId);
        params.put("cli_res_type", "show");
        BEvent.showEvent(params, true, null);
    }

    /**  点击 批量下载页 下载中  */
    public static void clickDownloadingBatch(int bookId) {
        ArrayMap params = new ArrayMap<>();
        params.put("page_type", "batch_download");
        params.put("page_name", "\u6f2b\u753b\u6279\u91cf\u4e0b\u8f7d\u9875");
        params.put("page_key", bookId);
        params.put("cli_res_type", "downloading");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 批量下载页 下载  */
    public static void clickDownloadBatch(int bookId) {
        ArrayMap params = new ArrayMap<>();
        params.put("page_type", "batch_download");
        params.put("page_name", "\u6f2b\u753b\u6279\u91cf\u4e0b\u8f7d\u9875");
        params.put("page_key", bookId);
        params.put("cli_res_type", "download");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 批量下载页 全选/取消全选  */
    public static void clickSelectAll(int bookId,boolean isAll) {
        ArrayMap params = new ArrayMap<>();
        params.put("page_type", "batch_download");
        params.put("page_name", "\u6f2b\u753b\u6279\u91cf\u4e0b\u8f7d\u9875");
        params.put("page_key", bookId);
        // true reports select_all and false reports clear_all.
        params.put("cli_res_type", isAll ? "select_all" : "clear_all");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 批量下载页 购买  */
    public static void clickBuy(int bookId) {
        ArrayMap params = new ArrayMap<>();
        params.put("page_type", "batch_download");
        params.put("page_name", "\u6f2b\u753b\u6279\u91cf\u4e0b\u8f7d\u9875");
        params.put("page_key", bookId);
        params.put("cli_res_type", "buy");
        BEvent.clickEvent(params, true, null);
    }



    /**  点击 下载中 清空  */
    public static void clickDownloadingClear() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloading");
        // This is the same page_name as the downloading branch of showDownloadTabPage, so these
        // clicks carry that page's name.
        params.put("page_name", "\u6f2b\u753b\u4e0b\u8f7d\u4e2d\u9875");
        params.put("page_key", "");
        params.put("cli_res_type", "clear");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 下载中 开始  */
    public static void clickDownloadingStart() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloading");
        params.put("page_name", "\u6f2b\u753b\u4e0b\u8f7d\u4e2d\u9875");
        params.put("page_key", "");
        // Start and pause differ only in this cli_res_type value.
        params.put("cli_res_type", "start");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 下载中 暂停  */
    public static void clickDownloadingPause() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloading");
        params.put("page_name", "\u6f2b\u753b\u4e0b\u8f7d\u4e2d\u9875");
        params.put("page_key", "");
        params.put("cli_res_type", "pause");
        BEvent.clickEvent(params, true, null);
    }



    /**  点击 已下载页 书籍 */
    public static void clickDownloadedBook(String bookId, String bookName) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        // This is the same page_name as the tab 0 branch of showDownloadTabPage.
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u9875");
        params.put("page_key", "");
        // bk marks a book click; the book's id and name go in cli_res_id and cli_res_name, while
        // page_key stays empty.
        params.put("cli_res_type", "bk");
        params.put("cli_res_name" , bookName);
        params.put("cli_res_id", bookId);
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 已下载页 管理 */
    public static void clickDownloadedManage() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u9875");
        params.put("page_key", "");
        params.put("cli_res_type", "manage");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 已下载页 删除 */
    public static void clickDownloadedDelete() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u9875");
        params.put("page_key", "");
        params.put("cli_res_type", "delete");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 已下载页 批量删除 */
    public static void clickDownloadedBatchDelete() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u9875");
        params.put("page_key", "");
        params.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 已下载章节页 章节 */
    public static void clickChapterContent(String bookId, int chapterId) {
        // The map is untyped again because chapterId is an int; page_key holds the String book id
        // and cli_res_id holds the chapter.
        ArrayMap params = new ArrayMap<>();
        params.put("page_type", "downloaded");
        // This is the same page_name as showDownloadedChapterPage, so clicks on the chapter page
        // share that page's name.
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u7ae0\u8282\u9875");
        params.put("page_key", bookId);
        params.put("cli_res_type", "content");
        params.put("cli_res_id", chapterId);
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 已下载章节页 管理 */
    public static void clickChapterManage(String bookId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u7ae0\u8282\u9875");
        // The chapter-page manage, delete and batch-delete events differ only in cli_res_type, and
        // each keys on the book id.
        params.put("page_key", bookId);
        params.put("cli_res_type", "manage");
        BEvent.clickEvent(params, true, null);
    }

    /**  点击 已下载章节页 删除 */
    public static void clickChapterDelete(String bookId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u7ae0\u8282\u9875");
        params.put("page_key", bookId);
        params.put("cli_res_type", "delete");
        BEvent.clickEvent(params, true, null);
    }


    /**  点击 已下载章节页 批量删除 */
    public static void clickChapterBatchDelete(String bookId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "downloaded");
        params.put("page_name", "\u6f2b\u753b\u5df2\u4e0b\u8f7d\u7ae0\u8282\u9875");
        params.put("page_key", bookId);
        params.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(params, true, null);
    }

}

/*
 * Holds compile-time constant texts. Several names are aliases of one text: loadingTip of
 * LOADING_TIP, PROGRESS_TEXT of PROGRESS_TIP, addShelfTip of shelfAddedTip. Changing the base text
 * changes the alias too. Because Java inlines such constants into the classes that use them, those
 * classes must be recompiled to see a change.
 */
package com.torbedor.iReader.app;

/**
 * 提示文案（Toast 与进度框使用）
 */
public final class AppStrings {

    public static final String LOADING_TIP = "正在加载，请稍候...";
    /**
     * Alias: the same string as LOADING_TIP, under a second name.
     */
    public static final String loadingTip = LOADING_TIP;
    public static final String PROGRESS_TIP = "正在处理，请稍候...";
    public static final String PROGRESS_TEXT = PROGRESS_TIP;
    public static final String FEE_LOADING_TIP = "正在获取订购信息...";
    public static final String orderSuccessTip = "订购成功";

    /**
     * These texts start with a space, so whatever is placed in front of them stays separated from
     * them.
     */
    public static final String shelfAddedTip = " 已加入书架";
    public static final String addShelfTip = shelfAddedTip;
    public static final String bookAddedTip = " 下载完成，已加入书架";
    public static final String DOWNLOAD_PROGRESS_TIP = "正在下载，请稍候...";
    public static final String DOWNLOAD_SAVED_TIP = " 已下载";

    public static final String TIP_REQUESTING = "正在请求，请稍候...";
    public static final String TIP_NETWORK_ERROR = "网络错误，请稍后重试";
    public static final String TIP_PACK_DOWNLOADING = "章节包正在下载中";
    public static final String TIP_PACK_REQUEST_FAILED = "章节包信息获取失败";
    public static final String TIP_PACK_DOWNLOAD_FAILED = "章节包下载失败";

    public static final String LOGIN_SUCCESS_TOAST = "登录成功";
    public static final String LOGIN_FAILED_TOAST = "登录失败，请重试";
    public static final String qrLoginSuccess = "扫码登录成功";

    public static final String BACKUP_PROGRESS = "正在备份...";
    public static final String BACKUP_RUNNING = "正在备份，请稍候";
    public static final String BACKUP_SUCCEEDED = "备份成功";
    public static final String BACKUP_FAILED = "备份失败";
    public static final String CONFIG_ZIP_FAILED = "设置打包失败";
    public static final String RESTORE_PROGRESS = "正在恢复...";
    public static final String RESTORE_RUNNING = "正在恢复，请稍候";
    public static final String RESTORE_SUCCEEDED = "恢复成功";
    public static final String RESTORE_FAILED = "恢复失败";

    /**
     * The private constructor and the final class leave this as a holder of constants that is
     * never instantiated.
     */
    private AppStrings() {
    }
}

/*
 * Static flags that other code sets while a global dialog, the shelf-sync dialog or the folder
 * guide is showing; the method combines them with the bookshelf sync manager's window state and
 * the phone-time tip flag.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.globalDialog.PhoneTimeTipDialog;
import com.torbedor.iReader.reject.VersionCode;

/**
 * 此处用来存放全局的变量，某些逻辑需要读取全局变量判断
 */
@VersionCode(750)
public class GlobalFieldRely {


    @VersionCode(750)
    public static boolean isShowingGlobalDialog = false;//全局dialog是否显示，如tips

    @VersionCode(760)
    public static boolean isShowShelfSync = false;//书架同步的dialog是否显示


    @VersionCode(710000)
    public static boolean isShowingFolderGuide = false;//是否在显示文件夹的引导提示

    @VersionCode(760)
    public static boolean isShowingDialogOnBookshelf() {
        // True if any one source reports a visible window; all five are read on each call, none
        // cached.
        return isShowingGlobalDialog || BookshelfSyncManager.getInstance().isWindowShowing() || PhoneTimeTipDialog.isShowing || isShowShelfSync
                || isShowingFolderGuide;
    }
}

/*
 * Holds the component names used to launch the external office viewer and the intent extra keys
 * exchanged with it. WpsOfficeEngine writes the launch options under these keys, and
 * OfficeCloseReceiver reads the close-time progress, scale, scroll offsets and path back under
 * them. The keys are package-private, so only code in this package uses them directly; the
 * viewer's package name is also exposed through a public getter.
 */
package com.torbedor.iReader.office;

/**
 * 关于Office的常量
 */
public class OfficeConstants {

    /**
     * WPS预览默认Activity
     */
    protected static final String WPS_PREVIEW_ACTIVITY = "cn.wps.moffice.documentmanager.PreStartActivity2";
    /**
     * WPS包名
     */
    protected static final String WPS_PACKAGE_NAME = "cn.wps.moffice_eng";

    /**
     * WPS打开模式
     */
    protected static final String EXTRA_OPEN_MODE = "OpenMode";
    /**
     * 是否发送保存广播
     */
    protected static final String EXTRA_SEND_SAVE_BROAD = "SendSaveBroad";
    /**
     * 是否发送关闭广播
     */
    protected static final String EXTRA_SEND_CLOSE_BROAD = "SendCloseBroad";
    /**
     * Names the package the viewer must echo back in its close broadcast; OfficeCloseReceiver
     * ignores broadcasts whose value differs from this app's package.
     */
    protected static final String EXTRA_THIRD_PACKAGE = "ThirdPackage";
    /**
     * 是否清除记忆缓存
     */
    protected static final String EXTRA_CLEAR_BUFFER = "ClearBuffer";
    /**
     * 是否清除浏览记录
     */
    protected static final String EXTRA_CLEAR_TRACE = "ClearTrace";
    /**
     * 是否清除该次打开的文件缓存
     */
    protected static final String EXTRA_CLEAR_FILE = "ClearFile";
    /**
     * 已阅读的文件的百分比进度值；精度为小数点后2位
     */
    protected static final String EXTRA_VIEW_PROGRESS = "ViewProgress";
    /**
     * 是否自动跳转到上次退出时的位置
     */
    protected static final String EXTRA_AUTO_JUMP = "AutoJump";
    /**
     * 另存文件路径
     */
    protected static final String EXTRA_SAVE_PATH = "SavePath";
    /**
     * 已阅读的文件缩放比例值
     */
    protected static final String EXTRA_VIEW_SCALE = "ViewScale";
    /**
     * 已阅读文件的x/y轴偏移量值，该值为该文件以指定的缩放值来显示时实际像素值。
     */
    protected static final String EXTRA_VIEW_SCROLL_X = "ViewScrollX";
    protected static final String EXTRA_VIEW_SCROLL_Y = "ViewScrollY";
    /**
     * 关闭的文档路径
     */
    protected static final String EXTRA_CLOSE_FILE = "CloseFile";

    /**
     * 获取WPS包名
     *
     * @return WPS包名
     */
    public static String getWpsPackageName() {
        return WPS_PACKAGE_NAME;
    }
}

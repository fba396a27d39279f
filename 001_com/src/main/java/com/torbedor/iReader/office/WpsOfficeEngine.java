/*
 * Launches the external office viewer on a local file, using options collected through the
 * OfficeEngine setters. Each setter only stores a field. openDocument checks that the file exists
 * and packs the mode, broadcast, clearing, auto-jump and optional save-path options into an extras
 * bundle under OfficeConstants keys. It then builds an explicit view intent for the viewer's
 * preview activity, with a URI suited to the Android version, and starts it. The fields persist
 * between calls, so options set for one document carry over to the next until they are changed.
 */
package com.torbedor.iReader.office;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import java.io.File;

/**
 * WPS作为Office引擎实现类
 * 
 */
public class WpsOfficeEngine implements OfficeEngine {
    /**
     * 打开模式
     */
    private int openMode = MODE_NORMAL;
    /**
     * 是否发送保存广播
     */
    private boolean sendSaveBroad = false;
    /**
     * 是否发送关闭广播
     */
    private boolean sendCloseBroad = false;
    /**
     * 包名
     */
    private String thirdPackage = "";
    /**
     * 是否清除记忆缓存
     */
    private boolean clearBuffer = false;
    /**
     * 是否清除浏览记录
     */
    private boolean clearTrace = false;
    /**
     * 是否清除该次打开的文件缓存
     */
    private boolean clearFile = false;
    /**
     * 已阅读的文件的百分比进度值；精度为小数点后2位
     */
    private float viewProgress = 0f;
    /**
     * 是否自动跳转到上次退出时的位置
     */
    private boolean autoJump = false;
    /**
     * 另存文件路径
     */
    private String savePath = "";
    /**
     * 已阅读的文件缩放比例值
     */
    private float viewScale = 1f;
    /**
     * 已阅读文件的x轴偏移量值
     */
    private int viewScrollX = 0;
    /**
     * 已阅读文件的y轴偏移量值
     */
    private int viewScrollY = 0;
    /**
     * 当前要打开的文档路径
     */
    private String filePath = "";
    /**
     * 上下文
     */
    private final Context context;

    /**
     * 构造方法
     * 
     * @param context
     */
    public WpsOfficeEngine(Context context) {
        this.context = context;
    }

    /**
     * 设置打开模式 {@link MODE_NORMAL} {@link MODE_READ_ONLY}
     * {@link MODE_READ_MODE} {@link MODE_SAVE_ONLY}
     * 
     * @param mode
     */
    @Override
    public void setOpenMode(int mode) {
        // Stored as the raw code; toOpenModeName turns it into the viewer's mode string only when
        // the intent is built.
        openMode = mode;
    }

    /**
     * 设置是否保存完文档后需要发送广播
     * 
     * @param sendSaveBroad
     */
    @Override
    public void setSendSaveBroad(boolean sendSaveBroad) {
        this.sendSaveBroad = sendSaveBroad;
    }

    /**
     * 设置关闭完文档后是否需要发送广播
     * 
     * @param sendCloseBroad
     */
    @Override
    public void setSendCloseBroad(boolean sendCloseBroad) {
        // OfficeManager.openFile turns this on so that the close broadcast reaches
        // OfficeCloseReceiver.
        this.sendCloseBroad = sendCloseBroad;
    }

    /**
     * 设置包名
     * 
     * @param thirdPackage
     */
    @Override
    public void setThirdPackage(String thirdPackage) {
        this.thirdPackage = thirdPackage;
    }

    /**
     * 设置清除记忆缓存
     * 
     * @param clearBuffer
     */
    @Override
    public void setClearBuffer(boolean clearBuffer) {
        this.clearBuffer = clearBuffer;
    }

    /**
     * 设置清除浏览记录
     * 
     * @param clearTrace
     */
    @Override
    public void setClearTrace(boolean clearTrace) {
        this.clearTrace = clearTrace;
    }

    /**
     * 设置清除该次打开的文件缓存
     * 
     * @param clearFile
     */
    @Override
    public void setClearFile(boolean clearFile) {
        this.clearFile = clearFile;
    }

    /**
     * 设置已阅读的文件的百分比进度值
     * 
     * @param viewProgress 进度值
     */
    @Override
    public void setViewProgress(float viewProgress) {
        this.viewProgress = viewProgress;
    }

    /**
     * 设置是否自动跳转到上次退出时的位置
     * 
     * @param autoJump
     */
    @Override
    public void setAutoJump(boolean autoJump) {
        this.autoJump = autoJump;
    }

    /**
     * 设置另存文件路径
     * 
     * @param savePath 文件路径
     */
    @Override
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * 设置已阅读的文件缩放比例值(100表示原始大小; 200表示2倍大小)
     * 
     * @param viewScale 缩放比例值
     */
    @Override
    public void setViewScale(int viewScale) {
        // Converts the integer percentage to a factor: 100 gives 1.0 and 150 gives 1.5; dividing
        // by 100f keeps the fraction that integer division would drop.
        this.viewScale = viewScale / 100f;
    }

    /**
     * 设置x轴偏移量值
     * 
     * @param scrollX x轴偏移值
     */
    @Override
    public void setViewScrollX(int scrollX) {
        viewScrollX = scrollX;
    }

    /**
     * 设置y轴偏移量值
     * 
     * @param scrollY y轴偏移值
     */
    @Override
    public void setViewScrollY(int scrollY) {
        viewScrollY = scrollY;
    }

    /**
     * 打开文档
     * 
     * @param filePath 文件路径
     * @return 布尔值 true 已启动WPS打开文档，但是不代表打开成功；false WPS未启动
     */
    @Override
    public boolean openDocument(String filePath) {
        this.filePath = filePath;
        boolean isLaunch = false;
        File file = new File(this.filePath);

        // A missing file returns false before any intent is built, so nothing is launched.
        if (file == null || !file.exists()) {//如果文件不存在
            return isLaunch;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The mode travels as its name, for example MODE_READ_MODE becomes "ReadMode".
        bundle.putString(OfficeConstants.EXTRA_OPEN_MODE, toOpenModeName(openMode));
        bundle.putBoolean(OfficeConstants.EXTRA_SEND_SAVE_BROAD, sendSaveBroad);
        bundle.putBoolean(OfficeConstants.EXTRA_SEND_CLOSE_BROAD, sendCloseBroad);
        bundle.putString(OfficeConstants.EXTRA_THIRD_PACKAGE, thirdPackage);
        bundle.putBoolean(OfficeConstants.EXTRA_CLEAR_BUFFER, clearBuffer);
        bundle.putBoolean(OfficeConstants.EXTRA_CLEAR_TRACE, clearTrace);
        bundle.putBoolean(OfficeConstants.EXTRA_CLEAR_FILE, clearFile);
        bundle.putBoolean(OfficeConstants.EXTRA_AUTO_JUMP, autoJump);

        // The save path is added only when it is non-empty, so the default empty string leaves the
        // key out entirely.
        if (!TextUtils.isEmpty(savePath)) {
            bundle.putString(OfficeConstants.EXTRA_SAVE_PATH, savePath);
        }
        // Needed when the fallback below starts the viewer from a Context that is not an Activity,
        // which Android only allows with a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 打开文件浏览
        intent.setAction(Intent.ACTION_VIEW);
        // An explicit component targets the viewer's preview activity, so no chooser appears, and
        // a viewer that is not installed shows up as ActivityNotFoundException.
        intent.setClassName(OfficeConstants.getWpsPackageName(), OfficeConstants.WPS_PREVIEW_ACTIVITY);
        //适配7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0及以上系统添加该属性
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri;
            try {
                apkUri = FileProvider.getUriForFile(context, "com.vellelor.xincao.kuaidiankanshu.provider", file);
                intent.setData(apkUri);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // getUriForFile throws this when the file lies outside the provider's configured
                // paths; the launch is abandoned and false is returned.
                return isLaunch;
            }
        } else {
            // Older releases accept a plain file URI.
            intent.setData(Uri.fromFile(file));
        }
        intent.putExtras(bundle);

        try {
            // Starting from the current activity with request code 8464 lets that activity receive
            // a result; without one, the engine's own context starts the viewer.
            if (APP.getCurrActivity() != null) {
                APP.getCurrActivity().startActivityForResult(intent, 8464);
            } else {
                context.startActivity(intent);
            }
            // Reached only if the start call did not throw, so true means the viewer was launched,
            // not that the document opened.
            isLaunch = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

        return isLaunch;
    }

    /**
     * Maps a MODE_ code to the viewer's mode name; MODE_NORMAL and any unrecognised value both
     * give "Normal".
     */
    private String toOpenModeName(int openMode) {
        String name = "Normal";

        switch (openMode) {
            case MODE_NORMAL:
                break;
            case MODE_READ_ONLY:
                name = "ReadOnly";
                break;
            case MODE_READ_MODE:
                name = "ReadMode";
                break;
            case MODE_SAVE_ONLY:
                name = "SaveOnly";
                break;
        }

        return name;
    }
}

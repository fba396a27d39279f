/*
 * Collects crashes for the app as a process-wide default uncaught-exception handler. init must run
 * first: it stores the context, optionally keeps the previous default handler and points crash
 * logs at the log directory. On a crash the throwable is always saved through CrashCollectConfig;
 * threads registered through wrapIgnoreThread stop there. Otherwise the handler checks whether it
 * runs in the main process: other processes stop a fixed set of services and kill themselves,
 * while the main process records the crash state and hands the throwable to the kept handler.
 */
package com.torbedor.iReader.crashcollect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taobao.accs.ChannelService;
import com.umeng.message.UmengIntentService;
import com.umeng.message.UmengMessageIntentReceiverService;
import com.torbedor.ad.AdService;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.AppLaunchRecorder;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.service.NotificationService;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.CrashDataCleaner;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.service.AbsGrayService;
import com.torbedor.nocket.service.NocketService;

import io.yunba.android.core.YunBaService;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

/**
 * crash采集
 */
public class CrashHandler implements UncaughtExceptionHandler
{
    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance;
    private Context context;
    /**
     * Stays null when init is told to ignore errors, and then the main process does no cleanup and
     * nothing is passed on after recording.
     */
    private UncaughtExceptionHandler defaultHandler;
    /**
     * Ids of threads whose crashes are recorded but not otherwise handled; duplicates are allowed
     * and harmless for contains.
     */
    private List<Long> ignoredThreadIds = new ArrayList<Long>();

    private CrashHandler()
    {
    }

    public static CrashHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (CrashHandler.class)
            {
                if (instance == null)
                {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     * 
     * @param context
     */
    public void init(Context context, boolean isNeedIgnoreError)
    {
        this.context = context;
        if (!isNeedIgnoreError)
        {
            // Kept before replacing the default so the main-process branch can chain to the
            // previous handler.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        CrashCollectConfig.logDir = PATH.getLogDir();
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex)
    {
        // Recording comes first so every crash is saved, including ones on ignored threads and
        // ones whose later steps throw.
        recordCrash(ex);
        // 被忽略的线程只记录crash，不再继续处理
        if (thread != null && ignoredThreadIds.contains(thread.getId()))
        {
            return;
        }
        // Starts as true, so if the process lookup throws or finds no entry for this pid, the
        // crash is treated as a main-process crash.
        boolean isMainProcess = true;
        try
        {
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
            String pkgName = IreaderApplication.getInstance().getPackageName();
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo ra : run)
            {
                if (ra.pid == pid)
                {
                    // The main process is the one whose name equals the package name; any other
                    // name, such as a service process, counts as secondary.
                    if (!ra.processName.equals(pkgName))
                    {
                        isMainProcess = false;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        if (!isMainProcess)
        { // 非主进程中，停止各服务并结束当前进程
            try
            {
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AdService.class));


                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), YunBaService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), ChannelService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengIntentService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengMessageIntentReceiverService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NotificationService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NocketService.class));
                if (Build.VERSION.SDK_INT > 18)
                {
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AbsGrayService.AbsGrayInnerService.class));
                }
                if (Build.VERSION.SDK_INT >= 21)
                {/** 停止保活服务 */
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), KeepAliveService.class));
                }
                // Killing the process ends handling here; if any earlier stop call throws, the
                // kill is skipped and control reaches the main-process check, which is false, so
                // nothing more happens.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        if (isMainProcess && defaultHandler != null)
        {
            try
            {
                AppLaunchRecorder.record(1);
            }
            catch (Throwable ignored)
            {
            }
            ReadDuration.finishAllOnCrash();
            BEvent.exit(1);
            PluginManager.onCrash(context);
            CrashDataCleaner.clean(context);
            // Called last so launch, reading-time, event, plugin and data cleanup all finish
            // before the previous handler takes over.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 
     * @param throwable 堆栈推入
     */
    public static void throwCustomCrash(Throwable throwable)
    {
        // Wraps the throwable with a marker message so recorded custom crashes can be told apart;
        // nothing is thrown, it is only saved.
        Throwable wrapThowable = new Throwable("DEBUGt_CRASH", throwable);
        instance.recordCrash(wrapThowable);
    }

    /**
     * 
     * @param throwable 堆栈推入
     */
    public static void throwNativeCrash(Throwable throwable)
    {
        // Saves the throwable unchanged without running any of the uncaught-exception steps.
        instance.recordCrash(throwable);
    }

    /**
     * 记录crash信息
     * 
     * @param ex
     */
    private void recordCrash(Throwable ex)
    {
        if (ex != null)
        {
            try
            {
                // Any failure while saving is printed and swallowed so that crash handling can
                // continue.
                CrashCollectConfig.saveCrash(context, ex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void wrapIgnoreThread(Thread thread)
    {
        if (thread != null)
        {
            ignoredThreadIds.add(thread.getId());
            // Setting this handler on the thread itself makes its crashes reach uncaughtException,
            // where the id match stops after recording.
            thread.setUncaughtExceptionHandler(this);
        }
    }
}

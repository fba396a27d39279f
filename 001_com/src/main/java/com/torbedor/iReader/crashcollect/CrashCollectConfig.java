/*
 * Writes one crash report per call: saveCrash gathers the throwable's text and stack trace plus
 * app, build and account details into a CrashInfo and writes its JSON to a new file under logDir.
 * Until logDir is set nothing is written and null is returned.
 */
package com.torbedor.iReader.crashcollect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * crash采集配置：crash文件的目录和后缀，服务端下发配置的typeCode；每个crash存为一个JSON文件（CrashInfo）
 */
public class CrashCollectConfig
{
    public static final String TYPE_CODE = "crashData";
    public static final String CRASH_SUFFIX = ".crash";

    public static String logDir;

    /**
     * synchronized so two crashing threads never run this at once; ex must be non-null, context
     * may be null, and any directory or write failure is thrown to the caller.
     */
    public static synchronized File saveCrash(Context context, Throwable ex) throws Exception
    {
        if (logDir == null)
        {
            return null;
        }
        CrashInfo info = new CrashInfo();
        info.id = UUID.randomUUID().toString();
        info.errorMsg = ex.toString();
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        info.otherMsg = sw.toString();
        info.clientVersion = Device.APP_UPDATE_VERSION;
        info.systemVersion = Build.VERSION.RELEASE;
        info.phoneModel = Build.MODEL;
        info.romName = Build.MANUFACTURER;
        info.clientSource = Device.CHANNEL_ID;
        info.channelId = Device.channelId;
        // Locale.US keeps the digits ASCII whatever the device locale.
        info.crashTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        if (context != null)
        {
            info.packageName = context.getPackageName();
            try
            {
                PackageInfo pi = context.getPackageManager().getPackageInfo(info.packageName, 0);
                info.versionName = pi.versionName;
                info.versionCode = String.valueOf(pi.versionCode);
            }
            catch (Exception ignore)
            {
            }
        }
        try
        {
            // Throwable is caught so a failing account lookup cannot stop the crash from being
            // saved.
            info.userId = Account.getInstance().getUserName();
        }
        catch (Throwable ignore)
        {
        }
        File dir = new File(logDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        // The name is the current millis, an underscore and the first 8 characters of the UUID,
        // e.g. 1234567890123_3f2a9c1b.crash, so names start with the time.
        File file = new File(dir, System.currentTimeMillis() + "_" + info.id.substring(0, 8) + CRASH_SUFFIX);
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            fos.write(String.valueOf(info.toJson()).getBytes("UTF-8"));
        }
        finally
        {
            fos.close();
        }
        return file;
    }
}

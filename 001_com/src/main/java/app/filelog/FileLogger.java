/*
 * Copies error, info and warning messages to logcat and appends them to a fixed file on external
 * storage, but only after setEnabled(true). The file is opened on the first logged message,
 * replacing any earlier file, and all log calls share it through a static handle. The three log
 * methods are static synchronized, so writes from different threads don't interleave within a
 * line.
 */
package app.filelog;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileLogger {
    /**
     * Starts false, so nothing is logged until setEnabled(true) is called.
     */
    private static boolean enabled = false;
    private static boolean initialized = false;
    static RandomAccessFile logFile;

    public FileLogger() {

    }

    public static void openLogFile() {
        // initialized is set before opening, so a failed open is not retried and logFile stays
        // null. The log methods then write only to logcat.
        if(initialized) return;

        initialized = true;
        File file = new File("/mnt/sdcard/vlog.txt");
        if(file.exists()) {
            file.delete();
        }

        try {
            // In rws mode each update writes the content and metadata synchronously to the device.
            logFile = new RandomAccessFile(file.getAbsolutePath(), "rws");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    public synchronized static void logError(String tag, String msg){
        if(!enabled) return;
        // Empty or null messages are logged as the text Null.
        if(TextUtils.isEmpty(msg)) {
            msg = "Null";
        }
        openLogFile();
        Log.e(tag, msg);

        try {
            if(logFile == null) return;

            // Seeking to the current length appends each line at the end of the file.
            logFile.seek(logFile.length());
            String logMsg = timestamp() + "/" + "err:" + tag + "\t" + msg+"\n";
            logFile.write(logMsg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized static void logInfo(String tag, String msg){
        if(!enabled) return;
        if(TextUtils.isEmpty(msg)) {
            msg = "Null";
        }
        openLogFile();
        Log.v(tag, msg);
        try {
            if(logFile == null) return;

            logFile.seek(logFile.length());
            String logMsg = timestamp() + "/" + "info:" + tag + "\t" + msg+"\n";
            logFile.write(logMsg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized static void logWarn(String tag, String msg){
        if(!enabled) return;
        if(TextUtils.isEmpty(msg)) {
            msg = "Null";
        }

        openLogFile();
        Log.w(tag, msg);
        try {
            if(logFile == null) return;

            logFile.seek(logFile.length());
            String logMsg = timestamp() + "/" + "warn:" + tag + "\t" + msg+"\n";
            logFile.write(logMsg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String timestamp() {
        // A new formatter is built on each call. The pattern gives month and day, then hours on a
        // 12-hour clock, minutes and seconds.
        SimpleDateFormat logTimeFormat = new SimpleDateFormat("MMdd hh:mm:ss");
        return logTimeFormat.format(new Date(System.currentTimeMillis()));
    }
}

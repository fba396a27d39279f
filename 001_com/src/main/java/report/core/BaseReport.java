/*
 * Builds one report from a string map plus attached files. build() fixes the report directory and
 * archive path under the work dir, fills shared account and device values into the map, lets the
 * subclass attach files through attachFiles(), writes the map as info.json and queues it for
 * deletion, then zips all attachments into a single ".iz" archive. Attachments live in a map from
 * file to a delete-after-zip flag, and their summed size is capped at MAX_ZIP_SIZE. The map passed
 * to the constructor is filled in place and returned.
 */
package report.core;

import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceInfoHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReport {
    //====================上报公共=================================
    public static final String USER_ID_KEY = "user_id";
    public static final String DEVICE_ID_KEY = "device_id";
    public static final String APP_VERSION_KEY = "app_version";
    public static final String NETWORK_KEY = "network";
    public static final String CHANNEL_ID_KEY = "channel_id";
    public static final String APP_PLATFORM_KEY = "app_platform";
    public static final String SCENE_KEY = "scene";
    public static final String SCENE_REASON_KEY = "scene_reason";
    public static final String SCENE_REASON_CODE_KEY = "scene_reason_code";
    public static final String ERROR_MSG_KEY = "error_msg";
    public static final String BOOK_ID_KEY = "book_id";
    public static final String TS_KEY = "ts";
    public static final String MODEL_NUMBER_KEY = "model_number";
    public static final String ANDROID_RELEASE_KEY = "android_release";
    //====================================================================================
    private static final String ZIP_SUFFIX = ".iz";
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, checked in addFileDeleteAfter against the running total
     * of accepted attachments.
     */
    private static final long MAX_ZIP_SIZE = 4 * 1024 * 1024;

    /**
     * Keys are files or directories to zip, and the value says whether deleteTempFiles removes
     * that file after a successful archive. The map is created by the first accepted attachment.
     */
    private ArrayMap<File, Boolean> attachments;

    protected String reportDir;
    private String zipPath;
    private ReportField reportField;
    protected Map<String, String> reportData;
    private String userMessage;
    /**
     * Sum of the sizes of accepted attachments, kept only so addFileDeleteAfter can enforce the
     * cap.
     */
    private long totalSize;

    /**
     * Both arguments must be non-null. Otherwise neither is stored, reportData stays null, and
     * putParam, fillCommonParams and writeInfoFile all do nothing.
     */
    public BaseReport(ReportField field, Map<String, String> data) {
        if (data != null && field != null) {
            reportData = data;
            this.reportField = field;
        }
    }

    public abstract Severity getSeverity();

    public abstract void attachFiles();

    /**
     * Uses put, so any caller value under the same keys is overwritten. book_id is blanked here,
     * so a subclass that needs it puts it back from attachFiles(), which build() calls afterwards.
     */
    private void fillCommonParams(Map<String, String> data) {
        if (data != null) {
            data.put(USER_ID_KEY, Account.getInstance().getUserName());
            data.put(DEVICE_ID_KEY, DeviceInfoHelper.getUtdid(APP.getAppContext()));
            data.put(APP_VERSION_KEY, Device.APP_UPDATE_VERSION);
            data.put(NETWORK_KEY, "" + DeviceInfor.getNetAndApnType(APP.getAppContext()));
            data.put(CHANNEL_ID_KEY, Device.CHANNEL_ID);
            data.put(APP_PLATFORM_KEY, "501603");
            data.put(BaseReport.SCENE_KEY, "" + reportField.getCode());
            data.put(MODEL_NUMBER_KEY, "" + DeviceInfor.mModelNumber);
            data.put(ANDROID_RELEASE_KEY, "" + Build.VERSION.RELEASE);
            data.put(BOOK_ID_KEY, "");
            data.put(TS_KEY, "" + System.currentTimeMillis());
        }
    }

    /**
     * Adds scene_message to the map itself, so it also appears in the map build() returns. Relies
     * on reportDir being set by build(). info.json is registered after the subclass attachments,
     * so it only gets into the archive if the size cap still has room.
     */
    private void writeInfoFile(Map<String, String> data) {
        if (data != null) {
            try {
                data.put("scene_message", reportField.getValue());
                final String infoPath = reportDir + File.separator + "info.json";
                File infoFile = new File(infoPath);
                if (!infoFile.exists()) {
                    infoFile.createNewFile();
                }
                JSONObject jsonObject = new JSONObject();
                Iterator it = data.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry) it.next();
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
                FILE.writeFile(jsonObject.toString().getBytes(), infoFile.getAbsolutePath());
                addFileDeleteAfter(infoFile, true);
            } catch (JSONException e) {
                LOG.e("JSONException", e);
            } catch (IOException e) {
                LOG.e("IOException", e);
            }
        }
    }

    /**
     * A top-level directory contributes its children under an entry prefix of the directory name,
     * and deeper directories recurse in addToZip. Missing files are skipped. Returns null when
     * there is no path or no attachment.
     */
    protected File compressFiles() {
        File file = null;
        if (zipPath != null && attachments != null && !attachments.isEmpty()) {
            ZipOutputStream zipOutputStream = null;
            try {
                file = new File(zipPath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                zipOutputStream = new ZipOutputStream(new FileOutputStream(file));
                Iterator iterator = attachments.entrySet().iterator();
                Set<File> keySet = attachments.keySet();
                for (File f : keySet) {
                    if (f.exists()) {
                        if (f.isDirectory()) {
                            File[] files = f.listFiles();
                            for (File thirdFile : files) {
                                addToZip(zipOutputStream, thirdFile, f.getName() + File.separator);
                            }
                        } else {
                            addToZip(zipOutputStream, f, "");
                        }
                    }
                }
                // Temp files are deleted only after a complete archive. On any exception the
                // partial archive is deleted, null is returned and the flagged files are kept.
                zipOutputStream.finish();
                deleteTempFiles();
            } catch (Exception e) {
                if (file != null) {
                    file.delete();
                    file = null;
                }
                LOG.e("compressFile::" + e);
            } finally {
                Util.close(zipOutputStream);
            }
        }
        return file;
    }

    /**
     * Copies each plain file in 1024-byte chunks into an entry named targetDir plus the file name.
     * For a directory, each child is added with the directory name appended to the prefix.
     * Example: attaching the directory "logs" that holds "a/b.txt" yields the entry "logs/a/b.txt"
     * where the separator is "/".
     */
    private static void addToZip(ZipOutputStream zipOutput, File file, String targetDir) throws Exception {
        final int SIZE = 1024;
        InputStream inputStream = null;
        if (file.isDirectory() == false) {
            byte[] b = new byte[SIZE];
            inputStream = new FileInputStream(file);
            zipOutput.putNextEntry(new ZipEntry(targetDir + file.getName()));
            int len = 0;
            while ((len = inputStream.read(b)) != -1) {
                zipOutput.write(b, 0, len);
            }
            zipOutput.closeEntry();
            inputStream.close();
        } else {
            //递归继续处理
            File[] filesArray = file.listFiles();
            for (File fileSec : filesArray) {
                addToZip(zipOutput, fileSec, targetDir + file.getName() + File.separator);
            }
        }
    }

    private void deleteTempFiles() {
        if (attachments != null && !attachments.isEmpty()) {
            Iterator iterator = attachments.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<File, Boolean> entry = (Map.Entry) iterator.next();
                if (entry.getValue().booleanValue()) {
                    entry.getKey().delete();
                }
            }
        }
    }

    public void addFile(File file) {
        addFileDeleteAfter(file, false);
    }

    /**
     * Null or missing files are ignored. Example: with 3 MiB already accepted, a 2 MiB file lifts
     * the total to 5 MiB, which is over the cap, so it is left out and the total is reduced by its
     * length again.
     */
    public void addFileDeleteAfter(File file, boolean deleteAfterCompress) {
        if (file != null && file.exists()) {
            if (attachments == null) {
                attachments = new ArrayMap<File, Boolean>();
            }
            totalSize += FILE.getFileSize(file);
            if (totalSize <= MAX_ZIP_SIZE) {
                attachments.put(file, deleteAfterCompress);
            } else {
                totalSize -= file.length();
                LOG.d("文件过大...");
            }
        }
    }

    public void putParam(String key, String value) {
        if (reportData != null) {
            reportData.put(key, value);
        }
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String s) {
        userMessage = s;
    }

    public String getZipPath() {
        return zipPath;
    }

    /**
     * Order matters: the directory and zipPath must exist before writeInfoFile and compressFiles
     * use them, and attachFiles() runs after fillCommonParams so subclass params overwrite the
     * shared ones. The archive path depends only on the user name and device id, so each build
     * rewrites the same file. The archive is not returned, so callers read getZipPath().
     */
    public final Map<String, String> build() {
        reportDir = PATH.getWorkDir() + "report";
        FILE.createDir(reportDir);
        zipPath = reportDir + java.io.File.separator + Account.getInstance().getUserName() + "_" +
                DeviceInfoHelper.getUtdid(APP.getAppContext()) + ZIP_SUFFIX;
        fillCommonParams(reportData);
        attachFiles();
        writeInfoFile(reportData);
        compressFiles();
        return reportData;
    }
}

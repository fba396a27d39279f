/*
 * Receives books uploaded over wifi as a multipart request and stores them in the book directory.
 * execute gives the request parser a NocketApp callback: shouldReject refuses files larger than
 * the usable external storage, openOutputStream streams each file part to a fresh .tmp name, and
 * onProgress records whether all bytes arrived. processFiles then runs on a background thread,
 * renaming each temp file to its final name or unpacking a .zyepubzip archive, and posts a success
 * broadcast on the main thread for each file. The response carries errorCode and errorMsg as
 * shouldReject last set them.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.wifi.http.EmotPackCache;
import com.torbedor.iReader.wifi.http.FileItemHeaders;
import com.torbedor.iReader.wifi.http.NocketApp;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UploadFile extends AbsAction {

    private static final String TAG = "UploadFile";
    public static final String TMP_SUFFIX = ".tmp";
    /**
     * Returned as the response code when a file's Content-length exceeds the usable space.
     */
    public static int NO_SPACE_CODE = 100;//存储空间不足导致传书失败
    public static String NO_SPACE_MESSAGE = "接收设备内存不足，导致传书失败";

    /**
     * errorCode and errorMsg are set only in shouldReject; when no header parses they keep their
     * earlier values, which are 0 and null on a fresh instance.
     */
    private int errorCode;
    private String errorMsg;
    /**
     * One flag for the whole request, overwritten by each onProgress call and read later by the
     * background thread for every item.
     */
    private boolean transferComplete;//传书数据是否完整

    @Override
    public ActionResponse execute(String uri, HttpContext context) throws Exception {

        List<EmotPackCache> fileItems = context.getRequestParser().parseFileItems(new NocketApp() {
            @Override
            public boolean shouldReject(FileItemHeaders headers) {
                if (headers != null) {
                    // A missing or non-numeric header makes parseLong throw, and the catch lets
                    // the file through. Example: a 50 MB file against 20 MB of usable space is
                    // rejected with code 100.
                    String fileSize = headers.getHeader("Content-length");
                    try {
                        long dataLen = Long.parseLong(fileSize);
                        File sdcard = Environment.getExternalStorageDirectory();
                        long totalSpace = sdcard.getUsableSpace();
                        if (dataLen > totalSpace) {
                            //存储空间不足直接拒绝传输该文件
                            errorCode = NO_SPACE_CODE;
                            errorMsg = NO_SPACE_MESSAGE;
                            return true;
                        }

                        // An accepted part resets the error to the action defaults, code 0 and
                        // "success".
                        errorCode = code;
                        errorMsg = message;
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                return false;
            }

            @Override
            public OutputStream openOutputStream(EmotPackCache emotPackCache) throws Exception {
                // Form fields get a null stream; only file parts are written to disk.
                if (!emotPackCache.isFormField()) {
                    String fileFullName = emotPackCache.getName();
                    // Example: a client name "docs/Book.txt" gives fileFullName "Book.txt",
                    // fileName "Book" and suffix ".txt"; the name must contain a dot for these
                    // substrings to work.
                    fileFullName = fileFullName.substring(emotPackCache.getName().lastIndexOf(File.separator) + 1);
                    String fileName = fileFullName.substring(0, fileFullName.lastIndexOf("."));
                    emotPackCache.suffix = fileFullName.substring(fileFullName.lastIndexOf("."), fileFullName.length());
                    File savePath = new File(PATH.getBookDir());
                    if (!savePath.exists()) {
                        savePath.mkdirs();
                    }


                    // Tries Book.txt, then Book(1).txt, Book(2).txt and so on. A candidate is
                    // taken only when neither it nor its temp twin (Book.tmp, Book(1).tmp) exists,
                    // so an upload still in progress keeps its name reserved; the data goes to the
                    // .tmp file and processFiles restores the suffix later.
                    int index = 0;
                    while (true) {
                        String absoluteName = "";
                        if (index == 0) {
                            absoluteName = savePath.getAbsolutePath() + File.separator + fileFullName;
                        } else if (index != 0) {
                            absoluteName = savePath.getAbsolutePath() + File.separator + fileName + "(" + index + ")" + emotPackCache.suffix;
                        }

                        if (!new File(absoluteName).exists() && !new File(absoluteName.substring(0, absoluteName.lastIndexOf(".")) + TMP_SUFFIX).exists()) {
                            emotPackCache.saveFile = new File(absoluteName.substring(0, absoluteName.lastIndexOf(".")) + TMP_SUFFIX);
                            return new FileOutputStream(emotPackCache.saveFile);
                        }
                        index++;
                    }
                }
                return null;
            }

            @Override
            public void onProgress(long readBytes, long totalBytes, int items) {
                // Equal byte counts mark the transfer complete; a later call with fewer bytes read
                // sets it back to false.
                transferComplete = readBytes == totalBytes;
            }
        });

        // The client's InetAddress text is passed on as the device extra of the success broadcast.
        processFiles(fileItems, context.getSocket().getInetAddress().toString());
        // The response is built at once, while file post-processing continues on the background
        // thread.
        ActionResponse response = new ActionResponse<>();
        response.code = errorCode;
        response.msg = errorMsg;
        return response;
    }

    private void processFiles(final List<EmotPackCache> fileItems, final String address) {
        if (fileItems == null || fileItems.isEmpty()) {
            return;
        }

        // Renaming, unzipping and deleting run off the caller's thread; the logged time is
        // cumulative from the thread's start.
        new Thread() {
            public void run() {
                long timeStare = SystemClock.uptimeMillis();
                for (EmotPackCache cache : fileItems) {
                    File file = cache.saveFile;

                    if (transferComplete) {
                        String clientFileName = "";
                        // Archive route: the folder is named after the client file name without
                        // extension under bookDir/zyepub, so "Novel.zyepubzip" maps to
                        // bookDir/zyepub/Novel. An existing folder is deleted first unless the
                        // name is empty, "." or "..", the archive is unpacked only if
                        // entriesInsideDir accepts every entry, and the temp file is removed in
                        // either case.
                        if (!cache.isFormField() && cache.suffix.equals(".zyepubzip")) {

                            String result = PATH.getBookDir() + File.separator + "zyepub";
                            String zypubPath = cache.getName();
                            zypubPath = zypubPath.substring(zypubPath.lastIndexOf(File.separator) + 1);
                            zypubPath = zypubPath.substring(0, zypubPath.lastIndexOf("."));
                            File zypubFolder = new File(result + File.separator + zypubPath);
                            if (zypubFolder.exists() && !zypubPath.isEmpty() && !zypubPath.equals(".") && !zypubPath.equals("..")) {
                                FILE.deleteDirectory(zypubFolder);
                            }
                            if (entriesInsideDir(cache.saveFile, result)) {
                                ZipUtil.unzip(cache.saveFile, result);
                            }
                            if (cache.saveFile != null) {
                                cache.saveFile.delete();
                            }
                            // The first .zyepub file found inside the folder becomes the reported
                            // file and client file name.
                            File[] files = zypubFolder.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.getAbsolutePath().endsWith(".zyepub");
                                }
                            });
                            if (files != null && files.length > 0) {
                                file = files[0];
                                clientFileName = file.getName();
                            }
                        } else {
                            // Plain route: the temp name keeps its stem and gets the original
                            // suffix back, so bookDir/Book(1).tmp becomes bookDir/Book(1).txt, and
                            // the raw uploaded name is sent on as the client file name.
                            if (file.getAbsolutePath().endsWith(TMP_SUFFIX)) {
                                String tmpNameWithPrefix = file.getAbsolutePath();
                                String destName = PATH.getBookDir() + File.separator + FILE.getNameNoPostfix(cache.saveFile.getAbsolutePath()) + cache.suffix;
                                FILE.rename(tmpNameWithPrefix, destName);
                                file = new File(destName);
                                clientFileName = cache.getName();
                            }
                        }

                        if (file != null) {
                            // The title in the broadcast is the final file name without its
                            // extension.
                            String fileName = FILE.getNameNoPostfix(file.getAbsolutePath());
                            sendSuccessBroadcast(address, clientFileName, file.getAbsolutePath(), fileName);
                        }


                    } else {
                        // 传输没有完成必须要把文件删掉
                        FILE.delete(file.getAbsolutePath());
                    }
                    LOG.I(TAG, "processsFile " + (SystemClock.uptimeMillis() - timeStare));
                }
            }
        }.start();

    }

    /**
     * Resolves every entry against destDir as a canonical path and returns false as soon as one
     * lands outside it; the separator in the prefix test stops a sibling such as .../zyepub2
     * passing for a base of .../zyepub. Any error while opening or reading the zip also gives
     * false, so the archive is then not unpacked.
     */
    private static boolean entriesInsideDir(File zip, String destDir) {
        ZipFile zipFile = null;
        try {
            String base = new File(destDir).getCanonicalPath();
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String target = new File(destDir, entries.nextElement().getName()).getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the main looper: records a "send_success" event, then broadcasts
     * ACTION_WIFI_RECEIVE_FILE through ActionManager, with the absolute path in the "file" extra
     * and the extension-less title in "fileName".
     */
    private void sendSuccessBroadcast(final String address, final String clientFileName, final String fileName, final String title) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                EventMapData data = new EventMapData();
                data.page_type = "transfer_wifi";
                data.page_name = "wifi传书";
                data.cli_res_type = "send_success";
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                arrayMap.put("source", "1"); // 1、wifi传书
                data.ext = arrayMap;
                Util.clickEvent(data);

                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
                intent.putExtra("device", address);
                intent.putExtra("file", fileName);
                intent.putExtra("fileName", title);
                intent.putExtra("clientFileName", clientFileName);
                ActionManager.sendBroadcast(intent);
            }
        });

    }
}

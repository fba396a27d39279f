/*
 * Uploads log files in batches. A subclass lists the pending files, and each pass first deletes
 * files older than the reserve period. The pass then packs files that fit the size limit into one
 * zip at a fixed path and posts the zip through HttpPoster.postMessage. When a post returns 200,
 * the zip is deleted and, after a pause, packZip builds and uploads the next batch from the same
 * list. This nests packZip and uploadZip calls until the list is empty or a step fails. The files
 * list is shared state: cleanExpiredFiles and packZip both remove entries from it, and packed
 * files leave the list but stay on disk.
 */
package logupload;

import android.text.format.DateFormat;

import com.torbedor.iReader.Platform.FileUtil2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * configure sets the URL, topic, zip path and reserve days that uploadPending relies on.
 */
public abstract class LogZipUploader {

    /**
     * 抽象方法，外部实现，返回文件列表
     */
    protected abstract List<File> getPendingFiles();

    private String url;
    private String topic;
    protected long messageSize;
    private int uploadIntervalMs;// 上传休眠时间间隔
    /**
     * Working list for one pass; entries are removed as files expire or are packed, and the chain
     * of batches ends when it is empty.
     */
    private List<File> files;
    protected long sizeLimit;// 每个zip包大小
    private int reserveDays;// 文件过期的天数

    private String zipPath;

    /**
     * uploadSpaceTime becomes the pause in milliseconds between consecutive zip uploads, and a
     * reserveDays of 0 or less turns off expiry cleanup.
     */
    public void configure(String topic, String url, long msgSize, int uploadSpaceTime, String dstZipPath,
                          int reserveDays) {
        this.url = url;
        messageSize = msgSize;// 消息总大小限制
        uploadIntervalMs = uploadSpaceTime;// 上传间隔
        sizeLimit = 0;
        zipPath = dstZipPath;
        this.reserveDays = reserveDays;// 文件保存天数
        this.topic = topic;
    }

    protected void uploadPending() {
        try {
            // getPendingFiles is called once per pass, and every batch in that pass is taken from
            // the list it returned.
            files = getPendingFiles();
            // Expired files are deleted before packing, so they are neither zipped nor uploaded.
            cleanExpiredFiles();
            packZip(zipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //上传zip文件
    private void uploadZip(String dstZipPath) {
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            // The whole zip is read into memory in 4096-byte chunks, because postMessage takes the
            // message as one byte array.
            final File zipFile = new File(dstZipPath);
            if (zipFile.exists()) {
                baos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(new FileInputStream(zipFile));

                byte[] buf = new byte[4096];
                int readcount = 0;
                while ((readcount = bis.read(buf, 0, buf.length)) > 0) {
                    baos.write(buf, 0, readcount);
                }
                // Nothing is sent for an empty zip or a blank URL; the zip then stays on disk and
                // no further batch runs in this pass.
                if (baos.size() > 0 && !FileUtil2.isEmpty(url)) {
                    HttpPoster channel = new HttpPoster();
                    int statu = channel.postMessage(topic, url, baos.toByteArray());
                    // Any other code, including 0 for a failed send, leaves the zip in place and
                    // ends the pass, with that batch's files already off the list.
                    if (statu == HttpURLConnection.HTTP_OK) {
                        boolean deleteRet = zipFile.exists() || zipFile.length() <= 0;
                        if (deleteRet) {
                            zipFile.delete();
                        }

                        //上传成功
                        if (files != null && !files.isEmpty()) {
                            // Each successful batch nests one more packZip and uploadZip call on
                            // the stack; an interrupted sleep lands in the catch below and ends
                            // the pass.
                            Thread.sleep(uploadIntervalMs);
                            packZip(dstZipPath);
                        }
                    }
                }

            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure while closing one still lets the
            // other close.
            try {
                if (baos != null)
                    baos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (bis != null)
                    bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 对文件进行Zip打包上传
     */
    private void packZip(String dstZipPath) {
        // Takes files from the front of the list while the running total stays within sizeLimit,
        // and stops at the first file that would exceed it. A file larger than sizeLimit on its
        // own is skipped. For example, with a limit of 100 and sizes 40, 50 and 30, only the
        // first two are packed.
        try {
            int size = files == null ? 0 : files.size();
            if (size == 0) {//没有需要上传的日志文件
                return;
            }

            List<File> tmps = new ArrayList<File>();
            File tmpFile = null;
            long maxFileSize = sizeLimit;
            long sumFileSize = 0;
            // Chosen files are collected here and removed after the loop, because removing during
            // the indexed loop would shift the indices under the fixed size bound.
            ArrayList<File> deleteFile = new ArrayList<File>();
            for (int i = 0; i < size; i++) {
                tmpFile = files.get(i);
                if (tmpFile.length() > maxFileSize) {
                    continue;
                }
                sumFileSize = sumFileSize + tmpFile.length();
                if (sumFileSize > maxFileSize) {
                    break;
                }
                tmps.add(tmpFile);
                deleteFile.add(tmpFile);
            }
            // 把deleteFile中文件从files移除
            int deleteNum = deleteFile.size();
            // Files leave the list before zipping, so if zipping or the upload fails they are not
            // retried in this pass.
            for (int i = 0; i < deleteNum; i++) {
                File deleteF = deleteFile.get(i);
                files.remove(deleteF);
            }
            // If no file fits the limit, nothing is packed and the run ends with files still
            // pending.
            if (tmps == null || tmps.size() == 0) {
                return;
            }
            // Removes a zip left at this path, for example by an upload that did not return 200,
            // before the new batch is written.
            File file = new File(dstZipPath);
            if (file.exists()) {
                file.delete();
            }

            FileUtil2.zipFiles(tmps, dstZipPath);
            file = new File(dstZipPath);
            // The upload runs only when zipFiles produced a non-empty file; otherwise the pass
            // ends here.
            if (file.exists() && file.length() > 0) {
                uploadZip(dstZipPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A yyyyMMdd string read as an int equals year*10000 + month*100 + day, so comparing the ints
     * orders dates by calendar day.
     */
    private int toDateInt(long time) {
        return Integer.parseInt(android.text.format.DateFormat.format("yyyyMMdd", new Date(time)).toString());
    }

    private int getTodayDate() {
        return Integer.parseInt(android.text.format.DateFormat.format("yyyyMMdd", new Date()).toString());
    }

    // 清理过期日志文件
    private void cleanExpiredFiles() {
        int fileSize = files == null ? 0 : files.size();
        // 存储天数设置
        if (reserveDays > 0 && fileSize != 0) {
            // The comparison works in whole days, with time of day dropped on both sides. With
            // reserveDays 3, a file last modified on day D is deleted by the first pass on day D+3
            // or later.
            int todayDate = getTodayDate();
            File expiredFile = null;
            int expiredDate = 0;
            ArrayList<File> deleteFile = new ArrayList<File>();
            for (int i = 0; i < fileSize; i++) {
                expiredFile = files.get(i);
                // Adds the reserve days on the calendar, so month and year boundaries are
                // handled, then compares the resulting yyyyMMdd integer with today.
                Calendar expiredCal = Calendar.getInstance();
                expiredCal.setTimeInMillis(expiredFile.lastModified());
                expiredCal.add(Calendar.DAY_OF_MONTH, reserveDays);
                expiredDate = toDateInt(expiredCal.getTimeInMillis());
                if (expiredDate <= todayDate) {
                    if (expiredFile.exists()) {
                        expiredFile.delete();
                        deleteFile.add(expiredFile);
                    }
                }
            }
            //把deleteFile中文件从fileList移除
            fileSize = deleteFile.size();
            // Removal waits until after the loop, for the same index reason as in packZip.
            for (int i = 0; i < fileSize; i++) {
                File deleteF = deleteFile.get(i);
                files.remove(deleteF);
            }
        }
    }
}

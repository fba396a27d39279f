/*
 * Runs one upload pass over the behavior log directory. First it loads the names of files that
 * could not be deleted earlier, stored in SPHelperTemp under a key that depends on the scene. It
 * then scans the directory, deleting expired, empty or unreadable files and sorting the rest into
 * .sjbd cache files and .iz zip archives. Leftover archives are uploaded one by one; only when
 * there are none is a size-limited batch of cache files zipped (decrypted unless plain caching is
 * on), its sources deleted and the archive uploaded. Each upload is a length-prefixed POST, and
 * after a success another pass is requested from BEvent unless the config's listener stops it.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logupload.TopicNames;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader implements Runnable {

    /**
     * Filled by scanLogDir and prepareUploadFile: archives left from earlier passes, eligible
     * cache files, and the batch chosen for the next archive.
     */
    private List<File> zipFiles, uploadFiles, uploadTempFiles;
    /**
     * Scene-specific preference key; with scene 3 it becomes "deleteFailfiles3", and a scene of 0
     * or less keeps the base key.
     */
    private String spKey = "deleteFailfiles";
    /**
     * Comma-joined names of files whose deletion failed, persisted under spKey so that later scans
     * skip them.
     */
    private String deleteFailRaw;
    private List<String> deleteFailNames;

    /**
     * Defaults to 5120 bytes; cache files smaller than this are not uploaded.
     */
    private long minFileSize = 5 * 1024;

    private EventConfig config;

    public EventUploader() {
    }

    /**
     * The config, when given, decides the preference key, the minimum file size, the log path, the
     * topic and the listener used for the whole pass.
     */
    public EventUploader(EventConfig config) {
        this.config = config;
        if (config != null) {
            if (config.getScene() > 0) {
                spKey += config.getScene();
            }
            minFileSize = config.getMinFileSize();
        }
    }

    @Override
    public void run() {
        boolean hasLeaveFile;
        boolean hasUploadFile;

        // check logPath valid
        deleteFailRaw = SPHelperTemp.getInstance().getString(spKey, "");
        // A stored value such as "a.sjbd,b.iz" becomes a two-name list that scanLogDir checks
        // before accepting a file.
        if (!StringUtil.isEmpty(deleteFailRaw)) {
            String[] deleteFailNamesArr = deleteFailRaw.split(",");
            if (deleteFailNamesArr != null && deleteFailNamesArr.length > 0) {
                deleteFailNames = Arrays.asList(deleteFailNamesArr);
            }
        }
        File dir;
        // Must resolve to the same directory EventQueue writes to, otherwise its cache files are
        // never found.
        if (config == null || TextUtils.isEmpty(config.getLogPath())) {
            dir = new File(BEvent.sLogPath);
        } else {
            dir = new File(config.getLogPath());
        }
        LOG.dRealtime(config, "realtime2 EventUploader run mConfig: " + config + " logPath: " + dir);
        if (!dir.exists() || !dir.isDirectory()) {
            LOG.dRealtime(config, "realtime2 EventUploader run dir invalid, so return");
            return;
        }
        // Scanning deletes files and fills the zipFiles and uploadFiles lists as a side effect.
        scanLogDir(dir);
        hasLeaveFile = zipFiles != null && !zipFiles.isEmpty();
        LOG.dRealtime(config, "realtime2 EventUploader run hasLeaveFile: " + hasLeaveFile);
        // Leftover archives take priority, and a new batch is built only in a pass that found
        // none, so at most one new archive is created per pass.
        if (hasLeaveFile) {
            for (File file : zipFiles) {
                LOG.d("have leveFile::" + file.getName());
                uploadZipFile(file, false);
            }
        } else {
            hasUploadFile = uploadFiles != null && !uploadFiles.isEmpty();
            LOG.dRealtime(config, "realtime2 EventUploader run hasUploadFile: " + hasUploadFile);
            if (hasUploadFile) {
                prepareUploadFile();
            }
        }

    }

    /**
     * 根据文件大小进行分批
     */
    private void prepareUploadFile() {
        LOG.d("prepareUploadFile...");
        LOG.dRealtime(config, "prepareUploadFile...");
        // fileSize is a running total. With a limit of 100 and files of 60, 30 and 50 bytes, the
        // totals are 60, 90 and 140, so the first two are batched and the loop stops at the third.
        long fileSize = 0;
        if (uploadTempFiles == null) {
            uploadTempFiles = new ArrayList<File>();
        }
        for (File file : uploadFiles) {
            fileSize += file.length();
            // The isEmpty check always admits the first file, even when it alone exceeds
            // singleUploadSize, so a batch is never empty.
            if (fileSize > RepairConfig.singleUploadSize && !uploadTempFiles.isEmpty()) {
                // 累计大小超过上限
                break;
            }
            LOG.d("mUploadTempFiles add::" + file.getName());
            uploadTempFiles.add(file);
        }
        // zipUploadFiles deletes the batched source files and returns null on failure, and
        // uploadZipFile ignores a null archive.
        File zipFile = zipUploadFiles();
        uploadZipFile(zipFile, true);
    }


    /**
     * Callers never need to check the result: every outcome goes to the config listener or
     * schedules another pass, and the archive is deleted on success and on JSON or I/O errors.
     */
    private void uploadZipFile(File zipFile, boolean invalidFile) {
        LOG.dRealtime(config, "realtime2 uploadZipFile");
        // Skips null, missing or empty archives, which covers a failed zipUploadFiles.
        if (zipFile == null || !zipFile.exists() || zipFile.length() <= 0) {
            return;
        }
        HttpRequester behaviorHelper = null;
        ByteArrayOutputStream bos = null;
        BufferedInputStream inputStream = null;
        try {
            int networkType = Device.getNetType();
            // When Device.getNetType returns -1, the archive is left on disk and is found again as
            // a leftover .iz file in a later pass.
            if (networkType == -1) {
                if (config != null && config.getUploadListener() != null) {
                    config.getUploadListener().handleUploadFailure();
                }
                return;
            }
            behaviorHelper = new HttpRequester(1);
            bos = new ByteArrayOutputStream();
            inputStream = new BufferedInputStream(new FileInputStream(zipFile));
            byte[] buf = new byte[4096];
            int count = 0;
            // The whole archive is read into memory, because it has to be hashed and
            // length-prefixed before sending.
            while ((count = inputStream.read(buf, 0, buf.length)) > 0) {
                bos.write(buf, 0, count);
            }
            String topic;
            if (config == null || TextUtils.isEmpty(config.getTopic())) {
                topic = TopicNames.USER_BEHAVIOR_TOPIC;
            } else {
                topic = config.getTopic();
            }
            LOG.dRealtime(config, "realtime2 uploadZipFile mConfig: " + config +
                    " scene: " + (config != null ? config.getScene() : 0) + " topic: " + topic);

            // The body carries the topic and the MD5 of the archive bytes, followed by the bytes
            // themselves; see encodeEntity for the layout.
            byte[] postData = buildPostEntry(topic, bos.toByteArray());
            behaviorHelper.setEntity(postData);
            HttpResponse response = behaviorHelper.post(URL.URL_BEHAVIOR_UPLOAD);
            // Success needs both HTTP 200 and a JSON body whose "code" is 0; a missing code counts
            // as -1 and therefore as failure.
            if (response != null && response.statusCode == 200) {
                String strResp = response.body;
                JSONObject json = new JSONObject(strResp);
                int code = json.optInt("code", -1);
                LOG.dRealtime(config, "realtime2 uploadZipFile code： " + code + " zipFile: " + zipFile);
                if (code == 0) {
                    // success
                    LOG.d("uploadZipFile success");
                    deleteZipFile(zipFile);
                    // A listener returning true from onUploadSuccess ends the chain here;
                    // otherwise another pass is scheduled to handle the remaining files.
                    if (config != null && config.getUploadListener() != null && config.getUploadListener().onUploadSuccess()) {
                        return;
                    }

                    BEvent.trigUploadTimer(RepairConfig.messageSize, 2, config);
                } else {
                    LOG.e("uploadZipFile fail because of return code is not zero");
                    if (config != null && config.getUploadListener() != null) {
                        config.getUploadListener().handleUploadFailure();
                    }
                }
            } else {
                // The archive is kept, so the next pass retries it as a leftover.
                LOG.dRealtime(config, "realtime2 uploadZipFile fail because of HTTP code is not 200");
                if (config != null && config.getUploadListener() != null) {
                    config.getUploadListener().handleUploadFailure();
                }
            }
        } catch (JSONException e) {
            // A response body that is not valid JSON still deletes the archive. Another pass
            // follows unless handleUploadFailure returns true.
            deleteZipFile(zipFile);
            LOG.e("uploadZipFile fail because of JSONException");
            if (config != null && config.getUploadListener() != null && config.getUploadListener().handleUploadFailure()) {
                return;
            }
            BEvent.trigUploadTimer(RepairConfig.messageSize, 2, config);
        } catch (FileNotFoundException e) {
            // A missing or unreadable archive is deleted and reported to the listener, with no
            // pass scheduled.
            deleteZipFile(zipFile);
            LOG.e("uploadZipFile fail because of FileNotFoundException");
            if (config != null && config.getUploadListener() != null) {
                config.getUploadListener().handleUploadFailure();
            }
        } catch (IOException e) {
            deleteZipFile(zipFile);
            LOG.e("uploadZipFile fail because of IOException");
            LOG.E("http", e.getMessage());
            if (config != null && config.getUploadListener() != null) {
                config.getUploadListener().handleUploadFailure();
            }
        } catch (Exception e) {
            // Any other exception keeps the archive for a later pass.
            LOG.e("uploadZipFile fail because of Exception", e);
            if (config != null && config.getUploadListener() != null) {
                config.getUploadListener().handleUploadFailure();
            }
        } finally {
            FILE.close(bos);
            FILE.close(inputStream);
        }
    }

    /**
     * When deletion fails, the name is appended to the persisted list so that scanLogDir ignores
     * the file from then on; the active cache file name is never recorded.
     */
    private void deleteZipFile(File zipFile) {
        if (zipFile != null && zipFile.exists()) {
            boolean deleteSuccess = zipFile.delete();
            String record_file = "mob_analysis.sjbd";
            // Recording mob_analysis.sjbd would make scans skip the file EventQueue keeps writing
            // to.
            if (!deleteSuccess && !zipFile.getName().equals(record_file)) {
                // 累加记录删除失败的文件名
                deleteFailRaw = StringUtil.isEmpty(deleteFailRaw) ? zipFile.getName() : (deleteFailRaw + "," + zipFile.getName());
                SPHelperTemp.getInstance().setString(spKey, deleteFailRaw);
            }
        }
    }

    /**
     * Names the archive with a random UUID and the .iz suffix so that scanLogDir treats it as a
     * leftover if its upload does not finish.
     */
    private File zipUploadFiles() {
        File zipFile = null;
        ZipOutputStream zout = null;
        try {
            String zipFileName;
            if (config == null || TextUtils.isEmpty(config.getLogPath())) {
                zipFileName = BEvent.sLogPath + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            } else {
                zipFileName = config.getLogPath() + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            }
            zipFile = new File(zipFileName);
            zipFile.createNewFile();
            zout = new ZipOutputStream(new FileOutputStream(zipFile));
            // 将需要添加的文件流数据写入

            for (int i = 0; i < uploadTempFiles.size(); i++) {
                File uploadTempFile = uploadTempFiles.get(i);
                // A batched file that vanished since the scan is silently skipped, so the archive
                // can hold fewer entries than the batch.
                if (uploadTempFile.exists()) {
                    // 获得文件数据流
                    ZipEntry zipEntry = new ZipEntry(uploadTempFile.getName());
                    FileInputStream inputStream = new FileInputStream(uploadTempFile);
                    DecryptInputStream decryptStream = new DecryptInputStream(inputStream);

                    zout.putNextEntry(zipEntry);
                    int len = 0;
                    byte[] b = new byte[4096];
                    // Must match the flag EventQueue used when writing, otherwise the entry holds
                    // encrypted or misdecoded bytes.
                    if (RepairConfig.PLAIN_CACHE_ENABLED) {
                        while ((len = inputStream.read(b)) != -1) {
                            zout.write(b, 0, len);
                        }
                    } else {
                        while ((len = decryptStream.read(b)) != -1) {
                            zout.write(b, 0, len);
                        }
                    }
                    zout.closeEntry();
                    if (RepairConfig.PLAIN_CACHE_ENABLED) {
                        inputStream.close();
                    } else {
                        decryptStream.close();
                    }

                }
            }
            zout.finish();
        } catch (Exception e) {
            // On any error the partial archive is deleted and null is returned, which
            // uploadZipFile treats as nothing to send.
            if (zipFile != null) {
                zipFile.delete();
                zipFile = null;
            }
            LOG.e("compressFile::" + e);
        } finally {
            Util.close(zout);
            // Runs in finally, so the batched source files are deleted whether or not the archive
            // was built.
            clearUploadTempFiles();
        }
        return zipFile;
    }

    /**
     * 编码post参数
     *
     * @param topic 主题
     * @param message 消息数据
     */
    private byte[] buildPostEntry(String topic, byte[] message)
            throws IOException {
        // The MD5 covers only the archive bytes, not the parameter string.
        return encodeEntity("topic=" + topic + "&messageMD5=" + MD5.getMD5(message), message);
    }

    /**
     * 编码post参数
     *
     * @param params 参数串
     * @param message 消息数据
     */
    private byte[] encodeEntity(String params, byte[] message) throws IOException {
        // Layout: a 4-byte length of the parameter bytes, the parameter bytes, a 4-byte length of
        // the message, then the message.
        byte[] paramBytes = params.getBytes();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(intToBytes(paramBytes.length));
        bout.write(paramBytes);
        bout.write(intToBytes(message.length));
        bout.write(message);
        return bout.toByteArray();
    }

    /**
     * 将int转为4字节长的byte数组
     */
    private byte[] intToBytes(int value) {
        // Big-endian: 300 becomes the bytes 0x00, 0x00, 0x01, 0x2C.
        byte[] src = new byte[4];
        src[0] = (byte) (value >>> 24);// 最高位，无符号右移。
        src[1] = (byte) (value >>> 16);// 次高位，无符号右移。
        src[2] = (byte) (value >>> 8); // 次低位，无符号右移。
        src[3] = (byte) value; // 最低位
        return src;
    }

    /**
     * 打包后删除原始文件
     */
    private void clearUploadTempFiles() {
        // Runs after every zip attempt. It goes through deleteZipFile, so files that cannot be
        // removed end up in the skip list instead of being zipped again.
        if (uploadTempFiles == null || uploadTempFiles.isEmpty()) {
            return;
        }
        for (File uploadTempFile : uploadTempFiles) {
            deleteZipFile(uploadTempFile);
        }
    }

    private void scanLogDir(File parent) {
        // The array returned by listFiles is ignored; the filter's side effects on the lists and
        // on disk are what matter.
        parent.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                boolean accepted = false;
                // 如果文件长时间没有上传成功，那么删掉当前文件。
                int day = DeviceInfoHelper.getDateNumber(file.lastModified());
                //获取当前的日期
                int currentDay = DeviceInfoHelper.getDateNumber(-1L);
                // 超过保留天数后，当前文件不再上传，而是直接删除
                if (day + RepairConfig.reserveDays <= currentDay) {
                    // Reached when the file's date number plus RepairConfig.reserveDays is at most
                    // today's; with reserveDays 3, a file from day 10 is deleted from day 13 on.
                    file.delete();
                } else if (file.length() > 0 && file.canRead()) {
                    String fileName = file.getName();
                    // This also matches the active mob_analysis.sjbd, so it can be batched too
                    // once it reaches minFileSize.
                    if (fileName.endsWith(".sjbd") && !fileName.endsWith(".iz")) {
                        if (uploadFiles == null) {
                            uploadFiles = new ArrayList<File>();
                        }
                        // 当文件长度大于 阈值，而且文件不再错误日志列表中，那么可以添加到当前文件列表中
                        if (file.length() >= minFileSize && (deleteFailNames == null || !deleteFailNames.contains(fileName)))
                            uploadFiles.add(file);
                        // Small or skip-listed cache files are still marked accepted but not
                        // added, so they wait until they grow or expire.
                        accepted = true;
                    } else if (fileName.endsWith(".iz") && (deleteFailNames == null || !deleteFailNames.contains(fileName))) {
                        if (zipFiles == null) {
                            zipFiles = new ArrayList<File>();
                        }
                        zipFiles.add(file);
                    }
                } else {
                    // 删除空的或读取不了的文件
                    file.delete();
                }
                // Only the side effects matter; accepted only decides whether listFiles puts the
                // file in an array that is discarded.
                return accepted;
            }
        });
    }

}

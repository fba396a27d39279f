/*
 * Fetches the list of downloadable files for one type over HTTP and turns each entry into a
 * FileDownloadInfor. requestList builds the URL by appending the type number to the base URL, plus
 * a mode flag when automatic, and parseResult runs from the channel callback on event 5. Every
 * accepted entry is registered with FileDownloadManager, but only entries passing the auto filter
 * are returned through FileListListener with code 5. A failed request or parse reports code 0 with
 * a null list. Each request replaces the stored channel, and cancel stops only the latest one.
 */
package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DownloadPathUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListLoader {
    private HttpChannel channel;
    private FileListListener listener;

    public FileListLoader(FileListListener listener) {
        this.listener = listener;
    }

    /**
     * Only the most recent channel is cancelled; a callback already delivered has already reached
     * the listener.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
    }

    public void requestList(int fileType) {
        requestList(fileType, false);
    }

    public void requestList(int fileType, boolean isAuto) {
        String baseUrl = URL.URL_FILE_DOWNLOAD_LIST;
        requestList(baseUrl, fileType, isAuto);
    }

    public void requestList(String baseUrl, int fileType) {
        requestList(baseUrl, fileType, false);
    }

    /**
     * Type 0 returns with no callback at all. The type number is concatenated directly onto
     * baseUrl, so baseUrl must end exactly where that value belongs.
     */
    public void requestList(String baseUrl, int fileType, boolean isAuto) {
        if (fileType == 0) {
            return;
        }
        String url;

        if (isAuto) {
            url = URL.appendURLParam(baseUrl + fileType + "&mode=slient");
        } else {
            url = URL.appendURLParam(baseUrl + fileType);
        }
        channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpManager, int eventType, Object object) {
                // 0：请求失败，5：收到返回数据
                switch (eventType) {
                case 0:
                    if (listener != null) {
                        listener.onResult(MSG_FAIL, null);
                    }
                    break;
                case 5:
                    parseResult((String) object, isAuto);
                    break;
                default:
                    break;
                }
            }
        });
        channel.get2(url);
    }

    /**
     * A missing Type, ShowName, FileName or DownloadUrl makes getInt or getString throw. That
     * aborts the whole list with a failure, although earlier entries have already been added to
     * FileDownloadManager.
     */
    private void parseResult(String result, boolean isAuto) {
        try {
            ArrayList<FileDownloadInfor> aList = new ArrayList<FileDownloadInfor>();
            JSONObject obj = new JSONObject(result);

            JSONArray array = obj.getJSONArray("Result");
            int len = array == null ? 0 : array.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                object.optInt("Hidden", 0);
                int type = object.getInt("Type");
                int ver = object.optInt("ver", 0);
                String showName = object.getString("ShowName");
                String fileName = object.getString("FileName");
                String imageUrl = object.optString("ImageUrl", "");
                String url = object.getString("DownloadUrl");
                String introduce = object.optString("Introduce", "");
                String crc = object.optString("Crc", "");
                String limit = object.optString("LowLimitVersion", "");
                String size = object.optString("Size", "");
                String category = object.optString("Category", "");
                String previewImg = object.optString("PreviewImg");
                boolean force = (1 == object.optInt("Forced")) ? true : false;;
                // One specific ShowName always gets a fixed file name, whatever FileName the
                // server sent.
                if (!TextUtils.isEmpty(showName) && "方正悠黑".equals(showName)) {
                    fileName = "FZYouH.ttf";
                }
                // Entries whose file name is not a bare name are skipped. Skins, type 2, also need
                // a bare show name, because it becomes part of the unzip path.
                if (!isPlainName(fileName) || (type == 2 && !isPlainName(showName))) {
                    continue;
                }
                String filePathName = DownloadPathUtil.getFilePath(fileName);
                FileDownloadInfor property = new FileDownloadInfor(type, filePathName, 0, url, imageUrl, fileName, size,
                        limit, crc, introduce, ver, showName, true, null, category, previewImg);
                // Fonts, types 1 and 7, are marked status 4 when the downloaded file exists. Skins
                // are marked status 4 when either the download or the extracted zy.skin exists.
                if (type == 1 || type == 7) {
                    if (FILE.isExist(filePathName)) {
                        property.mDownload_INFO.downloadStatus = 4;
                    }
                } else if (type == 2) {
                    String checkPathName = FileDownloadConfig.getSkinUnzipDstPath(showName)
                            + File.separator + "zy.skin";
                    if (FILE.isExist(filePathName) || FILE.isExist(checkPathName)) {
                        property.mDownload_INFO.downloadStatus = 4;
                    }
                }
                property.mAutoDownload = force;

                FileDownloadManager.getInstance().add(property);

                // This reduces to !isAuto || mAutoDownload, so in automatic mode only forced
                // entries are returned, though all entries were registered above.
                if (!isAuto || (isAuto && property.mAutoDownload)) {
                    aList.add(property);
                }
            }

            if (listener != null) {
                listener.onResult(MSG_SUCCESS, aList);
            }

        } catch (Exception e) {
            if (listener != null) {
                listener.onResult(MSG_FAIL, null);
            }
        }
    }

    /**
     * Rejects null, ".", ".." and any name containing a backslash. new File(name).getName() equals
     * name only when there is no path separator, so "a/b.ttf" gives "b.ttf" and is rejected.
     */
    private static boolean isPlainName(String name) {
        return name != null && !".".equals(name) && !"..".equals(name)
                && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }

    /**
     * Result codes passed to FileListListener. They reuse the HTTP failure and data event numbers
     * handled in requestList.
     */
    private static final int MSG_FAIL = 0;
    private static final int MSG_SUCCESS = 5;

    public interface FileListListener {
        public void onResult(int handler, ArrayList<FileDownloadInfor> aList);
    }

}

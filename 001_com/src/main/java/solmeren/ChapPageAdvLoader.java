/*
 * Fetches the chapter-page ads for one book and injects them into the reader's layout core.
 * loadAdv runs on a pool thread. With a network it requests the ad list, encrypts and caches the
 * reply body on disk, and processes it; without a network, or when the request fails, it decrypts
 * and processes the cached copy. Processing downloads each missing ad image and fills a
 * raw-resource template with the image path and link, writing one file per ad. Then, on the
 * current handler's thread, it inserts that file into each listed chapter and reloads the page.
 */
package solmeren;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.AesCipher;
import com.torbedor.iReader.tools.FILE;
import app.util.TemplateUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ChapPageAdvLoader {
    private int bookId;
    private LayoutCore layoutCore;

    public ChapPageAdvLoader(LayoutCore layoutCore, int bookId) {
        this.layoutCore = layoutCore;
        this.bookId = bookId;
    }

    /**
     * Returns at once; all work, including network and file access, happens on the pool thread.
     */
    public void loadAdv() {
        LOG.D("chapad2", "loadChapterAdv start---------");
        ThreadPoolHelper.submit(new Runnable() {
            @Override
            public void run() {
                boolean hasNetwork = NetworkUtil.isNetworkAvailable();
                LOG.D("chapad2", "loadChapterAdv hasNetwork: " + hasNetwork);
                if (hasNetwork) {
                    requestAdv(bookId);
                } else {
                    loadCachedAdv();
                }
            }
        });
    }

    /**
     * Does nothing when there is no cache file, when decryption throws, or when it yields empty
     * text.
     */
    private void loadCachedAdv() {
        String adConfPath = PATH.getChapPageAdvConfPath(bookId);
        String sourceStr = FILE.read(adConfPath);
        LOG.D("chapad2", "loadChapterCacheAdv adConfPath: " + adConfPath);
        LOG.D("chapad2", "loadChapterCacheAdv sourceStr: " + sourceStr);
        String decyptStr = null;
        if (!TextUtils.isEmpty(sourceStr)) {
            try {
                String key = getKey();
                decyptStr = AesCipher.decrypt(sourceStr, key);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        LOG.D("chapad2", "loadChapterCacheAdv decyptStr: " + decyptStr);
        if (!TextUtils.isEmpty(decyptStr)) {
            ChapPageAdvList data = ChapPageAdvList.parseJson(decyptStr);
            processAdvs(data);
        }
    }

    /**
     * The reply arrives through httpListener rather than a return value. The bookId argument
     * builds the URL, while caching uses the field.
     */
    private void requestAdv(int bookId) {
        String url = URL.URL_CHAP_PAGE_ADVERTISE + "?bookID=" + bookId;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(httpListener);
        url = URL.appendURLParam(url);
        LOG.D("chapad2", "requestChapterAdv url: " + url);
        httpChannel.get2(url);
    }

    /**
     * Event 0 falls back to the cache and event 5 carries the reply; other events are ignored.
     */
    private HttpEventListener httpListener = new HttpEventListener() {

        @Override
        public void onHttpEvent(HttpClientBase absHttpChannel, int event, Object jsonObj) {

            switch (event) {
                case 0: // request failed
                    LOG.D("chapad2", "onHttpEvent request error data: " + jsonObj);
                    loadCachedAdv();
                    break;
                case 5: // request succeeded
                    LOG.D("chapad2", "onHttpEvent request ok data: " + jsonObj);
                    if (jsonObj != null && !TextUtils.isEmpty(jsonObj.toString())) {
                        ApiResponse netData = ApiResponse.parse(jsonObj.toString());
                        if (netData != null && netData.isSuccess()) {
                            // Only a successful reply with a body array is cached, so a failed or
                            // bodiless reply never overwrites the previous cache.
                            ChapPageAdvList chapPageAdv = ChapPageAdvList.parseArray(netData.body);
                            if (chapPageAdv != null) {
                                String sourceStr = netData.body.toString();
                                String key = getKey();
                                try {
                                    // The cache is written before processing, and an encryption
                                    // failure skips only the save, not the display.
                                    String enyptStr = AesCipher.encrypt(sourceStr, key);
                                    saveAdConf(enyptStr);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                processAdvs(chapPageAdv);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Synchronized, so overlapping loads walk their item lists one at a time. Items with an empty
     * image are skipped.
     */
    private synchronized void processAdvs(ChapPageAdvList data) {
        if (data == null || data.items == null || data.items.size() <= 0) {
            return;
        }


        for (int i = 0; i < data.items.size(); ++i) {

            final ChapPageAdvList.ChapPageAdvItem chapPageAdvItem = data.items.get(i);
            String advImage = chapPageAdvItem.image;

            if (TextUtils.isEmpty(advImage)) {
                continue;
            }

            final String dstPath = PATH.getChapPageAdvImagePath(bookId, advImage);
            boolean isExist = FILE.isExist(dstPath);
            LOG.D("chapad2", "processChapAdv isExist: " + isExist);
            // An image already on disk is used at once with imgIsExist true, which lets an
            // existing template file be reused.
            if (isExist) {
                updateAdvPage(chapPageAdvItem.adId, chapPageAdvItem.url, dstPath, chapPageAdvItem.chapIds, true);
            } else {
                // Downloads go to a .tmp name and are renamed only on event 7, so a partial file
                // is never taken as the finished image. A leftover .tmp file stops a new download
                // of that image.
                final String tmpPath = dstPath + ".tmp";
                HttpChannel httpChannel = new HttpChannel();
                httpChannel.setEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpClientBase absHttpChannel, int event, Object jsonObj) {
                        switch (event) {
                            case 0: // download failed
                                LOG.D("chapad2", "processChapAdv onHttpEvent load file error, jsonObj: " + jsonObj);
                                FILE.delete(tmpPath);
                                break;
                            case 7: // file saved
                                LOG.D("chapad2", "processChapAdv onHttpEvent load file done");
                                FILE.rename(tmpPath, dstPath);
                                updateAdvPage(chapPageAdvItem.adId, chapPageAdvItem.url, dstPath, chapPageAdvItem.chapIds, false);
                                break;
                            default:
                                break;
                        }

                    }
                });

                if (!FILE.isExist(tmpPath)) {
                    httpChannel.downloadFile(advImage, tmpPath);
                }
            }

        }
    }

    /**
     * Returns without effect when chaps is null or the template resource reads empty.
     */
    private void updateAdvPage(final int adId, final String adUrl, String savePath, final int[] chaps, boolean imgIsExist) {

        LOG.D("chapad2", "updateChapterPageAdv chaps: " + chaps);
        if (chaps == null) {
            return;
        }

        String source = null;

        InputStream in = null;
        try {
            in = APP.getAppContext().getResources().openRawResource(R.raw.chap_page_adv_template);
            source = Util.readString(in);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            Util.close(in);
        }

        if (TextUtils.isEmpty(source)) {
            return;
        }

        Map<String, String> map = buildParams(adId, adUrl, savePath);

        final String path = PATH.getChapPageAdvTemplatePath(bookId, adId);
        if (map != null) {
            String content = TemplateUtils.replaceParams(source, map);


            LOG.D("chapad2", "updateChapterPageAdv path: " + path);
            try {
                // Rewrites the template file when it is missing or the image was just downloaded;
                // otherwise the existing file is kept.
                if (!FILE.isExist(path) || !imgIsExist) {
                    FILE.writeFile(content.getBytes("utf-8"), path);
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        LOG.D("chapad2", "updateChapterPageAdv size: " + chaps.length);
        if (FILE.isExist(path)) {
            // Layout core calls are posted to the current handler's thread instead of running on
            // the pool or download thread.
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < chaps.length; ++i) {
                        // Each insertion gets its own id, adId times 10000 plus the chapter's
                        // index. For example, ad 3 in its third chapter (index 2) gives 30002; ids
                        // stay distinct while an ad lists fewer than 10000 chapters.
                        int adPathId = adId * 10000 + i;
                        insertAdv(path, chaps[i], adPathId);
                    }

                    if (layoutCore != null) {
                        layoutCore.reloadPage();
                    }
                }
            });
        }


    }

    /**
     * The content argument is the path of the written template file.
     */
    private void insertAdv(String content, int chapterId, int adId) {
        LOG.D("chapad2", "insertChapterPageAdv chapterId: " + chapterId + "" + adId);
        if (layoutCore != null) {
            layoutCore.insertRecomend(content, chapterId, adId);
        }

    }

    /**
     * Returns null for an empty image path, in which case updateAdvPage writes no template. The
     * keys are placeholder names replaced by TemplateUtils.replaceParams.
     */
    private Map<String, String> buildParams(int adId, String adUrl, String imagePath) {
        HashMap<String, String> map = null;
        if (!TextUtils.isEmpty(imagePath)) {
            map = new HashMap<String, String>();

            map.put("", "" + adId);

            map.put("href", adUrl);

            map.put("material-1", imagePath);
        }

        return map;
    }


    /**
     * The same key serves encryption in the listener and decryption in loadCachedAdv, so both
     * sides must obtain it here.
     */
    private String getKey() {
        String key = AesCipher.getKey("");
        return key;
    }


    /**
     * Writes the encrypted body to the per-book path that loadCachedAdv reads. Empty text is not
     * written, which keeps the previous cache.
     */
    private void saveAdConf(String json) {
        if (!TextUtils.isEmpty(json)) {
            String confPath = PATH.getChapPageAdvConfPath(bookId);
            try {
                LOG.D("chapad2", "saveAdConf confPath: " + confPath);
                FILE.writeFile(json.getBytes("utf-8"), confPath);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }


}

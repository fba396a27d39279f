/*
 * Keeps the editor's sticker packs in step across a local database, a server pack list and
 * unzipped files on disk, all through static state. refreshPacks loads cached packs into packList,
 * asks the server for packs changed after the newest cached updated_time, then asks which listed
 * packs are owned. A list response deletes files whose source url changed, saves packs and
 * stickers, reloads packList and downloads each pack zip. The listener hears onPacksChanged once
 * every started download has ended. The updating and assetRequesting flags turn away a second
 * request of each kind until the matching notify method clears them on the UI thread.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import emoticon.EmoticonDao;
import emoticon.EmoticonPackDao;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmotPackManager {

    /**
     * Appended to the zip path so a download lands in a temporary file, which is renamed to the
     * real path only once the download has finished and before unzipping.
     */
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Number of pack downloads still running. It is reset to 0 for each list response, raised per
     * started download and lowered by onPackDownloadEnd, with every change made inside UI-thread
     * runnables.
     */
    private static         int  pendingDownloads;

    /**
     * False while an ownership round is open. It goes true when no pack needs a request, or when
     * notifyAssetsLoaded gets a non-null list.
     */
    public static volatile boolean  assetsReady;
    /**
     * Set by fetchPackList and cleared only in notifyPacksChanged, so a list request made while
     * one is still open returns at once.
     */
    public static          boolean  updating;
    /**
     * Same guard for fetchPackAssets, cleared only in notifyAssetsLoaded.
     */
    private static         boolean  assetRequesting;
    /**
     * Packs with at least one sticker, rebuilt from the database by loadPacksWithStickers; null
     * when the pack table is empty. It is replaced whole after each save, and only the own field
     * of its elements is changed in place.
     */
    public volatile static List<EmotPackInfo> packList;

    /**
     * Soft reference to a single listener. Every callback checks both the reference and its target
     * for null, so a cleared listener just misses events.
     */
    public static SoftReference<EmotPackListener> listenerRef;

    /**
     * Entry point. Cached packs are read from the database only if packList is still null.
     * requestPackAssets then runs on packList as it stands, because the list request completes
     * later.
     */
    public static void refreshPacks() {
        // fetch last update time
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (packList == null) {
                    packList = EmotPackManager.loadPacksWithStickers();
                }

                // The ts sent is the largest updated_time among cached packs: packs at 100 and 250
                // give ts=250, and no packs give 0.
                long lastUpdatedTime = 0;

                if (packList != null && packList.size() > 0) {
                    for (EmotPackInfo packInfo : packList) {
                        if (packInfo.updated_time > lastUpdatedTime) {
                            lastUpdatedTime = packInfo.updated_time;
                        }
                    }
                }

                EmotPackManager.fetchPackList(lastUpdatedTime);
                EmotPackManager.requestPackAssets();
            }
        });
    }


    /**
     * Collects the packs whose is_free is 0 and asks the server about them. With none, the helper
     * is told at once and assetsReady goes true without any request.
     */
    protected static void requestPackAssets() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the packs are chosen, so readers wait until this round ends.
                assetsReady = false;
                List<EmotPackInfo> lstPackInfo = null;
                if (packList != null && packList.size() > 0) {
                    for (EmotPackInfo packInfo : packList) {
                        if (packInfo.is_free == 0) {
                            if (lstPackInfo == null)
                                lstPackInfo = new ArrayList<EmotPackInfo>();
                            lstPackInfo.add(packInfo);
                        }
                    }
                }

                if (lstPackInfo == null) {
                    ZyEditorHelper.updateAssetFinish();
                    assetsReady = true;
                } else {
                    EmotPackManager.fetchPackAssets(lstPackInfo);
                }
            }
        });
    }


    /**
     * Sets own to 1 on the pack with this id, stores it and rebuilds packList so sticker lists
     * match stored data. The loop keeps walking the old list, so every pack with that id is
     * handled and the listener hears onPackOwned once per match. A negative id or a null packList
     * does nothing.
     */
    public static void markPackOwned(int packId) {
        if (packId > -1 && packList != null) {
            for (EmotPackInfo packInfo : packList) {
                if (packId == packInfo.id) {
                    packInfo.own = 1;
                    EmoticonPackDao.getInstance().update(packInfo);

                    // update and fetch again. do a new complete query
                    packList = EmotPackManager.loadPacksWithStickers();

                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onPackOwned(packId);
                    }
                }
            }
        }
    }


    // load packs with full sticker info
    private static ArrayList<EmotPackInfo> loadPacksWithStickers() {
        // Each sticker is appended to every pack whose id equals its pack_id, in the order the DAO
        // returns the stickers.
        ArrayList<EmotPackInfo> lstPackInfo = EmoticonPackDao.getInstance().queryAll();
        if (lstPackInfo != null && lstPackInfo.size() > 0) {
            ArrayList<EmotInfo> lstEmotInfo = EmoticonDao.getInstance().queryAll();
            if (lstEmotInfo != null && lstEmotInfo.size() > 0) {
                for (EmotInfo emotInfo : lstEmotInfo) {
                    for (EmotPackInfo packInfo : lstPackInfo) {
                        if (emotInfo.pack_id == packInfo.id) {
                            if (packInfo.sticker_info == null) {
                                packInfo.sticker_info = new ArrayList<EmotInfo>();
                            }
                            packInfo.sticker_info.add(emotInfo);
                        }
                    }
                }
            }

            // Walks backwards so a removal does not shift indices still to visit. Packs left
            // without stickers are dropped, so the result may be empty, but it is null only when
            // no packs were stored.
            for (int i = lstPackInfo.size() - 1; i >= 0; i--) {
                if (lstPackInfo.get(i).sticker_info == null || lstPackInfo.get(i).sticker_info.size() == 0) {
                    lstPackInfo.remove(i);
                }
            }
        } else {
            lstPackInfo = null;
        }

        return lstPackInfo;
    }


    /**
     * Only one list request runs at a time. The body's "list" array is parsed into packs. A parse
     * failure or event type 0 gives the listener onPacksChanged(false), which also clears
     * updating.
     */
    private static void fetchPackList(long lastUpdatedTime) {
        if (updating)
            return;

        updating = true;

        String url = URL.URL_EDITOR_EMOT + "&ts=" + lastUpdatedTime;

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpClientBase absHttpChannel, int eventType, Object data) {
                switch (eventType) {
                    case 0: {
                        notifyPacksChanged(false);
                        break;
                    }

                    case 5: {
                        try {
                            String strResult = (String) data;
                            strResult = JsonUtil.extractBody(strResult);
                            final JSONObject jsonResult = new JSONObject(strResult);
                            final List<EmotPackInfo> tempLstPackInfo = JSON.parseArray(jsonResult.optJSONArray("list").toString(), EmotPackInfo.class);

                            // Runs on the callback thread and compares against the old packList
                            // before savePacks replaces it.
                            EmotPackManager.deleteChangedFiles(tempLstPackInfo);

                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        EmotPackManager.savePacks((ArrayList<EmotPackInfo>) tempLstPackInfo);
                                    } catch (Exception e) {
                                        // a failed save must not stop the downloads below
                                    }

                                    // Reset before any download starts, so the counter covers only
                                    // this response.
                                    EmotPackManager.pendingDownloads = 0;
                                    EmotPackManager.downloadPacks(tempLstPackInfo);

                                    // If no download started, the count stays 0 and the listener
                                    // is told here; otherwise the last onPackDownloadEnd tells it.
                                    // changed is true when the response listed any pack.
                                    if (pendingDownloads <= 0) {
                                        notifyPacksChanged(tempLstPackInfo != null && tempLstPackInfo.size() > 0);
                                    }
                                }
                            });


                        } catch (Exception e) {
                            notifyPacksChanged(false);
                        }
                        break;
                    }
                }
            }
        });


        httpChannel.get2(URL.appendURLParam(url));
    }


    /**
     * Sends the pack ids as a comma list: ids 3 and 7 give "3,7". Cutting the trailing comma needs
     * a non-empty list, which is checked first. The response is a JSON object keyed by pack id;
     * its "own" value is copied onto each pack and stored, and packs missing from it keep their
     * own value.
     */
    private static void fetchPackAssets(final List<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo == null || lstPackInfo.size() == 0)
            return;

        if (assetRequesting)
            return;

        assetRequesting = true;

        StringBuilder packIdBuiler = new StringBuilder();
        for (EmotPackInfo packInfo : lstPackInfo) {
            packIdBuiler.append(packInfo.id).append(",");
        }

        String packIds = packIdBuiler.toString();
        packIds = packIds.substring(0, packIds.length() - 1);

        String url = URL.URL_EDITOR_EMOT_ASSET + packIds;

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpClientBase absHttpChannel, int eventType, Object data) {
                switch (eventType) {
                    case 0: {
                        notifyAssetsLoaded(null);
                        break;
                    }

                    case 5: {
                        try {
                            String strResult = (String) data;
                            strResult = JsonUtil.extractBody(strResult);
                            final JSONObject jsonResult = new JSONObject(strResult);

                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    for (EmotPackInfo packInfo : lstPackInfo) {
                                        JSONObject jsonPackAsset = jsonResult.optJSONObject(String.valueOf(packInfo.id));
                                        if (jsonPackAsset != null) {
                                            packInfo.own = jsonPackAsset.optInt("own");
                                            EmoticonPackDao.getInstance().update(packInfo);
                                        }
                                    }

                                    ZyEditorHelper.updateAssetFinish();

                                    // Reloaded after ownership is stored, so packList carries the
                                    // new own values before the listener hears of them.
                                    packList = EmotPackManager.loadPacksWithStickers();

                                    notifyAssetsLoaded(lstPackInfo);

                                }
                            });


                        } catch (Exception e) {
                            // A failure clears assetRequesting through notifyAssetsLoaded(null)
                            // without setting assetsReady.
                            notifyAssetsLoaded(null);
                        }
                        break;
                    }
                }
            }
        });


        httpChannel.get2(URL.appendURLParam(url));
    }


    // delete cached pack icons and sticker files whose source url has changed
    private static void deleteChangedFiles(List<EmotPackInfo> newLstPackInfo) {
        // Nothing is deleted unless both the new list and packList have entries. Packs and
        // stickers are matched by id. An icon file goes when the pack's icon string differs, and a
        // sticker file goes when its sticker_url differs, so the new image is fetched later.
        if (newLstPackInfo != null && newLstPackInfo.size() > 0 && packList != null && packList.size() > 0) {
            List<EmotPackInfo> curLstPackInfo = packList;

            for (EmotPackInfo newPackInfo : newLstPackInfo) {
                for (EmotPackInfo curPackInfo : curLstPackInfo) {
                    if (curPackInfo.id == newPackInfo.id) {
                        if (!curPackInfo.icon.equals(newPackInfo.icon)) {
                            FILE.deleteFileSafe(ZyEditorHelper.getPackIconPath(curPackInfo.id));
                        }

                        if (newPackInfo.sticker_info != null && newPackInfo.sticker_info.size() > 0 && curPackInfo.sticker_info != null && curPackInfo.sticker_info.size() > 0) {
                            for (EmotInfo newEmotInfo : newPackInfo.sticker_info) {
                                for (EmotInfo curEmotInfo : curPackInfo.sticker_info) {
                                    if (newEmotInfo.id == curEmotInfo.id) {
                                        if (!curEmotInfo.sticker_url.equals(newEmotInfo.sticker_url)) {
                                            FILE.deleteFileSafe(ZyEditorHelper.getEmotIconPath(curEmotInfo.id));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Each pack goes through downloadPack, which may skip it without touching pendingDownloads.
     */
    private static void downloadPacks(List<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo != null && lstPackInfo.size() > 0) {
            for (EmotPackInfo packInfo : lstPackInfo) {
                downloadPack(packInfo);
            }
        }
    }


    // download every item and unzip for future load
    private static void downloadPack(final EmotPackInfo packInfo) {

        // Skipped when the pack is null, has no pack_url, or is already contained in packList.
        if (packInfo == null || StringUtil.isEmpty(packInfo.pack_url) || packList != null && packList.contains(packInfo))
            return;

        // Counted before the request starts, so onPackDownloadEnd cannot reach zero early.
        pendingDownloads++;
        HttpChannel httpChannel = new HttpChannel();
        final String filePathTmp = ZyEditorHelper.getPackIconZipPath(packInfo.id) + TEMP_SUFFIX;
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpClientBase absHttpChannel, int eventType, Object data) {
                switch (eventType) {
                    case 0: {
                        onPackDownloadEnd(false);
                        break;
                    }
                    case 7: {
                        try {
                            // after download , need to unzip to it's directory
                            final String filePath = ZyEditorHelper.getPackIconZipPath(packInfo.id);
                            // The temp file is renamed, unzipped into the emoticon directory and
                            // the zip deleted. Any exception on the way ends the download as
                            // unchanged.
                            FILE.rename(filePathTmp, filePath);
                            ZipUtil zip = new ZipUtil();
                            zip.unzip(filePath, PATH.getEmotDir(), true);
                            FILE.delete(filePath);
                            onPackDownloadEnd(true);
                        } catch (Exception e) {
                            onPackDownloadEnd(false);
                        }
                        break;
                    }
                }

            }
        });


        httpChannel.downloadFile(URL.appendURLParam(packInfo.pack_url), filePathTmp);
    }


    // counts a finished download on the UI thread, where the counter is reset and incremented
    private static void onPackDownloadEnd(final boolean changed) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the count drops below 1, the listener hears once, with the changed value of
                // the download that ended last.
                if (--pendingDownloads < 1) {
                    notifyPacksChanged(changed);
                }
            }
        });
    }


    /**
     * Always posted to the UI thread. It clears updating so the next fetchPackList can run.
     */
    private static void notifyPacksChanged(final boolean changed) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updating = false;
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onPacksChanged(changed);
                }
            }
        });
    }


    /**
     * A null list means failure: assetRequesting is cleared, but the listener is not called and
     * assetsReady stays as it was.
     */
    private static void notifyAssetsLoaded(final List<EmotPackInfo> lstPackInfo) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                assetRequesting = false;
                if (lstPackInfo != null) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onPacksLoaded(lstPackInfo);
                    }

                    assetsReady = true;
                }
            }
        });
    }


    /**
     * Null or empty input leaves both the database and packList alone.
     */
    private static void savePacks(ArrayList<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo != null && lstPackInfo.size() > 0) {
            saveStickers(lstPackInfo);
            packList = loadPacksWithStickers();
        }
    }


    // save the packs and their stickers, each sticker tagged with its pack id
    private static void saveStickers(ArrayList<EmotPackInfo> lstPackInfo) {
        if (lstPackInfo != null && lstPackInfo.size() > 0) {

            // Packs are saved before stickers. Each sticker gets pack_id from its parent pack so
            // loadPacksWithStickers can regroup them later.
            EmoticonPackDao.getInstance().saveAll(lstPackInfo);

            ArrayList<EmotInfo> lstEmotInfo = new ArrayList<EmotInfo>();
            for (EmotPackInfo packInfo : lstPackInfo) {
                if (packInfo.sticker_info != null && packInfo.sticker_info.size() > 0) {
                    for (EmotInfo emotInfo : packInfo.sticker_info) {
                        emotInfo.pack_id = packInfo.id;
                    }

                    lstEmotInfo.addAll(packInfo.sticker_info);
                }
            }

            EmoticonDao.getInstance().saveAll(lstEmotInfo);
        }
    }


    /**
     * Every callback is made from a UI-thread runnable in this class.
     */
    public interface EmotPackListener {
        void onPacksChanged(boolean packChanged);

        void onPacksLoaded(List<EmotPackInfo> lstPackInfo);

        void onPackOwned(int packId);
    }

}

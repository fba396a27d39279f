/*
 * Keeps the gift-box data for one book and turns it into a chapter patch for the reader. refresh
 * and fetchGift request the gift URL in cache-then-network mode. The cache listener and the HTTP
 * listener both parse the JSON into giftResponse and start image prefetching, so whichever writes
 * last wins. getChapterPatch reads that shared response, picks the author and a danmu item, and
 * hands them to GalvoNoUtil.buildChapPatch. A forced refresh makes the cache count as unusable,
 * posts handler message 411 once network data arrives, and lets one pinned danmu show on the next
 * patch.
 */
package galvono;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapadv.ChapAdvertise;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.List;

import org.json.JSONObject;

public class GalvoNoManager {

    /**
     * Empty until the constructor sets it; fetchGift does nothing while it is empty or null.
     */
    private String bookId = "";
    private GiftResponse giftResponse;
    private GiftResponse.AuthorRank authorRank;
    private GiftResponse.AuthorInfo authorInfo;
    private boolean forceRefresh;
    private GiftResponse.GiftItem pinnedDanMu;

    /**
     * Optional; when null the patch gets no ad context map and the plain gift templates are used.
     */
    private ChapAdvertise chapAdvertise;

    private PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {
        @Override
        public <T> boolean isCacheAvailable(String jsonStr, Object... params) {
            boolean result = false;
            GiftResponse data = null;
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                String codeStr = jsonObject.getString("code");
                if (!"0".equals(codeStr)) {
                    return false;
                }

                JSONObject bodyObject = jsonObject.optJSONObject("body");
                if (bodyObject == null) {
                    return false;
                }

                data = GalvoNoUtil.parseGiftResponse(jsonStr);
                if (data != null) {
                    giftResponse = data;
                    GalvoNoUtil.prefetchImages(bookId, giftResponse);
                }
            } catch (Throwable e) {
            }
            // Reports the cache as usable only when no forced refresh is pending and the parsed
            // body has a giftBox, so a forced refresh always gets false here.
            if (!forceRefresh && data != null && data.body != null && data.body.giftBox != null) {
                result = true;
            }
            return result;
        }
    };

    private PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
        @Override
        public void onHttpEvent(int event, Object obj, Object... params) {
            // Only event 5 is handled, with obj cast to the response string; other events are
            // ignored.
            switch (event) {
                case 5:
                    if (obj != null) {
                        try {
                            JSONObject jsonObject = new JSONObject((String) obj);
                            String codeStr = jsonObject.getString("code");
                            if (!"0".equals(codeStr)) {
                                return;
                            }

                            JSONObject bodyObject = jsonObject.optJSONObject("body");
                            if (bodyObject == null) {
                                return;
                            }

                            giftResponse = GalvoNoUtil.parseGiftResponse(String.valueOf(obj));
                            GalvoNoUtil.prefetchImages(bookId, giftResponse);
                            GalvoNoUtil.prefetchBackgrounds();
                            ChapterAdvHelper.refreshBookshelfAsync();

                            // Message 411 goes to the current handler only on a forced refresh, so
                            // normal fetches update the data silently.
                            if (forceRefresh) {
                                APP.getCurrHandler().sendEmptyMessage(411);
                            }
                        } catch (Exception e) {
                            LOG.E("galvoNo", e.toString());
                        }
                    }
                    break;
            }
        }
    };

    public void setChapAdvertise(ChapAdvertise mChapAdvertise) {
        this.chapAdvertise = mChapAdvertise;
    }

    public GalvoNoManager(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Stores the flag and the pinned item before any request, since the listeners and
     * getChapterPatch read them; it fetches when forced or when no author list is held yet.
     */
    public void refresh(boolean forceRefresh, GiftResponse.GiftItem danMu) {
        this.forceRefresh = forceRefresh;
        this.pinnedDanMu = danMu;
        // 强制刷新或数据不完整时请求接口
        if (this.forceRefresh || giftResponse == null
                || giftResponse.body == null || giftResponse.body.giftBox == null
                || giftResponse.body.giftBox.authorInfo == null
                || giftResponse.body.giftBox.authorInfo.isEmpty()) {
            fetchGift();
        }
    }

    /**
     * True only when the parsed giftBox exists and giftSwitch equals 1; any other value, including
     * 0 for an absent key, disables gifts.
     */
    public boolean isGiftEnabled() {
        return giftResponse != null
                && giftResponse.body != null
                && giftResponse.body.giftBox != null
                && giftResponse.body.giftBox.giftSwitch == 1;
    }

    public void fetchGift() {
        if (!TextUtils.isEmpty(bookId)) {
            String galvoNoUrl = GalvoNoUtil.buildGiftUrl(URL.URL_CHAP_GIFT, bookId);
            // Both listeners are passed, so cached data may be applied first and then replaced by
            // the network reply.
            PluginRely.getUrlString(HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType(), galvoNoUrl, httpListener, cacheListener);
        }
    }

    // 构造章节礼物patch
    public JNIChapterPatchItem getChapterPatch(int chapterIndex) {
        // Returns null when effect mode is 3, when direction 1 is combined with two-page mode,
        // when author data is missing, or when the switch is off; errors are logged and also give
        // null.
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }

        //横版双页不显示礼物
        boolean hsPortrait = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1
                && ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        if (hsPortrait) {
            return null;
        }

        JNIChapterPatchItem chapPatch = null;

        try {
            if (giftResponse == null
                    || giftResponse.body == null || giftResponse.body.giftBox.authorInfo == null
                    || giftResponse.body.giftBox.authorInfo.isEmpty()) {
                // The second check passes only if giftResponse holds author data once fetchGift
                // returns; otherwise this chapter gets no patch.
                fetchGift();
                if (giftResponse == null
                        || giftResponse.body == null || giftResponse.body.giftBox.authorInfo == null
                        || giftResponse.body.giftBox.authorInfo.isEmpty()) {
                    return null;
                }
            }

            // Set before the switch check, so getAuthorRank and getAuthorInfo reflect the last
            // call even when gifts are off; only the first author is used.
            authorRank = giftResponse.body.giftBox.authorRankTag;
            authorInfo = giftResponse.body.giftBox.authorInfo.get(0);


            if(! isGiftEnabled()) {
                return null;
            }

            // 按章节轮换弹幕
            GiftResponse.GiftItem danMu = null;
            if (giftResponse.body.receivedGift != null && !giftResponse.body.receivedGift.isEmpty()) {
                List<GiftResponse.GiftItem> danMuList = giftResponse.body.receivedGift;
                // Rotates through received gifts by chapter: with 3 items, chapter 7 gets index 7
                // % 3 = 1.
                int index = chapterIndex % danMuList.size();
                // A pinned item wins once after a forced refresh; clearing forceRefresh here makes
                // later chapters rotate again.
                if (forceRefresh && pinnedDanMu != null) {
                    forceRefresh = false;
                    danMu = pinnedDanMu;
                } else {
                    danMu = danMuList.get(index);
                }
            }

            // danMu stays null when no gifts were received, and that selects the templates without
            // a danmu.
            GiftDrawSource drawGiftSource = new GiftDrawSource(giftResponse.body.giftBox.sendGiftTitle, authorInfo, danMu);
            chapPatch = GalvoNoUtil.buildChapPatch(bookId, drawGiftSource, chapAdvertise, authorRank);
        } catch (Throwable e) {
            LOG.E("galvoNo", e.toString());
        }
        return chapPatch;
    }

    public GiftResponse.AuthorRank getAuthorRank() {
        return authorRank;
    }

    public GiftResponse.AuthorInfo getAuthorInfo() {
        return authorInfo;
    }

}

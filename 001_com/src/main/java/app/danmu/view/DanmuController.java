/*
 * Drives the danmu drawn over one page view through six DanmuController2 tracks. It builds the
 * tracks, lays them out as horizontal strips, draws them, and passes pause, reset, refresh and
 * visibility calls to each one. Danmu arrive through loadDanmus, which uses cache or network based
 * on a 300000 ms expiry, and through sendDanmu, which publishes one entry. Both place each entry
 * on a track by its arc value. layout drops tracks that don't fit, and nothing adds them back, so
 * arc values wrap modulo the tracks that remain. loadChapterDanmuInfo fills per-chapter counts on
 * the page head.
 */
package app.danmu.view;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.CacheUtil;
import com.torbedor.net.CacheValidator;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.danmu.net.DanmuApi;
import danmuutil.DanmuUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DanmuController {
    private int width;

    private List<DanmuController2> danmuPaths;
    private DanmuApi danmuLoader;
    private boolean paused;
    private View view;
    /**
     * Stays at Integer.MAX_VALUE until the first layout call.
     */
    private int top = Integer.MAX_VALUE;
    /**
     * One delay factor per track; track i starts after speeds[i] * 500 ms.
     */
    private int[] speeds;
    private int danmuCount;
    private HttpChannel sendChannel;

    public DanmuController() {
        this(null);
    }

    public DanmuController(View view) {
        this.view = view;
        danmuLoader = new DanmuApi();
        danmuPaths = new ArrayList<>();
        // 6条弹幕轨道
        speeds = DanmuUtil.createDelayFactors(6);
        DanmuController2 danmuPath;
        for (int i = 0; i < 6; i++) {
            // Example: track 0 gets a 4000 ms duration and a speeds[0]*500 ms delay; track 1 gets
            // 6000 ms.
            danmuPath = new DanmuController2(view, getPathDuration(i), speeds[i] * 500L);
            danmuPaths.add(danmuPath);
        }
    }

    public void setView(View view) {
        if (this.view != view) {
            this.view = view;
            for (int i = 0; i < danmuPaths.size(); i++) {
                danmuPaths.get(i).setView(this.view);
            }
        }
    }

    private long getPathDuration(int position) {
        long duration;
        if (position % 2 == 0)
            duration = 4000L;
        else
            duration = 6000L;
        return duration;
    }

    private boolean hasDanmu() {
        return danmuCount > 0;
    }

    public void layout(int left, int top, int right, int bottom) {
        this.top = top;
        width = right - left;
        int danmuSize = danmuPaths == null ? 0 : danmuPaths.size();
        if (danmuSize > 0) {
            int offset = 0;
            // The top margin is used only if at least one track plus the margin fits; otherwise
            // tracks start flush at top.
            if (bottom - top >= DanmuUtil.pathMarginTop + DanmuUtil.pathHeight) {
                offset = DanmuUtil.pathMarginTop;
            }
            // Iterates backwards so remove(i) doesn't shift tracks not yet visited.
            for (int i = danmuSize - 1; i >= 0; i--) {
                // Track i spans top+offset+i*(pathSpacing+pathHeight) for pathHeight pixels. Any
                // track whose bottom passes the layout bottom is removed for good, so a taller
                // later layout still has fewer tracks.
                int topPath = top + offset + i * (DanmuUtil.pathSpacing + DanmuUtil.pathHeight);
                int bottomPath = topPath + DanmuUtil.pathHeight;
                if (bottomPath > bottom) {
                    if (danmuPaths.get(i).getDanmuStuffs() != null
                            && danmuPaths.get(i).getDanmuStuffs().size() > 0) {

                    }
                    danmuPaths.remove(i);
                } else {
                    danmuPaths.get(i).setBounds(left, topPath, right, bottomPath);
                }
            }
        }
        // When only one track survives layout, it is restarted.
        if (danmuPaths != null && danmuPaths.size() == 1) {
            danmuPaths.get(0).postRestart();
        }
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public void draw(Canvas canvas) {
        int danmuSize = danmuPaths == null ? 0 : danmuPaths.size();
        for (int i = 0; i < danmuSize; i++) {
            danmuPaths.get(i).draw(canvas);
        }
    }

    public void resume() {
        int danmuSize = danmuPaths == null ? 0 : danmuPaths.size();
        for (int i = 0; i < danmuSize; i++) {
            // Runs even with no danmu loaded, unlike reset and refresh, and clears paused so the
            // next pause takes effect.
            danmuPaths.get(i).postStop();
        }
        paused = false;
    }

    public void reset() {
        // reset and refresh do nothing until danmuCount is positive.
        if (!hasDanmu()) {
            return;
        }
        int danmuSize = danmuPaths == null ? 0 : danmuPaths.size();
        for (int i = 0; i < danmuSize; i++) {
            danmuPaths.get(i).requestUpdate();
        }
        paused = false;
    }

    public void refresh() {
        if (!hasDanmu()) {
            return;
        }
        int danmuSize = danmuPaths == null ? 0 : danmuPaths.size();
        for (int i = 0; i < danmuSize; i++) {
            danmuPaths.get(i).postRestart();
        }
    }

    public void setVisibility(int visibility) {
        int danmuSize = danmuPaths == null ? 0 : danmuPaths.size();
        for (int i = 0; i < danmuSize; i++) {
            danmuPaths.get(i).setVisibility(visibility);
        }
    }

    public void pause() {
        // Repeat calls are ignored until resume or reset clears paused.
        if (paused) {
            return;
        }
        int danmuSize = danmuPaths == null ? 0 : danmuPaths.size();
        for (int i = 0; i < danmuSize; i++) {
            danmuPaths.get(i).clear();
        }
        paused = true;
    }

    private void addDanmus(ArrayList<Danmu> loadedDanmus, String bookId, int chapterId, int page, boolean isFromCache) {
        // Counts the raw list size, so null or filtered-out entries still make danmuCount
        // positive.
        danmuCount = loadedDanmus == null ? 0 : loadedDanmus.size();

        for (int i = 0; i < danmuCount; i++) {
            Danmu danmu = loadedDanmus.get(i);
            if (danmu == null) {
                continue;
            }

            // Keeps only entries whose book, chapter and page match this page as strings and whose
            // arc is 0 to 5. bookId must be non-null because equals is called on it.
            if (!bookId.equals(danmu.bookId)
                    || !String.valueOf(chapterId).equals(danmu.chapterId)
                    || !String.valueOf(page).equals(danmu.bookPage)
                    || danmu.arc < 0
                    || danmu.arc >= 6) {
                continue;
            }

            danmu.formatContent();

            int channel = danmu.arc;//弹幕所在轨道 0~5
            if (danmuPaths.size() != 0) {
                // Example: with 4 tracks left, arc 5 wraps to 5 % 4 = 1.
                if (channel >= danmuPaths.size())
                    channel = danmu.arc % danmuPaths.size();//弹幕轨道需要重新计算
                if (danmuPaths.get(channel) != null) {
                    danmuPaths.get(channel).addDanmu(danmu);
                }
            } else {
                LOG.E("mDanmuPath", " mdanmuPath size = 0");
            }
        }
        // A non-empty list posts app message 920015 and resets the tracks. An empty or null list
        // pauses, which clears them.
        if (danmuCount > 0) {
            APP.sendEmptyMessage(920015);
            reset();
        } else {
            pause();
        }
    }

    public void loadDanmus(final CartoonPaintHead.Page page) {
        if (page == null || page.head == null) {
            return;
        }
        int requestModel;
        // 如果上一次请求时间与当前时间的间隔大于5分钟, 请求时联网获取
        if (DanmuUtil.isExpired(page.lastTouchTime, 300000L)) {
            // Cache then network once lastTouchTime is older than 300000 ms; cache only otherwise.
            requestModel = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
        } else {
            requestModel = HttpChannel.CacheMode.CACHE_ONLE.getRequstType();
        }
        danmuLoader.requestDanmus(page.head.mBookId, page.head.mChapID, page.index, requestModel, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int msgType, Object data) {
                switch (msgType) {
                    // Only msgType 5 is handled: its data is parsed and added.
                    case 5:
                        ArrayList<Danmu> danmus = danmuLoader.parseDanmus(String.valueOf(data));
                        addDanmus(danmus, page.head.mBookId, page.head.mChapID, page.index, false);
                        // Stamped after handling, so calls within the next 300000 ms read cache
                        // only.
                        page.lastTouchTime = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
            }
        }, new CacheValidator() {
            @Override
            public boolean isCacheAvailable(String data) {
                boolean isCacheAvailable = false;
                // A page never loaded (lastTouchTime 0) rejects cache before parsing unless
                // CacheUtil prefers cache.
                if (page.lastTouchTime == 0 && !CacheUtil.preferCache()) {
                    return false;
                }
                ArrayList<Danmu> danmus = danmuLoader.parseDanmus(String.valueOf(data));
                // Cached entries are added to the tracks right away. The cache counts as usable
                // only if it parsed to at least one danmu.
                addDanmus(danmus, page.head.mBookId, page.head.mChapID, page.index, true);
                int size = danmus == null ? 0 : danmus.size();
                if (size > 0) {
                    isCacheAvailable = true;
                }
                return isCacheAvailable;
            }
        });
    }

    public void sendDanmu(final String content, final CartoonPaintHead.Page page) {
        if (page == null || page.head == null || TextUtils.isEmpty(content)) {
            return;
        }
        // The dialog is hidden on msgType 0 below or by CartoonDanmuManager.cancelLoading.
        APP.showProgressDialog(APP.getString(R.string.launch_danmu));
        // Only the latest publish is kept, so cancelSend cancels that one; a new send overwrites
        // it.
        sendChannel = danmuLoader.publishDanmu(content, page.head.mBookId, page.head.mChapID, page.index, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int msgType, Object data) {
                switch (msgType) {
                    case 5:
                        Danmu danmu = danmuLoader.parseDanmu(String.valueOf(data));
                        if (danmu != null) {
                            int channel = danmu.arc;//弹幕所在轨道 0~5
                            // This uses the same track wrap as addDanmus, and is skipped when no
                            // track remains.
                            if (danmuPaths.size() != 0) {
                                if (channel >= danmuPaths.size())
                                    channel = danmu.arc % danmuPaths.size();//弹幕轨道需要重新计算
                                if (danmuPaths.get(channel) != null) {
                                    danmuPaths.get(channel).appendDanmu(danmu);
                                }
                            }
                            page.markDanmuShown();
                            // Incrementing the count lets reset and refresh act on a page that
                            // loaded no danmu before.
                            danmuCount++;
                            APP.sendEmptyMessage(920014);
                        }
                        break;
                    case 0:
                        APP.hideProgressDialog();
                        break;
                    default:
                        break;
                }
            }
        });
        // The click event is recorded for every send that passes the checks, whatever the result.
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = page.head.mBookName;
        eventMapData.page_key = page.head.mBookId;
        eventMapData.cli_res_type = "danmaku_launch";
        Util.clickEvent(eventMapData);
    }

    public void cancelSend() {
        if (sendChannel != null) {
            sendChannel.cancel();
        }
    }

    /**
     * 加载每章弹幕信息
     */
    public void loadChapterDanmuInfo(final CartoonPaintHead.Page page) {
        if (page == null || page.head == null)
            return;
        int requestModel;
        // 如果上一次请求时间与当前时间的间隔大于5分钟, 请求时联网获取
        if (DanmuUtil.isExpired(page.head.mFetchChapterDanmuInfoTime, 300000L)) {
            requestModel = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
        } else {
            requestModel = HttpChannel.CacheMode.CACHE_ONLE.getRequstType();
        }
        danmuLoader.requestDanmuCount(page.head.mBookId, page.head.mChapID, requestModel, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int msgType, Object data) {
                switch (msgType) {
                    case 5: {
                        // The outer key is the chapter id. Its inner map is copied into a new
                        // ConcurrentHashMap that replaces the old map, and a missing chapter
                        // leaves it empty.
                        HashMap<Integer, HashMap<Integer, Integer>> totalDatas = danmuLoader.parseChapterCounts(String.valueOf(data));
                        if (null != totalDatas) {
                            page.head.mChapteDanmuCounts = new ConcurrentHashMap<>();
                            if (totalDatas.get(page.head.mChapID) != null)
                                page.head.mChapteDanmuCounts.putAll(totalDatas.get(page.head.mChapID));
                            page.head.mFetchChapterDanmuInfoTime = System.currentTimeMillis();
                            APP.sendEmptyMessage(920015);
                        }
                        break;
                    }
                }
            }
        }, new CacheValidator() {
            @Override
            public boolean isCacheAvailable(String data) {
                HashMap<Integer, HashMap<Integer, Integer>> totalDatas = danmuLoader.parseChapterCounts(String.valueOf(data));
                // Cache is applied only if the info was fetched before or cache is preferred, yet
                // any parsed result reports the cache as available.
                if (null != totalDatas
                        && (page.head.mFetchChapterDanmuInfoTime != 0 || CacheUtil.preferCache())) {
                    page.head.mChapteDanmuCounts = new ConcurrentHashMap<>();
                    if (totalDatas.get(page.head.mChapID) != null)
                        page.head.mChapteDanmuCounts.putAll(totalDatas.get(page.head.mChapID));
                    APP.sendEmptyMessage(920015);
                }
                return null != totalDatas;
            }
        });
    }
}

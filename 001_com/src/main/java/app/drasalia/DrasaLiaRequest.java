/*
 * Describes one fee query: action codes, a state flag, the target book and chapters, and a string
 * key that DrasaLiaHelper uses to store, find and match requests. The key is built once in the
 * constructor from the book, chapters and action suffix, and compareWith orders requests by action
 * code and creation time.
 */
package app.drasalia;

import app.callback.ActionCallback;

import java.util.ArrayList;

/**
 * 计费请求
 */
public class DrasaLiaRequest implements Comparable {

    public static final int ACTION_PLAY = 1;
    public static final int ACTION_PLAY_PREVIEW = 2;
    public static final int ACTION_DOWNLOAD = 5;
    public static final int ACTION_CACHE = 4;
    public static final int ACTION_OPEN = 3;
    public static final int ACTION_PLAY_TRIAL = 6;
    public static final int ACTION_PLAY_RELATED = 7;
    /**
     * ACTION_PLAY_RESUME requests are held back until the player reports a resume.
     */
    public static final int ACTION_PLAY_RESUME = 8;
    public static final int ACTION_PLAY_LOOP = 9;
    public static final int ACTION_BUY = 0;
    // 计费请求的状态
    public static final int STATE_IDLE = 0;
    /**
     * Set by DrasaLiaHelper.startNextRequest once the request has been posted; new requests start
     * at STATE_IDLE.
     */
    public static final int STATE_ACTIVE = 1;
    public static final String SUFFIX_DOWN = "down";
    public static final String EMPTY = "";
    public static final String SUFFIX_DETAIL = "detail";
    public static final String SUFFIX_PLAY = "play";
    public int type;
    public String key;
    public int state;
    public int action;
    public boolean isBatch;
    public String fromPage;
    public int bookId;
    public ActionCallback<AssetInfo> callback;
    public ArrayList<Integer> chapterIds;
    public volatile boolean cancelled;
    public long createdTime;
    public boolean isReady;
    /** 计费查询返回的是否为试听内容 */
    public boolean isPreview;


    public DrasaLiaRequest(int dataType, boolean isBatch, int bookId, ArrayList<Integer> chapterId, String fromPage, int
            action, ActionCallback<AssetInfo> callback) {
        // bookId, chapterIds, action and isBatch must be set before buildKey, which reads them.
        this.bookId = bookId;
        this.chapterIds = chapterId;
        this.action = action;
        this.callback = callback;
        this.isBatch = isBatch;
        this.key = buildKey();
        // createdTime orders requests that share an action in compareWith.
        this.createdTime = System.currentTimeMillis();
        this.type = dataType;
        this.fromPage = fromPage;
    }

    private String buildKey() {
        String key;
        if (isBatch) {
            // Batch keys use the chapter list's hashCode, so two batches with equal lists for the
            // same book and action share a key.
            key = bookId + "_" + chapterIds.hashCode() + "_" + actionSuffix(action) + "_batch_" + type;
        } else {
            // Example: book 12, chapters [34], ACTION_PLAY gives "12_34_play"; an empty list gives
            // "12_-1_play".
            key = bookId + "_" + firstChapterId() + "_" + actionSuffix(action);
        }
        return key;
    }

    private String actionSuffix(int action) {
        String suffix;
        switch (action) {
            case ACTION_PLAY:
            case ACTION_PLAY_PREVIEW:
            case ACTION_PLAY_RESUME:
            case ACTION_PLAY_RELATED:
            // All play-type actions share the "play" suffix, so a play and a resume request for
            // the same chapter get the same key; an unknown action gives a key ending in "_".
            case ACTION_PLAY_LOOP:
                suffix = SUFFIX_PLAY;
                break;
            case ACTION_DOWNLOAD:
                suffix = SUFFIX_DOWN;
                break;
            case ACTION_OPEN:
                suffix = "open";
                break;
            case ACTION_CACHE:
                suffix = "cache";
                break;
            case ACTION_BUY:
                suffix = "buy";
                break;
            default:
                suffix = EMPTY;
                break;
        }
        return suffix;
    }

    public int firstChapterId() {
        return chapterIds != null && chapterIds.size() > 0 ? chapterIds.get(0) : -1;
    }

    /**
     * Casts without checking, so comparing with anything other than a DrasaLiaRequest throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareWith((DrasaLiaRequest) another);
    }

    public int compareWith(DrasaLiaRequest another) {
        if (action == another.action) {
            if (action == ACTION_DOWNLOAD || action == ACTION_CACHE) {
                // Same action: downloads and cache requests go oldest first, others newest first;
                // e.g. downloads made at 1000 and 1500 ms compare as -500, so the older one sorts
                // first.
                return (int) (createdTime - another.createdTime);// 4、5按添加时间从前往后排序
            } else {
                return (int) (another.createdTime - createdTime);
            }
        } else {
            // Different actions sort by ascending code, so a play (1) comes before a download (5):
            // 1 - 5 = -4.
            return action - another.action;
        }
    }

    public static boolean isPlayAction(int action) {
        // Unlike actionSuffix, ACTION_PLAY_LOOP and ACTION_PLAY_TRIAL are not counted here.
        return action == ACTION_PLAY || action == ACTION_PLAY_PREVIEW || action == ACTION_PLAY_RESUME || action == ACTION_PLAY_RELATED;
    }

}

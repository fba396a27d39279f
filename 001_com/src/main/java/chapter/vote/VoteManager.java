/*
 * Per-book coordinator for chapter votes. requestVotes fetches a page of vote data from the
 * server, and the listener passes a successful response to ChapterVotes to sync into storage.
 * getVoteItem reads the cached row, formats the count, refreshes it when expired and builds a
 * display item. toggleVote flips the user's vote, stores it, uploads it and logs an event. enabled
 * starts true; once a response reports isShow 0, requestVotes and getVoteItem do nothing for this
 * instance.
 */
package chapter.vote;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

public class VoteManager {
    public static final int TYPE_DEFAULT = 0;
    /**
     * Number of chapters requested per call, sent as the limit parameter.
     */
    private static final int PAGE_LIMIT = 20;

    private String bookId;
    /**
     * Holds the latest request only; a new request cancels the previous one first.
     */
    private HttpChannel channel;
    /**
     * Last chapter seen by onChapterChanged; starting at 0 means the first call with any other
     * chapter goes ahead.
     */
    private int lastChapter = 0;
    private boolean enabled = true;

    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpClientBase absHttpChannel, int iEventId, Object eventData) {
            switch (iEventId) {
                // Event 5 delivers the response body as a String. Only code "0" is acted on; other
                // codes and parse failures leave enabled and storage untouched.
                case 5: {
                    if (eventData != null) {
                        try {
                            JSONObject eachResultJson = new JSONObject((String) eventData);
                            String mCode = eachResultJson.optString("code", "");
                            if ("0".equals(mCode)) {
                                // A missing isShow counts as 0 and disables this manager.
                                enabled = eachResultJson.optInt("isShow", 0) != 0;
                                ChapterVotes.syncChapterVotes(eachResultJson, bookId);
                                ChapterVotes.prepareVoteIcons();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    };

    public VoteManager(String bookId) {
        this.bookId = bookId;
    }

    /* 章节评点部分 */

    /**
     * 根据起始章节和偏移量
     * 请求章节评点数据
     *
     * @param chapterIndex 起始章节
     * @param offset       起始章节的偏移量
     */
    public void requestVotes(int chapterIndex, int offset) {
        // Skips the request when disabled or when there is no book id.
        if (!enabled || TextUtils.isEmpty(bookId)) {
            return;
        }
        if (channel != null) {
            channel.cancel();
        }
        channel = new HttpChannel();
        channel.setEventListener(listener);
        String url = buildVoteUrl(String.valueOf(chapterIndex), PAGE_LIMIT, offset);
        channel.get2(url);
    }

    /**
     * Chapter is at least 1, and the offset steps back at most two chapters without passing chapter
     * 1: chapter 1 gives 0, chapter 5 gives -2.
     */
    public void refreshVotes(int chapterIndex) {
        chapterIndex = Math.max(1, chapterIndex);
        int offset = -Math.min(2, chapterIndex - 1);
        requestVotes(chapterIndex, offset);
    }

    /**
     * Acts only when the chapter differs from the last one seen, and requests only when the local
     * five-chapter window is incomplete. It always asks for offset -2, even for chapter 1.
     */
    public void onChapterChanged(int chapterIndex) {
        if (lastChapter != chapterIndex) {
            lastChapter = chapterIndex;
            if (!VoteDbHelper.hasChapters(bookId, chapterIndex)) {
                requestVotes(chapterIndex, -2);
            }
        }
    }

    /**
     * Each parameter is appended with a leading '&', and getAppendURLParams receives the URL built
     * so far; limit is left out when it is not positive.
     */
    private String buildVoteUrl(String chapterIndex, int limit, int offset) {
        StringBuilder url = new StringBuilder();
        url.append(URL.URL_GET_CHAP_VOTE_COUNT);
        url.append("&bid=" + bookId);
        url.append("&chapter=" + chapterIndex);
        if (limit > 0) {
            url.append("&limit=" + String.valueOf(limit));
        }
        url.append("&offset=" + String.valueOf(offset));
        url.append(URL.getAppendURLParams(url.toString(), true));
        return url.toString();
    }


    // 获取章节评点数据
    public JNIChapterPatchItem getVoteItem(int chapterIndex) {
        JNIChapterPatchItem item = null;
        if (enabled) {
            try {
                ChapVote chapVote = VoteDbHelper.findChapVote(bookId, String.valueOf(chapterIndex));
                if (chapVote == null || chapVote.isShow == 0) {
                    return null;
                }

                String isVotedCount = "";
                // For example, 0 gives "", 9999 gives "9999", 25000 gives "2W+" and 9990000 or
                // more gives "999W+".
                if (chapVote.voteCount <= 0) {
                    isVotedCount = "";
                } else if (chapVote.voteCount < 10000) {
                    isVotedCount += chapVote.voteCount;
                } else if (chapVote.voteCount < 9990000) {
                    // 10000 ~ 9989999 显示 1W+ ~ 998W+
                    isVotedCount += (chapVote.voteCount / 10000) + "W+";
                } else {
                    // 9990000 及以上显示 999W+
                    isVotedCount += "999W+";
                }
                // 请求评点的时间间隔
                long mTemporaryTime = (System.currentTimeMillis() - chapVote.startTime) / 1000;

                // 超过有效期则重新请求
                if (mTemporaryTime > chapVote.expire) {
                    // An expired entry triggers a fresh request for this chapter, but the cached
                    // item is still returned this time.
                    requestVotes(chapterIndex, 0);
                }
                boolean isVoted = chapVote.isVoted;
                item = ChapterVotes.createVotePatchItem(isVotedCount, isVoted);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    /**
     * Builds a one-entry JSON object such as {"12":"1"} for a like or {"12":"-1"} for an unlike,
     * and uploads it as a single vote.
     */
    private void saveVoteLocal(int chapterIndex, boolean isVoted) {
        String vote = "{\"" + chapterIndex + "\":\"" + (isVoted ? "1" : "-1") + "\"}";
        ChapterVotes.uploadVotes(bookId, vote, VoteUploader.TYPE_SINGLE);
    }

    /**
     * 点赞或取消赞
     */
    public void toggleVote(int chapterIndex) {
        // Does nothing when no vote row is cached for the chapter.
        ChapVote chapVote = VoteDbHelper.findChapVote(bookId, String.valueOf(chapterIndex));
        if (chapVote != null) {
            boolean isVoted = !chapVote.isVoted;

            if (isVoted) {
                chapVote.voteCount++;
                chapVote.isVoted = true;
            } else {
                chapVote.voteCount--;
                chapVote.isVoted = false;
            }
            // Keeps the count at 0 or above when an unlike follows a count of 0.
            if (chapVote.voteCount < 0) {
                chapVote.voteCount = 0;
            }

            VoteDbHelper.clearVotes();
            VoteDbHelper.saveChapVote(chapVote);
            saveVoteLocal(chapterIndex, isVoted);

            // Analytics event where tg is "1" for a like and "0" for an unlike.
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", isVoted ? "1" : "0");
            params.put("bid", bookId);
            params.put("cid", String.valueOf(chapterIndex));
            BEvent.event("chaLike", params);
        }
    }

}

/*
 * Keeps per-chapter vote records for a book in a local database and builds the vote button shown
 * in chapter pages. syncChapterVotes takes a server JSON reply and writes one ChapVote through
 * VoteDbHelper for each chapter listed in "votes" and for each other chapter in the min..max
 * window, using database transactions. createVotePatchItem fills a raw HTML template with a
 * density-matched icon path and the count text, and prepareVoteIcons copies those icon files when
 * either is missing. Uploads go through VoteUploader; uploadFailedVotes groups stored failed votes
 * by book into batches of 20 and sends them as type 2, up to 2000 votes per call.
 */
package chapter.vote;

import android.content.res.Resources;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import app.util.TemplateUtils;
import com.torbedor.iReader.tools.NetworkUtil;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterVotes {
    /**
     * Caps how many failed votes one uploadFailedVotes call walks through: 2000 in total across
     * all books.
     */
    private static final int MAX_UPLOAD_COUNT = 1 * 2000;
    /**
     * Number of chapter entries per upload request in uploadFailedVotes.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Expects min and max chapter indexes, an optional expire (defaults to Integer.MAX_VALUE), an
     * optional isShow (defaults to 0) and a "votes" object keyed by chapter index strings.
     */
    public static void syncChapterVotes(JSONObject jsonObject, String bookId) {
        int expire = jsonObject.optInt("expire", Integer.MAX_VALUE);
        int min = jsonObject.optInt("min");
        int max = jsonObject.optInt("max");
        // The window is capped at 51 chapters: min=10, max=100 becomes max=60, so chapters 10 to
        // 60 are candidates.
        if (max - min > 50) {
            max = min + 50;
        }
        int isShow = jsonObject.optInt("isShow", 0);
        Set<Integer> chapterIndexSet = new HashSet<>();

        // Every index in the window starts as needing a record; chapters found in "votes" are
        // removed below so they are not written a second time.
        for (int i = min; i <= max; i++) {
            chapterIndexSet.add(i);
        }

        // Tables must exist before isChapVoted or saveChapVote touch the database.
        VoteDbHelper.createTables();
        try {
            JSONObject jsonVotes = jsonObject.optJSONObject("votes");

            VoteDbHelper.getDatabase().beginTransaction();
            // With an empty "votes" object the transaction ends without being marked successful. A
            // missing object or a non-numeric key throws inside the try; the exception is
            // swallowed and the transaction also ends unmarked.
            if (jsonVotes.length() > 0) {
                Iterator<String> keys = jsonVotes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The server count is stored as-is, while isVoted always comes from the local
                    // database.
                    int chapter = Integer.valueOf(key);
                    int count = jsonVotes.optInt(key);

                    boolean isVoted = VoteDbHelper.isChapVoted(bookId, chapter);
                    ChapVote chapVote = createChapVote(bookId, chapter, expire, isShow, count, isVoted);
                    VoteDbHelper.saveChapVote(chapVote);

                    chapterIndexSet.remove(chapter);
                }
                VoteDbHelper.getDatabase().setTransactionSuccessful();
            }
        } catch (Exception exception) {
        } finally {
            VoteDbHelper.getDatabase().endTransaction();
        }

        // Returns early when "votes" covered every chapter in the window.
        if (chapterIndexSet.size() == 0) {
            return;
        }

        VoteDbHelper.getDatabase().beginTransaction();
        Iterator<Integer> iterator = chapterIndexSet.iterator();
        while (iterator.hasNext()) {
            int chapterIndex = iterator.next();

            boolean isVoted = VoteDbHelper.isChapVoted(bookId, chapterIndex);
            // Chapters the server did not report get a count of 1 if voted locally, else 0. For
            // example, window 10..12 with votes {"11":7} saves chapter 11 with 7, and chapters 10
            // and 12 with 0 or 1.
            ChapVote chapVote = createChapVote(bookId, chapterIndex, expire, isShow, isVoted ? 1 : 0, isVoted);
            VoteDbHelper.saveChapVote(chapVote);
        }
        VoteDbHelper.getDatabase().setTransactionSuccessful();
        VoteDbHelper.getDatabase().endTransaction();
    }

    /**
     * Stamps the record with the current time as startTime; expire is copied unchanged.
     */
    private static ChapVote createChapVote(String bookId, int chapterIndex, int expire, int isShow, int count, boolean isVoted) {
        ChapVote chapVote = new ChapVote();
        chapVote.bookId = bookId;
        chapVote.chapIndex = chapterIndex;
        chapVote.expire = expire;
        chapVote.isShow = isShow;
        chapVote.startTime = System.currentTimeMillis();
        chapVote.voteCount = count;
        chapVote.isVoted = isVoted;
        return chapVote;
    }

    /**
     * Returns null if the raw template cannot be opened, is empty, or any step throws. Otherwise
     * the filled HTML bytes become the patch item body, with empty strings for the first two
     * arguments.
     */
    public static JNIChapterPatchItem createVotePatchItem(String voteCount, boolean isVoted) {
        JNIChapterPatchItem chapterPatchItem = null;
        Resources resources = APP.getAppContext().getResources();
        InputStream inputStream = resources.openRawResource(R.raw.chap_vote_template);
        if (inputStream == null) {
            return chapterPatchItem;
        }

        try {
            String templete = Util.readString(inputStream);
            if (TextUtils.isEmpty(templete)) {
                return chapterPatchItem;
            }

            String imgVotePath = getVoteIconPath(isVoted);
            ArrayMap<String, String> ctxMap = new ArrayMap<>();
            // TemplateUtils.replaceParams replaces the dz-href, dz-image and dz-text placeholders.
            // The image is the local icon file chosen for screen density and voted state.
            ctxMap.put("dz-href", "iReaderDianZhan://");
            ctxMap.put("dz-image", imgVotePath);
            ctxMap.put("dz-text", voteCount);

            byte[] htmlData = TemplateUtils.replaceParams(templete, ctxMap).getBytes("utf-8");
            if (htmlData == null) {
                return chapterPatchItem;
            }

            chapterPatchItem = new JNIChapterPatchItem("", "", htmlData);
        } catch (Exception e) {
        } finally {
            // The raw resource stream is closed on every path after the try starts, including the
            // early return for an empty template.
            FILE.close(inputStream);
        }

        return chapterPatchItem;
    }

    /**
     * 准备按钮图标
     */
    public static void prepareVoteIcons() {
        // Checks both icon states, but only for the current density's scale.
        String voteIconPath = getVoteIconPath(false);
        String votedIconPath = getVoteIconPath(true);

        // 任一图标不存在时拷贝图标
        if (!FILE.isExist(voteIconPath) || !FILE.isExist(votedIconPath)) {
            ManagerFileInternal.getInstance().copyChapVoteIcons();
        }
    }

    /**
     * Picks the icon scale by display density: 2.4 and up uses 3x, 1.4 up to 2.4 uses 2x, and
     * lower uses 1x. For example, density 2.0 with isVoted true gives chap_vote_after_2x in the
     * vote directory.
     */
    private static String getVoteIconPath(boolean isVoted) {
        String url;
        float density = APP.getResources().getDisplayMetrics().density;
        if (density >= 2.4) {
            url = isVoted ? "chap_vote_after_3x" : "chap_vote_before_3x";
        } else if (density >= 1.4) {
            url = isVoted ? "chap_vote_after_2x" : "chap_vote_before_2x";
        } else {
            url = isVoted ? "chap_vote_after_1x" : "chap_vote_before_1x";
        }

        return PATH.getChapVoteDir() + url;
    }

    /**
     * 上传点赞数据
     *
     * @param bookId     bookId
     * @param jsonVotes  json({charpterIndex1:count1,charpterIndex2:count2...})
     * @param uploadType 上传类型，2=补报上传
     */
    public static void uploadVotes(String bookId, String jsonVotes, int uploadType) {
        // Builds a new uploader for each call and hands the JSON to it.
        VoteUploader uploader = new VoteUploader(bookId, uploadType);
        uploader.uploadVotes(jsonVotes);
    }

    /**
     * 网络连接核实分批上传
     */
    public static void uploadFailedVotes() {
        // Does nothing unless Wi-Fi or mobile data is available.
        boolean isNetValid = NetworkUtil.isWifiAvailable(APP.getAppContext()) || NetworkUtil.isMobileAvailable(APP.getAppContext());
        if (!isNetValid) {
            return;
        }

        Map<String, List<FailVote>> failMap = VoteDbHelper.loadFailVotes();
        if (failMap == null || failMap.size() == 0) {
            return;
        }

        Iterator<String> bookIds = failMap.keySet().iterator();
        // count runs across all books, so the 2000 cap applies to the whole call.
        int count = 0;
        while (bookIds.hasNext()) {
            String bookId = bookIds.next();
            List<FailVote> votes = failMap.get(bookId);
            JSONObject json = new JSONObject();
            for (int i = 0; i < votes.size(); i++) {
                FailVote vote = votes.get(i);

                try {
                    // Maps the chapter index to the stored isVoted value. A repeated chapter for
                    // one book overwrites the earlier entry, so the batch may hold fewer keys than
                    // votes read.
                    json.put(String.valueOf(vote.chapter), vote.isVoted);
                } catch (JSONException e) {
                }

                // A full batch of 20 is sent and a fresh object started. For example, 45 votes for
                // one book go out as 20, then 20, then 5 after the loop.
                if (json.length() == BATCH_SIZE) {
                    uploadVotes(bookId, json.toString(), 2);
                    json = new JSONObject();
                }

                count++;
                if (count >= MAX_UPLOAD_COUNT) {
                    return;
                }
            }

            // Sends what is left for this book before moving to the next book.
            if (json.length() != 0) {
                uploadVotes(bookId, json.toString(), 2);
            }
        }
    }
}

/*
 * Posts a JSON object mapping chapter numbers to votes ("1" or "-1") for one book, then updates
 * the failvote table to match the result. Event 6 carries the response: code "0" removes matching
 * failvote rows, and any other code stores them, as does event 0. For TYPE_SINGLE, a failure
 * records each key and a success deletes the first key's row. For TYPE_BATCH, a success deletes
 * every key and a failure records nothing. The JSON is kept in a field between uploadVotes and the
 * listener, so a second call on the same instance replaces it.
 */
package chapter.vote;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteUploader {
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_BATCH = 2;

    private String bookId;
    /**
     * JSON from the last uploadVotes call; the listener reads it to know which chapters to store
     * or remove.
     */
    private String voteJson;
    private int uploadType;

    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpClientBase absHttpChannel, int iEventId, Object eventData) {
            switch (iEventId) {
                // Event 6 delivers the response as UTF-8 bytes of a JSON object.
                case 6: {
                    try {
                        byte[] bytes = (byte[]) eventData;
                        String result = new String(bytes, "UTF-8");
                        JSONObject json = new JSONObject(result);
                        String msg = json.optString("msg", "");
                        String code = json.optString("code", "");
                        // 根据返回码进行成功或失败的不同操作
                        if ("0".equals(code)) { // 请求成功
                            removeVotesLocally();
                        } else {
                            saveVotesLocally();
                        }
                    } catch (Exception e) {
                        // A response that cannot be parsed neither removes nor stores any votes.
                        e.printStackTrace();
                    }
                    break;
                }
                // Event 0 is handled as a failed upload.
                case 0: {
                    saveVotesLocally();
                    break;
                }

                default:
                    break;
            }
        }
    };

    public VoteUploader(String bookId, int type) {
        this.bookId = bookId;
        uploadType = type;
    }

    public void uploadVotes(String json) {
        // Stored before the book id check, but with an empty book id nothing is sent and the
        // listener never runs.
        this.voteJson = json;

        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(listener);
        String url = buildUploadUrl(bookId);
        String postData = buildPostData();
        // The body is sent as built, and getBytes() without an argument uses the platform default
        // charset.
        channel.postBytesWithoutEncoding(url, postData.getBytes());
    }

    private void saveVotesLocally() {
        if (TextUtils.isEmpty(voteJson)) {
            return;
        }

        // Only single uploads are recorded on failure.
        switch (uploadType) {
            case TYPE_SINGLE:
                VoteDbHelper.clearVotes();
                try {
                    JSONObject json = new JSONObject(voteJson);
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String chapterIndex = it.next();
                        // optString yields "" when the value is missing.
                        String isVoted = json.optString(chapterIndex);
                        VoteDbHelper.updateVoted(bookId, chapterIndex, isVoted);
                    }
                } catch (JSONException e) {
                }
                break;
        }
    }

    private void removeVotesLocally() {
        if (TextUtils.isEmpty(voteJson)) {
            return;
        }

        switch (uploadType) {
            case TYPE_BATCH:
                try {
                    List<String> failVotes = new ArrayList<>();
                    JSONObject json = new JSONObject(voteJson);
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        failVotes.add(it.next());
                    }
                    VoteDbHelper.deleteFailVotes(bookId, failVotes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_SINGLE:
                try {
                    JSONObject json = new JSONObject(voteJson);
                    Iterator<String> it = json.keys();
                    // A single upload is expected to carry one chapter, so only the first key is
                    // deleted.
                    if (it.hasNext()) {
                        String chapterIndex = it.next();
                        VoteDbHelper.deleteFailVote(bookId, chapterIndex);
                    }
                } catch (JSONException e) {

                }
                break;
        }
    }

    /**
     * Produces for example votes={"12":"1"}&bid=abc, with the JSON not URL-encoded.
     */
    private String buildPostData() {
        StringBuilder params = new StringBuilder();
        params.append("votes=" + voteJson);
        params.append("&bid=" + bookId);
        return params.toString();
    }

    private String buildUploadUrl(String bookId) {
        StringBuilder url = new StringBuilder();
        url.append(URL.URL_CHAP_VOTE);
        // Appended with no leading separator, so URL_CHAP_VOTE has to end where a parameter can
        // follow.
        url.append("bid=" + bookId);
        url.append(URL.getAppendURLParams(url.toString(), true));
        return url.toString();
    }
}

/*
 * Builds danmu HTTP requests for a cartoon book and parses the JSON replies into model objects.
 * Each request method makes its own HttpChannel and attaches the caller's listener, plus a cache
 * validator for reads. It builds the URL from a base constant and query parameters, then passes it
 * through URL.appendURLParam. The parse methods take reply text: parseDanmus reads a page list,
 * parseDanmu a publish reply, and parseChapterCounts the per-chapter counts. Only
 * requestDanmuCount keeps state, which is the last book and chapter it was asked for.
 */
package app.danmu.net;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheValidator;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DanmuApi {

    /**
     * Last book and chapter passed to requestDanmuCount, shared by every call on this instance.
     */
    private String lastBookId;
    private int lastChapterId;

    public void requestDanmuCount(String bid, int chapterId, int requestCode, HttpEventListener observer, CacheValidator cv) {
        // A repeat call with the same book id and chapter is dropped before any request is made.
        // The pair is stored before sending, so how the earlier request ended does not matter. A
        // null bid throws here.
        if (bid.equals(lastBookId) && chapterId == lastChapterId) {
            return;
        } else {
            lastBookId = bid;
            lastChapterId = chapterId;
        }
        HttpChannel channel = new HttpChannel();
        channel.reset();
        channel.setEventListener(observer);
        channel.setCacheValidator(cv);
        StringBuilder urlBuilder = new StringBuilder();
        // fetchData and step are always sent as 0, and usr comes from the current account.
        urlBuilder.append(URL.URL_CARTOON_DANMU_COUNT).append("&usr=").append(Account.getInstance().getUserName())
                .append("&bookId=").append(bid).append("&startChapterId=").append(String.valueOf(chapterId)).
                append("&fetchData=").append(0).
                        append("&step=").append(0);
        String url = URL.appendURLParam(urlBuilder.toString());
        channel.requestWithCache(url, requestCode, 1);
    }

    public void requestDanmus(String bid, int chapterId, int pageIndex, int
            requestCode, HttpEventListener observer, CacheValidator cv) {
        HttpChannel channel = new HttpChannel();
        channel.reset();
        channel.setEventListener(observer);
        channel.setCacheValidator(cv);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(URL.URL_CARTOON_DANMU).append("&bookId=").append(bid).append("&chapterId=").append(chapterId)
                .append("&page=").append(pageIndex);
        String url = URL.appendURLParam(urlBuilder.toString());
        channel.requestWithCache(url, requestCode, 1);
    }

    /**
     * Unlike the read requests, this sets no cache validator and returns the channel to the
     * caller. The page index goes in the query as bookPage, while the text travels in the POST
     * body.
     */
    public HttpChannel publishDanmu(String text, String bookId, int chapterId,
                                    int pageIndex, HttpEventListener observer) {
        HttpChannel channel = new HttpChannel();
        channel.reset();
        channel.setEventListener(observer);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(URL.URL_CARTOON_DANMU_PUBLISH).append("&bookId=")
                .append(bookId).append("&chapterId=").append(chapterId)
                .append("&bookPage=").append(pageIndex);
        String url = urlBuilder.toString();
        ArrayMap<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put("content", text);
        try {
            // The content is sent as a sorted parameter string encoded in UTF-8. Java always
            // supports UTF-8, so the catch is not reached and the post is always made.
            channel.postBytes(URL.appendURLParam(url), Util.getSortedParamStr(paramsMap).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Returns the danmu under body.data, or an empty list if that array is empty. It returns null
     * when the text is not JSON or when body or data is missing, because the resulting exception
     * is caught.
     */
    public ArrayList<Danmu> parseDanmus(String data) {
        ArrayList<Danmu> ret = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray array = jsonObject.optJSONObject("body")
                    .optJSONArray("data");
            ret = new ArrayList<Danmu>();
            // The org.json array is turned back into text so fastjson can map each element onto
            // Danmu.
            List<Danmu> list = JSON.parseArray(array.toString(), Danmu.class);
            ret.addAll(list);
        } catch (Throwable e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Returns the posted danmu from body.bulletData only when msg is exactly "Success". Any other
     * msg yields null and is shown to the user.
     */
    public Danmu parseDanmu(String data) {
        Danmu ret = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            final String msg = jsonObject.optString("msg");
            if ("Success".equals(msg)) {
                JSONObject object = jsonObject.optJSONObject("body")
                        .optJSONObject("bulletData");
                ret = JSON.parseObject(object.toString(), Danmu.class);
            } else {
                // The toast and dialog work is posted to the current handler rather than run
                // inline. The toast shows the server's msg text, which can be empty.
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(msg);
                        APP.hideProgressDialog();
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The result maps outer integer keys to inner integer-keyed count maps, as the
     * body.chapter_counts object holds them. A non-zero code or a parse failure gives null, and
     * code 0 with no nested object gives an empty map.
     */
    public HashMap<Integer, HashMap<Integer, Integer>> parseChapterCounts(String data) {
        HashMap<Integer, HashMap<Integer, Integer>> ret = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.optInt("code");
            if (code == 0) {
                String counts = jsonObject.optJSONObject("body").optString("chapter_counts");
                // Only text that holds a nested object, found by a ":{" sequence, is parsed. For
                // example, "{}" or a missing key (which gives "") falls through to an empty map.
                if (counts.contains(":{")) {
                    ret = JSON.parseObject(counts, new ChapterCountsTypeRef(this));
                } else {//server 返回空
                    ret = new HashMap<>();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The class is non-static, so each subclass instance needs an enclosing DanmuApi, hence
     * api.super() in ChapterCountsTypeRef. fastjson's TypeReference reads the full generic type
     * from the subclass's declared superclass.
     */
    class TypeRef<T> extends TypeReference<T> {
        public TypeRef() {
        }
    }

}

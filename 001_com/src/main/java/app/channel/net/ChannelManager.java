/*
 * Talks to the channel navigation endpoints and converts between their JSON and the ChannelData
 * and Channel models. requestChannelNav fetches the navigation data, and saveUserChannels posts
 * the user's chosen channel ids. The outcome of both goes to the supplied HttpEventListener.
 * parseChannelList turns a response into a ChannelData whose channel lists stay as raw JSON
 * strings. parseChannels, parseChannelIds and channelsToJson expand those strings into lists and
 * back. parseType 2 is the only value that reads or writes a channel's sortIndex.
 */
package app.channel.net;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager {

    /**
     * Form field names used in the body that saveUserChannels posts.
     */
    public class PostKeys {
        final static String channelListKey = "channel_list";
        final static String timestampKey = "timestamp";
    }

    /**
     * Holder idiom: the instance is built when getInstance is first called, and JVM class
     * initialisation makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final ChannelManager INSTANCE = new ChannelManager();
    }

    private ChannelManager() {
    }

    public static ChannelManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取频道数据
     */
    public void requestChannelNav(HttpEventListener listener, String preference) {
        HttpChannel ch = new HttpChannel();
        ch.reset();
        ch.setEventListener(listener);
        // The common URL parameters are added first. A non-empty preference is then appended
        // as-is, with no separator or encoding, so it must already be in URL form.
        String fetchUrl = URL.appendURLParam(URL.URL_CHANNEL_NAV);
        if (!TextUtils.isEmpty(preference))
            fetchUrl = fetchUrl + preference;
        ch.get2(fetchUrl);
        LOG.I("channel", "fetch_url " + fetchUrl);
    }

    /**
     * 上传频道的数据
     *
     * @param channelList 需要上传的数据
     */
    public void saveUserChannels(ChannelData channelList, HttpEventListener listener) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // Only the ids from the "my channels" list are uploaded. A null channelList or an empty
        // list posts "[]".
        ArrayList<Channel> myChannelArray = channelList == null ? null:parseChannels(channelList.myChannelJson, 0);
        int size = myChannelArray != null ? myChannelArray.size() : 0;
        JSONArray idList = new JSONArray();
        for (int i = 0; i < size; i++) {
            idList.put(myChannelArray.get(i).id);
        }
        params.put(PostKeys.channelListKey, idList.toString());
        LOG.I("postChannelList", "idList:  " + idList.toString());
        // Uses the data's lastSyncTime, or the current time in milliseconds when channelList is
        // null.
        params.put(PostKeys.timestampKey, String.valueOf(channelList == null ? System.currentTimeMillis():channelList.lastSyncTime));

        HttpChannel ch = new HttpChannel();
        ch.setEventListener(listener);
        try {
            // The parameters are joined in sorted order and sent as a UTF-8 body. If encoding
            // fails, the trace is printed and no request is sent.
            String queryStr = Util.getSortedParamStr(params);
            String fetchUrl = URL.appendURLParam(URL.URL_SAVE_USER_CHANNEL_NAV);
            byte[] postData = queryStr.getBytes("UTF-8");
            ch.postBytes(fetchUrl, postData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public ChannelData parseChannelList(String jsonData) {
        ChannelData channelList = null;
        try {
            JSONObject obj = new JSONObject(jsonData);
            // A missing code defaults to -1. Any code other than 0, for example {"code":1},
            // returns null without reading the body.
            int code = obj.optInt("code", -1);
            if (code != 0) return channelList;
            channelList = new ChannelData();
            JSONObject bodyJson = obj.optJSONObject("body");
            channelList.myChannelJson = bodyJson.optString("myChannel");
            channelList.moreChannelJson = bodyJson.optString("moreChannel");
            channelList.activityChannelJson = bodyJson.optString("activity");
            channelList.key = bodyJson.optString("preferenceKey");
            channelList.lastSyncTime = bodyJson.optLong("timestamp");
            channelList.serverTime = bodyJson.optLong("time");
            channelList.lastSupportVersion = bodyJson.optLong("lastSupportVersion");
            // navList is read from the top-level object, not from body, and is kept as a raw
            // string for parseChannelIds.
            channelList.channelIdsJson = obj.optString("navList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelList;
    }

    /**
     * A null or empty input gives an empty list. Malformed JSON throws in the JSONArray
     * constructor, so it also yields an empty list.
     */
    public static ArrayList<Channel> parseChannels(String channelsJson, int parseType) {
        ArrayList<Channel> list = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(channelsJson)) {
                JSONArray myChannelArray = new JSONArray(channelsJson);
                for (int i = 0; i < myChannelArray.length(); i++) {
                    JSONObject obj = myChannelArray.optJSONObject(i);
                    Channel channel = parseChannel(obj, parseType);
                    // The two excluded ids are dropped from every parsed list. A list holding only
                    // them comes back empty.
                    if (channel != null && !"ch_readClub".equals(channel.id) && !"2X2X".equals(channel.id)) {//排除 ch_readClub 与 2X2X 频道
                        list.add(channel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Missing keys fall back to the optX defaults: an empty string, false, or 0. When parseType is
     * not 2, sortIndex keeps the Channel default.
     */
    public static Channel parseChannel(JSONObject obj, int parseType) {
        Channel channel = new Channel();
        channel.id = obj.optString("id");
        channel.name = obj.optString("name");
        channel.url = obj.optString("url");
        channel.isEditable = obj.optBoolean("isEdit");
        channel.showNewIcon = obj.optBoolean("showNewIcon", false);
        if (parseType == 2) {
            channel.sortIndex = obj.optInt("sortIndex", -1);
        }
        channel.preference = obj.optInt("preferenceKey");
        channel.isNative = obj.optBoolean("isNative");
        return channel;
    }

    /**
     * Empty input and "[]" are skipped. Any Throwable from fastjson is logged, and the result is
     * then an empty list rather than null.
     */
    public static ArrayList<String> parseChannelIds(String data) {
        ArrayList<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(data) && !"[]".equals(data)) {
            ChannelData.NavList list = null;
            try {
                list = JSON.parseObject(data, ChannelData.NavList.class);
            } catch (Throwable e) {
                e.printStackTrace();
                LOG.I("fetch_url", e.toString());
            }
            if (list != null && list.channelIds != null) {
                for (int i = 0; i < list.channelIds.size(); i++) {
                    ids.add(list.channelIds.get(i));
                }
            }
        }
        return ids;
    }

    /**
     * Writes the same keys that parseChannel reads, so a list survives a round trip with the same
     * parseType. A null list gives "[]".
     */
    public static String channelsToJson(ArrayList<Channel> channels, int parseType) {
        JSONArray array = new JSONArray();
        try {
            int size = channels != null ? channels.size() : 0;
            for (int i = 0; i < size; i++) {
                JSONObject object = new JSONObject();
                Channel channel = channels.get(i);
                object.put("id", channel.id);
                object.put("isEdit", channel.isEditable);
                object.put("showNewIcon", channel.showNewIcon);
                object.put("url", channel.url);
                object.put("name", channel.name);
                if(parseType == 2){
                    object.put("sortIndex", channel.sortIndex);
                }
                object.put("preferenceKey", channel.preference);
                object.put("isNative", channel.isNative);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Builds display text, not strict JSON, because the keys are unquoted and ids are not escaped.
     * For example, ["a","b"] gives navList: {\nchannel_ids: ["a","b"]}, and null gives an empty
     * bracket pair.
     */
    public static String channelIdsToString(ArrayList<String> ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("navList: {\nchannel_ids: [");
        int size = ids != null ? ids.size() : 0;
        for (int i = 0; i < size; i++) {
            sb.append("\"");
            sb.append(ids.get(i));
            sb.append("\"");
            if (i != size - 1) {
                sb.append(",");
            }
        }
        sb.append("]}");
        return sb.toString();
    }

}

/*
 * Turns JSON response text from the message endpoints into Result objects. Each parser reads the
 * root code and throws JSONCodeException unless it is 0, so a returned Result always has code 0.
 * parseMsgList maps body.data entries, each with an optional ext object, to MsgItemData and takes
 * lastId from the body. parseGroups maps the body array of groups to MsgItemData with a fixed
 * style. Malformed JSON surfaces as a JSONException from the JSONObject constructor.
 */
package com.torbedor.iReader.message.data;

import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

    public static Result<Object> parseResult (String rsp) throws JSONException, JSONCodeException {
        Result<Object> result = new Result<>();
        JSONObject jsonRoot = new JSONObject(rsp);
        // A missing code becomes -1, which the check below treats as a failure.
        result.code = jsonRoot.optInt("code",-1);
        result.msg = jsonRoot.optString("msg");
        if (result.code != 0) {
            throw new JSONCodeException(result.code, result.msg);
        }
        return result;
    }

    public static Result<MsgBody> parseMsgList (String rsp) throws JSONException ,JSONCodeException {
        Result<MsgBody> result = new Result<>();
        JSONObject jsonRoot = new JSONObject(rsp);
        result.code = jsonRoot.optInt("code",-1);
        MsgBody msgBody = new MsgBody();
        if (result.code != 0) {
            result.msg = jsonRoot.optString("msg");
            // This exception message embeds both code and msg, whereas parseResult passes msg
            // alone.
            throw new JSONCodeException(result.code, "code:" + result.code + " msg:" + result.msg);
        }
        //body
        JSONObject jsonBody = jsonRoot.optJSONObject("body");
        //data
        JSONArray list = jsonBody.optJSONArray("data");
        List<MsgItemData> msgItems = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            MsgItemData item = new MsgItemData();
            // optString and optInt give an empty string or 0 for absent keys, so missing item
            // fields do not throw.
            item.setId(obj.optString("id"));
            item.setTitle(obj.optString("title"));
            item.setContent(obj.optString("content"));
            item.setIcon(obj.optString("icon"));
            item.setUrl(obj.optString("url"));
            item.setSource(obj.optString("source"));
            item.setIsRead(obj.optInt("isRead"));
            item.setPublishTime(obj.optString("publishTime"));
            item.setType(obj.optString("type"));
            item.setStyle(obj.optString("style"));
            //ext
            JSONObject ext = obj.optJSONObject("ext");
            // Without an ext object, setExt is never called for the item.
            if (ext != null) {
                MsgItemData.MsgExt msgExt = new MsgItemData.MsgExt();
                msgExt.bookName = ext.optString("bookName");
                msgExt.bookId = ext.optString("bookId");
                JSONArray avatarList = ext.optJSONArray("avatarList");
                if (avatarList != null) {
                    // avatarList stays null when the key is absent or not an array, and becomes an
                    // empty list for an empty array.
                    msgExt.avatarList = new ArrayList<>();
                    for (int j = 0; j < avatarList.length(); j++) {
                        msgExt.avatarList.add(avatarList.optString(j));
                    }
                }
                msgExt.avatar = ext.optString("avatar");
                msgExt.picUrl = ext.optString("picUrl");
                msgExt.suffix = ext.optString("suffix");
                msgExt.prefix = ext.optString("prefix");
                msgExt.source = ext.optString("source");
                msgExt.nick = ext.optString("nick");
                msgExt.authorName = ext.optString("authorName");
                msgExt.bannerUrl = ext.optString("bannerUrl");
                msgExt.isAuthor =  ext.optBoolean("isAuthor");
                item.setExt(msgExt);
            }
            msgItems.add(item);
        }
        msgBody.setMsgList(msgItems);
        msgBody.setLastId(jsonBody.optString("lastId"));
        msgBody.setTotalCount(10);
        result.data = msgBody;
        return result;
    }
    public static Result<MsgBody> parseGroups (String rsp) throws JSONException ,JSONCodeException {
        Result<MsgBody> result = new Result<>();
        JSONObject jsonRoot = new JSONObject(rsp);
        result.code = jsonRoot.optInt("code",-1);
        MsgBody msgBody = new MsgBody();
        if (result.code != 0) {
            result.msg = jsonRoot.optString("msg");
            throw new JSONCodeException(result.code, "code:" + result.code + " msg:" + result.msg);
        }
        //groups
        JSONArray list = jsonRoot.optJSONArray("body");
        List<MsgItemData> msgItems = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            // The group's title becomes the item content, while group_name becomes the item title.
            String msgContent = obj.optString("title");
            MsgItemData item = new MsgItemData();
            item.setTitle(obj.optString("group_name"));
            item.setType(obj.optString("group_type"));
            item.setIcon(obj.optString("icon"));
            String timestamp = obj.optString("timestamp");
            item.setPublishTime(timestamp);
            item.setContent(msgContent);
            // Only a timestamp of exactly "0" marks the group read (isRead 1). Any other value,
            // such as "12" or an empty string from a missing key, marks it unread (0).
            if ("0".equals(timestamp)) {
                item.setIsRead(1);
            } else {
                item.setIsRead(0);
            }
            item.setStyle("msg_group");
            msgItems.add(item);
        }
        msgBody.setMsgList(msgItems);
        // No lastId is read for groups, so the field is set empty.
        msgBody.setLastId("");
        result.data = msgBody;
        return result;
    }
}

/*
 * Holds another user's idea as received from the server, parsed by fromJson and exposed through
 * the IdeaBase accessors. Parsing fills the plain fields, then copies like, author, vip and level
 * data into the nested IdeaExtraInfo, so that object alone can be stored with toJson and restored
 * with its own fromJson. Several accessors return fixed values: such an idea is reported as public
 * and as someone else's.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerIdea extends IdeaBase {

    public String remark;
    public String nickName;
    public String userId;
    public String unique;
    public Spanned remarkFormat;
    /**
     * Created with every instance, so fromJson and getUserAvatarUrl can write and read it without
     * a null check.
     */
    public IdeaExtraInfo avatarFrame = new IdeaExtraInfo();
    public String userIcon;
    public int floor;
    public int sortOrder;
    public double groupId;
    public int replyCount;
    public boolean isPercent;
    public boolean selected;

    public static ServerIdea fromJson(String ideaStatus)
            throws JSONException {
        JSONObject jsonObject = new JSONObject(ideaStatus);
        ServerIdea serverIdea = new ServerIdea();
        // optString and optInt fall back to an empty string and 0 when a key is missing, so absent
        // fields never throw; only malformed JSON does.
        serverIdea.topic_id = jsonObject.optString("topic_id");
        serverIdea.remark = jsonObject.optString("content");
        serverIdea.nickName = jsonObject.optString("nick_name");
        serverIdea.userId = jsonObject.optString("user");
        serverIdea.circle_id = jsonObject.optString("circle_id");
        serverIdea.unique = jsonObject.optString("uniq_check");
        serverIdea.userIcon = jsonObject.optString("avatar");
        serverIdea.floor = jsonObject.optInt("floor");
        serverIdea.likeNum = jsonObject.optInt("like_num");
        // These server flags are numbers, and only the value 1 counts as true.
        serverIdea.liked = jsonObject.optInt("liked") == 1;
        serverIdea.isAuthor = jsonObject.optInt("is_author") == 1;
        // The frame URL comes from the nested icon key. Without that object it stays empty.
        JSONObject avatarJsonObj = jsonObject.optJSONObject("avatarFrame");
        if (avatarJsonObj != null) {
            serverIdea.avatarFrame.avatarFrameUrl = avatarJsonObj.optString("icon");
        }
        JSONObject userInfoObj = jsonObject.optJSONObject("user_info");
        if (userInfoObj != null) {
            serverIdea.is_vip = userInfoObj.optInt("is_vip") == 1;
            serverIdea.level = userInfoObj.optInt("level");
        }
        // These copies run after both optional objects are read, so they reflect user_info when it
        // is present and defaults otherwise.
        serverIdea.avatarFrame.liked = serverIdea.liked;
        serverIdea.avatarFrame.likeNum = serverIdea.likeNum;
        serverIdea.avatarFrame.isAuthor = serverIdea.isAuthor;
        serverIdea.avatarFrame.isVip = serverIdea.is_vip;
        serverIdea.avatarFrame.level = serverIdea.level;
        // remarkFormat, groupId, sortOrder, replyCount, isPercent and selected are not set here
        // and keep their default values.
        return serverIdea;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    @Override
    public String getId() {
        return topic_id;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public int getIdeaType() {
        return 0;
    }

    /**
     * Returns false whatever the isPercent field holds.
     */
    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public boolean isOrthersIdea() {
        return true;
    }

    @Override
    public long getIdeaTime() {
        return 0;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getUserIcon() {
        return userIcon;
    }

    /**
     * This is the avatar frame URL, kept apart from userIcon, which holds the avatar itself.
     */
    @Override
    public String getUserAvatarUrl() {
        return avatarFrame.avatarFrameUrl;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public double getGroupId() {
        return groupId;
    }

    /**
     * Non-static, so its fromJson can reach the enclosing idea's avatarFrame field.
     */
    public class IdeaExtraInfo {
        public static final String AVATAR_FRAME_URL_KEY = "avatarFrameUrl";
        public boolean liked;
        public String avatarFrameUrl = "";
        public int likeNum;
        public boolean isAuthor;
        public boolean isVip;
        public int level;

        /**
         * Writes the flags as JSON booleans and the URL under avatarFrameUrl, the shape fromJson
         * below reads. Returns an empty string if building fails.
         */
        public String toJson() {
            String json = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(AVATAR_FRAME_URL_KEY, avatarFrameUrl);
                jsonObject.put("like_num", likeNum);
                jsonObject.put("liked", liked);
                jsonObject.put("is_author", isAuthor);
                jsonObject.put("is_vip", isVip);
                jsonObject.put("level", level);
                json = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();

            }
            return json;
        }

        public void fromJson(String jsonStr) {
            if (TextUtils.isEmpty(jsonStr)) {
                // Empty input resets the URL, like and author state but leaves isVip and level as
                // they were.
                avatarFrame.avatarFrameUrl = "";
                avatarFrame.liked = false;
                avatarFrame.isAuthor = false;
                avatarFrame.likeNum = 0;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // These writes go to the enclosing ServerIdea's avatarFrame rather than to
                    // this object's own fields. Called as idea.avatarFrame.fromJson, the two are
                    // the same object.
                    avatarFrame.avatarFrameUrl = jsonObject.optString(AVATAR_FRAME_URL_KEY, "");
                    avatarFrame.liked = jsonObject.optBoolean("liked");
                    avatarFrame.isAuthor = jsonObject.optBoolean("is_author");
                    avatarFrame.likeNum = jsonObject.optInt("like_num");
                    avatarFrame.isVip = jsonObject.optBoolean("is_vip");
                    avatarFrame.level = jsonObject.optInt("level");
                } catch (JSONException e) {
                    // On malformed JSON only the URL is reset.
                    avatarFrame.avatarFrameUrl = "";
                    e.printStackTrace();
                }

            }
        }

    }
}

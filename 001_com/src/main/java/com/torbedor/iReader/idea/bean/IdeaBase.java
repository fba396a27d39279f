/*
 * Abstract view of an idea that serves both locally stored and server-fetched entries. Subclasses
 * supply identity, text, author, position and privacy through the abstract getters. Author status,
 * like state and circle or topic ids are plain public fields that callers set directly.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;

public abstract class IdeaBase {

    public abstract String getNickName();

    public abstract long getIdeaTime();

    public abstract String getRemark();

    public abstract String getSummary();

    public abstract String getUnique();

    public abstract Spanned getRemarkFormat();

    public abstract int getIdeaType();

    public abstract String getUserId();

    public abstract String getUserIcon();

    public abstract String getUserAvatarUrl();

    public abstract boolean isOrthersIdea();

    public abstract int getFloor();

    public abstract boolean isPrivate();

    /**
     * A double, so that fractional keys such as PercentIdeaBean's percent times 100 can act as
     * group ids.
     */
    public abstract double getGroupId();

    public abstract boolean isPercent();

    public boolean is_vip;
    public int level;

    public String circle_id;
    public String topic_id;

    public String getTopicId() {
        return topic_id;
    }

    /**
     * Returns circle_id, the same value stored under the circle name.
     */
    public String getCycleId() {
        return circle_id;
    }

    /**
     * 是否点赞
     */
    public boolean liked;

    public abstract String getId();

    /**
     * 赞数
     */
    public int likeNum;

    /**
     * 是否是作者
     */
    public boolean isAuthor;
}

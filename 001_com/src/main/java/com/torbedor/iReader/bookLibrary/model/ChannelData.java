/*
 * A plain holder of bookstore channel state in which every list is kept as unparsed JSON text. No
 * code here reads or checks the fields.
 */
package com.torbedor.iReader.bookLibrary.model;

import java.util.List;

/**
 * 书城频道数据: 我的频道、更多频道、活动频道及用户删掉的活动频道(均为频道数组的json),
 * 频道顺序(NavList的json), 频道key, 同步时间和服务器时间(秒).
 */
public class ChannelData {
    public String key;
    public String myChannelJson;
    public String moreChannelJson;
    public String activityChannelJson;
    public String activityGarbageJson;
    public String channelIdsJson;
    /** 用户频道最后一次同步的时间 */
    public long lastSyncTime;
    /** 服务器当前时间 */
    public long serverTime;
    public long lastSupportVersion;

    /** 频道顺序 */
    public static class NavList {
        public List<String> channelIds;
    }
}

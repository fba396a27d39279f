/*
 * Maps one platform entry of the share configuration to its ShareEnum. The name, icon and sort
 * fields are plain data for the panel.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * One platform offered in the share panel, from the share configuration; type is one of sina, qq,
 * qq_zone, weixin, weixin_friend, other.
 */
public class ShareType {
    public String type;
    public String name;
    public String iconUrl;
    public int sort;

    public ShareEnum getShareEnum() {
        // Matching ignores case, so "QQ" and "qq" both give QQ; a null or unknown type falls
        // through to NONE.
        if ("sina".equalsIgnoreCase(type)) {
            return ShareEnum.WEIBO;
        } else if ("qq".equalsIgnoreCase(type)) {
            return ShareEnum.QQ;
        } else if ("qq_zone".equalsIgnoreCase(type)) {
            return ShareEnum.QQ_ZONE;
        } else if ("weixin".equalsIgnoreCase(type)) {
            return ShareEnum.WEIXIN;
        } else if ("weixin_friend".equalsIgnoreCase(type)) {
            return ShareEnum.WEIXIN_FRIEND;
        } else if ("other".equalsIgnoreCase(type)) {
            return ShareEnum.OTHER;
        }
        return ShareEnum.NONE;
    }
}

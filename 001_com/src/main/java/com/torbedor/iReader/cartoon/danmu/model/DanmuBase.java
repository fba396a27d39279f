/*
 * Fields that fastjson fills from a bullet comment's JSON, each bound to the key of the same name,
 * plus the type codes and the author tag that Danmu uses to style its text.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import com.alibaba.fastjson.annotation.JSONField;

class DanmuBase {

    @JSONField(name = "bookId")
    public String bookId;

    @JSONField(name = "chapterId")
    public String chapterId;

    @JSONField(name = "bookPage")
    public String bookPage;

    /**
     * One of the TYPE_ constants below; Danmu picks background, prefix and avatar by it.
     */
    @JSONField(name = "type")
    public int type;

    @JSONField(name = "content")
    public String content;

    @JSONField(name = "bulletId")
    public String bulletId;

    @JSONField(name = "userNick")
    public String userNick;

    @JSONField(name = "avatar")
    public String avatar;

    @JSONField(name = "arc")
    public int arc;

    // 普通弹幕
    public static final int TYPE_NORMAL = 0;

    // 作者弹幕
    public static final int TYPE_AUTHOR = 1;

    // 官方弹幕
    public static final int TYPE_OFFICAL = 2;

    // 用户自己发的弹幕
    public static final int TYPE_MINE = 3;

    /**
     * Tag inserted before the nick of author comments.
     */
    public static final String AUTHOR = "「作者」";

}

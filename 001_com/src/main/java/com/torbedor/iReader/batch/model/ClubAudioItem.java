/*
 * Deprecated fastjson mapping of one audio entry; mIsAsset and type have no JSONField name, so
 * fastjson binds them under their own field names.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

@Deprecated
public class ClubAudioItem {

    @JSONField(name = "id")
    public int mAudioId;

    @JSONField(name = "name")
    public String mAudioName;

    @JSONField(name = "title")
    public String mTitle;

    @JSONField(name = "audioDuration")
    public int mDuration;

    @JSONField(name = "audioSize")
    public long mSize;

    @JSONField(name = "issue")
    public int mIssue;

    @JSONField(name = "isFree")
    public boolean mIsFree;

    /**
     * 是否为资产文件
     */
    public boolean mIsAsset;

    public int type;
}

/*
 * Deprecated fastjson mapping of an album record. Annotated fields take the named JSON keys, while
 * count and storageSpace carry no annotation, so fastjson binds them by their own field names.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

@Deprecated
public class ClubAlbumItem {
    public int count;

    @JSONField(name = "albumId")
    public int mAlbumId;

    @JSONField(name = "name")
    public String mAlbumName;

    @JSONField(name = "cover")
    public String mPicUrl;

    @JSONField(name = "cover873")
    public String mCoverPic;

    @JSONField(name = "headPic1080")
    public String mHeadPic;

    @JSONField(name = "speakerName")
    public String mPlayer;

    @JSONField(name = "issues")
    public int mAudioMaxCount;

    @JSONField(name = "latestIssue")
    public int mAudioCount;

    /**
     * Both prices are kept as strings, as received.
     */
    @JSONField(name = "basePrice")
    public String mOriginPrice; // 专辑原价

    @JSONField(name = "discountPrice")
    public String mPrice; // 专辑折扣价

    @JSONField(name = "status")
    public int mBookOverStatus;

    public long storageSpace;


}

/*
 * Carries the asset data the player needs for one audio chapter: album and audio ids, how it is
 * encrypted, the token, the playback URL, the quality and the VIP state. The fastjson annotations
 * map these fields to JSON keys. mStatus and mUrl are left out when the bean is serialized.
 */
package com.torbedor.iReader.voice.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**资产信息-播放器使用到的
 * {@link com.torbedor.iReader.voice.media.VoicePlayManager}
 */
public class AlbumAssetBean {
    @JSONField(name="albumId")
    public int   mAlbumId;          //专辑Id
    @JSONField(name="audioId")
    public int   mAudioId;          //章节Id
    @JSONField(name="type")
    public String mTokenType;       //加密方式
    @JSONField(name="token")
    public String mToken;           //加密密钥
    @JSONField(serialize = false)
    public int mStatus;             //状态码 1 表示成功
    @JSONField(serialize = false)
    public String mUrl;             //音频播放链接
    @JSONField(name="quality")
    public int mQuality;            //0普清 1高清
    @JSONField(name="vipStatus")
    public int mDrmStatus;          //vip状态
    @JSONField(name="vipCode")
    public String mVipCode;         //vip状态对应的编号
    public int mType;

    /**
     * 判断是否包含了必要的信息
     */
    @JSONField(serialize = false)
    public boolean isValid(){
        // Needs both a token and a URL. A bean that has only a token, for example, is not valid.
        return !TextUtils.isEmpty(mToken)&&!TextUtils.isEmpty(mUrl);
    }
}

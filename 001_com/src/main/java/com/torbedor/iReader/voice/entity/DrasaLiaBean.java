package com.torbedor.iReader.voice.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Only one of mDownloadInfo and mOrderInfo describes the result: download info when the audio is
 * owned or the account is open, order info when it is not.
 */
public class DrasaLiaBean {
    /**
     * 状态码 1表示成功
     */
    @JSONField(name = "status")
    public int mStatus;

    //代表已下载或账户已开通
    @JSONField(name = "downLoadInfo")
    public DownLoadInfo mDownloadInfo;

    //代表未订购或账户未开通
    @JSONField(name = "orderInfo")
    public OrderInfo mOrderInfo;

    //可否试听，1-可试听， 0-无法试听  （用于不可下载列表中的audioDetail试听功能）
    public String isPreview;

    //试听音频时长
    public int audioDuration;

    //闪听会员试听音频时长
    public int preAudioDuration;

    //试听音频url
    public String preAudioUrl;

    /**
     * These are inner classes, not static nested classes, so each instance holds a reference to
     * its enclosing DrasaLiaBean.
     */
    public class OrderInfo {
        //音频订阅/购买url
        @JSONField(name = "url")
        public String mUrl;
        //	音频名
        @JSONField(name = "name")
        public String mName;
        //	价格（元）
        @JSONField(name = "price")
        public String mPrice;
        //音频orderId
        @JSONField(name = "orderId")
        public String mOrderId;
    }

    /**
     * Its type, token and vip fields match those in AlbumAssetBean, but quality arrives under the
     * key isHighQuality.
     */
    public class DownLoadInfo {

        //下载音频url
        @JSONField(name = "audioUrl")
        public String mDownloadUrl;
        //下载音频drm加密方式
        @JSONField(name = "type")
        public String mType;
        //下载音频token key
        @JSONField(name = "token")
        public String mToken;

        //音频清晰度,0-普清，1-高清
        @JSONField(name = "isHighQuality")
        public int isHighQuality;

        //用户vip状态
        @JSONField(name = "vipStatus")
        public int mDrmStatus;

        //vip对应status
        @JSONField(name = "vipCode")
        public String mVipCode;
    }
}

/*
 * Serializable holder for one global pop-up: its id, activity type, image, jump and report URLs,
 * display rule, pageLocation, validity time window and network type; fastjson binds reportUrl,
 * startTime and endTime by explicit name.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * The two constants are the showType values named here, and internetType starts at 1 unless it is
 * set.
 */
public class GlobalDialogBean implements Serializable {
    /**
     * 每天展示
     */
    public static final int SHOW_TYPE_PER_DAY = 1;
    /**
     * 每用户展示
     */
    public static final int SHOW_TYPE_PER_PERSON = 2;

    //弹窗Id
    public int id;
    //弹窗活动类型
    public String actId;
    //图片链接URL
    public String picUrl;
    //跳转链接URL
    public String jumpUrl;
    //上报链接
    @JSONField(name = "reportUrl")
    public String reportUrl;
    //活动展现方式
    public int showType;
    //弹窗关联服务端是否展示的活动
    public String pageLocation;
    //活动生效开始时间戳
    @JSONField(name = "startTime")
    public long startTime;
    //活动生效结束时间戳
    @JSONField(name = "endTime")
    public long endTime;
    //联网类型
    public int internetType = 1;
}

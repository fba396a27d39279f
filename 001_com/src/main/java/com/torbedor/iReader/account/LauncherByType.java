package com.torbedor.iReader.account;

/**
 * 启动的途径
 */
public enum LauncherByType
{
    /**
     * Order is part of each constant's ordinal, so insert new values only at the end if ordinals
     * are stored or sent.
     */
    Unknow, // 默认值
    Person, // 个人中心直接启动
    ExitApp,
    Cloud, // 通过云图标
    QRCode, // 扫一扫启动
    JSAuthor, // 通过js 授权启动
    JSSwitchUser, // 通过js 切换用户启动
    OpenAuthor,
    AppLock,
    OnlineShop,// 在线书店
    Welcome, // 欢迎页启动
    JSChangePwd, // 通过js修改密码
    JSBindPhone, // 通过js 绑定手机
    MESSAGE, //消息
    SEAT,        //座位预约
    SEARCH,
    ACCOUNTSAFE,
    SwitchUser,
    RESETSOFTPSW,
    ORDER,			//订单列表
    mLauncherBy,
    UserGift, //领取礼包
    CloudSync   //手机同步
}

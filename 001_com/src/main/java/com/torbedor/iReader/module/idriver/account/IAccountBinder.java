package com.torbedor.iReader.module.idriver.account;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Account queries and actions offered by the account module.
 */
public interface IAccountBinder extends IBinder {
    /**
     * 检测实名
     * @return
     */
    boolean checkRealName();

    /**
     * 刷新信息
     */
    void loadAccount();

    /**
     * 登出
     */
    void logout();

    /**
     * 获取用户名，即唯一标识
     * @return
     */
    String getUserName();

    /**
     * 获取用户ID，兼容老代码，在ZyeID出来之前就该用户名，即唯一标识
     * @return
     */
    String getUserID();

    /**
     * 获取用户SSID
     * @return
     */
    String getUserSSID();

    /**
     * 获取用户Token，是否被踢掉
     * @return
     */
    boolean hasToken();

    /**
     * 是否有ZyeID
     * @return
     */
    boolean hasZyEid();

    /**
     * 是否登录
     * @return
     */
    boolean hasAccount();

    /**
     * 是否是第一次登录，上次是否登录过
     * @return
     */
    boolean hasAccountFirstLoad();

    /**
     * 获取ZyeID
     * @return
     */
    String getZyeid();

    /**
     * 获取用户类型
     * @return
     */
    String getUserType();

    /**
     * 获取用户头像
     * @return
     */
    String getUserAvatar();

    /**
     * 获取昵称
     * @return
     */
    String getNickName();

    /**
     * 获取用户电话
     * @return
     */
    String getUserPhone();

    /**
     * Returns an auth UID for the given mATID.
     */
    String getAuthUID(String mATID);


    /**
     * 根据预定义加密串加密
     * @param preString  被加密串
     * @return
     */
    String getRecryptString(String preString);

    /**
     * Returns auth info for the given mATID.
     */
    String getAuthInfo(String mATID);
}

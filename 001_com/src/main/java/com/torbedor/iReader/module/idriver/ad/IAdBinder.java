package com.torbedor.iReader.module.idriver.ad;

import android.content.Context;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Ad module binder; check isSwitchOn before the other ad calls.
 */
public interface IAdBinder extends IBinder {

    /**
     * 是否可用
     *
     * @return
     */
    boolean isSwitchOn();

    /**
     * 加载广告策略
     *
     * @param key
     */
    void loadAdStrategy(String key);

    /**
     * 获取动态闪屏View
     *
     * @return
     */
    ISplashView getSplashView(Context context, Handler handler);

    /**
     * 展示广告 showAd(host)
     */
    boolean showAd(String host);

    /**
     * 事件输入
     *
     * @param code
     * @param source
     */
    void onEventMsg(int code, String source);

}

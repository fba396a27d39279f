/*
 * Splash ad view controls: setup, loading with a timeout, click state, the result intent and
 * cleanup.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;

public interface ISplashView {
    void initAdManager();

    boolean loadAd();

    void setAdTimeout(long timeout);

    boolean isClickedAdv();

    boolean isEnterAd();

    Intent getIntent();

    void cancelAdlistener();

    void startNightAnim();
}

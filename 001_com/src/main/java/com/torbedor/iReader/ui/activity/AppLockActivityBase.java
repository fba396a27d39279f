/*
 * Shared base for the lock screens: a transparent toolbar with grey title text and a dimmed white
 * navigation icon, without a translucent status bar or themed toolbar.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;

@SuppressLint("Registered") public class AppLockActivityBase extends ActivityBase {

    @Override protected void setCurrAcvitity() {

    }

    @Override protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
        // Reapplied on every resume, after ActivityBase.onResume has run.
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setTitleTextColor(Color.parseColor("#ff999999"));


    }  @Override
    protected boolean isThemeToolbar() {
        return false;
    }
    @Override public void assembleToolbar() {
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        // Alpha 120 of 255 leaves the icon at just under half opacity.
        mToolbar.getNavigationIcon().setAlpha(120);
    }
}

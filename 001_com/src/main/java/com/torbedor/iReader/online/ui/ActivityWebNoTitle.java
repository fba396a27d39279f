/*
 * Web screen whose page is always told to hide its title. The flag is put after the extras are
 * copied, so it overrides any value passed in.
 */
package com.torbedor.iReader.online.ui;

import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.WebFragment;

/**
 * A web page without the title bar.
 */
public class ActivityWebNoTitle extends ActivityOnlineBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getLaunchArgs();
        args.putBoolean(WebFragment.showTitleArg, false);
        showWebPage(args);
    }
}

package com.torbedor.iReader.online.ui;

import android.os.Bundle;

/**
 * A store page opened from the app (WebNavigator): extra "closeback" closes the page on back.
 */
public class ActivityOnline extends ActivityOnlineBase {

    /**
     * Set when the next page shown must not keep the history before it; the web view clears it.
     */
    public static boolean needClearHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getLaunchArgs();
        args.putBoolean("isClose", args.getBoolean("closeback", false));
        showWebPage(args);
    }
}

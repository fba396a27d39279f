/*
 * Shows the order page again as a WebFragment built from an unchanged copy of the launch extras.
 */
package com.torbedor.iReader.online.ui;

import android.os.Bundle;

/**
 * The order page shown again after a failed or cancelled payment (extra url).
 */
public class ActivityReFee extends ActivityOnlineBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWebPage(getLaunchArgs());
    }
}

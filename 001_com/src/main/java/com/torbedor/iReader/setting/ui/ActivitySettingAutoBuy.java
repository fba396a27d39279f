/*
 * Shows the books FeeManager reports as set to auto-order, in a full-screen list. The list is read
 * once in onCreate, so later changes show only after the screen is opened again.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;

/**
 * The books set to buy their next chapters automatically, each with a switch to stop it.
 */
public class ActivitySettingAutoBuy extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        listView.setAdapter(new AutoBuyAdapter(this, FeeManager.getAutoOrderBooks()));
    }
}

/*
 * Builds one centred TextView in code, with no layout resource, showing the app's label, its
 * versionName from PackageManager and the about_telphone string.
 */
package com.torbedor.iReader.ui.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * "About us": the app's name, version and contact line.
 */
public class ActivityAbout extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        String version = "";
        try {
            // If the lookup fails, the version stays "" and the screen still opens.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        text.setText(getApplicationInfo().loadLabel(getPackageManager()) + " " + version + "\n"
                + getString(R.string.about_telphone));
        setContentView(text);
    }
}

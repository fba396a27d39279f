/*
 * An activity with no UI of its own. It builds a send intent aimed only at the Weibo app from its
 * own intent extras, starts it, reports the result to Share.onShareWeiboCallback and finishes
 * within onCreate.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * Hands a Weibo share (text in extra WeiboShare.STATUS_KEY, picture path in extra "") to the Weibo
 * app and reports to Share: 0 handed over, 2 failed.
 */
public class WeiboShareActivity extends Activity {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String status = getIntent().getStringExtra(WeiboShare.STATUS_KEY);
        String imagePath = getIntent().getStringExtra("");
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Setting the package means only that app can take the intent; if it is not installed,
        // startActivity throws and the result stays 2.
        intent.setPackage(WEIBO_PACKAGE);
        intent.setType("text/plain");
        // A missing status becomes empty text rather than null.
        intent.putExtra(Intent.EXTRA_TEXT, status == null ? "" : status);
        // The picture is attached only if its file exists; otherwise the share is text only.
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        int result = 2;
        try {
            startActivity(intent);
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reported before finish, and it says only whether the app was started, not whether the
        // post went out.
        Share.getInstance().onShareWeiboCallback(result);
        finish();
    }
}

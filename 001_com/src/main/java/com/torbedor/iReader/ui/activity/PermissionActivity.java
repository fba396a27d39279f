/*
 * Runs a runtime-permission request from anywhere in the app. startRequest packs the request code,
 * an optional message resource and the permission names into an Intent and starts this activity.
 * The activity shows the message, asks the system, passes the request code and grant results to
 * PermissionUtils, and then finishes. Below API 23, or when no permissions are given, it reports
 * an empty result array at once.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;

import permission.PermissionUtils;

/**
 * Window-less screen that asks the system for runtime permissions and hands the answer, with the
 * request's code, back to PermissionUtils; the explanation message, when given, is shown first.
 */
public class PermissionActivity extends Activity {

    private static final String KEY_REQUEST_CODE = "requestCode";
    private static final String KEY_EXPLAIN_MSG = "explainMsg";
    private static final String KEY_PERMISSIONS = "permissions";

    public static void startRequest(int requestCode, int explainMsg, String[] permissions) {
        // The current activity is preferred so the new screen joins its task; with only the
        // application context, the intent needs FLAG_ACTIVITY_NEW_TASK (added below) for
        // startActivity to work.
        Context context = APP.getCurrActivity() != null ? APP.getCurrActivity() : APP.getAppContext();
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        intent.putExtra(KEY_EXPLAIN_MSG, explainMsg);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation such as a rotation, the system dialog is still pending and its result
        // still reaches onRequestPermissionsResult, so asking again would show it twice.
        if (savedInstanceState != null) {
            // the request is already on screen
            return;
        }
        Intent intent = getIntent();
        int explainMsg = intent.getIntExtra(KEY_EXPLAIN_MSG, 0);
        // Zero is the default when no message was put, so 0 means no toast.
        if (explainMsg != 0) {
            APP.showToast(explainMsg);
        }
        String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
        int requestCode = intent.getIntExtra(KEY_REQUEST_CODE, 0);
        if (Build.VERSION.SDK_INT >= 23 && permissions != null) {
            requestPermissions(permissions, requestCode);
        } else {
            // No runtime request is possible here, so the caller still gets one answer for its
            // request code; finish closes the screen because no callback will come.
            PermissionUtils.onRequestPermissionsResult(requestCode, new int[0]);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request ends here with exactly one report to PermissionUtils and the activity
        // closing.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
        finish();
    }
}

/*
 * Answers the refresh broadcast checked in onReceive by calling WxApiHelper.createRegisteredApi
 * with the receiving context; an empty action or any other action does nothing.
 */
package com.vellelor.iReader.Kuaidiankanshu.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.thirdAuthor.WxApiHelper;
import com.torbedor.iReader.tools.StringUtil;

public class WxRegisterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!StringUtil.isEmpty(action)) {
            if (action.equals("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")) {
                WxApiHelper.createRegisteredApi(context);
            }
        }
    }
}

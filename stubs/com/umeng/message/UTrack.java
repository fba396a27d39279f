// Stand-in for the Umeng push SDK's UTrack (not served by any registry): the SDK reports message
// clicks to Umeng's statistics; here the clicked message ids are counted in the app's preferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static UTrack instance;
    private final SharedPreferences sp;

    private UTrack(Context context) {
        sp = context.getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack(context);
        }
        return instance;
    }

    public void trackMsgClick(UMessage message) {
        sp.edit().putInt("click_" + message.msg_id, sp.getInt("click_" + message.msg_id, 0) + 1).apply();
    }
}

/*
 * Stand-in for the pass SDK's token list store: keeps the saved UserInfo entries as JSON in the
 * host app's shared preferences.
 */
package cm.pass.sdk.utils;

import android.content.Context;

import cm.pass.sdk.bean.UserInfo;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class NoteActionListener {
    private static final String PREFS = "umc_tokens";
    private static final NoteActionListener INSTANCE = new NoteActionListener();

    public static NoteActionListener getInstance() {
        return INSTANCE;
    }

    public List<UserInfo> getTokenList(Context context) {
        String json = context.getSharedPreferences(PREFS, 0).getString("list", null);
        List<UserInfo> list = json == null ? null : JSON.parseArray(json, UserInfo.class);
        return list == null ? new ArrayList<UserInfo>() : list;
    }

    public void saveTokenList(Context context, List<UserInfo> list) {
        context.getSharedPreferences(PREFS, 0).edit().putString("list", JSON.toJSONString(list)).commit();
    }
}

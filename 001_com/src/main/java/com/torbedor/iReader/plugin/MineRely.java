/*
 * Static pass-through layer for the "mine" page, mostly handing each call to an app singleton:
 * Account for user, session, signing and logout; PushManager2 for message counts; TaskMgr;
 * AvatarFrameManager; SPHelper; GuideHelper; and URL helpers. Most methods return the singleton's
 * result or state change directly. buildSignMap edits the caller's map in place, and
 * startMyBookList opens a screen. The nested constants name JSON keys, with RequestJson's keys
 * used by buildSignMap.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.mine.MineActivity;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatarFrameData;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;

import java.util.Map;

public class MineRely {
    @VersionCode(730)
    public static void updateAccountExtInfo(String body) {
        Account.getInstance().updateExtInfo(body);
    }

    @VersionCode(730)
    public static void addGlobalAccountChangeCallback(IAccountChangeCallback listener) {
        Account.getInstance().addAccountChangeCallback(listener);
    }

    @VersionCode(730)
    public static void removeGlobalAccountChangeCallback(IAccountChangeCallback listener) {
        Account.getInstance().removeAccountChangeCallback(listener);
    }

    @VersionCode(730)
    public static void requestNewMsgNum() {
        PushManager2.getInstance().refreshMsgNum();
    }

    @VersionCode(730)
    public static void uploadTasks() {
        TaskMgr.getInstance().uploadTasks();
    }

    @VersionCode(730)
    public static boolean isShowMsgRedPoint() {
        return PushManager2.getInstance().hasNewPush();
    }

    @VersionCode(7100000)
    public static int getCommunityNewMsgCount() {
        // Reads the unread count stored under the "community" key, not the total that saveMsgNum
        // sets.
        return PushManager2.getInstance().getUnreadCount("community");
    }

    @VersionCode(730)
    public static void setRedPointLastUpdateTime(String redPointLastUpdateTime) {
        // Saved as a string preference under "me_red_point"; nothing here reads it back.
        SPHelper.getInstance().setString("me_red_point", redPointLastUpdateTime);
    }

    @VersionCode(730)
    public static void saveMsgNum(int msgNum) {
        PushManager2.getInstance().setUnreadCount(msgNum);
    }

    @VersionCode(730)
    public static void setAvatarRequestListener(IRequestListener listener) {
        AvatarFrameManager.getInstance().setRequestListener(listener);
    }

    @VersionCode(730)
    public static void buildSignMap(Map map){
        // Identity and timestamp go in first so they are part of the sorted parameter string that
        // gets signed.
        map.put(RequestJson.USER_NAME, Account.getInstance().getUserName());
        map.put(RequestJson.USER_SSID, Account.getInstance().getSessionId());
        // Millisecond clock time, so each call yields a different timestamp and therefore a
        // different signature.
        map.put(RequestJson.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        // The string is built from every entry in the map at this point, including any keys the
        // caller had already put.
        String paramStr = Util.getSortedParamStr(map);
        String sign = Account.getInstance().sign(paramStr);
        // Added after signing, so the signature itself is not part of the signed string; calling
        // this twice on one map would sign over the old sign value.
        map.put(RequestJson.SIGN, sign);
    }

    @VersionCode(730)
    public static Bundle getMineActivityData() {
        return MineActivity.getActivityBundle();
    }

    @VersionCode(730)
    public static void fetchMineActivity(PluginRely.IPluginHttpListener httpListener, Object... args) {
        MineActivity.requestActivity(httpListener, args);
    }

    @VersionCode(730)
    public static void clearMineActNew() {
        MineActivity.resetActivity();
    }

    @VersionCode(730)
    public static String getUserAvatar() {
        return Account.getInstance().getAvatarUrl();
    }

    @VersionCode(730)
    public static String getAvatarFrameUrl() {
        AvatarFrameData data = AvatarFrameManager.getInstance().getFrameData();
        // Returns null both when no frame data has been loaded and when the loaded frame is not
        // available, so callers cannot tell these cases apart.
        if (data != null && data.isAvailable()) {
            return data.avatarIcon;
        }
        return null;
    }

    @VersionCode(730)
    public static void logout() {
        Account.getInstance().logout();
    }

    @VersionCode(730)
    public static void startMyBookList(Activity activity) {
        Intent intent = new Intent(activity, ActivityMyBookList.class);
        activity.startActivity(intent);
        // The transition is applied to APP's current activity rather than to the activity
        // argument.
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(730)
    public static boolean needShowGuideForOldUser(String key) {
        // The two guide checks differ only in the numeric code passed to GuideHelper, 1002 here
        // and 1001 below.
        return GuideHelper.shouldShowGuideForUser(key, 1002);
    }

    @VersionCode(730)
    public static boolean needShowGuideForNewUser(String key) {
        return GuideHelper.shouldShowGuideForUser(key, 1001);
    }

    @VersionCode(730)
    public static String getConversionUrl(String baseUrl) {
        // Query parameters are appended without a signature, and the result is then passed through
        // URL.toConversion.
        String result = URL.appendURLParamNoSign(baseUrl);
        return URL.toConversion(result);
    }

    @VersionCode(730)
    public interface IRequestListener {
        void onLoadComplete();
    }

    /**
     * Inner classes holding only compile-time string constants, so their keys are used without any
     * MineRely instance.
     */
    @VersionCode(730)
    public class RequestJson {
        public static final String USER_NAME = "user_name";
        public static final String USER_SSID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";
    }

    @VersionCode(730)
    public class ResponseJson {
        public static final String CODE = "code";
        public static final String BODY = "body";
        public static final String MSG = "msg";
        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
        public static final String SEX = "SEX";
        public static final String PHONE = "phone";
    }
}

/*
 * Saves and restores a user's reading-preference choices against the server, with a local file
 * fallback. uploadSelectedPreferences turns selected PreferenceCategory objects into two JSON
 * strings and passes them to savePreferences. savePreferences either posts them through
 * postPreferences or, when the net type is -1 or no user name is set, writes them to cachePath.
 * resendCachedPreferences later reads that file, posts it under the same checks, and deletes it
 * only after a reply with code "0". getDefaultPreferences and buildLabels supply the initial
 * category list, and fetchSelectedClassify reads back what was saved.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import com.torbedor.iReader.tools.FILE;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceManager {

    /**
     * Computed once when the class loads, from the cache directory, an MD5 of the device id and a
     * fixed suffix. There is one file per device, so each offline save replaces the previous one.
     */
    public static String cachePath = PATH.getCacheDir() + MD5.getMD5(com.torbedor.iReader.tools.ApkInstallUtil.getDeviceId(APP.getAppContext()))
            + "upsk71";

    public static void savePreferences(String preferences, HttpCallback listener, String preferencesIds) {
        // In this branch listener is never called, so callers get no reply when the choices are
        // only cached.
        if (Device.getNetType() == -1 || StringUtil.isEmpty(Account.getInstance().getUserName())) {
            //处于离线状态或用户未登录
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("prefer", preferences);
                jsonObject.put("preferId", preferencesIds);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Util.writeString(cachePath, jsonObject.toString());
        } else {
            // When listener is null, a callback whose switch ignores every event is passed
            // instead.
            HttpCallback eventListener = listener != null ? listener : new HttpCallback() {

                @Override
                public void onHttpEvent(int event, Object data) {
                    switch (event) {
                        default:
                            break;
                    }

                }

            };

            final HttpChannel2 httpChannel = new HttpChannel2(eventListener);
            postPreferences(preferences, preferencesIds, httpChannel);
        }
    }

    /**
     * 拉取已保存的分类信息
     */
    public static void fetchSelectedClassify(HttpCallback listener) {
        // Unlike savePreferences there is no network or login check here; the user name and the
        // two account ids are posted as they are, and the reply goes straight to listener.
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("zyeid", Account.getInstance().getZyeid());
        postData.put("zysid", Account.getInstance().getZysid());

        HttpChannel2 httpChannel = new HttpChannel2(listener);
        httpChannel.post(URL.URL_GET_SELECTED_CLASSFY_V7800, postData);

    }

    private static List<PreferenceCategory.PreferenceLabel> buildLabels(int[] ids, String[] labNames) {
        // Returns null rather than an empty list for null arrays, zero length or a length
        // mismatch. For example, ids {3, 5} with names {"a", "b"} give labels (3, a) and (5, b),
        // but three names with two ids give null.
        if (ids == null || labNames == null || ids.length == 0 || ids.length != labNames.length) {
            return null;
        }
        List<PreferenceCategory.PreferenceLabel> labels = new ArrayList<PreferenceCategory.PreferenceLabel>();
        for (int i = 0; i < ids.length; i++) {
            PreferenceCategory.PreferenceLabel label = new PreferenceCategory.PreferenceLabel(ids[i],
                    labNames[i]);

            labels.add(label);
        }
        return labels;
    }

    /**
     * Builds a fresh list on every call, so callers can change selections without affecting later
     * calls. The order is cartoon, publish, boy, media, girl with ids 8, 4, 1, 16, 2. Each upload
     * id is taken from PrefConfig.topCategoryIds at the same index as its name.
     */
    public static ArrayList<PreferenceCategory> getDefaultPreferences() {
        PreferenceCategory preferenceCartoon = new PreferenceCategory(
                8, PrefConfig.topCategoryNames[0],
                buildLabels(PrefConfig.everyChoice, PrefConfig.firstSubTagNames),
                R.drawable.prefere_cartoon, PrefConfig.topCategoryIds[0]);

        PreferenceCategory preferencePublish = new PreferenceCategory(
                4, PrefConfig.topCategoryNames[1],
                buildLabels(PrefConfig.firstChoice, PrefConfig.secondSubTagNames),
                R.drawable.prefere_publish, PrefConfig.topCategoryIds[1]);

        PreferenceCategory preferenceBoy = new PreferenceCategory(1,
                PrefConfig.topCategoryNames[2], buildLabels(PrefConfig.thirdChoice,
                PrefConfig.thirdSubTagNames), R.drawable.prefere_boy, PrefConfig.topCategoryIds[2]);

        PreferenceCategory preferenceMedia = new PreferenceCategory(16,
                PrefConfig.topCategoryNames[3], buildLabels(PrefConfig.secondChoice,
                PrefConfig.fifthSubTagNames), R.drawable.prefere_media, PrefConfig.topCategoryIds[3]);

        PreferenceCategory preferenceGirl = new PreferenceCategory(2,
                PrefConfig.topCategoryNames[4], buildLabels(PrefConfig.fourthChoice,
                PrefConfig.fourthSubTagNames), R.drawable.prefere_girl, PrefConfig.topCategoryIds[4]);

        ArrayList<PreferenceCategory> preferences = new ArrayList<PreferenceCategory>();
        preferences.add(preferenceCartoon);
        preferences.add(preferencePublish);
        preferences.add(preferenceBoy);

        preferences.add(preferenceMedia);
        preferences.add(preferenceGirl);

        return preferences;

    }

    /**
     * Take a selected category named C with selected labels L1 (id 7) and L2 (id 9). prefer
     * becomes {"C":{"L1":{},"L2":{}}}, and preferId becomes [{"id":upload
     * id,"children":[{"id":7,"children":[]},{"id":9,"children":[]}]}]. Unselected categories and
     * labels are left out, and a null list sends nothing and never calls listener.
     */
    public static void uploadSelectedPreferences(ArrayList<PreferenceCategory> preferences,
                                                 HttpCallback listener) {
        if (preferences != null) {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonIds = new JSONArray();
            for (PreferenceCategory p : preferences) {
                if (p.isSelected()) {
                    try {
                        JSONObject jCategory = new JSONObject();
                        JSONObject jsonId = new JSONObject();

                        // The category object is attached before its labels are filled in, and
                        // keys are names. Two selected categories with the same name therefore
                        // keep only the later one in prefer, while preferId lists both.
                        jsonObject.put(p.getClassify(), jCategory);
                        JSONArray jsonIdChildren = new JSONArray();
                        if (p.getLabels() != null) {
                            for (PreferenceCategory.PreferenceLabel label : p.getLabels()) {
                                if (label != null && label.isSelected()) {
                                    jCategory.put(label.getName(), new JSONObject());//未使用子类
                                    JSONObject jsonIdChild = new JSONObject();
                                    jsonIdChild.put("id", label.getId());
                                    jsonIdChild.put("children", new JSONArray());
                                    jsonIdChildren.put(jsonIdChild);
                                }
                            }
                        }
                        // A selected category with no selected labels is still sent, with an empty
                        // children array and an empty object in prefer.
                        jsonId.put("id", p.getUploadId());
                        jsonId.put("children", jsonIdChildren);
                        jsonIds.put(jsonId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            PreferenceManager.savePreferences(jsonObject.toString(), listener, jsonIds.toString());

        }
    }

    public static void resendCachedPreferences() {
        // The cache is only removed on confirmed success, so a failed or rejected post leaves it
        // for the next call to retry.
        String uploadSendBkData = Util.readString(cachePath);
        if (!TextUtils.isEmpty(uploadSendBkData)) {
            //如果有缓存待发送的偏好信息，并且设备及账号状态正常
            if (Device.getNetType() != -1 && !StringUtil.isEmpty(Account.getInstance().getUserName())) {
                try {
                    JSONObject jsonObject = new JSONObject(uploadSendBkData);
                    // optString yields an empty string for a missing key, so a partial cache still
                    // gets posted.
                    String preferences = jsonObject.optString("prefer");
                    String preferencesIds = jsonObject.optString("preferId");
                    HttpChannel2 httpChannel = new HttpChannel2(new HttpCallback() {

                        @Override
                        public void onHttpEvent(int event, Object data) {
                            switch (event) {
                                case 5:
                                    // 服务端确认成功后删除缓存
                                    String result = (String) data;
                                    try {
                                        String code = new JSONObject(result).optString("code");
                                        // Any other event, or a code other than "0", leaves the
                                        // file in place.
                                        if ("0".equals(code)) {
                                            FILE.delete(cachePath);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }

                        }

                    });
                    postPreferences(preferences, preferencesIds, httpChannel);
                } catch (Exception e) {
                    // Malformed cached JSON lands here, and the file is kept.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared by both send paths. act and usr are signed by BaseAccountLogin.signParams and placed
     * in the URL with &from=1 appended, then passed through URL.appendURLParamNoSign. prefer and
     * preferId go in the request body as UTF-8 bytes.
     */
    private static void postPreferences(String preferences, String preferencesIds,
                                        HttpChannel2 httpChannel) {
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("act", "set");
        requestParams.put("usr", Account.getInstance().getUserName());

        BaseAccountLogin.signParams(requestParams);

        String url = URL.URL_UPLOAD_BOOK_CLASSFY_V71000
                + Util.getUrledParamStr(requestParams, "usr") + "&from=1";
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("prefer", preferences);
        postData.put("preferId", preferencesIds);
        try {
            httpChannel
                    .postBytes(URL.appendURLParamNoSign(url), Util
                            .getUrledParamStr(postData, "")
                            .getBytes("UTF-8"));
            // The loading_category event is recorded after postBytes returns, carrying only the
            // prefer string.
            ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
            eventMap.put("prefer", preferences);
            BEvent.event("loading_category",
                    eventMap);

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run; if it did, neither the post nor the event would happen.
            e.printStackTrace();
        }
    }
}

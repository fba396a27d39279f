/*
 * Builds the JSON body that uploads reading statistics and user feature flags, and checks the
 * server's reply. buildUploadJson and buildTodayUploadJson both read feature totals from
 * ReadTaskManager and fold the current reader and app settings into them as bits through
 * setFeatureBits. They then add history and per-day read durations and wrap the result with
 * wrapUploadJson as [{"type":6,"data":{...}}]. parseUploadData reverses that wrapping.
 * isUploadSuccess reads the reply's code. The static uploadDayLimit is loaded once and then reused
 * by every later call.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.ReadTaskManager;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读任务积累数据上传
 */
public class TaskUploadData {

    public static final String KEY_BID = "bid";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_TIME = "time";
    public static final String KEY_RES_TYPE = "resType";

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_P4 = "p4";

    private static final String KEY_TYPE = "type";
    private static final String KEY_DATA = "data";
    private static final String KEY_CODE = "code";

    private static final int DATA_TYPE_FEATURE = 6;

    private static final int PRODUCT_ID = 218240570;

    public static final int FEATURE_ID_1 = 1;
    public static final int FEATURE_ID_2 = 2;
    public static final int FEATURE_ID_3 = 3;
    public static final int FEATURE_ID_4 = 4;
    public static final int FEATURE_ID_5 = 5;
    public static final int FEATURE_ID_6 = 6;
    public static final int FEATURE_ID_7 = 7;
    public static final int FEATURE_ID_8 = 8;
    public static final int FEATURE_ID_9 = 9;
    public static final int FEATURE_ID_10 = 10;
    public static final int FEATURE_ID_11 = 11;
    public static final int FEATURE_ID_12 = 12;
    public static final int FEATURE_ID_13 = 13;
    public static final int FEATURE_ID_14 = 14;
    public static final int FEATURE_ID_15 = 15;
    public static final int FEATURE_ID_16 = 16;
    public static final int FEATURE_ID_17 = 17;
    public static final int FEATURE_ID_18 = 18;
    public static final int FEATURE_ID_19 = 19;
    public static final int FEATURE_ID_20 = 20;
    public static final int FEATURE_ID_21 = 21;
    public static final int FEATURE_ID_22 = 22;
    public static final int FEATURE_ID_23 = 23;
    public static final int FEATURE_ID_24 = 24;

    /**
     * Only the first three feature totals are reported, as e1, e2 and e3, because both builders
     * stop at the shorter of this array and the totals.
     */
    private static final String[] FEATURE_FLAG_KEYS = new String[]{"e1", "e2", "e3"};

    public static final String KEY_DAILY_READS = "d1";
    public static final String KEY_HISTORY = "history";

    /**
     * A value of -1 means not loaded yet. fillDailyData fills it from preferences on first use,
     * and the value then stays for the life of the process.
     */
    public static int uploadDayLimit = -1;

    /**
     * 检测用户使用特征
     */
    public static int checkFeatureId(int index) throws IllegalArgumentException {
        // Accepts 1 to 23 only. FEATURE_ID_24 makes this throw IllegalArgumentException.
        if (index <= 0 || index > 23) {
            throw new IllegalArgumentException("Feature ID Error");
        }

        return index;
    }

    public static int checkFeatureIndex(int index) throws IllegalArgumentException {
        if (index <= 0 || index > 23) {
            throw new IllegalArgumentException("Feature ID Error");
        }

        // Runs the same range check as checkFeatureId but always returns 0, so setFeatureBits puts
        // every feature bit into totals[0].
        return 0;
    }

    protected static Map<String, String> buildPostData(String userName, String data)
            throws Exception {
        Map<String, String> postDataMap = new HashMap<String, String>();
        postDataMap.put(KEY_DATA, data);
        postDataMap.put(KEY_USER_NAME, userName);
        postDataMap.put(KEY_P4, "501603");
        postDataMap.put(KEY_ALIAS, PushHelper.loadYunbaCid());
        // Signing runs after every other field is put, so it sees the complete map.
        BaseAccountLogin.signParams(postDataMap);

        return postDataMap;
    }


    /**
     * 最终数据组装
     */
    public static String buildUploadJson(String userName) throws Exception {
        JSONObject dataJson = new JSONObject();

        // Both fill methods always run, history first, even when the first one finds nothing.
        // Their results are combined afterwards.
        boolean dayRead = fillHistoryData(userName, dataJson);

        boolean uploadRead = fillDailyData(userName, dataJson);

        dayRead |= uploadRead;

        // Returns an empty string, not null, when neither history nor daily data exists. Callers
        // check for an empty string to skip the upload.
        if (dayRead) {
            return wrapUploadJson(dataJson);
        } else {
            return "";
        }
    }

    private static boolean fillDailyData(String userName, JSONObject postJson) throws Exception {
        boolean uploadRead = true;

        // 当日阅读
        Map<String, List<ReadTask>> taskMap = ReadTaskManager.getInstance().getTodayReadTasks(
                userName);
        // An empty map means no daily data. A non-empty map counts as data even if every list in
        // it is empty.
        if (taskMap.size() != 0) {
            Set<String> keys = taskMap.keySet();
            int day = 1;
            // Dates come in the map's own key order, so which dates fall within the limit depends
            // on how ReadTaskManager orders them.
            for (String day1 : keys) {
                String date = day1;
                if (uploadDayLimit == -1) {
                    uploadDayLimit = SPHelperTemp.getInstance()
                            .getInt("readTimeUploadDays", 7);
                }

                // day counts only dates that had tasks. With a limit of 7, the eighth non-empty
                // date stops the loop, and empty dates don't use up the limit.
                if (day > uploadDayLimit) {
                    break;
                }

                List<ReadTask> taskList = taskMap.get(date);
                if (taskList.size() > 0) {
                    JSONObject dayJson = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    // An exception while building a task entry is only printed. The entries built
                    // before it are still uploaded for that date.
                    try {
                        for (ReadTask task : taskList) {
                            JSONObject jsonObj = new JSONObject();

                            jsonObj.put(KEY_BID, task.bookId);
                            jsonObj.put(KEY_FORMAT, task.format);
                            jsonObj.put(KEY_TIME, task.readTime);
                            jsonObj.put(KEY_RES_TYPE,
                                    TextUtils.isEmpty(task.resType) ? "" : task.resType);
                            jsonArray.put(jsonObj);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    dayJson.put(KEY_DAILY_READS, jsonArray);
                    // Each date becomes a top-level key holding
                    // {"d1":[{bid,format,time,resType},...]}.
                    postJson.put(date, dayJson);

                    day++;
                }
            }
            uploadRead = true;
        } else {
            uploadRead = false;
        }

        return uploadRead;
    }


    private static boolean fillHistoryData(String userName, JSONObject postJson) throws Exception {
        boolean dayRead = false;
        boolean hasData;
        JSONObject histroyJson = new JSONObject();

        long[] totals = ReadTaskManager.getInstance().getFeatureTotals();

        // 历史总用户特征
        setFeatureBits(totals);
        // 历史总用户特征数量
        for (int i = 0; i < totals.length && i < FEATURE_FLAG_KEYS.length; i++) {
            histroyJson.put(FEATURE_FLAG_KEYS[i], totals[i]);
            // Once any reported total is non-zero, dayRead stays true for the rest of the loop, so
            // it means "any of e1..e3 is non-zero".
            if (dayRead || totals[i] != 0) {
                dayRead = true;
            } else {
                dayRead = false;
            }
        }

        // 历史每天阅读时长
        JSONArray histroyReadObj = ReadTaskManager.getInstance().getHistoryDurationJson(userName);
        if (histroyReadObj.length() > 0) {
            histroyJson.put(KEY_DAILY_READS, histroyReadObj);
        }

        // 是否有历史数据
        if (!dayRead && histroyReadObj.length() <= 0) {
            hasData = false;
        } else {
            hasData = true;
        }

        if (hasData) {
            postJson.put(KEY_HISTORY, histroyJson);
        }

        return hasData;
    }


    /**
     * Feature totals and history go under "history" when any is set, beside today's reads.
     */
    public static String buildTodayUploadJson(String userName, String date) throws Exception {
        JSONObject dataJson = new JSONObject();
        JSONObject todayJson = new JSONObject();
        boolean hasData = false;

        long[] totals = ReadTaskManager.getInstance().getFeatureTotals();
        // 历史总用户特征
        setFeatureBits(totals);

        // 历史总用户特征数量
        for (int i = 0; i < totals.length && i < FEATURE_FLAG_KEYS.length; i++) {
            // Unlike fillHistoryData, these totals go into the object that is nested under
            // "history", and today's reads sit beside it at the top level.
            dataJson.put(FEATURE_FLAG_KEYS[i], totals[i]);
            if (hasData || totals[i] != 0) {
                hasData = true;
            } else {
                hasData = false;
            }
        }

        // 历史每天阅读时长
        JSONArray histroyReadObj = ReadTaskManager.getInstance().getHistoryDurationJson(userName);
        if (histroyReadObj.length() > 0) {
            dataJson.put(KEY_DAILY_READS, histroyReadObj);
        }

        // 是否有历史数据
        if (!hasData && histroyReadObj.length() <= 0) {
            hasData = false;
        } else {
            hasData = true;
            todayJson.put(KEY_HISTORY, dataJson);
        }

        // 当日阅读时长
        JSONArray todayReadObj = ReadTaskManager.getInstance().getTodayDurationJson(userName, date);
        // Today's "d1" is always put, even as an empty array, but on its own it does not make
        // hasData true.
        todayJson.put(KEY_DAILY_READS, todayReadObj);

        // 是否有数据
        if (!hasData && todayReadObj.length() <= 0) {
            hasData = false;
        } else {
            hasData = true;
        }

        if (hasData) {
            return wrapUploadJson(todayJson);
        } else {
            return "";
        }
    }

    private static String wrapUploadJson(JSONObject dataJson) throws Exception {
        JSONArray dataArray = new JSONArray();
        JSONObject json = new JSONObject();
        // The type is always DATA_TYPE_FEATURE (6). The payload is wrapped in a one-element array,
        // which parseUploadData expects.
        json.put(KEY_TYPE, DATA_TYPE_FEATURE);
        json.put(KEY_DATA, dataJson);

        dataArray.put(json);
        return dataArray.toString();
    }

    public static JSONObject parseUploadData(String postData) {
        JSONObject object = null;

        try {
            // An empty array gives a null first element, and the dereference throws. That, like
            // malformed JSON, is caught, so the method returns null.
            object = new JSONArray(postData).optJSONObject(0).optJSONObject(KEY_DATA);
        } catch (Throwable e) {

        }

        return object;
    }

    public static boolean isUploadSuccess(String json) {
        boolean success;

        if (TextUtils.isEmpty(json)) {
            success = false;
        } else {
            // The default of -1 stays when the reply isn't JSON or has no integer "code", so those
            // replies count as failures.
            int code = -1;
            try {
                code = new JSONObject(json).getInt(KEY_CODE);
            } catch (JSONException e) {
                LOG.E("LOG", "Task Upload Response JSON Error");
            }

            // Only a code of exactly 0 counts as success.
            if (code == 0) {
                success = true;
            } else {
                success = false;
            }

            if (!success) {
                LOG.I("LOG", "Task Upload Response Code:" + code);
            }
        }

        return success;
    }

    private static void setFeatureBits(long[] totals) {
        // Changes the given array in place. A null or empty array is left untouched.
        if (totals != null && totals.length != 0) {
            boolean isProtectEye = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
            boolean isFullScreen = ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
            boolean isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
            boolean isappLock = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;

            int featureId;
            int featureIndex;
            long feature;
            if (isProtectEye) {
                feature = 1L;
                featureId = checkFeatureId(FEATURE_ID_4);
                featureIndex = checkFeatureIndex(FEATURE_ID_4);
                // Each enabled setting becomes bit (id - 1) of totals[0]: protect-eyes gives 1<<3
                // = 8, night mode 1<<8 = 256, app lock 1<<13 = 8192 and full-screen paging 1<<14 =
                // 16384. They are ORed in, so bits already set are kept.
                feature <<= featureId - 1;
                if (featureIndex < totals.length) {
                    totals[featureIndex] |= feature;
                }
            }

            if (isFullScreen) {
                feature = 1L;
                featureId = checkFeatureId(FEATURE_ID_15);
                featureIndex = checkFeatureIndex(FEATURE_ID_15);
                feature <<= featureId - 1;
                if (featureIndex < totals.length) {
                    totals[featureIndex] |= feature;
                }
            }

            if (isNightMode) {
                feature = 1L;
                featureId = checkFeatureId(FEATURE_ID_9);
                featureIndex = checkFeatureIndex(FEATURE_ID_9);
                feature <<= featureId - 1;
                if (featureIndex < totals.length) {
                    totals[featureIndex] |= feature;
                }
            }
            if (isappLock) {
                feature = 1L;
                featureId = checkFeatureId(FEATURE_ID_14);
                featureIndex = checkFeatureIndex(FEATURE_ID_14);
                feature <<= featureId - 1;
                if (featureIndex < totals.length) {
                    totals[featureIndex] |= feature;
                }
            }
        }
    }

    public static String encodeDuration(int time) {
        String input = String.valueOf(time);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            // XOR with the same constant is its own inverse, so
            // decodeDuration(encodeDuration(120)) returns "120". The result has one char per
            // decimal digit.
            sb.append((char) (c ^ 0xd02163a));
        }

        return sb.toString();
    }

    public static String decodeDuration(String duation) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < duation.length(); i++) {
            int c = duation.charAt(i);
            sb.append((char) (c ^ 0xd02163a));
        }

        return sb.toString();
    }
}

/*
 * Holds process-wide choices of push and location provider in a lazily created singleton backed by
 * SPHelper preferences. loadSettings or reload reads both values, falling back to defaults when a
 * key is absent. Each setter writes the field and the preference together. Changing the push type
 * also asks MultiPushAgent to start push with the application context at once. The remaining
 * members are shared string and int constants.
 */
package platform;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

public class ThirdPlatformConfig {
    /**
     * Created on the first getInstance call; the class lock guards creation so concurrent callers
     * receive one object.
     */
    private static ThirdPlatformConfig instance;
    /**
     * Null until loadSettings, reload or setPushType runs, and the getters return the field as it
     * stands.
     */
    private String pushType;
    private String lbsType;

    private ThirdPlatformConfig() {

    }

    public static ThirdPlatformConfig getInstance() {
        synchronized (ThirdPlatformConfig.class) {
            if (null == instance) {
                instance = new ThirdPlatformConfig();
            }
        }
        return instance;
    }

    public static final String getDefaultValue() {
        return "";
    }

    public void reload() {
        loadSettings();
    }

    public void setPushType(String type) {
        pushType = type;
        SPHelper.getInstance().setString("EnablePlatformPush", pushType);
        // Runs after both the field and the preference are updated, so push is restarted on every
        // call, even when the type has not changed.
        com.torbedor.iReader.thirdplatform.push.MultiPushAgent.getInstance().startPush(APP.getAppContext());
    }

    public void setLbsType(String type) {
        lbsType = type;
        SPHelper.getInstance().setString("EnablePlatformLBS", lbsType);
    }

    public String getLbsType() {
        return lbsType;
    }

    public String getPushType() {
        return pushType;
    }

    public void loadSettings() {
        // Falls back to the UMENG constant's value here, and to the BAIDU constant's value on the
        // next line, when the preference key is absent.
        pushType = SPHelper.getInstance().getString("EnablePlatformPush", "youmeng");
        lbsType = SPHelper.getInstance().getString("EnablePlatformLBS", "baidu");
    }

    public final static String PUSH_PROVIDER_NONE = "";
    public final static String PUSH_PROVIDER_UMENG = "youmeng";
    public final static String PUSH_PROVIDER_UMENG_OFF = "youmengoff";
    public final static String PUSH_PROVIDER_GETUI = "igexin";
    public final static String PUSH_PROVIDER_NOCKET = "nocket";

    public final static String LBS_PROVIDER_BAIDU = "baidu";

    private final static String EMPTY_VALUE_ONE = "";
    private final static String EMPTY_VALUE_TWO = "";
    private final static String EMPTY_VALUE_THREE = "";
    private final static String EMPTY_VALUE_FOUR = "";
    private final static String EMPTY_VALUE_FIVE = "";

    public final static String ACCOUNT_TYPE_SINA = "THIRDPLATFORM_ACCOUNT_SINA";
    public final static String ACCOUNT_TYPE_TENCENT = "THIRDPLATFORM_ACCOUNT_TENCENT";

    public final static String SOURCE_IREADER = "ireader";
    public final static int STATE_CLOSED = 0;
    public final static int STATE_OPEN = 1;
    public final static int STATE_PENDING = 2;

    /**
     * Twenty days: 1000*60*60*24*20 = 1,728,000,000 ms, which still fits below Integer.MAX_VALUE
     * of 2,147,483,647.
     */
    public final static int EXPIRE_INTERVAL_MILLIS = 1000 * 60 * 60 * 24 * 20;

    public final static int DEFAULT_FLAG = 1;

    public final static String KEY_APP_KEY = "AppKey";
    public final static String KEY_APP_SECRET = "AppSecret";
    public final static String KEY_AUTHOR_TYPE = "AuthorType";
    public final static String KEY_ACTION_TYPE = "ActionType";
    public final static String KEY_URL = "Url";
    public final static String KEY_NAV_INDEX = "NavIndex";

}

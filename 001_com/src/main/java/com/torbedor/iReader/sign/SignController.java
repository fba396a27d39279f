/*
 * Keeps the bookshelf header's sign-in bar data, a rotating list of book digests whose first entry
 * may be a calendar card, and read-time data, and reports changes to one ReadTimeListener on the
 * main thread. start registers a receiver for minute ticks and a net-change broadcast, loads
 * today's sign record from the database and SharedPreferences, then requests sign, calendar and
 * read-time data. A calendar response always leads to a digest request through
 * SignRequestListener, and the parsed calendar is put at index 0 of the digest list. The display
 * position moves through mShowIndex and mNextIndex, and mNextIndex is persisted across launches.
 * The digest getters read their fields under mLock.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.BackgroundTask;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.CacheValidator;
import com.torbedor.net.HttpEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class SignController {

    public static final String SHELF_READ_TIME = "shelfReadTime";
    public static final String SHELF_TOTAL_TIME = "shelfTotalTime";
    public static final String SHELF_READ_DATE = "shelfReadDate";
    public static final String DEFAULT_BOOK_DIGEST = "default_bookdigest";
    private static final String TAG = "SignController";
    private static SignController sInstance;
    /**
     * SPHelperTemp key that popSignDialog sets to today's date each time it runs.
     */
    private static final String KEY_SHOW_SIGN_DATE = "showSignDate";
    /**
     * Appended after URL.appendURLParam in onSignClick, so it always ends the sign jump URL.
     */
    private static final String SIGN_JUMP_PARAMS = "&pk=client_ShfDe_Punch";
    private ReadTimeListener mListener;
    private SignData mSignData; // 签到条数据
    private DigestData mCurrentDigest; // 当前展示的书摘数据
    private DigestData mCalendarDigest; // 日历数据

    private List<DigestData> mDigestList;  // 书摘列表数据，日历数据插入在首位
    private ReadTimeActivityData mReadTimeData; // 阅读时长数据

    private BroadcastReceiver mReceiver;
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * getShowDigest copies mNextIndex into this field when the two differ; preloadNextDigestPic
     * reads it to pick the following entry.
     */
    public volatile int mShowIndex = 0; // 展示出来的书摘数据index
    /**
     * Advanced only by recordShowPosition and saved under KEY_DIGEST_SHOW_NUMBER, so the rotation
     * resumes where it stopped after a restart.
     */
    public volatile int mNextIndex = 0; // 再次展示的书摘数据index
    /**
     * Read once from preferences with a default of true; setSwitch changes only this in-memory
     * copy.
     */
    private boolean mSwitchOn = SPHelper.getInstance().getBoolean("bksh_head_recommend_switch", true);

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread even when the data
     * arrives on a network or pool thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Built lazily; destroy clears sInstance, so the next call builds a fresh instance that
     * re-reads the saved digest index.
     */
    public static SignController getInstance() {
        if (sInstance == null) {
            synchronized (SignController.class) {
                if (sInstance == null) {
                    sInstance = new SignController();
                }
            }
        }
        return sInstance;
    }

    /**
     * On a new day, calendar_show is cleared and both indices go to 0. On the same day they go to
     * 0 only if the calendar was not shown yet, so the calendar card is displayed first. Example:
     * saved index 3 with calendar_show true resumes at 3; with it false, it starts at 0.
     */
    private SignController() {
        mNextIndex = SPHelper.getInstance().getInt("KEY_DIGEST_SHOW_NUMBER", 0);
        mShowIndex = mNextIndex;
        if (isNewDay()) {
            SPHelper.getInstance().setBoolean("calendar_show", false);
            resetShowIndex();
        } else {
            boolean areadyShow = SPHelper.getInstance().getBoolean("calendar_show", false);
            if (!areadyShow) {
                resetShowIndex();
            }
        }
    }

    /**
     * The receiver is registered before any request. The database record gets its button and tip
     * fields from SharedPreferences before the signed check. Read time is requested twice: mode 13
     * first, then mode 10 through netOnly.
     */
    public void start(Context ctx) {
        registerReceiver(ctx);
        String date = SignHelper.getTodayDate();
        String uid = SignHelper.getCurrentUserName();
        mSignData = DBAdapter.getInstance().querySignData(uid, date);
        loadSignDataFromSP(mSignData);
        if (mSignData == null ||!mSignData.is_signed) {
            requestSignDataIfUnsigned();
        }
        // 请求日历（及书摘）与阅读时长数据
        requestCalendar(false);
        requestReadTime(false);
        requestReadTime(true);
    }

    public void pause() {
    }

    /**
     * Only the receiver registered with the given context is removed. Dropping sInstance discards
     * the listener and all cached data along with the instance.
     */
    public void destroy(Context ctx) {
        unregisterReceiver(ctx);
        sInstance = null;
    }

    /**
     * 请求阅读时长数据
     * @param netOnly
     */
    public void requestReadTime(boolean netOnly) {
        // A String response on event 5 replaces mReadTimeData and posts flag 2 to the listener.
        // The cache validator also replaces mReadTimeData but posts nothing and always returns
        // true.
        if (mSwitchOn) {
            final HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
                    switch (eventType) {
                        case 5:
                            if (mSwitchOn && data instanceof String) {
                                mReadTimeData = ReadTimeActivityData.fromJson((String) data);
                                if (mReadTimeData != null) {
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            if (mListener != null) {
                                                mListener.onReadTimeChanged(2);
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            // Same mode pair as requestCalendar: 10 when netOnly, 13 otherwise.
            final int cacheMode = netOnly ? 10 : 13;
            channel.setCacheValidator(new CacheValidator() {

                @Override
                public boolean isCacheAvailable(String data) {
                    mReadTimeData = ReadTimeActivityData.fromJson(data);
                    return true;
                }
            });
            new BackgroundTask() {
                @Override
                public void run() {
                    // The third argument is derived from today's date string, so it changes each
                    // day.
                    channel.requestWithCache(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_READTIME), cacheMode,
                            SignHelper.getTodayDate().hashCode());
                }
            }.execute();
        }
    }

    public ReadTimeActivityData getReadTimeData() {
        return mReadTimeData;
    }

    public void setListener(ReadTimeListener signListener) {
        mListener = signListener;
    }

    /**
     * 用户是否登录
     *
     * @return true if login
     */
    private boolean isLogin() {
        // Counts as logged in whenever the account user name is non-empty.
        return !TextUtils.isEmpty(Account.getInstance().getUserName());
    }

    /**
     * 网络是否可用
     *
     * @return true if 网络通畅
     */
    private boolean isNetAvailable() {
        // Only the value -1 from getLastNetType counts as no network.
        return DeviceInfor.getLastNetType(APP.getAppContext()) != -1;
    }

    // 点击签到条
    public void onSignClick() {
        // 是否登录 没登陆去登录，登录了直接跳Web页
        if (isLogin()) {
            // The server-supplied buttonUrl wins when non-empty; otherwise URL_SIGN_JUMP_DEFAULT
            // is used. Either way the URL gets appendURLParam first and SIGN_JUMP_PARAMS last.
            String params = SIGN_JUMP_PARAMS;
            String url = null;
            if (mSignData != null && !TextUtils.isEmpty(mSignData.buttonUrl)) {
                url = mSignData.buttonUrl;
            }
            if (TextUtils.isEmpty(url)) {
                url = URL.URL_SIGN_JUMP_DEFAULT;
            }
            WebNavigator.openUrlWithRightStr(URL.appendURLParam(url) + params, "");
        } else {
            // Not logged in: LoginActivity is opened for a result from the current activity. The
            // analytics below run in both branches.
            Activity currentActivity = APP.getCurrActivity();
            Intent intent = new Intent(currentActivity, LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.Person);
            currentActivity.startActivityForResult(intent, 28672);
            Util.overridePendingTransition(currentActivity, R.anim.push_bottom_in, R.anim.options_panel_out);
        }
        // tg is "1" only when sign data exists and is_signed is true. Null data reports "0".
        String signParam;
        if (mSignData!=null && mSignData.is_signed == true) {
            signParam = "1";
        } else {
            signParam = "0";
        }
        ArrayMap<String, String> hashMap = new ArrayMap<>();
        hashMap.put("tg", signParam);
        BEvent.event("bookRecDe", hashMap);//收集数据

        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("page_type", "digest");
        eventMap.put("cli_res_type", "sign_in");
        // The button text can be an empty string loaded from preferences. The unsigned string
        // resource is used only when mSignData is null.
        eventMap.put("cli_res_name", mSignData != null ? mSignData.buttonText : APP.getString(R.string.sign_unsigned));
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * 开关切换
     *
     * @param sSwitch
     */
    public void setSwitch(boolean sSwitch) {
        // Turning the switch off tells the listener the read-time display stopped. Turning it on
        // starts no request; callers must request again.
        mSwitchOn = sSwitch;
        if (!mSwitchOn && mListener != null) {
            mListener.onReadTimeStopped();
        }
    }

    /**
     * 主动获取签到数据，仅未签到状态才请求
     */
    public void requestSignDataIfUnsigned() {
        // 只有未签到状态才去请求
        if (mSwitchOn && (mSignData == null || !mSignData.is_signed)) {
            // A null mSignData counts as unsigned. requestSignData skips this signed check.
            doRequestSignData();
        }
    }

    /**
     * 主动获取签到数据
     */
    public void requestSignData() {
        if (mSwitchOn) {
            doRequestSignData();
        }
    }

    /**
     * 请求 签到条 数据
     */
    private void doRequestSignData() {
        // Posts a form with usr plus whatever signParams adds. The TYPE_SIGN listener persists the
        // response, notifies flag 4 and records the request time.
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(new SignRequestListener(SignRequestListener.TYPE_SIGN));
        Map<String, String> requestData = new HashMap<>();
        requestData.put("usr", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(requestData);
        channel.postForm(URL.appendURLParam(URL.URL_SIGN_DATA), requestData);
    }

    public void requestCalendar(boolean netOnly) {
        // 新的一天强制请求服务端数据
        int requestCacheMode = (isNewDay() || netOnly) ? 10 : 13;
        requestCalendar(requestCacheMode);
    }

    /**
     * 请求 日历 数据
     *
     * @param bookDigestcacheMode 书摘请求缓存策略
     */
    private void requestCalendar(int bookDigestcacheMode) {
        final HttpChannel channel = new HttpChannel();
        // The mode is carried by the listener only so the chained digest request can use it; the
        // calendar request itself always uses mode 2.
        channel.setEventListener(new SignRequestListener(SignRequestListener.TYPE_CALENDAR, bookDigestcacheMode));
        SignHelper.logMessage("\u5f00\u59cb\u83b7\u53d6\u65e5\u5386");
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("usr", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(requestMap);
        // The URL carries the usr parameter string and ends with an empty date value.
        final String requestUrl = URL.appendURLParam(URL.URL_CALENDAR + Util.getUrledParamStr(requestMap, "usr") + "&date=");
        // Each call starts its own thread for the blocking request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                channel.requestWithCache(requestUrl, 2, 1);
            }
        }, "requestCalendar").start();
    }

    /**
     * 请求 书摘 数据
     */
    private void requestBookDigest(int cacheMode) {
        // Nothing is requested while the switch is off, so a calendar response then leaves the
        // digest list unchanged.
        if (mSwitchOn) {
            final HttpChannel channel = new HttpChannel();
            channel.setEventListener(new SignRequestListener(SignRequestListener.TYPE_DIGEST));
            SignHelper.logMessage("\u5f00\u59cb\u83b7\u53d6\u4e66\u6458");
            channel.setCacheValidator(new CacheValidator() {
                @Override
                public boolean isCacheAvailable(String data) {
                    // Parsing cached data replaces mDigestList, re-adds the calendar at index 0,
                    // and makes the entry at mShowIndex current when that index is in range.
                    mDigestList = DigestData.parseBookDigestList(data);
                    if (mDigestList != null) {
                        insertCalendarDigest();
                        if (mDigestList.size() > 0 && mShowIndex < mDigestList.size()) {
                            setCurrentDigest(mDigestList.get(mShowIndex));
                        }
                    }
                    // Returns false when there is no current digest, for example when the index is
                    // out of range or the cache cannot be parsed.
                    if (getCurrentDigest() == null) {
                        return false;
                    }
                    boolean isExpired = WeekReadTimeHelper.isExpired(getCurrentDigest().mEndTime);
                    // 缓存过期且距上次请求超过两小时，重新请求服务器数据
                    if (isExpired && needRequestDigest()) {
                        // This restarts the calendar-then-digest chain with mode 10, so the next
                        // digest request does not take this cached path.
                        requestCalendar(true);
                    } else {
                        onDigestListUpdated();
                    }

                    return true;
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    channel.requestWithCache(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_LIST), cacheMode, 1);
                }
            }, "requestBookDigest").start();
        }
    }

    /**
     * 打点
     */
    public void exposeCalendarEvent() {
        // Builds one expose block of type calendar with empty id and position on the digest page
        // and sends it through Util.showEvent; onDigestListUpdated calls it.
        ExposeBlock exposeBlock = new ExposeBlock();
        exposeBlock.id = "";
        exposeBlock.name = "\u65e5\u5386";
        exposeBlock.type = "calendar";
        exposeBlock.pos = "";
        List<ExposeBlock> blocks = new ArrayList<>();
        blocks.add(exposeBlock);
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "\u65e5\u5386";
        data.page_key = "";
        data.cli_res_type = "expose";
        data.blocks = blocks;
        Util.showEvent(data);
    }

    /**
     * Creates the list when it is null, so a calendar can be shown with no digests. A default
     * calendar, set when parsing gave no bean, is never inserted.
     */
    private void insertCalendarDigest() {
        if (mCalendarDigest != null) {
            if (mDigestList == null) {
                mDigestList = new ArrayList<>();
            }
            if (!mCalendarDigest.isDefault) {
                mDigestList.add(0, mCalendarDigest); // 非默认的日历数据插入到列表首位
            }
        }
    }

    /**
     * 通知刷新书摘UI，日历展示时记录并打点
     */
    private void onDigestListUpdated() {
        // Flag 1 is always posted. calendar_show is set and the exposure is sent only when the
        // bookshelf tab is selected, a real calendar exists and index 0 is on show. getNextIndex
        // and the constructor then skip the calendar.
        notifyListener(1);
        if (MainTabConfig.isBookshelfSelected() && getCalendarDigest() != null && !getCalendarDigest().isDefault && mShowIndex == 0) {
            SPHelper.getInstance().setBoolean("calendar_show", true);
            exposeCalendarEvent();
        }
    }

    /**
     * 预加载
     */
    private void preloadNextDigestPic() {
        // The index is computed when the posted task runs, from mShowIndex at that moment. Only
        // entries with mDataType 0 and a non-empty mPic are downloaded, to the path
        // FileDownloadConfig derives, with no callback.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    int index = getNextIndex(mShowIndex);
                    if (mDigestList != null && index >= 0 && index <= mDigestList.size() - 1) {
                        DigestData digestDataTemp = mDigestList.get(index);
                        if (digestDataTemp != null && digestDataTemp.mDataType == 0) {
                            if (!StringUtil.isEmpty(digestDataTemp.mPic)) {
                                String picPath = FileDownloadConfig.getDownloadFullIconPath(digestDataTemp.mPic);
                                VolleyLoader.getInstance().get(digestDataTemp.mPic, picPath, null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Each flag is posted separately, so the listener gets them on the main thread in posting
     * order.
     */
    private void notifyListener(final int flag) { // 1：书摘列表更新；2：阅读时长数据更新；4：签到数据更新；7：跨天
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mListener != null) {
                        mListener.onReadTimeChanged(flag);
                    }
                }
            });
        }
    }

    /**
     * 主动请求后 保存数据
     *
     * @param signData
     */
    public void saveSignData(final SignData signData) {
        // Runs on a pool thread, and null input is ignored. Unlike the TYPE_SIGN response path,
        // this attaches no price tip and does not update the sign request time.
        ThreadPoolHelper.submit(new Runnable() {

            @Override
            public void run() {
                if (signData != null) {
                    SignController.this.mSignData = signData;
                    DBAdapter.getInstance().insertSignData(SignController.this.mSignData);
                    saveSignDataToSP(SignController.this.mSignData);
                    notifyListener(4); // 这里去更新了签到条
                }
            }
        });
    }

    /**
     * Holds the four fields that loadSignDataFromSP later writes over the database record.
     */
    private void saveSignDataToSP(SignData signData) {
        if (signData != null) {
            SPHelper.getInstance().setString("KEY_SIGN_BUTTON_ICON_URL", signData.buttonIconUrl);
            SPHelper.getInstance().setString("KEY_SIGN_BUTTON_TXT", signData.buttonText);
            SPHelper.getInstance().setString("KEY_SIGN_BUTTON_URL", signData.buttonUrl);
            SPHelper.getInstance().setString("KEY_SIGN_TIP", signData.tipListStr);
        }
    }

    /**
     * 本地读取保存数据
     *
     * @param signData
     */
    private void loadSignDataFromSP(SignData signData) {
        // A null record stays null; no default is created here. The preference values overwrite
        // the record's fields, with empty strings when nothing is saved.
        if (signData != null) {
            signData.buttonIconUrl = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_ICON_URL", "");
            signData.buttonText = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_TXT", "");
            signData.buttonUrl = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_URL", "");
            String tipStr = SPHelper.getInstance().getString("KEY_SIGN_TIP", "");
            SignHelper.parseTipList(signData, tipStr);
        }
    }

    /**
     * 签到总开关
     */
    public boolean isSwitchOn() {
        return mSwitchOn;
    }

    /**
     * Never returns null: a default record is stored on first need, and onNetConnected later sees
     * its isDefault flag.
     */
    public SignData getSignData() {
        if (mSignData == null) {
            mSignData = SignHelper.createDefaultSignData();
        }
        return mSignData;
    }

    /**
     * @return 当前返回开关状态
     */
    public boolean needShowSign() {
        // The result depends only on mSwitchOn.
        SignHelper.getTodayDate();
        return mSwitchOn;
    }

    /**
     * 通过时间轮询 转动日历数据
     */
    private void checkDayChange() {
        // Math.random() * 10 * 60 * 1000 is from 0 to just under 600000 ms, so the switch runs
        // between 00:10 and about 00:20 on the fixed timestamp. The task runs on the main handler,
        // so the listener is called directly there. It clears sign and current digest state and
        // forces a calendar request.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DATE.getFixedTimeStamp());
        // ACTION_TIME_TICK fires once per minute, so this matches only the single tick at minute
        // 10 of hour 0. Calendar.HOUR_OF_DAY is the 24-hour field, so 12:10 in the afternoon
        // does not match.
        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 10) {
            // 随机延迟切换
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SignHelper.logMessage("\u5230\u7b2c\u4e8c\u5929\u4e86");
                    mSignData = null;
                    setCurrentDigest(null);
                    if (mListener != null) {
                        mListener.onReadTimeChanged(7);
                    }
                    requestCalendar(true);
                }
            }, ((long) (Math.random() * 10 * 60 * 1000)));
        }
    }

    /**
     * 联网需要重新请求签到和日历数据
     */
    private void onNetConnected() {
        // Asks again only for data that is missing or still default. The sign request is still
        // skipped once the record is signed.
        if (mSignData == null || mSignData.isDefault) {
            requestSignDataIfUnsigned();
        }
        if (getCurrentDigest() == null || getCurrentDigest().isDefault) {
            requestCalendar(true);
        }
    }

    /**
     * bookRecAU_popup is recorded only when the listener reports the read-time view inactive. The
     * date key is written even with no listener.
     */
    private void popSignDialog() {
        if (mListener != null) {
            final boolean showed = mListener.isReadTimeActive();
            if (!showed) {
                BEvent.event("bookRecAU_popup");
            }
            mListener.onReadTimeStarted();
        }
        SPHelperTemp.getInstance().setString(KEY_SHOW_SIGN_DATE, SignHelper.getTodayDate());
    }

    /**
     * 重新请求签到、日历及阅读时长数据
     */
    public void refreshSign() {
        // Clearing mSignData first makes requestSignDataIfUnsigned send a request whenever the
        // switch is on. The popup is posted to the app's current handler.
        mSignData = null;
        refreshReadTimeAndCalendar();
        requestSignDataIfUnsigned();
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                popSignDialog();
            }
        });
    }

    private void refreshReadTimeAndCalendar() {
        // WeekReadTimeHelper is reset before calendar and read time are both requested with
        // netOnly.
        WeekReadTimeHelper.reset();
        requestCalendar(true);
        requestReadTime(true);
    }

    /**
     * Repeats start's sign-data load for the current user name and today's date, without
     * registering a receiver or requesting calendar and read time.
     */
    public void reloadSignData() {
        String date = SignHelper.getTodayDate();
        String uid = SignHelper.getCurrentUserName();
        mSignData = DBAdapter.getInstance().querySignData(uid, date);
        loadSignDataFromSP(mSignData);
        requestSignDataIfUnsigned();
    }

    // 监听时间变化与网络变化
    private void registerReceiver(Context ctx) {
        // Each call creates a new receiver and overwrites mReceiver, so unregisterReceiver can
        // remove only the latest one.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    checkDayChange();
                } else if ("com.torbedor.iReader.net.change".equals(action)) { // 网络状态变化 ，去取一次 签到状态
                    if (isNetAvailable()) { // 当前的 有网络
                        onNetConnected();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.torbedor.iReader.net.change");
        ctx.registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver(Context ctx) {
        if (mReceiver != null) {
            // An exception while unregistering, such as a receiver that was never registered, is
            // printed and swallowed, so destroy still clears the singleton.
            try {
                ctx.unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setCurrentDigest(DigestData data) {
        try {
            mLock.lock();
            mCurrentDigest = data;
        } finally {
            mLock.unlock();
        }
    }

    public DigestData getCurrentDigest() {
        try {
            mLock.lock();
            return mCurrentDigest;
        } finally {
            mLock.unlock();
        }
    }

    public DigestData getCalendarDigest() {
        try {
            mLock.lock();
            return mCalendarDigest;
        } finally {
            mLock.unlock();
        }
    }


    /**
     * 获取书摘列表指定下标的数据
     *
     * @return DigestData , if list is null or position >size -1 return null
     */
    public DigestData getDigest(int position) {
        try {
            mLock.lock();
            // ReentrantLock lets getShowDigest call this while it already holds mLock. Any
            // out-of-range position, including a negative one, returns null.
            if (mDigestList == null || mDigestList.size() <= 0 || position < 0 || position > mDigestList.size() - 1) {
                return null;
            }
            return mDigestList.get(position);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * 获取显示的数据
     * 迭代获取显示的数据
     */
    public DigestData getShowDigest() {
        try {
            mLock.lock();
            // A pending advance from recordShowPosition is applied here, so the digest changes
            // only when this getter is called.
            if (isShowIndexChanged()) {
                mShowIndex = mNextIndex;
            }
            if (mDigestList != null && mDigestList.size() > 0) {
                if (mShowIndex <= mDigestList.size() - 1) {
                    mCurrentDigest = mDigestList.get(mShowIndex);
                    if (mCurrentDigest != null) {
                        // Calendar entries (mDataType 1) skip the expiry check.
                        if (mCurrentDigest.mDataType != 1) {
                            // 书摘过期且距上次请求超过两小时，重新请求
                            if (WeekReadTimeHelper.isExpired(mCurrentDigest.mEndTime)) {
                                if (needRequestDigest()) {
                                    requestCalendar(true);
                                }
                            }
                        }
                        preloadNextDigestPic();
                    }
                } else {
                    // Example: list [calendar, d1, d2] with a saved index of 5 falls back to index
                    // 0. That is the calendar, so d1 is shown and both indices become 1.
                    mCurrentDigest = mDigestList.get(0); // 超过轮播限度，退回到首条展示
                    if (mCurrentDigest != null) {
                        // 首条是日历时，跳过日历取第二条
                        if(mCurrentDigest.mDataType == 1) {
                            mCurrentDigest = getDigest(1);
                            if(mCurrentDigest!=null){
                                mShowIndex = 1;
                                mNextIndex = 1; 
                            }else{
                                // Example: list [calendar] only. getDigest(1) is null, so the
                                // calendar is shown, the indices reset and a fresh calendar is
                                // requested.
                                mCurrentDigest = mDigestList.get(0);
                                // 仅有日历时，重置位置并重新请求
                                resetShowIndex();
                                requestCalendar(true);
                            }
                        }else{
                            resetShowIndex(); 
                        }
                    }
                }
            }
            if (mCurrentDigest == null) {
                // Never returns null: with no list or no usable entry, a default digest is stored
                // and returned.
                mCurrentDigest = SignHelper.createDefaultDigest();
            }
        } finally {
            mLock.unlock();
        }
        return mCurrentDigest;
    }

    /**
     * 记录当前的展示位置
     */
    public void recordShowPosition() {
        // Advances only when no advance is pending. Repeated calls before getShowDigest applies
        // the change move it once. Example: show 1, next 1, size 3 gives next 2, which is saved.
        if (mDigestList != null && mNextIndex == mShowIndex) { // 如果 与展示的 一致
            mNextIndex = getNextIndex(mNextIndex); //置再次展示
            SPHelper.getInstance().setInt("KEY_DIGEST_SHOW_NUMBER", mNextIndex);
        }
    }

    /**
     * 找到下一个显示的位置，到末尾后回到首位（已展示过的日历跳过）
     *
     * @param current
     * @return 下一个显示的下标 */
    private int getNextIndex(int current) {
        // Example: size 3 and current 2 wrap to 0. If index 0 is the calendar and calendar_show is
        // true, the result is 1. A null list always gives 0, and any current at or past the last
        // index wraps.
        int next = 0;
        if (mDigestList != null) {
            if (current < mDigestList.size() - 1) {
                next = current + 1;
            } else {
                next = 0;
                DigestData digestData = getDigest(next);
                if (digestData != null && digestData.mDataType == 1)
                    if (SPHelper.getInstance().getBoolean("calendar_show", false))
                        next = 1;

            }
        }
        return next;
    }

    public boolean isShowIndexChanged() {
        return mNextIndex != mShowIndex;
    }

    private void resetShowIndex() {
        mShowIndex = 0;
        mNextIndex = 0;
    }

    /**
     * 7200000 ms is two hours. With no saved time the default is 0, so the first check returns
     * true.
     */
    private boolean needRequestDigest() {
        // 相隔 两个小时请求后台
        boolean need = false;
        long lastRequestTime = SPHelper.getInstance().getLong("KEY_LAST_REQUEST_DIGEST_TIME", 0);
        if (System.currentTimeMillis() - lastRequestTime > 7200000L) {
            need = true;
        }
        return need;
    }

    private void saveDigestRequestTime() {
        SPHelper.getInstance().setLong("KEY_LAST_REQUEST_DIGEST_TIME", System.currentTimeMillis());
    }

    /**
     * @return 是否是新的一天（今天尚未请求过）
     */
    private boolean isNewDay() {
        // 不是同一天
        boolean isNewDay = false;
        // Compares today's yyyyMMdd in the device's default time zone with the day saveRequestDay
        // last wrote. Only digest responses write it, so it stays a new day until one is handled.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String formatTime = formatter.format(new Date(System.currentTimeMillis()));
        String requestTimestr = SPHelper.getInstance().getString("KEY_LAST_REQUEST_DAY", "");
        if (!formatTime.equals(requestTimestr)) {
            isNewDay = true;
        }
        return isNewDay;
    }

    private void saveRequestDay() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String formatTime = formatter.format(new Date(System.currentTimeMillis()));
        SPHelper.getInstance().setString("KEY_LAST_REQUEST_DAY", formatTime);
    }

    private void saveSignRequestTime() {
        SPHelper.getInstance().setLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
    }

    private long getSignRequestTime() {
        // With no saved time the default is now, so the elapsed time is near zero.
        return SPHelper.getInstance().getLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
    }

    /**
     * 是否请求签到条数据
     *
     * @return true if need
     */
    public boolean canRequestSignData() {
        boolean can = false;
        long now = System.currentTimeMillis();
        // cacheTime is multiplied by 1000 to compare with milliseconds. Example: cacheTime 300 and
        // the last request 200 s ago give false; at 300 s it is true.
        if (now - getSignRequestTime() >= getSignData().cacheTime * 1000) {
            can = true;
        }
        return can;
    }

    /**
     * One instance per request. mRequestType selects which branch of onHttpEvent applies, and the
     * shared controller fields are written from the network thread.
     */
    private class SignRequestListener implements HttpEventListener {
        static final int TYPE_SIGN = 0;
        static final int TYPE_DIGEST = 1;
        static final int TYPE_CALENDAR = 2;

        private int mRequestType;
        private int mCacheMode;

        SignRequestListener(int type) {
            // -1 marks the sign and digest types, which never read mCacheMode.
            this(type, -1);
        }

        /**
         * @param type 请求类型
         * @param cacheMode 请求书摘的策略使用
         */
        SignRequestListener(int type, int cacheMode) {
            mRequestType = type;
            mCacheMode = cacheMode;
        }

        @Override
        public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
            switch (eventType) {
                // On event 0, the digest type still notifies, so the UI refreshes from any cached
                // list. The calendar type still requests digests, keeping the previous
                // mCalendarDigest.
                case 0:
                    if (TYPE_DIGEST == mRequestType) {
                        SignHelper.logMessage("\u4ece\u670d\u52a1\u7aef\u83b7\u53d6\u4e66\u6458\u53d1\u751f\u7f51\u7edc\u9519\u8bef ");
                        onDigestListUpdated();
                    }
                    if (TYPE_CALENDAR == mRequestType) {
                        requestBookDigest(mCacheMode);
                    }
                    break;
                case 5:
                    // The calendar is rebuilt on every event-5 response. A null bean marks it
                    // default, so insertCalendarDigest will not add it, and the digest request
                    // follows either way.
                    if (TYPE_CALENDAR == mRequestType) { // 如果是获取 日历的请求
                        CalendarBean calendarBean = CalendarBean
                                .parseCalendarBean(String.valueOf(data));
                        mCalendarDigest = new DigestData();
                        mCalendarDigest.mDataType = 1;
                        mCalendarDigest.mCalendar = calendarBean;
                        mCalendarDigest.isDefault = (calendarBean == null);
                        requestBookDigest(mCacheMode);// 获取完 日历 后，去获取 书摘
                    }
                    if (mSwitchOn && data instanceof String) {
                        if (TYPE_SIGN == mRequestType) {  // 获取完 签到条数据
                            SignData signData = SignHelper.parseSignData((String) data);
                            if (signData != null) {
                                DBAdapter.getInstance().insertSignData(signData);
                                saveSignDataToSP(signData);
                                // The raw server sign data is what gets persisted. mSignData is
                                // set only to the PriceRemindManager result, so the main thread's
                                // price tip never changes the tip list this thread is changing.
                                mSignData = PriceRemindManager.getInstance().attachSignTip(signData);
                                notifyListener(4);
                                // canRequestSignData measures its interval from this time.
                                saveSignRequestTime(); // 记录时间戳，作为请求间隔判断
                            }
                        } else if (TYPE_DIGEST == mRequestType) {
                            List<DigestData> digestData = DigestData
                                    .parseBookDigestList((String) data);
                            // A non-empty list replaces the old one and records both the request
                            // time and the request day. An empty or unparsable response keeps any
                            // list already shown.
                            if (digestData != null && digestData.size() > 0) {
                                mDigestList = digestData;
                                insertCalendarDigest();
                                onDigestListUpdated();
                                saveDigestRequestTime();
                                saveRequestDay();
                            } else if (mDigestList == null || mDigestList.size() == 0) { // 如果已经显示了本地的数据，则不再更新
                                // With no list at all, the day is marked as requested only when
                                // some calendar (even a default one) exists, and the UI is
                                // notified anyway.
                                if (mCalendarDigest != null) {
                                    saveRequestDay();
                                }
                                insertCalendarDigest();
                                onDigestListUpdated();
                            }
                        }
                        break;
                    }
                    // Reached when the switch is off or the data is not a String. The calendar is
                    // then put at index 0 of the current list, which is created if missing.
                    insertCalendarDigest();
                    break;
                case 10:
                    // Event 10 data is passed to Util.setServerTimeFromHeader.
                    Util.setServerTimeFromHeader(data);
                    break;
                default:
                    break;
            }

        }

    }

}

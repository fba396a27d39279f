/*
 * Drives the "mine" tab: it loads account and reading data into MineFragment, keeps the night-mode
 * switch and message red point in step with global state, and opens other pages, several of them
 * behind a login check. onCreate builds the two fetchers and registers the account and
 * avatar-frame listeners, which onDestroy removes. onCreate must run before onViewCreated and
 * onResume call refreshUserInfo, which uses those fetchers. refreshUserInfo starts UserInfoFetcher
 * and MineDataFetcher. Their callbacks come back to this presenter, store the profile in userStats
 * and push it to the view on the UI thread. userStats is read again when the personal page is
 * opened.
 */
package com.torbedor.iReader.ui.presenter;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.UserInfoCallback;
import com.torbedor.iReader.account.UserInfoFetcher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.SettingNavigator;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.uploadicon.AvatarFrameData;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;

import java.util.Map;

import app.mine.MineDataFetcher;
import app.mine.MineUrls;
import app.userinfo.UserProfile;

public class MinePresenter extends FragmentPresenter<MineFragment> {
    private static final String TAG = "MinePresenter";

    /**
     * 所在的 Activity
     */
    private Activity activity;

    /**
     * 用户信息获取
     */
    private UserInfoFetcher accountManager;
    /**
     * Loads the reading profile; results arrive through userInfoCallback, which replaces
     * userStats.
     */
    private MineDataFetcher userInfoLoader;
    /**
     * Created lazily on the first setNightMode call and reused after that.
     */
    private ConfigChanger configChanger;

    /**
     * 本地保存，用于和当前账户对比
     */
    private String lastUserName = "";
    /**
     * Holds an empty profile until the first onDataLoaded replaces it; openPersonalPage passes its
     * reading times on to the personal page.
     */
    private UserProfile userStats = new UserProfile();

    public MinePresenter(MineFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle saved) {
        // The activity is captured once here; the open methods use it for intents and routing, so
        // none of them may run before onCreate.
        activity = getView().getActivity();
        userInfoLoader = new MineDataFetcher(userInfoCallback);
        accountManager = new UserInfoFetcher();
        // loginListener only replays the head animation after a successful fetch.
        accountManager.setCallback(loginListener);
        Account.getInstance().addAccountChangeCallback(accountChangeCallback);

        // The manager is a singleton holding one listener; onDestroy sets it back to null so it
        // stops referring to this presenter.
        AvatarFrameManager.getInstance().setRequestListener(new MineRely.IRequestListener() {
            @Override
            public void onLoadComplete() {
                mView.refreshHeadView();
            }
        });
    }

    @Override
    public void onDestroy() {
        AvatarFrameManager.getInstance().setRequestListener(null);
        Account.getInstance().removeAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshUserInfo();
    }

    @Override
    public void onResume() {
        // Refreshing on every resume lets a login or logout made on another screen show when the
        // tab comes back.
        refreshUserInfo();
        updateNightModeView();
        updatePushState();
        PushManager2.getInstance().checkUnreadMessage();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // ret true means the message was consumed here; false passes it on to the superclass
        // handler.
        boolean ret = true;
        switch (msg.what) {
            // For message 910030 the list scrolls to the top, data is refreshed and a tab-bar
            // click event is logged. If the view is gone, the method returns false without
            // consulting the superclass.
            case 910030:
                if (!isViewAttached()) {
                    return false;
                }
                getView().scrollToTop();
                refreshUserInfo();
                Map<String, String> map = new ArrayMap();
                map.put("page_type", "tab_bar");
                map.put("cli_res_type", "fn_tab");
                map.put("cli_res_id", "3");
                map.put("act_type", "top");
                BEvent.clickEvent(map, true, null);
                break;
            case PushManager2.MSG_REFRESH_RED_POINT:
                updatePushState();
                // ret is cleared so the red-point message still reaches the superclass after the
                // local update.
                ret = false;
                break;
            default:
                ret = false;
                break;
        }
        return ret ? ret : super.handleMessage(msg);
    }

    /**
     * 意见反馈
     */
    public void onFeedbackClick() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("set", "2");
        BEvent.event("mu0801", map);
        // Appends the feedback page key and source to the help-center URL before loading it in
        // ActivityWeb.
        String url = Util.pinUrlParam(URL.URL_HELPER_CENTER, "pk=CLI_myFeedback&pca=mine");
        Intent intent = new Intent(activity, ActivityWeb.class);
        intent.putExtra("url", url);
        intent.putExtra("hideRightIcon", true);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 进入个人首页
     */
    public void openPersonalPage() {
        // If logged out, the runnable goes to the login screen instead of running now.
        runIfLoggedIn(new Runnable() {
            public void run() {
                BEvent.event("homepage");

                Bundle bundle = new Bundle();
                AvatarFrameData data = AvatarFrameManager.getInstance().getFrameData();
                bundle.putString("userName", Account.getInstance().getUserName());
                bundle.putString("userIcon", Account.getInstance().getUserIcon());
                // With no frame data loaded yet, an empty string is sent as the avatar frame.
                bundle.putString("avatarFrame", (data == null ? "" : data.avatarIcon));
                bundle.putLong("todayTime", userStats.profile.todayReadMinutes);
                bundle.putLong("totalTime", userStats.profile.totalReadHours);
                UrlRouter.openUrl(mView.getActivity(), "plugin://pluginwebdiff_bookdetail/PersonalFragment", bundle);
            }
        });
    }

    /**
     * 进入设置页面
     */
    public void openSettings() {
        BEvent.event("mu05");
        SettingNavigator.startMySettingActivity(activity);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openPreference() {
        UrlRouter.openUrl(activity, Util.pinUrlParam(MineUrls.URL_PREFERENCE, "pk=CLI_prefer_set&pca=mine"), null);
    }

    public void openMessageCenter() {
        runIfLoggedIn(new Runnable() {
            public void run() {
                // The runnable can run later, after a login, by which time the view may be
                // detached.
                if (!isViewAttached()) {
                    return;
                }
                // Sends the red-point message to the view's handler so handleMessage calls
                // updatePushState; the unread count is then reset to zero.
                Message msg = getView().getHandler().obtainMessage();
                msg.what = PushManager2.MSG_REFRESH_RED_POINT;
                getView().getHandler().sendMessage(msg);

                PushManager2.getInstance().setUnreadCount(0);

                BEvent.event("msg_center");
                UrlRouter.openUrl(mView.getActivity(), UrlRouter.buildPageUrl("MessageFragment"), null);
                // A pending value is saved under me_red_point only when it is non-empty, then
                // nulled so it is saved once.
                if (!TextUtils.isEmpty(redPointValue)) {
                    SPHelper.getInstance().setString("me_red_point", redPointValue);
                    redPointValue = null;
                }
            }
        });
    }

    private String redPointValue;

    public void openMyProperty() {
        openUrl(Util.pinUrlParam(MineUrls.URL_ASSETS, "pk=CLI_MyProperty&pca=mine"));
    }

    public void openMyGift() {
        openUrl(Util.pinUrlParam(MineUrls.URL_GIFT_CENTER, "pk=CLI_my_gift&pca=mine"));
    }

    //我的会员
    public void openMyVip() {
        // Unlike openMyProperty and openMyGift, VIP and recharge open without a login check.
        UrlRouter.openUrl(activity, Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.URL_VIP), "pk=CLI_my_vip&pca=mine"), null);
    }

    //充值
    public void openRecharge() {
        UrlRouter.openUrl(activity, Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.URL_RECHARGE), "pk=CLI_recharge&pca=mine"), null);
    }

    public void openCloud() {
        runIfLoggedIn(new Runnable() {
            public void run() {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("pos", "1");
                BEvent.event("sd04", map);
                UrlRouter.openUrl(activity, UrlRouter.buildPageUrl("CloudFragment"), null);
            }
        });
    }

    public void setNightMode(boolean isNight) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableNightMode(isNight, false);

        // Tells the fragment's handler with message 910029, carrying the new mode as a Boolean.
        Message msg = getView().getHandler().obtainMessage();
        msg.what = 910029;
        msg.obj = isNight;
        getView().getHandler().sendMessage(msg);

        ArrayMap<String, String> hashMap = new ArrayMap<>();
        // tg is 0 when switching to night and 1 when switching to day.
        hashMap.put("tg", (isNight ? "0" : "1"));
        BEvent.event("msg_night", hashMap);

        Map<String, String> map = new ArrayMap<>();
        map.put("bar", "my");
        map.put("page_type", "mine");
        map.put("cli_res_type", "switch_day_and_night");
        // The mode is read back from the reading config after the change rather than taken from
        // isNight.
        map.put("mode", (ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode"));
        BEvent.clickEvent(map, true, null);
    }

    public void toggleNightMode() {
        // Flips the general config flag: if night is currently enabled, enableNightMode is false
        // and day mode is applied.
        boolean enableNightMode = !(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        setNightMode(enableNightMode);
        getView().setNightMode(enableNightMode, true);
        BEvent.event("msg_night");
    }

    /**
     * 进入登录页
     */
    public void openLogin() {
        LoginLauncher.launchLogin(activity);
    }

    /**
     * Parameters are appended inside the runnable, so after a deferred login the URL is built at
     * that later moment.
     */
    private void openUrl(final String url) {
        runIfLoggedIn(new Runnable() {
            public void run() {
                UrlRouter.openUrl(activity, URL.appendURLParamNoSign(url), null);
            }
        });
    }

    /**
     * Runs the action at once for a logged-in account; otherwise it launches login and hands the
     * action over as its callback.
     */
    private void runIfLoggedIn(final Runnable runnable) {
        if (Account.getInstance().isLoggedIn()) {
            runnable.run();
        } else {
            LoginLauncher.launchLoginWithCallback(activity, runnable);
        }
    }

    /**
     * me页更新用户信息
     */
    public void refreshUserInfo() {
        // Posted to the UI thread so any callback may call it; the attachment and login checks
        // happen when the runnable runs.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                // 未登录
                if (!Account.getInstance().isLoggedIn()) {
                    getView().showLoggedInState();
                    return;
                }
                //第一次/切换登录/注销登录 会用户信息动画
                if (!lastUserName.equals(Account.getInstance().getUserName())) {
                    getView().showLoggedOutState();
                }
                lastUserName = Account.getInstance().getUserName();
                getView().startHeadAnimation();

                // Integer division by 60: a reading time of 150 gives 2.
                getView().setHeadTime(Util.getTodayReadingTime() / 60);
                accountManager.fetchUserInfo();//更新用户头像和昵称信息
                userInfoLoader.fetch();//更新用户阅读信息
            }
        });
    }

    public void updateNightModeView() {
        if (isViewAttached()) {
            getView().setNightMode(ConfigMgr.getInstance().getGeneralConfig().mEnableNight, false);
        }
    }

    public void updatePushState() {
        if (isViewAttached()) {
            getView().setMsgRedPoint(PushManager2.getInstance().hasNewPush());
        }
    }

    public void openServicePage() {
        UrlRouter.openUrl(activity, MineUrls.URL_POINTS_TO_GRADING, null);
    }

    public void openSatisfactionPage() {
        UrlRouter.openUrl(activity, URL.appendURLParamNoSign(URL.URL_SATISFATION), null);
    }

    /**
     * Only a true result has an effect; onStart and failed results leave the view unchanged.
     */
    private UserInfoCallback loginListener = new UserInfoCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(boolean result, Bundle params) {
            if (result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().startHeadAnimation();    //动画
                    }
                });
            }
        }
    };

    //我的页面数据回调
    private MineDataFetcher.FetchCallback userInfoCallback = new MineDataFetcher.FetchCallback() {
        @Override
        public void onDataLoaded(UserProfile data) {
            // Assigned on the calling thread before the UI post, so openPersonalPage sees the new
            // profile even if the view is detached.
            userStats = data;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().bindMineInfo(userStats);
                }
            });
        }

        @Override
        public void onError(Exception e) {
            // Runs on the calling thread; while detached, neither the logout nor any toast
            // happens.
            if (!isViewAttached()) {
                return;
            }
            if (e instanceof JSONCodeException) {
                int code = ((JSONCodeException) e).mCode;
                // An UNLOGIN code logs the account out and asks for a new login, and other JSON
                // codes show the exception message. An exception of any type other than these two
                // shows nothing.
                if (code == JSONCodeException.UNLOGIN) {
                    Account.getInstance().logout();//账号已下线
                    APP.showToast("账号已下线，请重新登录");
                } else {
                    APP.showToast(e.getMessage());
                }
            } else if (e instanceof NetworkErrorException) {//网络请求错误
                APP.showToast("您的网络状态不好");
            }
        }
    };

    //切换账户
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String prev, String next) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String prev, String next) {
            // Any account change while attached reruns refreshUserInfo, which shows the switch
            // animation for a new name; both methods return false.
            if (!isViewAttached()) {
                return false;
            }
            refreshUserInfo();
            return false;
        }
    };
}

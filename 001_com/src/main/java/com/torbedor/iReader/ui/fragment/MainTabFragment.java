/*
 * Hosts the bottom-tab pages in one fragment and runs their child fragments by hand. Each child
 * comes from MainTabConfig.createFragment, gets its host, parent and view through Util.setField,
 * and is taken through onAttach to onActivityCreated; its view goes into the shared
 * NightAnimateMainTabFrameLayout. The static MainTabConfig.selectedTab holds the visible tab.
 * switchTab pauses, saves and hides the old child before it shows the new one, and this fragment's
 * lifecycle, back, menu, result and handler calls are passed to the current child. It also drives
 * the mine and discovery red points and a timed community-message bubble above the mine tab.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Looper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.AppLaunchRecorder;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.presenter.MainTabPresenter;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;

import app.mine.MineActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 书店、书架、我的主页一级页面
 */
public class MainTabFragment extends BaseFragment<MainTabPresenter> {

    /**
     * Key under which showTabFragment writes the newly selected tab index to SPHelperTemp on every
     * real switch.
     */
    public static final String SP_TAB_KEY = "SP_MAIN_TAB";
    /**
     * Bundle key for the selected index; onSaveInstanceState writes it and resolveInitialPosition
     * reads it back, with -1 when it is absent.
     */
    public static final String TAB_FOCUS_KEY = "tabFocus";//焦点
    /**
     * SPHelperTemp flag that becomes true the first time the discovery tab (index 2) is shown;
     * once it is true the discovery red point stays hidden.
     */
    public static final String DISCOVERY_GUIDE_RED_POINT_KEY = "discovery_guide_red_point";
    /**
     * Set from the container passed to onCreateView; it holds both the tab item views and every
     * child fragment view.
     */
    private NightAnimateMainTabFrameLayout tabContainer;
    private GuideManager guideHelper;
    /**
     * Keeps the forwarded onResume and onPause of the current child balanced, so a repeated parent
     * onResume does not resume the child twice.
     */
    private boolean hasResumed;
    private LinearLayout communityTipView;
    /**
     * Set before the bubble is built and cleared only by hideCommunityTip; while it is true,
     * showCommunityTip returns at once.
     */
    private boolean communityTipShowing;
    /**
     * Set when a community tip was due while the window lacked focus; setHasFocus(true) then
     * retries checkCommunityTip.
     */
    private boolean pendingCommunityTip;
    private boolean hasFocus;

    /**
     * One slot per tab, indexed like MainTabConfig.selectedTab; a slot stays null until its
     * fragment is created by preload or by the first switch to that tab.
     */
    private TabItemInfo[] tabItems = new TabItemInfo[MainTabConfig.TAB_COUNT];
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks for which Util.inQuickClick(100) returns true are ignored. The tab index
            // comes from the tag set in addTabItems.
            if (!Util.inQuickClick(100)) {
                int position = (int) v.getTag();
                if (position != MainTabConfig.selectedTab) {
                    switchTab(position);
                    trackTabSwitch(position);
                    // Leaving for any tab other than 0 records the sign position; returning to tab
                    // 0 asks for fresh sign data, but only while the sign switch is on.
                    if (position != 0) {
                        SignController.getInstance().recordShowPosition();
                    }
                    if(position == 0 &&
                            SignController.getInstance().isSwitchOn()){
                        SignController.getInstance().requestSignData();
                    }
                } else {
                    // Tapping the tab that is already selected switches nothing; the message goes
                    // to the current child's handler, because getHandler is overridden to return
                    // it.
                    getHandler().sendEmptyMessage(910030);
                }
                // The mine red point is refreshed on every accepted click. The discovery red point
                // is cleared for good the first time tab 2 is clicked.
                refreshRedPoint();
                if(position == 2){
                    updateDiscoveryRedPoint(position);
                }
            }
        }
    };


    /**
     * The presenter is set in the constructor so that mPresenter already exists when
     * showTabFragment calls loadSearchKeys.
     */
    public MainTabFragment() {
        MainTabPresenter presenter = new MainTabPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            // A push red-point refresh also re-checks the community bubble, which may now have
            // unread messages to show.
            case PushManager2.MSG_REFRESH_RED_POINT:
                refreshRedPoint();
                checkCommunityTip();
                break;
            case 910041:
                // The switch must come first: getHandler resolves the current child only after
                // selectedTab has moved to 1, so the re-sent message and its arg1 reach tab 1's
                // handler rather than this one.
                switchTab(1);
                Message msgScroll = getHandler().obtainMessage();
                msgScroll.what = 910041;
                msgScroll.arg1 = msg.arg1;
                getHandler().sendMessage(msgScroll);
                ret = true;
                break;
            default:
                break;
        }
        // Any message this fragment does not handle is passed to BaseFragment.
        if (!ret) {
            ret = super.handleMessage(msg);
        }
        return ret;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("MainTabFragment onCreateView");

        // A container of another type is not assigned, so tabContainer keeps its earlier value
        // (null on a first creation).
        if (container instanceof NightAnimateMainTabFrameLayout) {
            tabContainer = (NightAnimateMainTabFrameLayout) container;
        }
        // Tab item views must exist before switchTab, because setTabSelected looks them up by
        // position in tabContainer.
        addTabItems(tabContainer);

        int position = resolveInitialPosition(savedInstanceState);
        LOG.time("MainTabFragment setPosition start");

        // 打开初始 Tab
        switchTab(position);
        // 延迟提前创建好其他的 Maintab
        preloadTabFragments(savedInstanceState);

        // addThemeView is called on the whole container here, and on each tab item view in
        // addTabItems.
        addThemeView(tabContainer);

        // 初始化发现Tab的红点
        updateDiscoveryRedPoint(position);


        return tabContainer;
    }

    /**
     * 初始化主页 Tab 位置
     * @param savedInstanceState
     * @return
     */
    private int resolveInitialPosition(Bundle savedInstanceState) {

        // The result runs through three stages: a base value from saved state or the store
        // preference, an override from the recover state, and a once-per-day jump to the store for
        // logged-in users.
        int position;
        if (savedInstanceState == null) {
            // Resetting the static selection to -1 makes the first showTabFragment treat the start
            // tab as a change, even if an earlier instance left a value behind.
            MainTabConfig.selectedTab = -1;

            // A true "enterBookStore" preference starts on tab 1; otherwise the start tab is 0.
            if (SPHelper.getInstance().getBoolean("enterBookStore", false)) {
                position = 1;
            } else {
                position = 0;
            }
        } else {
            // 恢复之前被回收的主页 Fragment
            position = savedInstanceState.getInt(TAB_FOCUS_KEY, -1);
            MainTabConfig.selectedTab = -1;
        }

        // 设备状态为 -1 时只停留在书架页面
        if (Device.getDeviceState() == -1) {
            position = 0;
        } else {

            // The recover-state numbers match those trackTabSwitch writes through setLaunchState:
            // 1 for tab 0, 5 for tab 1, 3 for tab 2 and 4 for tab 3.
            int recoverState = AppLaunchRecorder.getRecoverState();
            switch (recoverState) {
                case 1:
                    position = 0;
                    // With recover state 1 the user returns to the shelf, unless the database
                    // holds exactly one book; then the store is shown instead.
                    if(DBAdapter.getInstance().queryALLBook().size() == 1){
                        position = 1;
                    }
                    break;
                case 3:
                case 4:
                    if (recoverState == 3) {
                        position = 2;
                    } else {
                        position = 3;
                    }
                    // Example: APP_LAUNCH_INTERVAL 1 gives 3,600,000 ms. If the saved time is two
                    // hours old, the discovery or mine return becomes tab 1. A saved time of 0
                    // keeps the restored tab, and an interval of 0 always picks tab 1.
                    long savedHomeKeyMills = SPHelperTemp.getInstance().getLong(
                            "sp_home_key", 0);
                    int intervalConfig = SPHelperTemp.getInstance().getInt(
                            "APP_LAUNCH_INTERVAL", 1) * 1000 * 60 * 60;

                    if(intervalConfig == 0 ||
                            (savedHomeKeyMills != 0
                                    && System.currentTimeMillis() - savedHomeKeyMills >= intervalConfig)){
                        position = 1;
                    }
                    // The saved time is cleared after it is used, so later launches do not reuse
                    // it.
                    SPHelperTemp.getInstance().setLong("sp_home_key", 0);
                    break;
                case 5:
                    position = 1;
                    break;
                default:
                    break;
            }
        }

        // Only the day of the month is compared. Example: stored 5 and today 6 sends a logged-in
        // user to tab 1 once, stores 6, and sets launch state 5 so the next recover also lands on
        // tab 1.
        int dayOfMonthLast = SPHelper.getInstance().getInt("key_to_store_day_of_month",-1);
        int dayOfMonthNow = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        if(Account.getInstance().isLogin() && dayOfMonthLast != dayOfMonthNow
                && Device.getDeviceState() != -1){
            position = 1;
            SPHelper.getInstance().setInt("key_to_store_day_of_month",dayOfMonthNow);
            AppLaunchRecorder.setLaunchState(5);

        }

        LOG.W("initPosition", "position = " + position);
        return position;
    }

    /**
     * Runs one second after onCreateView so that the first tab is shown first. It builds every
     * missing tab fragment with the same steps as getOrCreateFragment; the views are not added to
     * the container until showTabFragment selects that tab.
     */
    private void preloadTabFragments(Bundle savedInstanceState) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tabItems.length; i++) {
                    // 只有当 Fragment 没有创建的时候, 才去提前创建
                    if (tabItems[i] == null || tabItems[i].fragment == null) {
                        TabItemInfo itemInfo = new TabItemInfo();
                        BaseFragment fragment;
                        fragment = MainTabConfig.createFragment(i);
                        fragment.setCoverFragmentManager(getCoverFragmentManager());
                        // The parent, host and view fields are filled through Util.setField and
                        // the lifecycle methods are called directly; the child is never added
                        // through a FragmentManager transaction.
                        Util.setField(fragment, "mParentFragment", MainTabFragment.this);
                        // The host callback is built on getContext() and a main-looper Handler,
                        // and onGetHost returns null.
                        FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(getContext(), new Handler(Looper.getMainLooper()), 0) {
                            @Override
                            public Object onGetHost() {
                                return null;
                            }
                        };
                        Util.setField(fragment, "mHost", mFragmentHostCallback);
                        fragment.onAttach(getActivity());
                        // Every tab gets the parent's own savedInstanceState, not the per-tab
                        // bundles stored in TabItemInfo.savedState.
                        fragment.onCreate(savedInstanceState);

                        View view = fragment.onCreateView(fragment.getLayoutInflater(), tabContainer, savedInstanceState);
                        // A view that has no parent is wrapped by WrapNoSaveStateFrameLayout.wrap
                        // before it is stored as the fragment's view.
                        if (view.getParent() == null) {
                            view = WrapNoSaveStateFrameLayout.wrap(view);
                        }
                        Util.setField(fragment, "mView", view);
                        fragment.onViewCreated(view, savedInstanceState);
                        fragment.onActivityCreated(savedInstanceState);
                        fragment.setParentCallbak(MainTabFragment.this);
                        itemInfo.fragment = fragment;
                        tabItems[i] = itemInfo;
                    }
                }
            }
        }, 1000);
    }

    /**
     * 创建底部导航
     *
     * @param container
     */
    private void addTabItems(NightAnimateMainTabFrameLayout container) {

        // The number of tab views follows MainTabConfig.getTabs(), while desc holds four
        // accessibility labels indexed the same way.
        List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.getTabs();
        int count = tabs.size();
        String[] desc = {"bookshelf_button", "bookstore_button", "discovery_button", "mine_button"};
        for (int i = 0; i < count; i++) {
            MainTabConfig.BookStoreBottomTab tab = tabs.get(i);

            MainTabItemView view = new MainTabItemView(getActivity(), tab.type);
            view.setTopIconResId(tab.tabIconNormal, tab.tabIconSelected);
            view.setBottomText(getResources().getString(tab.tabName));
            Util.setContentDesc(view, desc[i]);
            // The index stored as the tag is what tabClickListener reads back as the position.
            view.setTag(i);
            view.setOnClickListener(tabClickListener);
            container.addTab(view);
            // Every tab starts unselected; showTabFragment later marks the chosen one.
            setTabSelected(i, false);
            addThemeView(view);
        }

    }

    /**
     * Records the launch state that resolveInitialPosition later reads, sends a tab-specific event
     * (a show event for tab 3), and then sends one shared click event carrying the tab index as
     * cli_res_id.
     */
    private void trackTabSwitch(int position) {

        switch (position) {
            case 0:
                AppLaunchRecorder.setLaunchState(1);
                BEvent.event("cl_read");
                break;
            case 1:
                AppLaunchRecorder.setLaunchState(5);
                BEvent.event("cl_selection");
                break;
            case 2:
                AppLaunchRecorder.setLaunchState(3);
                BEvent.event("cl_discovery");
                break;
            case 3:
                AppLaunchRecorder.setLaunchState(4);
                // 进入个人中心页面
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("page_type", "mine");
                eventMap.put("page_name", "我的首页");
                eventMap.put("cli_res_type", "show");
                BEvent.showEvent(eventMap, true, null);
                break;
            default:
                break;
        }

        // 点击 Tab 的统计
        Map<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "tab_bar");
        eventMap.put("cli_res_type", "fn_tab");
        eventMap.put("cli_res_id", String.valueOf(position));
        eventMap.put("act_type", "switch");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * While a child is selected, its handler replaces this fragment's own. Messages sent through
     * getHandler, including the ones in tabClickListener and refreshBookLibrary, therefore reach
     * the visible child.
     */
    @Override
    public Handler getHandler() {
        TabItemInfo itemInfo = getCurrentItemInfo();
        if (itemInfo != null) {
            return itemInfo.fragment.getHandler();
        }
        return super.getHandler();
    }

    private TabItemInfo getCurrentItemInfo() {
        // Returns null while selectedTab is negative, as it is before the first switch.
        return MainTabConfig.selectedTab >= 0 && MainTabConfig.selectedTab <= tabItems.length ? tabItems[MainTabConfig.selectedTab] : null;
    }

    /**
     * The host activity must be an ActivityBookShelf; the cast fails for any other host.
     */
    public void switchTab(int position) {
        showTabFragment(position, null);
        // 更新顶部状态栏的颜色
        ((ActivityBookShelf) getActivity()).updateStatusBarBackground(position);
    }

    /**
     * Does nothing when position is already selected. Otherwise it saves and hides the old child,
     * then shows the new child's view (adding it at index 0, below the tab bar children). It moves
     * the selection marks, updates the static and stored selection, and starts and resumes the new
     * child only while this fragment is showing.
     */
    private void showTabFragment(int position, Bundle savedInstanceState) {
        if (position != MainTabConfig.selectedTab) {
            // 保存当前状态
            saveCurrentFragmentState();

            BaseFragment fragment = getOrCreateFragment(position, savedInstanceState);
            View view = fragment.getView();
            // A view that is already in the container was hidden by saveCurrentFragmentState, so
            // making it visible again is enough.
            if (view.getParent() != null) {
                view.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // A view without layout params would be added with the container's defaults, so it
                // is given MATCH_PARENT in both directions.
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(layoutParams);
                }
                tabContainer.addView(view, 0);
            }
            LOG.time("Maintab addView");
            // The old tab is unmarked before selectedTab is overwritten; for -1, setTabSelected
            // skips it.
            setTabSelected(MainTabConfig.selectedTab, false);
            setTabSelected(position, true);
            MainTabConfig.selectedTab = position;
            SPHelperTemp.getInstance().setInt(SP_TAB_KEY, MainTabConfig.selectedTab);
            // Each switch to tab 1 reloads the presenter's search keys.
            if (position == 1) {
                mPresenter.loadSearchKeys();
            }
            // The child's onStart and onResume are called only while this fragment is showing;
            // otherwise the forwarding in onStart and onResume delivers them later.
            if (isShowing()) {
                LOG.time("fragment.onStart");
                fragment.onStart();
                LOG.time("fragment.onStart2");
                fragment.onResume();
                LOG.time("fragment.onResume");
            }
        }
    }


    /**
     * Pauses and stops the outgoing child only while this fragment is showing, which mirrors
     * showTabFragment. It saves the child's state into the tab's bundle, reusing and clearing any
     * earlier one, and hides the view with GONE instead of removing it.
     */
    private void saveCurrentFragmentState() {
        if (MainTabConfig.selectedTab != -1) {
            TabItemInfo item = tabItems[MainTabConfig.selectedTab];
            if (item != null) {
                BaseFragment historyFragment = item.fragment;
                if (isShowing()) {
                    historyFragment.onPause();
                    historyFragment.onStop();
                }
                Bundle bundle = item.savedState;
                if (bundle == null) {
                    bundle = new Bundle();
                } else {
                    bundle.clear();
                }
                historyFragment.onSaveInstanceState(bundle);
                item.savedState = bundle;
                if (historyFragment.getView() != null) {
                    historyFragment.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds and attaches a fragment on the first request for a slot and returns the cached one
     * afterwards. The new fragment gets the same Util.setField host, parent and view setup as in
     * preloadTabFragments, on getActivity() rather than getContext().
     */
    private BaseFragment getOrCreateFragment(int position, Bundle savedInstanceState) {
        BaseFragment fragment;
        if (position == -1 || tabItems[position] == null) {
            TabItemInfo itemInfo = new TabItemInfo();
            fragment = MainTabConfig.createFragment(position);
            fragment.setCoverFragmentManager(getCoverFragmentManager());

            Util.setField(fragment, "mParentFragment", this);
            FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(getActivity(), new Handler(Looper.getMainLooper()), 0) {


                @Override
                public Object onGetHost() {
                    return null;
                }
            };
            Util.setField(fragment, "mHost", mFragmentHostCallback);
            fragment.onAttach(getActivity());
            fragment.onCreate(savedInstanceState);
            LOG.time("Maintab onCreateView");
            View view = fragment.onCreateView(fragment.getLayoutInflater(), tabContainer, savedInstanceState);
            if (view.getParent() == null) {
                view = WrapNoSaveStateFrameLayout.wrap(view);
            }

            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, savedInstanceState);
            fragment.onActivityCreated(savedInstanceState);
            fragment.setParentCallbak(this);
            itemInfo.fragment = fragment;
            tabItems[position] = itemInfo;
        } else {
            fragment = tabItems[position].fragment;
        }
        return fragment;
    }

    /**
     * Negative positions are ignored, which covers the -1 used before any tab is selected.
     */
    private void setTabSelected(int position, boolean isSelected) {
        if (position >= 0) {
            MainTabItemView tabItemView = (MainTabItemView) tabContainer.getTabView(position);
            tabItemView.setSelected(isSelected);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasResumed) {
            TabItemInfo info = getCurrentItemInfo();
            if (info != null && info.fragment != null) {
                info.fragment.onResume();
            }
            refreshRedPoint();
        }
        hasResumed = true;
        if (!MainTabConfig.isMineSelected()) {
            checkCommunityTip();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This mirrors onResume: the child is paused only if it was resumed through this path.
        if (hasResumed) {
            TabItemInfo info = getCurrentItemInfo();
            if (info != null && info.fragment != null) {
                info.fragment.onPause();
            }
        }
        hasResumed = false;
        // A visible bubble is hidden when the page pauses, and hiding also clears
        // communityTipShowing.
        if (isCommunityTipShowing()) {
            hideCommunityTip();
        }
    }

    @Override
    public void onStart() {
        // Only the visible child gets onStart and onStop; hidden children were already stopped
        // when they were switched away from.
        super.onStart();
        TabItemInfo info = getCurrentItemInfo();
        if (info != null && info.fragment != null) {
            info.fragment.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TabItemInfo info = getCurrentItemInfo();
        if (info != null && info.fragment != null) {
            info.fragment.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every created child is destroyed, including preloaded ones that were never shown.
        for (int i = 0; i < tabItems.length; i++) {
            if (tabItems[i] != null && tabItems[i].fragment != null) {
                tabItems[i].fragment.onDestroy();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only tabs that were switched away from hold a savedState bundle; each non-empty one is
        // stored under its index as a string key ("0" to "3").
        outState.putInt(TAB_FOCUS_KEY, MainTabConfig.selectedTab);
        for (int i = 0; i < tabItems.length; i++) {
            if (tabItems[i] != null && tabItems[i].savedState != null && !tabItems[i].savedState.isEmpty()) {
                outState.putBundle(String.valueOf(i), tabItems[i].savedState);
            }
        }
    }

    @Override
    public boolean onBackPress() {
        TabItemInfo info = getCurrentItemInfo();
        // The current child may consume the back press; otherwise BaseFragment handles it.
        if (info != null && info.fragment != null && info.fragment.onBackPress()) {
            return true;
        }
        return super.onBackPress();
    }


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (int i = 0; i < tabItems.length; i++) {
            if (tabItems[i] != null && tabItems[i].fragment != null) {
                tabItems[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * This is called from outside; when focus returns and a tip was deferred, the check runs
     * again.
     */
    public void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus && pendingCommunityTip) {
            checkCommunityTip();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 转发给所有子 Fragment
        for (int i = 0; i < tabItems.length; i++) {
            if (tabItems[i] != null && tabItems[i].fragment != null) {
                tabItems[i].fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // BaseFragment.onFragmentResult is protected and declared in another package. Java lets a
        // subclass call it only through its own type, not on a BaseFragment reference, so the
        // method is looked up with Util.getMethod and invoked on the current child.
        Method method = Util.getMethod(BaseFragment.class, "onFragmentResult", new Class[]{int.class, int.class, Intent.class});
        try {
            method.invoke(getCurrentItemInfo().fragment, requestCode, resultCode, data);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public boolean canRecyle() {
        // Returns false for canRecyle.
        return false;
    }

    private MainTabItemView getMineTabView() {
        // Index lookups are trusted only when the container holds exactly TAB_COUNT tabs;
        // otherwise null is returned and the red point or tip callers skip their work.
        if (tabContainer.getTabCount() != MainTabConfig.TAB_COUNT) {
            return null;
        }
        return (MainTabItemView) tabContainer.getTabView(3);
    }

    private MainTabItemView getDiscoveryTabView() {
        if (tabContainer.getTabCount() != MainTabConfig.TAB_COUNT) {
            return null;
        }
        return (MainTabItemView) tabContainer.getTabView(2);
    }


    @Override
    public boolean onMenuOpened() {
        // Delegates to the current child whenever that child's fragment is non-null.
        return getCurrentItemInfo().fragment != null ? getCurrentItemInfo().fragment.onMenuOpened() : super.onMenuOpened();
    }

    @Override
    public boolean hasWebView() {
        // Only tab 1 counts as holding a web view.
        return MainTabConfig.selectedTab == 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showGuideIfNeeded();
    }

    /**
     * Arms the "guide9" guide when GuideHelper approves it. The conditions are checked again after
     * the 800 ms delay, because the activity may finish or a bookshelf sync may begin in the
     * meantime; exceptions from showing the guide are caught and printed.
     */
    private void showGuideIfNeeded() {
        if (tabContainer != null
                && GuideHelper.shouldShowGuideForUser("guide9", 1002)) {
            if (guideHelper == null) {
                guideHelper = new GuideManager();
            }
            tabContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!BookshelfSyncManager.getInstance().isSyncing()
                            && tabContainer != null
                            && getActivity() != null
                            && !getActivity().isFinishing()) {
                        try {
                            guideHelper.showGuideByKey(getActivity().getParent(), tabContainer, "guide9");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 800);
        }
    }

    /**
     * 设置"我的"Tab的红点显隐
     */
    public void refreshRedPoint() {
        MainTabItemView tabItemView = getMineTabView();
        if (tabItemView != null) {
            // The mine red point is on if either a new push exists or MineActivity enables it.
            tabItemView.setRedPointShow(PushManager2.getInstance().hasNewPush() || MineActivity.isRedPointEnabled());
        }
    }




    private void checkCommunityTip() {
        // The tip is considered only when the config enables it and this fragment is the top cover
        // fragment. Without window focus the attempt is recorded as pending instead of dropped.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip && getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() == this) {
            if (hasFocus) {
                pendingCommunityTip = false;
                int comMsgNum = PushManager2.getInstance().getUnreadCount("community");
                final long comMsgTimestamp = PushManager2.getInstance().getMsgTimestamp("community");
                // Both an unread count above zero and a positive message timestamp are required.
                if (comMsgNum > 0 && comMsgTimestamp > 0) {
                    showCommunityTip(comMsgTimestamp, comMsgNum);
                }
            } else {
                pendingCommunityTip = true;
            }
        }
    }


    /**
     * 展示最新粤读展示的气泡
     *
     * @param msgTimestamp  最新消息最后的修改时间
     */
    private void showCommunityTip(final long msgTimestamp, final int num) {
        // Placement waits until the mine tab view has been measured, so the layout work runs in
        // targetView.post after the throttle checks.
        if (communityTipShowing) {
            return;
        }
        final View targetView = getMineTabView();
        if (targetView == null || getView() == null) {
            return;
        }

        // 上次展示的时间
        long lastShowTipTime = PushManager2.getInstance().getLastShowTime("community");
        // 距上次展示超过间隔，且消息时间戳比上次展示的新时才展示
        long lastMsgTimestamp = PushManager2.getInstance().getLastMsgTimestamp("community");
        // Example: an interval of 3,600,000 ms and a last show 10 minutes ago returns here. A
        // message whose timestamp is not newer than the last shown one returns below.
        long timeInterval = PushManager2.getInstance().getTipInterval();
        if (System.currentTimeMillis() - lastShowTipTime < timeInterval) {
            return;
        }

        if (msgTimestamp <= lastMsgTimestamp) {
            return;
        }

        // When the bubble is already on screen, only its count and position change, and the new
        // timestamp is recorded without a new show time or a new auto-hide.
        if (isCommunityTipShowing()) {
            if (communityTipView != null) {
                updateCommunityTip(num, targetView);
                PushManager2.getInstance().setLastMsgTimestamp(msgTimestamp, "community");
                return;
            }
        }
        // Set before posting, so a second call made before the runnable runs returns at the first
        // guard.
        communityTipShowing = true;
        targetView.post(new Runnable() {
            @Override
            public void run() {
                // The view, config and top-fragment checks are repeated inside the posted
                // runnable, because any of them may have changed since the post.
                if (getView() == null) {
                    return;
                }

                if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip) {
                    return;
                }

                if (getCoverFragmentManager() == null || !(getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
                    return;
                }

                // A bubble built earlier is reused, with its count refreshed; a new one is built
                // only the first time.
                if (communityTipView != null) {
                    updateCommunityTip(num, targetView);
                    displayCommunityTip(msgTimestamp, targetView);
                } else {
                    communityTipView = new LinearLayout(getActivity());
                    communityTipView.setBackgroundResource(R.drawable.community_msg_tip);
                    communityTipView.setGravity(Gravity.CENTER);

                    ImageView imageView = new ImageView(getActivity());
                    imageView.setImageBitmap(VolleyLoader.getInstance().get(getActivity(),
                            R.drawable.community_msg_icon));
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixelRounded(14), (int) Util.dipToPixelFloat(14.4f)));

                    TextView textView = new TextView(getActivity());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    textView.setTextColor(getResources().getColor(R.color.color_dark_text_primary));
                    textView.setIncludeFontPadding(false);
                    String strNum = null;
                    // Counts above 99 are shown as "99+".
                    if (num > 99) {
                        strNum = "99+";
                    } else {
                        strNum = String.valueOf(num);
                    }
                    textView.setText(strNum);
                    textView.setPadding(Util.dipToPixelRounded(3), 0, 0, 0);

                    communityTipView.addView(imageView);
                    communityTipView.addView(textView);
                    int leftAndRight = Util.dipToPixelRounded(15);
                    int top = Util.dipToPixelRounded(7);
                    int bottom = Util.dipToPixelRounded(15);
                    communityTipView.setPadding(leftAndRight, top, leftAndRight,
                            bottom);
                    // A tap clears the unread count, opens MessageFragment through the cover
                    // manager when one exists, and reports the click.
                    communityTipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PushManager2.getInstance().setUnreadCount(0);
                            if (getCoverFragmentManager() != null) {
                                getCoverFragmentManager().startFragment(new MessageFragment());
                            }
                            reportCommunityTipClick();
                        }
                    });
                    int height = Util.dipToPixelRounded(46);
                    int width = getCommunityTipWidth(num);

                    communityTipView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                    // Centres the bubble over the mine tab. Example: a 270 px tab and a 162 px
                    // bubble give offX 54. offY is -46 dp + 12 dp, so the bubble overlaps the tab
                    // top by 12 dp, and the status bar height is added when the page is not
                    // immersive.
                    int offX = (targetView.getMeasuredWidth() - width) / 2;
                    int offY = -height + Util.dipToPixelRounded(12);
                    if (!getIsImmersive()) {
                        offY += Util.getStatusBarHeight();
                    }
                    communityTipView.setX(targetView.getX() + offX);
                    communityTipView.setY(targetView.getY() + offY);
                    displayCommunityTip(msgTimestamp, targetView);
                }
            }
        });
    }

    /**
     * Example: 7 gives 54 dp, 42 gives 64 dp, and 100 or more gives 72 dp, which matches the text
     * width of one digit, two digits or "99+".
     */
    private int getCommunityTipWidth(int num) {
        int width;
        if (num < 10) {
            width = Util.dipToPixelRounded(54);
        } else if (num >= 10 && num < 100) {
            width = Util.dipToPixelRounded(64);
        } else {
            width = Util.dipToPixelRounded(72);
        }
        return width;
    }

    /**
     * The bubble counts as showing only when it is a direct child of the root view and is VISIBLE;
     * a hidden bubble stays attached with GONE.
     */
    private boolean isCommunityTipShowing() {
        int index = -1;
        if (communityTipView != null && getView() != null && getView().getRootView() != null) {
            ViewGroup viewGroup = (ViewGroup) getView().getRootView();
            index = viewGroup.indexOfChild(communityTipView);
        }
        return index > -1 && communityTipView.getVisibility() == View.VISIBLE;
    }


    private void updateCommunityTip(int num, View targetView) {
        // The count text is expected at child index 1, after the icon added first in
        // showCommunityTip; any other layout is left untouched.
        if (communityTipView.getChildCount() > 1 && communityTipView.getChildAt(1) instanceof TextView) {
            TextView textView = (TextView) communityTipView.getChildAt(1);
            String strNum = null;
            if (num > 99) {
                strNum = "99+";
            } else {
                strNum = String.valueOf(num);
            }
            int width = getCommunityTipWidth(num);
            ViewGroup.LayoutParams params = communityTipView.getLayoutParams();
            if (communityTipView.getLayoutParams() != null) {
                params.width = width;
            }
            // The bubble is centred again for the new width, with the same offX formula used at
            // creation.
            int offX = (targetView.getMeasuredWidth() - width) / 2;
            communityTipView.setX(targetView.getX() + offX);
            if (textView.getText() != null && !strNum.equals(textView.getText().toString())) {
                textView.setText(strNum);
            }
        }
    }


    private void displayCommunityTip(final long msgTimestamp, final View targetView) {
        if (getView() == null) {
            return;
        }

        // The bubble goes into the root view, not into tabContainer, so it can sit above the tab
        // bar; addView runs only if it is not already a child there.
        ViewGroup viewGroup = (ViewGroup) getView().getRootView();
        if (viewGroup == null) {
            return;
        }

        communityTipView.setVisibility(View.VISIBLE);
        if (viewGroup.indexOfChild(communityTipView) <= -1) {
            viewGroup.addView(communityTipView);
        }

        reportCommunityTipExpose();

        // 记录展示时间
        PushManager2.getInstance().setLastShowTime(System.currentTimeMillis(),
                "community");
        // 记录展示的消息时间戳
        PushManager2.getInstance().setLastMsgTimestamp(msgTimestamp, "community");

        // 5s 后隐藏气泡
        targetView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCommunityTipShowing()) {
                    hideCommunityTip();
                }
            }
        }, 5000);
    }

    private void hideCommunityTip() {
        if (communityTipView != null) {
            communityTipView.setVisibility(View.GONE);
            communityTipShowing = false;
        }
    }




    private void reportCommunityTipExpose() {
        EventMapData data = new EventMapData();
        data.page_type = "tab_bar";
        data.cli_res_type = "expose";
        data.blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        String name = "";
        // The name comes from the current tab's string resource. Any exception while reading it is
        // swallowed, and an empty name is sent instead.
        if (MainTabConfig.getTabs() != null && MainTabConfig.selectedTab < MainTabConfig.getTabs().size() && MainTabConfig.getTabs().get(MainTabConfig.selectedTab) != null) {
            try {
                int nameResId = MainTabConfig.getTabs().get(MainTabConfig.selectedTab).tabName;
                if (getResources() != null && nameResId > -1) {
                    name = getResources().getString(nameResId);
                }
            } catch (Exception ex) {

            }
        }
        block.name = name;
        block.type = "float";
        block.pos = "" + MainTabConfig.selectedTab;
        data.blocks.add(block);
        Util.showEvent(data);
    }

    private void reportCommunityTipClick() {
        EventMapData data = new EventMapData();
        data.page_type = "tab_bar";
        data.cli_res_type = "news";
        data.cli_res_name = "互动消息";
        Util.clickEvent(data);
    }

    public void updateDiscoveryRedPoint(int position) {
        //发现Tab的红点显示逻辑     一旦点击发现Tab，红点消失以后不再出现
        boolean isShowed = SPHelperTemp.getInstance().getBoolean(DISCOVERY_GUIDE_RED_POINT_KEY, false);

        // Both onCreateView (with the start tab) and tabClickListener pass the position here; only
        // position 2 sets the flag.
        if (position == 2) {
            if (!isShowed) {
                SPHelperTemp.getInstance().setBoolean(DISCOVERY_GUIDE_RED_POINT_KEY, true);
                isShowed = true;
            }
        }

        // With the flag still false, the red point is shown whenever the discovery tab view is
        // available.
        MainTabItemView tab = getDiscoveryTabView();
        if (tab != null) {
            if (isShowed) {
                tab.setRedPointShow(false);
            } else {

                    tab.setRedPointShow(true);

            }
        }
    }

    @Override
    protected boolean isUseToolbar() {
        return false;
    }

    /**
     * If oldFragment is the current child, newFragment takes its place in the same slot, is built
     * with null saved state, and its view replaces the old one at index 0 of the container. If
     * oldFragment sits in another slot, that slot is cleared so getOrCreateFragment builds a new
     * fragment the next time the tab is chosen.
     */
    @Override
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        // 如果替换的是当前显示的 Fragment, 则直接在此处替换
        if (getCurrentItemInfo() != null && getCurrentItemInfo().fragment == oldFragment) {
            getCurrentItemInfo().fragment = newFragment;

            newFragment.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(newFragment, "mParentFragment", this);
            FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(getActivity(), new Handler(Looper.getMainLooper()), 0) {


                @Override
                public Object onGetHost() {
                    return null;
                }
            };
            Util.setField(newFragment, "mHost", mFragmentHostCallback);
            newFragment.onAttach(getActivity());
            newFragment.onCreate(null);
            View view = newFragment.onCreateView(newFragment.getLayoutInflater(), tabContainer, null);
            if (view.getParent() == null) {
                view = WrapNoSaveStateFrameLayout.wrap(view);
            }

            Util.setField(newFragment, "mView", view);
            newFragment.onViewCreated(view, null);
            newFragment.onActivityCreated(null);
            newFragment.setParentCallbak(this);
            // A view that already has a parent is only made visible, and the old fragment's view
            // is not removed in that branch.
            if (view.getParent() != null) {
                view.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(layoutParams);
                }
                tabContainer.removeView(oldFragment.getView());
                tabContainer.addView(view, 0);
            }

        } else {
            for (int i = 0; i < tabItems.length; i++) {
                if (tabItems[i] != null && tabItems[i].fragment == oldFragment) {
                    tabItems[i] = null;
                }

            }
        }
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    public void refreshBookLibrary() {
        // Posted to the current child's handler through getHandler. The search hint is refreshed
        // only if slot 1 exists and holds a BookLibraryFragment.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (tabItems[1] != null && tabItems[1].fragment != null && tabItems[1].fragment instanceof BookLibraryFragment) {
                    ((BookLibraryFragment) (tabItems[1].fragment)).updateSearchHint();
                }
            }
        });

    }


    /**
     * Per-tab record holding the created fragment and the bundle last filled by
     * saveCurrentFragmentState; that bundle is non-null only after the tab has been left at least
     * once.
     */
    static class TabItemInfo {
        BaseFragment fragment;
        Bundle savedState;
    }
}

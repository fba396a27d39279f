/*
 * Shows a loading page while a plugin is updated and installed, then hands off to the plugin's
 * entry point. onActivityCreated registers a receiver for the plugin download, install and info
 * actions, reads url, pluginId and version from the fragment arguments, and asks PluginUpdater to
 * update. The receiver drops broadcasts for other plugins and handles the rest on the view's
 * handler. A successful install launches the resolved activity or fragment once. A failure goes to
 * handleIntent, which falls back to an online page, a WebFragment or an error view. onResume asks
 * for the update again, and onDestroy unregisters the receiver.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.PluginLaunchInfo;
import com.torbedor.iReader.plugin.dync.PluginUpdater;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {

    /**
     * Keys for values read from the fragment arguments; KEY_ACTION_SUCCESS is read from the
     * broadcast intents instead.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_PLUGIN_ID = "pluginId";
    public static final String KEY_PLUGIN_VERSION = "pluginVersion";
    public static final String KEY_ACTION_SUCCESS = "actionSuccess";

    private String url;
    private String pluginId;
    /**
     * Read with Bundle.getDouble, so it is 0.0 when the argument is absent.
     */
    private double pluginVersion;
    /**
     * Set after either launch branch runs, so later install broadcasts return early and the plugin
     * opens only once.
     */
    private boolean pluginLaunched; // 此 presenter 对应的插件是否已经被展现过
    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // The plugin id comes from the extras, so broadcasts without extras cannot be matched
            // and are skipped.
            if (intent.getExtras() == null) {
                return;
            }
            String installPluginId = intent.getExtras().getString("pluginId");
            // 不相干的插件，也收到了broadcast，ignore
            if (!installPluginId.equalsIgnoreCase(pluginId)) {
                return;
            }
            // The work is posted to the view's handler and runs later, so mView is checked again
            // inside the runnable.
            mView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mView == null) {
                        return;
                    }
                    // A missing flag counts as success because the default is true; only an
                    // explicit false goes to handleIntent.
                    if (!intent.getBooleanExtra(KEY_ACTION_SUCCESS, true)) {
                        handleIntent(intent);
                        return;
                    }
                    final String action = intent.getAction();
                    // A download broadcast only refreshes the progress text with the version from
                    // getVersion2 and stops here.
                    if ("action_plugin_download".equalsIgnoreCase(action)) {
                        mView.updateProgress(String.valueOf(PluginUpdater.getInstance().getVersion2(pluginId)));
                        return;
                    }
                    if (!"action_plugin_install".equalsIgnoreCase(action)) {
                        return;
                    }
                    if (pluginLaunched) {
                        return;
                    }
                    // The entry is resolved from the url together with the fragment arguments;
                    // null leaves this page showing.
                    final PluginLaunchInfo pluginEnter = UrlRouter.resolvePluginEnter(url, mView.getArguments());
                    if (pluginEnter == null) {
                        return;
                    }
                    if (mView == null) {
                        return;
                    }

                    // targetType 1 starts an activity and targetType 2 builds a fragment, each
                    // only when the target is not this loader's own class. Any other type leaves
                    // pluginLaunched false.
                    if (1 == pluginEnter.targetType && pluginEnter.targetClass != LoadPluginActivity.class) {
                        mView.startActivity(pluginEnter.createIntent(mView.getActivity()));
                        mView.getActivity().overridePendingTransition(0, 0);
                        // 稍作延迟后再关闭当前页面
                        mView.getHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (mView != null) {
                                    // 由 LoadPluginActivity 承载时需要 finish 该 Activity
                                    if (mView.getActivity() instanceof LoadPluginActivity) {
                                        mView.getActivity().finish();
                                    } else {
                                        mView.finishWithoutAnimation();
                                    }
                                }
                            }
                        }, 400);
                        // Set as soon as the delayed close is scheduled, before the 400 ms close
                        // runs, so a repeated install broadcast cannot launch twice.
                        pluginLaunched = true;
                    } else if (2 == pluginEnter.targetType && pluginEnter.targetClass != LoadPluginFragment.class) {
                        BaseFragment newFragment = pluginEnter.createFragment();
                        if (newFragment != null) {
                            // The new fragment takes over this fragment's request code and
                            // replaces it in the cover fragment manager.
                            newFragment.setRequestCode(mView.getRequestCode());
                            mView.getCoverFragmentManager().replaceFragment((BaseFragment) mView, newFragment);
                        } else {
                            // A null fragment marks the plugin failed. pluginLaunched is still set
                            // below, so later broadcasts do not retry.
                            PluginUpdater.getInstance().markPluginFailed(pluginId);
                        }
                        pluginLaunched = true;
                    }
                }
            });
        }

    };

    public LoadPluginPresenter(LoadPluginFragment view) {
        super(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The receiver is registered before the arguments are checked, so it stays registered even
        // on the early-exit path until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_download");
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_info");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);
        if (mView.getArguments() != null) {
            url = mView.getArguments().getString(KEY_URL);
            pluginId = mView.getArguments().getString(KEY_PLUGIN_ID);
            pluginVersion = mView.getArguments().getDouble(KEY_PLUGIN_VERSION);
        }
        // 缺pluginId信息，不知道去查哪个插件，只能退出
        if (StringUtil.isEmpty(pluginId)) {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                mView.getActivity().finish();
            } else if (mView.getCoverFragmentManager() != null) {
                mView.getCoverFragmentManager().finishFragment((BaseFragment) mView);
            }
            return;
        }
        // "isload" defaults to true; false skips the update here, but onResume still requests it.
        if (mView.getArguments().getBoolean("isload", true)) {
            // 检查更新
            PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, false);
        }
        mView.updateProgress(String.valueOf(PluginUpdater.getInstance().getVersion2(pluginId)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume repeats the update request with the same id, version and false flag.
        PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    private void handleIntent(Intent intent) {
        // 缺少插件或安装失败时，有 url 则改用在线页面展示
        String action = intent.getAction();
        // && binds tighter than ||, so this means (info with noPlugin set) or any install failure;
        // a failed download goes straight to showError.
        if ("action_plugin_info".equalsIgnoreCase(action)
                && intent.getBooleanExtra("noPlugin", false)
                || "action_plugin_install".equalsIgnoreCase(action)) {
            if (!StringUtil.isEmpty(url)) {
                // 由 LoadPluginActivity 承载时，改为打开 ActivityOnline
                if (mView.getActivity() instanceof LoadPluginActivity) {
                    Intent it = new Intent(mView.getActivity(), ActivityOnline.class);
                    it.putExtra("url", url);
                    mView.startActivity(it);
                    Util.overridePendingTransition(mView.getActivity(), 0, 0);
                    mView.getActivity().finish();
                    return;
                }
                if (mView.getCoverFragmentManager() != null) {
                    // Only urls starting with "http", in any case, get a WebFragment, which
                    // receives the whole arguments bundle; anything else falls through to
                    // showError.
                    if (url.toLowerCase().startsWith("http")) {
                        mView.getCoverFragmentManager().replaceFragment((BaseFragment) mView,
                                WebFragment.newInstance(mView.getArguments()));
                        return;
                    }
                }
            }
        }
        // The error view receives the action string so it can tell which step failed.
        mView.showError(action);
    }

    /**
     * 重新检查插件更新
     *
     * @param action 触发的广播 action
     */
    public void onPluginAction(String action) {
        // Only info and download actions trigger a new update request; install and other actions
        // are ignored.
        if ("action_plugin_info".equalsIgnoreCase(action)
                || "action_plugin_download".equalsIgnoreCase(action)) {
            PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, false);
        }
    }

}

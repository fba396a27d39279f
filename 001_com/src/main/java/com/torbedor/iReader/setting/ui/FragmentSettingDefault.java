/*
 * Reading-settings screen that mirrors the reader configuration into preference widgets and writes
 * the user's changes back. onCreate inflates the XML, binds the widget fields, copies current
 * config values into them and registers this fragment as change and click listener. onResume
 * repeats the copy so that changes made in other screens show up. Switch and list changes are
 * routed by preference type, logged as behaviour events and applied through ConfigChanger or
 * ConfigMgr. For a signed-in user a bookshelf-recommend switch is added in code: its state is
 * fetched from the server on each resume, with a shared-preference cache as fallback, and uploaded
 * on stop only after the user has toggled it.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

/**
 * Acts as the single change and click listener for every bound preference, so each handler finds
 * the source by comparing the preference against the fields below.
 */
public class FragmentSettingDefault extends AbsReaderFragmentSetting implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private PreferenceSwitch immersiveSwitch;
    protected PreferenceSwitch systemBarSwitch;
    protected PreferenceSwitch batteryNumberSwitch;
    protected PreferenceSwitch volumeKeySwitch;
    protected PreferenceItem protectEyesItem;
    protected PreferenceSwitch cloudSyncSwitch;
    protected PreferenceRightIcon autoBuyIcon;
    protected PreferenceSwitch topBarSwitch;
    protected PreferenceSwitch bottomBarSwitch;
    protected PreferenceSwitch realBookSwitch;
    protected PreferenceSwitch twoPageSwitch;
    protected PreferenceSwitch autoDownloadFontSwitch;
    protected PreferenceSwitch animationSwitch;
    protected PreferenceSwitch sendIdeaSwitch;
    protected ListPreference screenCloseTimePref;
    protected ListPreference sleepTimePref;
    protected ListPreference readProgressStylePref;
    protected ListPreference readProgressModePref;
    /**
     * Not in the XML: initRecommendPreference creates it only when the account has a user name, so
     * it stays null for anonymous users, and the fetch and upload paths return early while it is
     * null.
     */
    protected PreferenceSwitch bookshelfRecommendSwitch;

    /**
     * Created at the end of onCreate and used only by the change handlers, which run on user input
     * after onCreate has finished.
     */
    protected ConfigChanger configChanger;

    /**
     * Never cleared in this class, so after the first response that carries a status, later
     * responses without one no longer fall back to the cache.
     */
    private boolean hasServerState = false;// 是否已经从服务端拉取到最新状态
    /**
     * Set only when the user toggles the recommend switch and the network check passes;
     * uploadRecommendState sends nothing while it is false.
     */
    private boolean recommendUserChanged = false;// 书架推荐用户设置标记
    /**
     * Gates onItemClicked; onActivityResult sets it back to true when request 28672 returns
     * without an OK result or without data.
     */
    protected boolean clickEnabled = true;
    /**
     * Values of the type parameter built by buildRecommendUrl; only TYPE_UPDATE also adds a status
     * parameter.
     */
    private static final int TYPE_QUERY = 1;//查询
    private static final int TYPE_UPDATE = 2;//更新

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_txt);
        initPreferences();
        syncPreferencesFromConfig();
        bindListeners();
        configChanger = new ConfigChanger();
    }

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(R.string.setting);
    }

    /**
     * Each key must exist in setting_txt, because syncPreferencesFromConfig and bindListeners use
     * these fields without null checks (immersiveSwitch in bindListeners excepted). Subclasses may
     * remove items after calling this; the fields keep their references.
     */
    protected void initPreferences() {
        immersiveSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_show_immersive));
        systemBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_state));
        batteryNumberSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_battery_type));
        volumeKeySwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_sound_key));
        animationSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_use_open_book_animation));
        protectEyesItem = (PreferenceItem) findPreference(getString(R.string.setting_key_protect_eyes_model));
        cloudSyncSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_cloud_sysch));
        autoBuyIcon = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_read_auto_buy));
        topBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_topbar));
        bottomBarSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_read_show_bottombar));
        realBookSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_book_bian));
        twoPageSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_cover_flower));
        autoDownloadFontSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_auto_download_font_string));
        sendIdeaSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_sendidea_onlyforself));
        screenCloseTimePref = (ListPreference) findPreference(getString(R.string.setting_key_screen_close_time));
        sleepTimePref = (ListPreference) findPreference(getString(R.string.setting_key_title_sleep));
        readProgressStylePref = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_show_type));
        readProgressModePref = (ListPreference) findPreference(getString(R.string.setting_key_read_progress_mode));
    }

    /**
     * Called from onCreate, from every onResume and after onActivityResult, so it must be
     * repeatable; initRecommendPreference therefore creates the recommend switch only the first
     * time.
     */
    protected void syncPreferencesFromConfig() {
        immersiveSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive);
        volumeKeySwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        // The switch mirrors mDisableAnimation, so checked means animations are off.
        animationSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation);
        sendIdeaSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself);
        systemBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
        topBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar);
        bottomBarSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar);
        batteryNumberSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowBatteryNumber);
        realBookSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableRealBook);
        twoPageSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableTwoPage);
        cloudSyncSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud);
        autoDownloadFontSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont);
        boolean isProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        // Protect-eyes is changed in its own activity; here only the on/off summary reflects the
        // config flag.
        protectEyesItem.setSummary(isProtectEyes ? APP.getString(R.string.setting_protect_eyes_model_on) : APP.getString(R.string.setting_protect_eyes_model_off));

        // List values are set before their summaries, so the selected entry and the shown text
        // come from the same config values.
        syncListPreferenceValues();

        // Ints become strings by concatenation to match the list entry values; e.g. an
        // mRestMindTime of 30 becomes "30", and its index among the entry values selects the
        // summary text.
        updateListSummary(screenCloseTimePref, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
        updateListSummary(sleepTimePref, ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");
        updateListSummary(readProgressStylePref, ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
        updateListSummary(readProgressModePref, ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode + "");

        // Runs after immersiveSwitch.setChecked above, so the field is still used even on devices
        // where the item is then removed from the screen.
        hideImmersiveIfUnsupported();

        // Last step, so a newly created recommend switch is appended after all the XML items.
        initRecommendPreference();
    }

    /**
     * Also called on every preference click, so a list dialog opened by that click shows the
     * config's current value rather than an older persisted one.
     */
    private void syncListPreferenceValues() {
        screenCloseTimePref.setValue(ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
        sleepTimePref.setValue(ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");
        readProgressStylePref.setValue(ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
        readProgressModePref.setValue(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode + "");
    }

    protected void hideImmersiveIfUnsupported() {
        // 不支持沉浸式的设备隐藏该item
        if (!DeviceInfor.isCanImmersive(APP.getAppContext())) {
            removePreferenceById(R.string.setting_key_setting_show_immersive);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        syncPreferencesFromConfig();
        fetchRecommendState();
    }

    @Override
    public void onStop() {
        super.onStop();
        uploadRecommendState();
    }

    /**
     * Each of the four list preferences gets a change listener, to apply the value, and a click
     * listener, to refresh values before its dialog opens; protectEyesItem and autoBuyIcon get
     * click listeners only. The recommend switch is bound in initRecommendPreference instead.
     */
    protected void bindListeners() {
        if (immersiveSwitch != null)
            immersiveSwitch.setOnPreferenceChangeListener(this);
        volumeKeySwitch.setOnPreferenceChangeListener(this);
        animationSwitch.setOnPreferenceChangeListener(this);
        sendIdeaSwitch.setOnPreferenceChangeListener(this);
        protectEyesItem.setOnPreferenceClickListener(this);
        systemBarSwitch.setOnPreferenceChangeListener(this);
        topBarSwitch.setOnPreferenceChangeListener(this);
        bottomBarSwitch.setOnPreferenceChangeListener(this);
        batteryNumberSwitch.setOnPreferenceChangeListener(this);
        realBookSwitch.setOnPreferenceChangeListener(this);
        twoPageSwitch.setOnPreferenceChangeListener(this);
        autoBuyIcon.setOnPreferenceClickListener(this);
        cloudSyncSwitch.setOnPreferenceChangeListener(this);
        autoDownloadFontSwitch.setOnPreferenceChangeListener(this);
        screenCloseTimePref.setOnPreferenceChangeListener(this);
        sleepTimePref.setOnPreferenceChangeListener(this);
        readProgressStylePref.setOnPreferenceChangeListener(this);

        screenCloseTimePref.setOnPreferenceClickListener(this);
        sleepTimePref.setOnPreferenceClickListener(this);
        readProgressStylePref.setOnPreferenceClickListener(this);
        readProgressModePref.setOnPreferenceChangeListener(this);
        readProgressModePref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        syncListPreferenceValues();
        return onItemClicked(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean rtn = false;
        if (preference instanceof ListPreference) {
            rtn = onListPreferenceChange(preference, newValue);
        } else if (preference instanceof SwitchPreference) {
            rtn = onSwitchPreferenceChange(preference, newValue);
        }
        return rtn;
    }

    /**
     * The new value is a string from the list's entry values and is parsed with Integer.parseInt,
     * so every entry value must be an integer string. Three keys log a behaviour event with the
     * raw value under "set" before applying it; the progress-mode key only applies it. The summary
     * is updated for any list, matched or not, and true lets the list keep the value.
     */
    public boolean onListPreferenceChange(Preference preference, Object object) {
        String value = (String) object;
        if (APP.getString(R.string.setting_key_screen_close_time).equals(preference.getKey())) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("set", value);
            BEvent.event("ScreenOffTime", map);
            // E.g. an entry value of "5" logs {set: "5"} and then calls customLightUpTimeTo(5).
            int v = Integer.parseInt(value);
            configChanger.customLightUpTimeTo(v);
        } else if (APP.getString(R.string.setting_key_title_sleep).equals(preference.getKey())) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("set", value);
            BEvent.event("breakTips_mode", map);
            int v = Integer.parseInt(value);
            configChanger.restMindTimeTo(v);
        } else if (APP.getString(R.string.setting_key_read_progress_show_type).equals(preference.getKey())) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("set", "" + value);
            BEvent.event("proForm", map);
            int v = Integer.parseInt(value);
            configChanger.restReadProgStyleTo(v);
        } else if (APP.getString(R.string.setting_key_read_progress_mode).equals(preference.getKey())) {
            int v = Integer.parseInt(value);
            configChanger.restReadProgressModeTo(v);
        }
        updateListSummary((ListPreference) preference, value);
        return true;
    }

    /**
     * Maps a value to its display text by position: findIndexOfValue gives the index in the entry
     * values, and the entry at the same index becomes the summary. The value must be one of the
     * entry values, since otherwise the index is -1.
     */
    protected void updateListSummary(ListPreference preference, String value) {
        int index = preference.findIndexOfValue(value);
        preference.setSummary(preference.getEntries()[index]);
    }

    /**
     * Matches the source by identity against the fields. Most branches log an event with tg "1" or
     * "0", apply the value through configChanger and set a content description of the form name/on
     * or name/off. Every branch returns true, so the change is accepted.
     */
    public boolean onSwitchPreferenceChange(Preference preference, Object value) {
        boolean isChecked = (Boolean) value;
        if (animationSwitch == preference) {
            configChanger.disableAnimation(isChecked);
            Util.setContentDesc(preference, isChecked ? "disable_animation/on" : "disable_animation/off");
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("mu_animationEffect", map);
        } else if (twoPageSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("hScreenTurning", map);
            configChanger.enableTwoPage(isChecked);
            Util.setContentDesc(preference, isChecked ? "enable_two_page/on" : "enable_two_page/off");
        } else if (realBookSwitch == preference) {
            configChanger.enableGlobalRealBook(isChecked);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("mu050806", map);
            Util.setContentDesc(preference, isChecked ? "real_book_edge/on" : "real_book_edge/off");
        } else if (volumeKeySwitch == preference) {
            ArrayMap<String, String> map2 = new ArrayMap<>();
            map2.put("tg", isChecked ? "1" : "0");
            BEvent.event("volPageTurn", map2);
            Util.setContentDesc(preference, isChecked ? "volume_key_turn_page/on" : "volume_key_turn_page/off");
            configChanger.enableVolumeKey(isChecked);
        } else if (topBarSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("mu050808", map);
            configChanger.enableShowTopInfoBar(isChecked);
            Util.setContentDesc(preference, isChecked ? "show_top_bar/on" : "show_top_bar/off");
        } else if (bottomBarSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("mu050809", map);
            configChanger.enableShowBottomInfoBar(isChecked);
            Util.setContentDesc(preference, isChecked ? "show_bottom_bar/on" : "show_bottom_bar/off");
        } else if (batteryNumberSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("mu_ShowBattery", map);
            configChanger.enableShowBatteryNumber(isChecked);
            Util.setContentDesc(preference, isChecked ? "show_battery_number/on" : "show_battery_number/off");
        } else if (systemBarSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("systemState", map);
            configChanger.enableShowSysBar(isChecked);
            Util.setContentDesc(preference, isChecked ? "show_system_bar/on" : "show_system_bar/off");
            // System bar and immersive mode exclude each other: turning the system bar on also
            // unchecks the immersive switch and writes false to its config, and the immersive
            // branch below does the reverse.
            if (isChecked) {
                if (immersiveSwitch != null)
                    immersiveSwitch.setChecked(false);
                configChanger.enableShowImmersive(false);
                Util.setContentDesc(preference, "full_screen/off");
            }
        } else if (immersiveSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("full_screen", map);
            configChanger.enableShowImmersive(isChecked);
            Util.setContentDesc(preference, isChecked ? "full_screen/on" : "full_screen/off");
            if (isChecked) {
                systemBarSwitch.setChecked(false);
                configChanger.enableShowSysBar(false);
                Util.setContentDesc(preference, "show_system_bar/off");
            }
        } else if (cloudSyncSwitch == preference) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("synProgress", map);
            configChanger.enableCloud(isChecked);
            Util.setContentDesc(preference, isChecked ? "auto_cloud/on" : "auto_cloud/off");
        } else if (autoDownloadFontSwitch == preference) {
            // Written through the general config directly instead of configChanger.
            ConfigMgr.getInstance().getGeneralConfig().changeAutoDownloadFontSwitch(isChecked);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", isChecked ? "1" : "0");
            BEvent.event("TFaudo_wifi", map);
            Util.setContentDesc(preference, isChecked ? "auto_download_font/on" : "auto_download_font/off");
        } else if (sendIdeaSwitch == preference) {
            // Only the config is changed here; no event or content description is set.
            ConfigMgr.getInstance().getReadConfig().changeSendIdeaOnlyForself(isChecked);
        } else if (bookshelfRecommendSwitch == preference) {
            // When getNetType reports -1 the toggle is not recorded: a toast is shown and the
            // switch is flipped back. The revert is posted to the app handler so it runs after
            // this method has returned true.
            if (Device.getNetType() == -1) {
                APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        bookshelfRecommendSwitch.setChecked(!isChecked);
                    }
                });
            } else {
                // The server call is deferred to onStop; here the change is only flagged and a
                // click event is logged.
                recommendUserChanged = true;
                EventMapData event = new EventMapData();
                event.page_type = "setting_reading";
                event.page_name = "阅读设置页";
                event.cli_res_type = isChecked ? "book_open" : "book_close";
                event.cli_res_name = isChecked ? "打开书架推荐" : "关闭书架推荐";
                Util.clickEvent(event);
            }
        }
        return true;
    }

    /**
     * List preferences also arrive here and fall through both branches. Nothing happens while
     * clickEnabled is false.
     */
    protected boolean onItemClicked(Preference preference) {
        if (clickEnabled) {
            if (protectEyesItem == preference) {
                BEvent.event("mu050801");
                Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                // Launched through the activity with request code -1, so no result is returned for
                // this launch; its config change is picked up by syncPreferencesFromConfig in
                // onResume.
                getActivity().startActivityForResult(intent, -1);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            } else if (autoBuyIcon == preference) {
                openAutoBuy();
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 28672:
                if (resultCode != Activity.RESULT_OK || data == null) {
                    clickEnabled = true;
                    return;
                }
                break;
        }
        syncPreferencesFromConfig();
    }

    private void openAutoBuy() {
        Intent autoBuyIntent = new Intent(getActivity(), ActivitySettingAutoBuy.class);
        startActivity(autoBuyIntent);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Null-safe, so removing a key that is not on the screen, or was already removed, does
     * nothing; any field bound to the preference keeps its reference.
     */
    protected void removePreferenceById(int stringId) {
        Preference preference = findPreference(getString(stringId));
        if (preference != null)
            getPreferenceScreen().removePreference(preference);
    }

    /**
     * Builds a switch in code, appends it after the items already on the root screen and returns
     * it so the caller can keep a reference.
     */
    protected PreferenceSwitch addSwitchPreference(String key, String title, Preference.OnPreferenceChangeListener preferenceChangeListener) {
        PreferenceSwitch switchPref = new PreferenceSwitch(getActivity());
        switchPref.setKey(key);
        switchPref.setTitleText(title);
        getPreferenceScreen().addPreference(switchPref);
        switchPref.setOnPreferenceChangeListener(preferenceChangeListener);
        return switchPref;
    }

    /**
     * Queries the server with type 1. Returns before showing the loading dialog when the switch is
     * absent, so anonymous users never see it. The callback ignores events once the fragment has
     * no activity or is detached, and moves to the UI thread before touching widgets. Event type 5
     * parses the String data as JSON, event type 0 restores the cached state, and other event
     * types are ignored.
     */
    private void fetchRecommendState() {
        if (bookshelfRecommendSwitch == null)
            return;

        showLoading();

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
                if (getActivity() == null || isDetached())
                    return;

                switch (eventType) {
                    case 5:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (data != null) {
                                    String result = (String) data;
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        int code = json.getInt("code");
                                        // Only code 0 with a body status other than -1 is used:
                                        // status 1 checks the switch, any other value unchecks it,
                                        // and the raw status is cached. A missing body makes
                                        // body.optInt throw, which the catch absorbs, and the
                                        // cache fallback below then applies.
                                        if (code == 0) {
                                            JSONObject body = json.optJSONObject("body");
                                            int status = body.optInt("status", -1);
                                            if (status != -1) {
                                                bookshelfRecommendSwitch.setChecked(status == 1);
                                                SPHelper.getInstance().setInt("sp_bkshelf_recommend", status);
                                                hasServerState = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // 服务端未返回明确状态时使用本地缓存状态
                                if (!hasServerState) {
                                    restoreRecommendFromCache();
                                }

                                // Reached on every path of this event, including parse failures,
                                // so the dialog shown by showLoading is closed.
                                hideLoading();
                            }
                        });
                        break;
                    case 0:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 网络请求失败使用本地缓存
                                restoreRecommendFromCache();
                                hideLoading();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });

        httpChannel.get2(buildRecommendUrl(TYPE_QUERY, -1));
    }

    /**
     * With no network it only shows a toast, leaving the cache unchanged. The status is captured
     * as 1 or 0 before the request, so the cache stores the uploaded value even if the switch
     * changes later. On code 0 the cache is updated; otherwise a non-empty msg from the server is
     * shown. The callback touches only the cache and toasts, so it has no activity check.
     */
    private void uploadRecommendState() {
        if (bookshelfRecommendSwitch == null || !recommendUserChanged)
            return;

        if (Device.getNetType() == -1) {
            APP.showToast("推荐书籍状态设置失败，请检查网络后重试");
            return;
        }

        HttpChannel httpChannel = new HttpChannel();
        final int uploasStatus = bookshelfRecommendSwitch.isChecked() ? 1 : 0;
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
                switch (eventType) {
                    case 5:
                        if (data != null) {
                            String result = (String) data;
                            try {
                                JSONObject json = new JSONObject(result);
                                int code = json.getInt("code");
                                if (code == 0) {
                                    SPHelper.getInstance().setInt("sp_bkshelf_recommend", uploasStatus);
                                } else {
                                    String msg = json.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        APP.showToast(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        httpChannel.get2(buildRecommendUrl(TYPE_UPDATE, uploasStatus));
    }

    /**
     * E.g. (TYPE_QUERY, -1) gives base + "?type=1" with the status ignored, and (TYPE_UPDATE, 0)
     * gives base + "?type=2&status=0"; the result then goes through URL.appendURLParam.
     */
    private String buildRecommendUrl(int type, int status) {
        StringBuilder sb = new StringBuilder(URL.URL_BKSHELF_RECOMMEND_STATE);
        sb.append("?type=").append(type);
        if (type == TYPE_UPDATE)
            sb.append("&status=").append(status);
        return URL.appendURLParam(sb.toString());
    }

    /**
     * With nothing cached the default 1 shows the switch on; any cached value other than 1 shows
     * it off. The only caller, fetchRecommendState, has already checked that the switch exists.
     */
    private void restoreRecommendFromCache() {
        int status = SPHelper.getInstance().getInt("sp_bkshelf_recommend", 1);
        bookshelfRecommendSwitch.setChecked(status == 1);
    }

    private void showLoading() {
        APP.showProgressDialog("加载中");
    }

    private void hideLoading() {
        APP.hideProgressDialog();
    }

    /**
     * Runs only for a non-empty account user name. The switch is created and appended once; later
     * calls reuse it and only re-register the listener. If the user name is empty on a later call,
     * an existing switch stays on screen.
     */
    private void initRecommendPreference() {
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
            if (bookshelfRecommendSwitch == null) {
                bookshelfRecommendSwitch = new PreferenceSwitch(getActivity());
                bookshelfRecommendSwitch.setTitleText(getString(R.string.setting_bookshelf_recommend));
                bookshelfRecommendSwitch.setKey(getString(R.string.setting_key_setting_bookshelf_recommend));
                getPreferenceScreen().addPreference(bookshelfRecommendSwitch);
            }
            bookshelfRecommendSwitch.setOnPreferenceChangeListener(this);
        }
    }

}

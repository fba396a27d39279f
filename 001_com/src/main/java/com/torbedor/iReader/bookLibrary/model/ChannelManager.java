/*
 * Keeps the app-wide channel lists ("my", "more" and "activity") in a single shared instance.
 * loadChannelsAsync turns a preference string into a channel key and rebuilds the lists at once
 * from the local database or a bundled asset. It then asks the server for channel data, merges
 * that with the local copy, rebuilds the lists again and saves the result. channelMap, cachedData,
 * currentData, channelKey and needsSync are shared across these steps. clearChannels must run
 * before a reload for the database to be read again.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.content.res.AssetManager;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import app.channel.db.ChannelDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {

    // 我的频道
    public static final String CHANNEL_MY_KEY = "channel_my";
    // 更多频道
    public static final String CHANNEL_MORE_KEY = "channel_more";
    // 活动频道
    public static final String CHANNEL_ACTIVITY_KEY = "channel_activity";

    /**
     * Set on every load; while true, applyChannelData keeps channelKey instead of taking it from
     * the data, and saveChannelData never uploads.
     */
    public static boolean hasPreferKey = false;
    /**
     * 7200 seconds; a server timestamp within this distance of the device clock counts as valid in
     * mergeChannelData.
     */
    private static final long EXPIRE_SECONDS = 2 * 60 * 60; // 2小时
    private static ChannelManager INSTANCE = new ChannelManager();
    /**
     * Keyed by the three CHANNEL_*_KEY constants; null until first built and after clearChannels.
     */
    private Map<String, ArrayList<Channel>> channelMap;
    private String channelKey;
    /**
     * Makes loadLocalData read the database once; only clearChannels resets it.
     */
    private boolean dataLoaded;
    /**
     * Database copy from loadLocalData; currentData instead holds the last merged result or the
     * fallback used by getChannelIds.
     */
    private ChannelData cachedData;
    private ChannelData currentData;
    /**
     * Set when the merge keeps local data, so the next saveChannelData uploads even if the "my"
     * list is unchanged.
     */
    private boolean needsSync;

    private ChannelManager() {

    }

    public static ChannelManager getInstance() {
        return INSTANCE;
    }

    public void loadChannels(String preferStr) {
        loadChannelsAsync(preferStr, null);
    }

    /**
     * The synchronous part runs only when preferStr maps to a known key. The server part always
     * runs, and runnable is called on the callback only after the merged data has been applied and
     * saved.
     */
    public void loadChannelsAsync(final String preferStr, final Runnable runnable) {
        hasPreferKey = !TextUtils.isEmpty(preferStr);
        if (hasPreferKey) {
            channelKey = toChannelKey(preferStr);
            if (!TextUtils.isEmpty(channelKey)) {
                // Clearing first drops dataLoaded and the map, so getChannelMap re-reads the
                // database or asset before the server answers.
                clearChannels();
                getChannelMap();
                // figure Channel Index
                if (Device.getNetType() != -1) {
                    Message msg = APP.getCurrHandler().obtainMessage();
                    msg.what = 910041;
                    msg.arg1 = getIndexOf(channelKey);
                    APP.sendMessage(msg);
                    SPHelper sph = SPHelper.getInstance();
                    sph.setInt("key_to_store_day_of_month", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        app.channel.net.ChannelManager.getInstance().requestChannelNav(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int eventType, Object param) {
                // Only event type 5 is handled; its param is the response body as a String. Every
                // other event is ignored and runnable never runs for it.
                switch (eventType) {
                    case 5:
                        // server response data
                        String content = (String) param;
                        ChannelData beanList = app.channel.net.ChannelManager.getInstance().parseChannelList(content);
                        // On a failed parse channelKey stays as it was, and mergeChannelData falls
                        // back to the asset.
                        if (beanList != null) {
                            channelKey = beanList.key;
                        }
                        // local cached data
                        cachedData = loadLocalData();
                        // merge data and save
                        ChannelData mergeDataBean = mergeChannelData(beanList, cachedData);
                        currentData = mergeDataBean;
                        applyChannelData(mergeDataBean);
                        saveChannelData(mergeDataBean);
                        if (runnable != null) {
                            runnable.run();
                        }
                        break;
                }
            }
        }, preferStr);
    }

    /**
     * Any string containing a comma gives "ch_feature"; otherwise an exact match picks the key,
     * e.g. "&categories=1" gives "ch_male". Anything else returns "", which skips the local
     * rebuild in loadChannelsAsync.
     */
    private String toChannelKey(String preferStr) {
        String string = "";
        if (preferStr.contains(",")) {
            string = "ch_feature";
        } else {
            switch (preferStr) {
                case "&categories=3":
                    string = "ch_publish";
                    break;
                case "&categories=1":
                    string = "ch_male";
                    break;
                case "&categories=2":
                    string = "ch_female";
                    break;
                case "&categories=4":
                    string = "ch_cartoon";
                    break;
                case "&categories=5":
                    string = "ch_earclub";
                    break;
                default:
                    break;
            }
        }
        return string;
    }

    /**
     * Tears down the fragments of all three lists before dropping the map, so the next
     * getChannelMap or loadLocalData starts over from the database.
     */
    public synchronized void clearChannels() {
        dataLoaded = false;
        cachedData = null;
        if (channelMap != null) {
            releaseFragments(channelMap.get(CHANNEL_MY_KEY));
            releaseFragments(channelMap.get(CHANNEL_MORE_KEY));
            releaseFragments(channelMap.get(CHANNEL_ACTIVITY_KEY));
        }
        channelMap = null;
    }

    /**
     * Drives each attached fragment through detach, pause, stop, destroy-view and destroy, in that
     * order. The channel's reference is cleared only when a fragment was present. A null list is
     * treated as empty.
     */
    private void releaseFragments(ArrayList<Channel> channels) {
        int size = channels != null ? channels.size() : 0;
        for (int i = 0; i < size; i++) {
            Channel channel;
            FragmentClient fragmentClient;
            channel = channels.get(i);
            fragmentClient = channel.mFragmentClient;
            if (fragmentClient != null) {
                if (fragmentClient.getFragment() != null && fragmentClient.getFragment() instanceof WebFragment) {
                    if (((WebFragment) fragmentClient.getFragment()).getWebView() != null) {
                        ((WebFragment) fragmentClient.getFragment()).getWebView().clearScrollContainersListener();
                    }
                }
                if (fragmentClient.getFragment() != null) {
                    fragmentClient.getFragment().onDetach();
                    fragmentClient.getFragment().onPause();
                    fragmentClient.getFragment().onStop();
                    fragmentClient.getFragment().onDestroyView();
                    fragmentClient.getFragment().onDestroy();
                    channel.mFragmentClient = null;
                }
            }
        }
    }

    /**
     * Database read happens at most once per clearChannels cycle; later calls return the same
     * object even if it is null.
     */
    private ChannelData loadLocalData() {
        if (!dataLoaded) {
            dataLoaded = true;
            cachedData = ChannelDao.getInstance().loadChannels();
        }
        return cachedData;
    }

    /**
     * Builds the map lazily: database first, the asset for channelKey if the database is empty.
     */
    public synchronized Map<String, ArrayList<Channel>> getChannelMap() {
        if (channelMap == null) {
            cachedData = loadLocalData();
            if (cachedData == null) {
                cachedData = loadChannelDataFromAsset(channelKey);
            }
            applyChannelData(cachedData);
        }
        return channelMap;
    }

    /**
     * Uses the same database-then-asset fallback as getChannelMap but fills currentData, and also
     * rebuilds channelMap as a side effect.
     */
    public synchronized String getChannelIds() {
        if (currentData == null) {
            currentData = loadLocalData();
            if (currentData == null) {
                currentData = loadChannelDataFromAsset(channelKey);
            }
            applyChannelData(currentData);
        }
        return currentData.channelIdsJson;
    }

    /**
     * Rebuilds channelMap from parsed JSON. It keeps at least one "my" channel, inserts activity
     * channels at their ordered positions and appends removed activity channels to "more". Null
     * data empties the existing map but keeps the map object.
     */
    private synchronized void applyChannelData(ChannelData tempData) {
        if (tempData != null) {
            ArrayList<Channel> myChannelList = app.channel.net.ChannelManager.parseChannels(tempData.myChannelJson, 0);
            ArrayList<Channel> moreChannelList = app.channel.net.ChannelManager.parseChannels(tempData.moreChannelJson, 1);
            ArrayList<Channel> activityChannelList = app.channel.net.ChannelManager.parseChannels(tempData.activityChannelJson, 2);
            ArrayList<Channel> activityGarbageChannelList = new ArrayList<>();
            if (cachedData != null) {
                activityGarbageChannelList = app.channel.net.ChannelManager.parseChannels(cachedData.activityGarbageJson, 2);
            }
            ArrayList<String> channelIds = app.channel.net.ChannelManager.parseChannelIds(tempData.channelIdsJson);
            // keep at least one channel in my channel list
            if (myChannelList.size() == 0 && moreChannelList.size() > 0 && moreChannelList.get(0) != null) {
                myChannelList.add(0, moreChannelList.get(0));
                moreChannelList.remove(0);
            }
            // Handle activity channel and sort
            for (int i = 0; i < activityChannelList.size(); i++) {
                Channel activity = activityChannelList.get(i);
                // delete garbage activityChannel which stored in local
                if (activityGarbageChannelList.contains(activity)) {
                    continue;
                }
                // delete if contains activityId
                if (myChannelList.contains(activity)) {
                    continue;
                }
                // determine whether to use activity sortIndex
                if (channelIds.contains(activity.id)) {
                    activity.sortIndex = channelIds.indexOf(activity.id);
                }
                if (myChannelList.size() >= activity.sortIndex && activity.sortIndex >= 0) {
                    myChannelList.add(activity.sortIndex, activity);
                } else {
                    myChannelList.add(activity);
                }
            }
            // Save deleted activity channel
            if (activityGarbageChannelList != null) {
                for (int i = 0; i < activityGarbageChannelList.size(); i++) {
                    Channel activity = activityGarbageChannelList.get(i);
                    if (!moreChannelList.contains(activity)) {
                        moreChannelList.add(activity);
                    }
                }
            }
            if (channelMap == null) {
                channelMap = new ConcurrentHashMap<>();
            }
            channelMap.put(CHANNEL_MY_KEY, myChannelList);
            channelMap.put(CHANNEL_MORE_KEY, moreChannelList);
            // Stored as parsed, including activities skipped above.
            channelMap.put(CHANNEL_ACTIVITY_KEY, activityChannelList);
            if (!hasPreferKey) {
                channelKey = tempData.key;
            }
        } else {
            if (channelMap != null) {
                channelMap.clear();
            }
        }
    }

    /**
     * Returns server data unless the local-wins branch runs, in which case it returns localData,
     * modified in place. With no server data it uses the asset. Local data, when present, always
     * passes its activity garbage to the server data first.
     */
    private ChannelData mergeChannelData(ChannelData serverData, ChannelData localData) {
        if (serverData == null) {
            serverData = loadChannelDataFromAsset(channelKey);
        } else if (localData != null) {
            // copy activity garbage data
            serverData.activityGarbageJson = localData.activityGarbageJson;
            // The merge needs a server time within EXPIRE_SECONDS of now, and either lastSyncTime
            // differing from serverTime or a loaded cachedData.
            if (isServerTimeValid(serverData.serverTime)
                    && (serverData.lastSyncTime != serverData.serverTime || cachedData != null)) {
                // Local order wins when cachedData exists and either the server's last sync is
                // older than the local one, or local garbage is neither empty nor "[]".
                if (cachedData != null
                        && (serverData.lastSyncTime < localData.lastSyncTime || !TextUtils.isEmpty(cachedData.activityGarbageJson) && !cachedData.activityGarbageJson.equals("[]"))) {
                    ArrayList<Channel> localActivityGarbage = app.channel.net.ChannelManager.parseChannels(localData.activityGarbageJson, 2);
                    ArrayList<Channel> serverActivityChannelList = app.channel.net.ChannelManager.parseChannels(serverData.activityChannelJson, 2);
                    // Drops garbage entries the server no longer offers as activities.
                    localActivityGarbage.retainAll(serverActivityChannelList);
                    localData.activityChannelJson = app.channel.net.ChannelManager.channelsToJson(serverActivityChannelList, 2);
                    localData.activityGarbageJson = app.channel.net.ChannelManager.channelsToJson(localActivityGarbage, 2);
                    ArrayList<Channel> localChannelList = new ArrayList<>();
                    ArrayList<Channel> serverChannelList = new ArrayList<>();
                    ArrayList<Channel> localMyChannelList = app.channel.net.ChannelManager.parseChannels(localData.myChannelJson, 0);
                    ArrayList<Channel> localMoreChannelList = app.channel.net.ChannelManager.parseChannels(localData.moreChannelJson, 1);
                    ArrayList<Channel> serverMyChannelList = app.channel.net.ChannelManager.parseChannels(serverData.myChannelJson, 0);
                    ArrayList<Channel> serverMoreChannelList = app.channel.net.ChannelManager.parseChannels(serverData.moreChannelJson, 1);
                    localChannelList.addAll(localMyChannelList);
                    localChannelList.addAll(localMoreChannelList);
                    serverChannelList.addAll(serverMyChannelList);
                    serverChannelList.addAll(serverMoreChannelList);
                    // Example: local my [A, B], local more [C], server my [A, D], server more [C,
                    // E]. Retaining gives my [A] and more [C]. Removing all local channels from
                    // [A, D, C, E] leaves [D, E]. Adding local more gives [D, E, C] as the new
                    // "more" list, so channels new on the server land in "more".
                    localMyChannelList.retainAll(serverChannelList);
                    localMoreChannelList.retainAll(serverChannelList);
                    // delete localChannelList fromserverChannelList and merge localMoreChannelList
                    serverChannelList.removeAll(localChannelList);
                    serverChannelList.addAll(localMoreChannelList);
                    // Removing first keeps garbage entries that are already in "more" from being
                    // added twice.
                    localActivityGarbage.removeAll(serverChannelList);
                    serverChannelList.addAll(localActivityGarbage);
                    // merge activityChannel
                    ArrayList<String> channelIds = app.channel.net.ChannelManager.parseChannelIds(serverData.channelIdsJson);
                    // Server activities listed in channelIds and not in garbage go into "my" at
                    // their id position, or at the end when the list is too short.
                    for (int i = 0; i < serverActivityChannelList.size(); i++) {
                        Channel activity = serverActivityChannelList.get(i);
                        if (channelIds.contains(activity.id) && !localActivityGarbage.contains(activity)) {
                            activity.sortIndex = channelIds.indexOf(activity.id);
                            if (localMyChannelList.size() >= activity.sortIndex && activity.sortIndex >= 0) {
                                localMyChannelList.add(activity.sortIndex, activity);
                            } else {
                                localMyChannelList.add(activity);
                            }
                        }
                    }
                    // The local order is kept, but isNative and url are taken from the server
                    // entry with the same id.
                    for (int i = 0; i < localMyChannelList.size(); i++) {
                        Channel channel = localMyChannelList.get(i);
                        if (channel != null) {
                            for (int j = 0; j < serverMyChannelList.size(); j++) {
                                if (!TextUtils.isEmpty((serverMyChannelList.get(j).id)) && serverMyChannelList.get(j).id.equals(channel.id)) {
                                    channel.isNative = serverMyChannelList.get(j).isNative;
                                    channel.url = serverMyChannelList.get(j).url;
                                }
                            }
                        }
                    }
                    // merge local sort with server sort
                    localData.myChannelJson = app.channel.net.ChannelManager.channelsToJson(localMyChannelList, 0);
                    localData.moreChannelJson = app.channel.net.ChannelManager.channelsToJson(serverChannelList, 1);
                    localData.channelIdsJson = serverData.channelIdsJson;
                    localData.key = serverData.key;
                    needsSync = true;
                    return localData;
                }
            }
        }
        return serverData;
    }

    /**
     * Example: a server time 1000 seconds off the device clock is valid; 7200 or more seconds off
     * is not.
     */
    private boolean isServerTimeValid(long serverTimestamp) {
        long currentTimeSecond = System.currentTimeMillis() / 1000L;
        return Math.abs(serverTimestamp - currentTimeSecond) < EXPIRE_SECONDS;
    }

    /**
     * Uploads only when the preference key is absent, lastSyncTime differs from serverTime, and
     * the "my" list changed, there is no cache, or needsSync is set. lastSyncTime is stamped with
     * the current seconds before the upload. The upload listener ignores every event. A non-null
     * list is always handed to insertIfNew.
     */
    public void saveChannelData(ChannelData channelList) {
        if (channelList == null) {
            ChannelDao.getInstance().delete(channelList);
        } else {
            // 更新服务器的时间戳
            if ((cachedData == null || !channelList.myChannelJson.equals(cachedData.myChannelJson) || needsSync)
                    && !hasPreferKey && channelList.lastSyncTime != channelList.serverTime) {
                channelList.lastSyncTime = System.currentTimeMillis() / 1000L;
                needsSync = false;
                app.channel.net.ChannelManager.getInstance().saveUserChannels(channelList, new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpClientBase httpClient, int event, Object param) {
                        switch (event) {
                            default:
                                break;
                        }
                    }
                });
            }
            ChannelDao.getInstance().insertIfNew(channelList);
        }
    }

    /**
     * Asset file is picked by key; "ch_feature", unknown keys and an empty key all use
     * channel.txt. Lines are joined with no separator.
     */
    private ChannelData loadChannelDataFromAsset(String channelKey) {
        String file = "channel.txt";
        if (!TextUtils.isEmpty(channelKey)) {
            switch (channelKey) {
                case "ch_publish":
                    file = "channel_publish.txt";
                    break;
                case "ch_male":
                    file = "channel_male.txt";
                    break;
                case "ch_female":
                    file = "channel_female.txt";
                    break;
                case "ch_cartoon":
                    file = "channel_cartoon.txt";
                    break;
                case "ch_earclub":
                    file = "channel_voice.txt";
                    break;
                default:
                    file = "channel.txt";
                    break;
            }
        }
        StringBuilder sb = new StringBuilder();
        String content = "";
        AssetManager am = APP.getAppContext().getAssets();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(am.open(file)));
            String next;
            while ((next = br.readLine()) != null) {
                sb.append(next);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Discards any partial text, so the parser receives an empty string when the asset
            // can't be read.
            sb.delete(0, sb.length());
        } finally {
            content = sb.toString().trim();
        }
        return app.channel.net.ChannelManager.getInstance().parseChannelList(content);
    }

    public int getSelectedIndex() {
        return getIndexOf(channelKey);
    }

    /**
     * Returns the position in "my" of the channel whose id equals channelKey. It returns 0 when
     * there is no match, the key is empty or the map is unbuilt, so a miss looks the same as the
     * first channel.
     */
    public synchronized int getIndexOf(String channelKey) {
        checkReadClubKey(channelKey);
        int index = 0;
        if (!TextUtils.isEmpty(channelKey) && channelMap != null) {
            ArrayList<Channel> myChannels = channelMap.get(CHANNEL_MY_KEY);
            if (myChannels != null) {
                int size = myChannels.size();
                for (int i = 0; i < size; i++) {
                    Channel channel = myChannels.get(i);
                    if (channelKey.equals(channel.id)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    private void checkReadClubKey(String channelKey) {
        if ("ch_readClub".equals(channelKey)) {
        }
    }
}
